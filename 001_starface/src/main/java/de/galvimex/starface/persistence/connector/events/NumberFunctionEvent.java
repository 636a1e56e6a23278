/*
 * An account event with an optional cause. The one-argument constructor passes null for the cause.
 */
package de.galvimex.starface.persistence.connector.events;

import de.starface.core.component.events.Event;
import de.starface.events.AccountRelatedEvent;

public class NumberFunctionEvent extends AccountRelatedEvent {

    private static final long serialVersionUID = 1L;

    public NumberFunctionEvent(Event cause, int accountId) {
        super(cause, accountId);
    }

    public NumberFunctionEvent(int accountId) {
        this(null, accountId);
    }

    @Override
    public String toString() {
        return "NumberFunctionEvent [getAccountId()=" + getAccountId() + "]";
    }
}
