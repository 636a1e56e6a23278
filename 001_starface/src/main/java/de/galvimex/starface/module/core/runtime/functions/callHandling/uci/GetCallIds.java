/*
 * Looks up the IDs of all calls a user is currently in and stores them as a list output. Execution
 * is a single ModuleBusinessObject call with no error handling, so exceptions propagate and the
 * list is exactly what getCallIds returns.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.List;

/**
 * Class to get all call id's of a given user
 */
@Function(
        name = "Call.getCallIds",
        description = "Gets all IDs of the calls a given user is currently engaged in."
)
public class GetCallIds implements IAGIJavaExecutable {

    @InputVar(
            label = "User",
            description = "User whose calls to get",
            type = VariableType.STARFACE_USER
    )
    public int userId;

    @OutputVar(
            label = "Call IDs",
            description = "List of all call IDs"
    )
    public List<String> callIds;


    @Override
    public void execute(IAGIRuntimeEnvironment context) throws Exception {

        ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
        // If the lookup throws, callIds is not assigned and keeps its earlier value, which is null
        // on a new instance.
        callIds = mbo.getCallIds(userId);

    }

}
