// Stand-in for the PBX core: keeps the permissions granted to accounts (in memory).
package de.starface.db.api.persistors.permission;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import de.starface.domainobjects.Account2permission;

public class Account2permissionPersistor {

    private final Set<Account2permission> grants = ConcurrentHashMap.newKeySet();

    public List<Account2permission> getAccount2permissionByAccountId(int accountId) {
        return grants.stream().filter(grant -> grant.getAccountid() == accountId).toList();
    }

    public boolean containsPermission(int accountId, int permissionId) {
        return grants.contains(new Account2permission(accountId, permissionId));
    }

    /**
     * @return the number of grants that were not there before
     */
    public int saveAccount2permissions(List<Account2permission> account2permissions) {
        return (int) account2permissions.stream().filter(grants::add).count();
    }

    /**
     * @return the number of grants removed
     */
    public int removeAccount2permissions(List<Account2permission> account2permissions) {
        return (int) account2permissions.stream().filter(grants::remove).count();
    }
}
