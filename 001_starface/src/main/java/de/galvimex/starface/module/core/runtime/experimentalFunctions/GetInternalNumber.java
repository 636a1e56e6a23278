/*
 * Returns the first non-blank internal phone number of the given account, as listed by the
 * database connector, or an empty string.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Get the first discovered account's internal number
 * 
 */
@Function(description = "Get the first discovered internal number for the provided accountID or an empty string.", visibility = Visibility.Private)
public class GetInternalNumber extends CallHandlingFunction {

    @InputVar(type = VariableType.STARFACE_ACCOUNT, label = "STARFACE Account")
    public int accountId;
    
    /**
     * Its initial empty string doubles as the fallback result in orElse below.
     */
    @OutputVar(type = VariableType.STRING, label = "Internal Number", description = "Internal Number")
    public String internalNumber = "";

    @Override
    public void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
        final CATConnectorPGSQL catConnectorPGSQL = context.provider().fetch(CATConnectorPGSQL.class);
        // Internal numbers for the account; the later filter and findFirst keep the order in which
        // this list returns them.
        final List<PhoneNumberBean> listOfNumbers = catConnectorPGSQL.getIntNumberList4AccountId(accountId, false);

        // Blank entries are skipped and the first remaining number wins. For example, a list of
        // "", " ", "201", "202" yields "201", and a list with only blank entries leaves the empty
        // default.
        this.internalNumber = listOfNumbers.stream()
                .filter(phoneNumber -> StringUtils.isNotBlank(phoneNumber.getPhoneNumber()))
                .findFirst()
                .map(PhoneNumberBeanLite::getPhoneNumber)
                .orElse(internalNumber);
    }
}
