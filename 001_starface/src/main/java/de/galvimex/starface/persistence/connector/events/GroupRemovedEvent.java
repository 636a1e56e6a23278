/*
 * An AccountRemovedEvent that also carries a collection of member account ids alongside the
 * group's own account id.
 */
package de.galvimex.starface.persistence.connector.events;

import java.util.Collection;

public class GroupRemovedEvent extends AccountRemovedEvent {

    private static final long serialVersionUID = 1L;

    private final Collection<Integer> memberAccountIds;

    public GroupRemovedEvent(int groupAccountId, Collection<Integer> memberAccountIds) {
        super(groupAccountId);
        // Stores the collection reference as given, with no copy and no null check. The getter
        // returns that same collection.
        this.memberAccountIds = memberAccountIds;
    }

    public Collection<Integer> getMemberAccountIds() {
        return memberAccountIds;
    }

    @Override
    public String toString() {
        return "GroupRemovedEvent [memberAccountIds=" + memberAccountIds + ", getAccountId()=" + getAccountId() + "]";
    }

}
