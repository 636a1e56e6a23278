/*
 * Creates a conference for a user on a chosen phone device and exposes the returned name as an
 * output variable. A single ModuleBusinessObject call does the work. execute adds no handling of
 * its own, so the output is whatever createConference returns and any exception propagates.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

/**
 * Class to create a new conference for a user
 */
@Function(
        name = "Call.Conference",
        modifiesCalls = true,
        description = "Creates a new conference for a user"
)
public class CreateConference implements IAGIJavaExecutable {

    @InputVar(
            label = "Creator",
            description = "User who creates the conference",
            type = VariableType.STARFACE_USER
    )
    public int userId;

    @InputVar(
            label = "Phone",
            description = "Phone to use",
            type = VariableType.PHONE_DEVICE
    )
    public String phoneDevice;

    @OutputVar(
            label = "Name.",
            description = "Name of the conference. Empty if an error occurred"
    )
    public String conferenceName;

    @Override
    public void execute(IAGIRuntimeEnvironment context) throws Exception {

        ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
        // Overwritten on each run; if createConference throws, conferenceName keeps its earlier
        // value.
        conferenceName = mbo.createConference(userId, phoneDevice);

    }

}
