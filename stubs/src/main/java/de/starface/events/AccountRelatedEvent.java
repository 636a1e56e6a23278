// Stand-in for the PBX core: the base of the events that concern one account.
package de.starface.events;

import java.io.Serializable;

import de.starface.core.component.events.Event;

/**
 * The cause is the event that led to this one, or null. Without an explicit requester, the
 * account itself counts as the requester.
 */
public abstract class AccountRelatedEvent implements Event, Serializable {

    private static final long serialVersionUID = 1L;

    protected final int accountId;

    private final int requesterAccountId;

    private final Event cause;

    protected AccountRelatedEvent(int accountId) {
        this(null, accountId);
    }

    protected AccountRelatedEvent(Event cause, int accountId) {
        this(cause, accountId, accountId);
    }

    protected AccountRelatedEvent(Event cause, int accountId, int requesterAccountId) {
        this.cause = cause;
        this.accountId = accountId;
        this.requesterAccountId = requesterAccountId;
    }

    public int getAccountId() {
        return accountId;
    }

    public int getRequesterAccountId() {
        return requesterAccountId;
    }

    /**
     * Looks along the chain of causes (through account related events).
     */
    public boolean hasCauseOfType(Class<? extends Event> type) {
        for (Event current = cause; current != null;
                current = current instanceof AccountRelatedEvent related ? related.cause : null) {
            if (type.isInstance(current)) {
                return true;
            }
        }
        return false;
    }
}
