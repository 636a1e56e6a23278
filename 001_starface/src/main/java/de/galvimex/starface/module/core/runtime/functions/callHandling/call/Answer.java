/*
 * Answers the caller's channel through the business object fetched from the context's provider. It
 * then waits the given number of seconds before the module continues.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

@Function(modifiesCalls = true, description = "Answers an incoming call")
public class Answer extends CallHandlingFunction {

    /**
     * Negative values are clamped to 0 before they are passed on, so -3 means no wait. The default
     * is one second.
     */
    @InputVar(label = "Seconds to wait", description = "Seconds to wait with silence after answering the incoming call, before next command can " +
            "be executed")
    public int delay = 1;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
        try {
            ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
            String callerChannel = context.getCallerChannelName();
            mbo.answer(callerChannel, delay > 0 ? delay : 0);
        } catch (Exception e) {
            // Failures are only logged, so the module carries on after an exception.
            log.error("Answer Module", e);
        }
    }
}
