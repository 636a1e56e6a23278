/*
 * A subtype of GroupAssignmentsSettingsChangedEvent keyed by a user account id. It differs only in
 * its toString label.
 */
package de.galvimex.starface.persistence.connector.events;

import de.starface.core.component.events.Event;

public class GroupAssignmentsChangedEvent extends GroupAssignmentsSettingsChangedEvent {

    private static final long serialVersionUID = 1L;

    public GroupAssignmentsChangedEvent(Event cause, int userAccountId) {
        super(cause, userAccountId);
    }

    /**
     * Delegates with a null cause.
     */
    public GroupAssignmentsChangedEvent(int userAccountId) {
        this(null, userAccountId);
    }

    @Override
    public String toString() {
        return "GroupAssignmentsChanged [getAccountId()=" + getAccountId() + "]";
    }
}
