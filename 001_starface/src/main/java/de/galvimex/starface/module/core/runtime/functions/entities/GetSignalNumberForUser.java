/*
 * Returns the display number of a STARFACE user account, optionally with country and area code, by
 * passing the account id and the flag straight to the PostgreSQL connector's
 * getDisplayNumberForAccountId.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;

@Function(description = "Returns the signal number (optionally with country and area code) of the specified " +
        "STARFACE user, or 0 if no such number can be found.")
public class GetSignalNumberForUser implements IBaseExecutable {

    @InputVar(type = VariableType.STARFACE_USER, label = "User", description = "The user whose signal number should be returned.")
    public int accountId;

    @InputVar(label = "Attach country and area code", description = "Whether to attach the country- and the area codes to the signal number.")
    public boolean attachCountryAndAreaCode;

    @OutputVar(label = "Signal number", description = "The complete signal number of the user.")
    public String signalNumber = "0";

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Negative ids return early and the output keeps its "0" default; zero and positive ids
        // are looked up.
        if (accountId < 0) {
            return;
        }
        // Whatever the connector returns, null or blank included, replaces the "0" default, since
        // no fallback is applied here.
        this.signalNumber = context.provider()
                .fetch(CATConnectorPGSQL.class)
                .getDisplayNumberForAccountId(accountId, attachCountryAndAreaCode);
    }

}
