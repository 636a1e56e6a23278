/*
 * Carries the account id through AccountRelatedEvent together with the new do-not-disturb flag;
 * toString reports both.
 */
package de.galvimex.starface.persistence.connector.events;

import de.starface.events.AccountRelatedEvent;

/**
 * Sent after the do-not-disturb setting of an account was written.
 */
public class DoNotDisturbSettingChangedEvent extends AccountRelatedEvent {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed at construction; the class declares no getter, so within it the flag is read only by
     * toString.
     */
    private final boolean doNotDisturb;

    public DoNotDisturbSettingChangedEvent(int accountId, boolean doNotDisturb) {
        super(accountId);
        this.doNotDisturb = doNotDisturb;
    }

    @Override
    public String toString() {
        return "DoNotDisturbSettingChangedEvent [accountId=" + getAccountId() + ", doNotDisturb=" + doNotDisturb + "]";
    }
}
