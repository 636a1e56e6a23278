/*
 * An account event with an optional cause. The one-argument constructor passes null for the cause.
 */
package de.galvimex.starface.persistence.connector.events;

import de.starface.core.component.events.Event;
import de.starface.events.AccountRelatedEvent;

public class GroupDataSavedEvent extends AccountRelatedEvent {

    private static final long serialVersionUID = 1L;

    public GroupDataSavedEvent(Event cause, int accountId) {
        super(cause, accountId);
    }

    /**
     * Delegates with a null cause to the two-argument constructor.
     */
    public GroupDataSavedEvent(int accountId) {
        this(null, accountId);
    }

    @Override
    public String toString() {
        return "GroupDataSavedEvent [getAccountId()=" + getAccountId() + "]";
    }

}
