/*
 * An account event with an optional cause and an optional requester account id.
 * NumberAssignmentsChangedEvent builds on it.
 */
package de.galvimex.starface.persistence.connector.events;

import de.starface.core.component.events.Event;
import de.starface.events.AccountRelatedEvent;

public class PhoneNumberAssignmentsSettingsChangedEvent extends AccountRelatedEvent {

    private static final long serialVersionUID = 1L;

    /**
     * The only constructor that passes a requester account id to the parent.
     */
    public PhoneNumberAssignmentsSettingsChangedEvent(Event cause, int accountId, int requesterAccountId) {
        super(cause, accountId, requesterAccountId);
    }

    public PhoneNumberAssignmentsSettingsChangedEvent(Event cause, int accountId) {
        super(cause, accountId);
    }

    /**
     * Has neither a cause nor a requester id. It delegates with a null cause.
     */
    public PhoneNumberAssignmentsSettingsChangedEvent(int accountId) {
        this(null, accountId);
    }

    @Override
    public String toString() {
        return "PhoneNumberAssignmentsSettingsChangedEvent [getAccountId()=" + getAccountId() + "]";
    }
}
