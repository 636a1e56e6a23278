/*
 * An abstract account event that carries only the account id. It passes the id to
 * AccountRelatedEvent and prints it in toString. GroupRemovedEvent builds on it.
 */
package de.galvimex.starface.persistence.connector.events;

import de.starface.events.AccountRelatedEvent;

public abstract class AccountRemovedEvent extends AccountRelatedEvent {

    private static final long serialVersionUID = 1L;

    public AccountRemovedEvent(int accountId) {
        super(accountId);
    }

    @Override
    public String toString() {
        return "AccountRemovedEvent [getAccountId()=" + getAccountId() + "]";
    }
}
