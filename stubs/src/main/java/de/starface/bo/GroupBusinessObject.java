// Stand-in for the PBX core: the groups and their member accounts (none here).
package de.starface.bo;

import java.util.ArrayList;
import java.util.List;

/**
 * The PBX holds no groups here: no account is a group, and no group has members.
 */
public class GroupBusinessObject {

    public boolean isGroupAccountId(Integer accountId) {
        return false;
    }

    public List<Integer> getMemberAccountIdsForGroupAccountId(int groupAccountId) {
        return new ArrayList<>();
    }

    public List<Integer> getGroupsWhereAccountIsMember(int accountId) {
        return List.of();
    }
}
