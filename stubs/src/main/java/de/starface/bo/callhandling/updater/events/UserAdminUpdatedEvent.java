// Stand-in for the PBX core: tells the call handling which settings of a user the administration changed.
package de.starface.bo.callhandling.updater.events;

import de.starface.core.component.events.Event;
import lombok.Builder;
import lombok.ToString;

@Builder
@ToString
public class UserAdminUpdatedEvent implements Event {
    private final int accountId;
    private final boolean phonesChanged;
    private final boolean phoneNumbersChanged;
    private final boolean ifmcChanged;
}
