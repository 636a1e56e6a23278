/*
 * Reports the caller channel name of the current call from the AGI context, leaving channel empty
 * when there is no context or no name.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

@Function(
        visibility = Visibility.Private,
        description = "Returns the name of the active call-channel"
)
public class GetCallChannelName extends CallHandlingFunction {

    @OutputVar(
            label = "Call Channel",
            description = "Channelname of active call. Empty if no active call"
    )
    public String channel = "";


    @Override
    protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {

        // Both checks are needed: the context may be null, and a null name must not replace the
        // empty-string default.
        if (context != null && context.getCallerChannelName() != null) {
            channel = context.getCallerChannelName();
        }
    }
}
