package de.galvimex.starface.persistence.connector.events;

import de.starface.events.AccountRelatedEvent;

/**
 * Always sent for each account after all environments are completely updated
 *
 */
public class AccountUpdatedEvent extends AccountRelatedEvent {

    private static final long serialVersionUID = 3879737116645001941L;

    public AccountUpdatedEvent(int accountId) {
        super(accountId);
    }

    @Override
    public String toString() {
        // Reads the inherited accountId field directly instead of calling getAccountId().
        return "AccountUpdatedEvent [accountId=" + accountId + "]";
    }
}
