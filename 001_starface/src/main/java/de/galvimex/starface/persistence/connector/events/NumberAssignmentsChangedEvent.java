/*
 * A subtype of PhoneNumberAssignmentsSettingsChangedEvent.
 */
package de.galvimex.starface.persistence.connector.events;

import de.starface.core.component.events.Event;

public class NumberAssignmentsChangedEvent extends PhoneNumberAssignmentsSettingsChangedEvent {

    private static final long serialVersionUID = 1L;

    /**
     * The requester form always uses a null cause. The caller cannot supply both a cause and a
     * requester here.
     */
    public NumberAssignmentsChangedEvent(int accountId, int requesterAccountId) {
        super(null, accountId, requesterAccountId);
    }

    public NumberAssignmentsChangedEvent(Event cause, int accountId) {
        super(cause, accountId);
    }

    /**
     * Has neither a cause nor a requester id.
     */
    public NumberAssignmentsChangedEvent(int accountId) {
        this(null, accountId);
    }

    @Override
    public String toString() {
        return "NumberAssignmentsChanged [getAccountId()=" + getAccountId() + "]";
    }

}
