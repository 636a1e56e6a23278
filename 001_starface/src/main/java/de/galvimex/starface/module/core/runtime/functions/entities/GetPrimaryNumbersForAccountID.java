/*
 * Finds an account's primary external and internal phone numbers. execute reads the account's
 * external numbers from the PostgreSQL connector and takes the first one.
 * externalPhoneNumberToString formats it, optionally with country and area code. The FastAgi
 * handler then supplies the primary internal number. Both outputs start as "0" and fall back to
 * "0" whenever nothing usable is found.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import callhandling.FastAgiHandler;

import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.databean.core.ExternalPhoneNumber;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Returns both the external and the internal primary phone numbers for the specified STARFACE account. As an additional option you can choose whether to attach the country and thearea code to the external number or not. If no such phone numbers are found, 0 is returned as the value of the return parameters.")
public class GetPrimaryNumbersForAccountID implements IBaseExecutable {

    @InputVar(type = VariableType.STARFACE_ACCOUNT, label = "Account", description = "The STARFACE account whose primary numbers should be returned.")
    public int accountId;

    @InputVar(label = "Attach country and area code", description = "Whether to attach the country- and area codes to the primary external number.")
    public boolean attachCountryAndAreaCode;

    @OutputVar(label = "Primary external number", description = "The primary external number of the STARFACE account. Might also include country- and area codes, depending on the chosen option. Might be 0 if no primary external number exists for this account.")
    public String primaryExternalNumber = "0";

    @OutputVar(label = "Primary internal number", description = "The primary internal number of the STARFACE account. Will be 0 if no primary internal numberexists for this account.")
    public String primaryInternalNumber = "0";

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {

        // A negative account id returns at once, leaving both outputs at "0"; zero is still looked
        // up.
        if (accountId < 0) {
            return;
        }

        StarfaceComponentProvider provider = context.provider();

        List<ExternalPhoneNumber> epnList = provider.fetch(CATConnectorPGSQL.class)
                .getExternalPhoneNumbersForAccountId(accountId);

        // Only the first list entry is used, so the connector's ordering decides which number
        // counts as primary; an empty list or a blank formatted number gives "0".
        primaryExternalNumber =
                epnList.stream()
                        .findFirst()
                        .map(this::externalPhoneNumberToString)
                        .filter(StringUtils::isNotBlank)
                        .orElse("0");

        // The result replaces the field directly, so a null or blank answer is caught by the check
        // below.
        primaryInternalNumber = provider.fetch(FastAgiHandler.class)
                .getPrimaryNumber4Accountid(accountId);

        if ( StringUtils.isBlank(primaryInternalNumber)) {
            primaryInternalNumber = "0";
        }
    }

    /**
     * Without the flag only the regional part is returned; with it the three parts are joined with
     * no separator, for example country 49, area 30 and number 123456 give 4930123456.
     */
    private String externalPhoneNumberToString(ExternalPhoneNumber epn) {
        String regionalNumber = epn.getPhoneNumber();
        if (this.attachCountryAndAreaCode) {
            String countryCode = epn.getCountryCode();
            String areaCode = epn.getAreaCode();
            return this.primaryExternalNumber = countryCode + areaCode + regionalNumber;
        }
        return regionalNumber;
    }

}
