// Stand-in for the PBX core: keeps the push key of each account (in memory).
package de.starface.db.api.persistors.account2pushKey;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.starface.domainobjects.Account2PushKey;

public class Account2PushKeyPersistor {

    private final Map<Integer, Account2PushKey> pushKeys = new ConcurrentHashMap<>();

    /**
     * @return the account's key, or null if it has none
     */
    public Account2PushKey getAccount2PushKey4AccountId(int accountId) {
        return pushKeys.get(accountId);
    }

    /**
     * A saved key replaces the account's earlier key.
     */
    public void saveAccount2PushKey(List<Account2PushKey> keys) {
        keys.forEach(key -> pushKeys.put(key.accountId(), key));
    }

    public void removeAccount2PushKey4Account(Integer accountId) {
        pushKeys.remove(accountId);
    }
}
