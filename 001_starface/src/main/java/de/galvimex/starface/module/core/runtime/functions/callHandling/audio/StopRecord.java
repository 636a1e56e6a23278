/*
 * StopRecord function: asks the module business object to stop monitoring the caller's channel.
 * Any exception is left to CallHandlingFunction.execute, which clears the channel name and logs a
 * warning.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.audio;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

@Function(description = "Stops the recording of this call", modifiesCalls = true)
public class StopRecord extends CallHandlingFunction {
    @Override
    protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
        ModuleBusinessObject moduleBusinessObject = context.provider().fetch(ModuleBusinessObject.class);
        moduleBusinessObject.stopMonitor(context.getCallerChannelName());
    }
}
