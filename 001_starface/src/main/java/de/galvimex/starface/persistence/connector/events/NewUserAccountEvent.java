/*
 * An account event with an optional cause. It prints through the inherited toString.
 */
package de.galvimex.starface.persistence.connector.events;

import de.starface.core.component.events.Event;
import de.starface.events.AccountRelatedEvent;

public class NewUserAccountEvent extends AccountRelatedEvent {

    private static final long serialVersionUID = 1L;

    public NewUserAccountEvent(Event cause, int accountId) {
        super(cause, accountId);
    }

    public NewUserAccountEvent(int accountId) {
        super(accountId);
    }

}
