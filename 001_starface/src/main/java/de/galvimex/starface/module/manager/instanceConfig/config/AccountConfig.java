package de.galvimex.starface.module.manager.instanceConfig.config;

import de.galvimex.starface.module.core.model.Variable;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Configures a variable that holds the account id of a user ({@code userSelection}) or of a
 * group; the account's name is shown beside it.
 */
public class AccountConfig extends SingleValueConfig {

    private static final long serialVersionUID = 1L;

    private String accountName;
    private boolean userSelection;

    public AccountConfig(final Variable variable) {
        super(variable);
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public boolean isUserSelection() {
        return userSelection;
    }

    public void setUserSelection(boolean userSelection) {
        this.userSelection = userSelection;
    }

    @Override
    public AccountConfig clone() {
        return SerializationUtils.clone(this);
    }
}
