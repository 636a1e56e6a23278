/*
 * A subtype of ForwardsSettingsChangedEvent. Every constructor forwards to the parent, and it adds
 * only its own toString label.
 */
package de.galvimex.starface.persistence.connector.events;

import de.starface.core.component.events.Event;

public class ForwardsChangedEvent extends ForwardsSettingsChangedEvent {

    private static final long serialVersionUID = 1L;

    public ForwardsChangedEvent(Event cause, int accountId, int requesterAccountId) {
        super(cause, accountId, requesterAccountId);
    }

    public ForwardsChangedEvent(Event cause, int accountId) {
        super(cause, accountId);
    }

    /**
     * Uses a null cause and the two-argument parent constructor, so no requester account id is
     * passed.
     */
    public ForwardsChangedEvent(int accountId) {
        this(null, accountId);
    }

    @Override
    public String toString() {
        return "ForwardsChangedEvent [getAccountId()=" + getAccountId() + "]";
    }
}
