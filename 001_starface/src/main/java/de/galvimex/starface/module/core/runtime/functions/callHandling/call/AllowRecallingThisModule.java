package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.ch.processing.routing.api.CallRoutingApi;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

/**
 * Allows the currently running module instance to be called by itself, if placed at the top of the module definition. All exceptions are caught and logged.
 */
@Function(name = "AllowRecallingThisModule", modifiesCalls = true, description = "Function allows this module instance to be recalled by itself. Place this function at top of your module implementation.")
public class AllowRecallingThisModule extends CallHandlingFunction {

    /**
     * The routing API fetch and every later step sit inside the try, so any failure is only logged
     * and the module flow continues.
     */
    @Override
    protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
        try {
            // Fetch the Callrouting core
            CallRoutingApi cRA = context.provider().fetch(CallRoutingApi.class);
            // Get caller channelname
            String callerChannel = context.getCallerChannelName();
            // Get current module id
            String moduleId = context.getInvocationInfo().getModuleInstance().getId();
            // A flag can be set only on an existing caller channel. Without one, nothing is
            // changed and only an error is logged.
            if (callerChannel != null) {
                // Set recalling allowed on the caller channel for current module id
                boolean recallingAllowed = cRA.setRecallingForModulesEnabled(callerChannel, moduleId);
                if (recallingAllowed) {
                    log.debug("Module is allowed to recall itself!");
                } else {
                    log.error("Could not allow this module to recall itself!");
                }
            } else {
                log.error("Model call is null or call id (UUID) is null!");
            }
        } catch (Exception e) {
            log.error("AllowRecallingThisModule: ", e);
        }
    }
}
