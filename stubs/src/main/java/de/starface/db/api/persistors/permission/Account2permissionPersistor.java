// Stand-in for the PBX core: the permissions granted to accounts, the rows of the "account2permission" table of the PBX database.
package de.starface.db.api.persistors.permission;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import callhandling.dataservicelayer.postgresql.PbxDatabase;
import de.starface.domainobjects.Account2permission;

/**
 * A failed query throws IllegalStateException.
 */
public class Account2permissionPersistor {

    public List<Account2permission> getAccount2permissionByAccountId(int accountId) {
        List<Account2permission> grants = new ArrayList<>();
        try (Connection con = PbxDatabase.getConnection();
                PreparedStatement stmt = con.prepareStatement("SELECT permissionid FROM account2permission WHERE accountid = ? ORDER BY permissionid")) {
            stmt.setInt(1, accountId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    grants.add(new Account2permission(accountId, rs.getInt(1)));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Reading the permissions of account " + accountId + " failed", e);
        }
        return grants;
    }

    public boolean containsPermission(int accountId, int permissionId) {
        return getAccount2permissionByAccountId(accountId).contains(new Account2permission(accountId, permissionId));
    }

    /**
     * @return the number of grants that were not there before
     */
    public int saveAccount2permissions(List<Account2permission> account2permissions) {
        return change("INSERT INTO account2permission (accountid, permissionid) SELECT ?, ? WHERE NOT EXISTS "
                + "(SELECT 1 FROM account2permission WHERE accountid = ? AND permissionid = ?)", account2permissions);
    }

    /**
     * @return the number of grants removed
     */
    public int removeAccount2permissions(List<Account2permission> account2permissions) {
        return change("DELETE FROM account2permission WHERE accountid = ? AND permissionid = ?", account2permissions);
    }

    private static int change(String sql, List<Account2permission> account2permissions) {
        int changed = 0;
        try (Connection con = PbxDatabase.getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
            for (Account2permission grant : account2permissions) {
                for (int i = 1; i <= stmt.getParameterMetaData().getParameterCount(); i += 2) {
                    stmt.setInt(i, grant.getAccountid());
                    stmt.setInt(i + 1, grant.getPermissionid());
                }
                changed += stmt.executeUpdate();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Changing permissions failed", e);
        }
        return changed;
    }
}
