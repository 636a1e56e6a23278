/*
 * An account event with an optional cause and an optional requester account id. The constructors
 * without a cause pass null for it.
 */
package de.galvimex.starface.persistence.connector.events;

import de.starface.core.component.events.Event;
import de.starface.events.AccountRelatedEvent;

public class ForwardsSettingsChangedEvent extends AccountRelatedEvent {

    private static final long serialVersionUID = 1L;

    public ForwardsSettingsChangedEvent(Event cause, int accountId, int requesterAccountId) {
        super(cause, accountId, requesterAccountId);
    }

    /**
     * Goes through the three-argument constructor with a null cause, keeping the requester id.
     */
    public ForwardsSettingsChangedEvent(int accountId, int requesterAccountId) {
        this(null, accountId, requesterAccountId);
    }

    public ForwardsSettingsChangedEvent(Event cause, int accountId) {
        super(cause, accountId);
    }

    /**
     * Has neither a cause nor a requester id. It delegates to the cause and account-id form with a
     * null cause.
     */
    public ForwardsSettingsChangedEvent(int accountId) {
        this(null, accountId);
    }

    @Override
    public String toString() {
        return "ForwardsSettingsChangedEvent [getAccountId()=" + getAccountId() + "]";
    }
}
