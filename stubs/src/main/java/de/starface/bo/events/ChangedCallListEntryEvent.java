// Stand-in for the PBX core: a call list entry changed; it goes to the account and, for a group entry, to the group's members.
package de.starface.bo.events;

import java.util.Set;

import de.starface.core.component.events.Event;
import de.starface.integration.uci.java.v30.types.CallListEntry;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@RequiredArgsConstructor
@ToString
public class ChangedCallListEntryEvent implements Event {
    private final int accountId;
    private final CallListEntry callListEntry;
    private final Set<Integer> groupMemberAccountIds;
}
