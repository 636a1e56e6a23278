/*
 * An account event with an optional cause. It stores nothing beyond what AccountRelatedEvent
 * keeps.
 */
package de.galvimex.starface.persistence.connector.events;

import de.starface.core.component.events.Event;
import de.starface.events.AccountRelatedEvent;

public class DisplayNumberChangedEvent extends AccountRelatedEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Passes the cause before the account id, which is the parent constructor's argument order.
     */
    public DisplayNumberChangedEvent(int accountId, Event cause) {
        super(cause, accountId);
    }

    public DisplayNumberChangedEvent(int accountId) {
        super(accountId);
    }

    @Override
    public String toString() {
        return "DisplayNumberChanged [getAccountId()=" + getAccountId() + "]";
    }
}
