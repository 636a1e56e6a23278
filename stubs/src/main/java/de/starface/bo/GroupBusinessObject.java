// Stand-in for the PBX core: the groups and their member accounts, read from the PBX database.
package de.starface.bo;

import java.sql.SQLException;
import java.util.List;

import callhandling.dataservicelayer.postgresql.PbxDatabase;

/**
 * A group is an account of type 5; its members are the accounts linked to it in account2parent.
 * A failed query throws IllegalStateException.
 */
public class GroupBusinessObject {

    public boolean isGroupAccountId(Integer accountId) {
        return !query("SELECT id FROM account WHERE id = ? AND accounttypeid = 5", accountId).isEmpty();
    }

    public List<Integer> getMemberAccountIdsForGroupAccountId(int groupAccountId) {
        return query("SELECT accountid FROM account2parent WHERE parentid = ? ORDER BY id", groupAccountId);
    }

    public List<Integer> getGroupsWhereAccountIsMember(int accountId) {
        return query("SELECT parentid FROM account2parent WHERE accountid = ? ORDER BY id", accountId);
    }

    private static List<Integer> query(String sql, Object parameter) {
        try {
            return PbxDatabase.firstColumn(sql, parameter).stream().map(value -> (Integer) value).toList();
        } catch (SQLException e) {
            throw new IllegalStateException("Reading the groups failed", e);
        }
    }
}
