// Stand-in for the PBX core: the groups and their member accounts (in memory).
package de.starface.bo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GroupBusinessObject {

    /** Member account ids by group account id. */
    private final Map<Integer, Set<Integer>> members = new ConcurrentHashMap<>();

    public boolean isGroupAccountId(Integer accountId) {
        return accountId != null && members.containsKey(accountId);
    }

    public List<Integer> getMemberAccountIdsForGroupAccountId(int groupAccountId) {
        return new ArrayList<>(members.getOrDefault(groupAccountId, Set.of()));
    }

    public List<Integer> getGroupsWhereAccountIsMember(int accountId) {
        return members.entrySet().stream().filter(group -> group.getValue().contains(accountId)).map(Map.Entry::getKey).toList();
    }
}
