// Stand-in for the PBX core: published when the phones assigned to an account changed.
package callhandling.dataaccesslayer.events;

import de.starface.events.AccountRelatedEvent;

public class PhoneAssignmentsChangedEvent extends AccountRelatedEvent {

    private static final long serialVersionUID = 1L;

    public PhoneAssignmentsChangedEvent(int accountId) {
        super(accountId);
    }
}
