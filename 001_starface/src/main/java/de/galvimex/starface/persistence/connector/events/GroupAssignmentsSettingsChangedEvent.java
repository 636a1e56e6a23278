/*
 * An account event keyed by a user account id, with an optional cause. The short constructor
 * passes null for the cause.
 */
package de.galvimex.starface.persistence.connector.events;

import de.starface.core.component.events.Event;
import de.starface.events.AccountRelatedEvent;

public class GroupAssignmentsSettingsChangedEvent extends AccountRelatedEvent {

    private static final long serialVersionUID = 1L;

    public GroupAssignmentsSettingsChangedEvent(Event cause, int userAccountId) {
        super(cause, userAccountId);
    }

    /**
     * Reaches the parent through this(null, ...) rather than calling super directly.
     */
    public GroupAssignmentsSettingsChangedEvent(int userAccountId) {
        this(null, userAccountId);
    }

    @Override
    public String toString() {
        return "GroupAssignmentsSettingsChanged [getAccountId()=" + getAccountId() + "]";
    }

}
