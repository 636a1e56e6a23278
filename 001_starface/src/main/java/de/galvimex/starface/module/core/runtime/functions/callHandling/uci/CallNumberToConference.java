/*
 * Dials a given phone number into a running conference, identified by its name, on behalf of the
 * user who created it, through ModuleBusinessObject. The class implements IAGIJavaExecutable
 * directly and has no try block, so any exception from fetching the business object or dialing
 * propagates to the caller.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

@Function(
        name = "ConferenceCall.callNumberToConference",
        modifiesCalls = true,
        description = "Calls the number of a running conference"
)
public class CallNumberToConference implements IAGIJavaExecutable {

    @InputVar(
            label = "Creator",
            description = "User who created the conference",
            type = VariableType.STARFACE_USER
    )
    public int userId;

    /**
     * Unset inputs stay null and are passed to callNumberToConference unchanged.
     */
    @InputVar(
            label = "Number",
            description = "Phone number to call"
    )
    public String phoneNumber;

    @InputVar(
            label = "Name",
            description = "Name of the conference"
    )
    public String conferenceName;

    @Override
    public void execute(IAGIRuntimeEnvironment context) throws Exception {
        ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
        mbo.callNumberToConference(phoneNumber, conferenceName, userId);
    }

}
