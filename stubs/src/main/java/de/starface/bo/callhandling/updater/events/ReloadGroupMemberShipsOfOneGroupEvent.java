// Stand-in for the PBX core: tells the call handling to reload the members of one group.
package de.starface.bo.callhandling.updater.events;

import de.starface.core.component.events.Event;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@RequiredArgsConstructor
@ToString
public class ReloadGroupMemberShipsOfOneGroupEvent implements Event {
    private final int groupAccountId;
}
