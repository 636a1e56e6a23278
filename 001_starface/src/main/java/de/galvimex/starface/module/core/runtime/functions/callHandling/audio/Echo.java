/*
 * Echo function: takes the module business object from the context's provider and asks it to echo
 * audio back on the caller's channel.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.audio;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.AsteriskModules;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

@Function(description = "Echoes incoming audio back to the caller", modifiesCalls = true)
@AsteriskModules(load = "app_echo.so")
public class Echo extends CallHandlingFunction {
    public Echo() {
    }

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {

        ModuleBusinessObject moduleBusinessObject = context.provider().fetch(ModuleBusinessObject.class);
        String callerChannelName = context.getCallerChannelName();

        // Failures of the echo call are caught here and only logged at debug level. The base class
        // never sees them, so the caller channel name stays set for later functions.
        try {
            moduleBusinessObject.echo(callerChannelName);
        } catch (Exception e) {
            context.getLog().debug("Echo", e);
        }
    }
}
