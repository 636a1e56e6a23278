/*
 * Sets the queue priority of the current caller channel to the given number through
 * ModuleBusinessObject. A false result from that call produces only a warning, and exceptions are
 * logged rather than thrown, so a failure here does not reach the caller.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

@Function(
        modifiesCalls = true,
        description = "Sets the priority in queues for the current call."
)
public class SetQueueCallerPriority extends CallHandlingFunction {

    @InputVar(
            label = "Priority",
            description = "The priority of the caller."
    )
    public int queueCallerPriority;

    @Override
    public void executeImpl(IAGIRuntimeEnvironment context) throws Exception
    {

        try
        {

            ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);

            String callerChannel = context.getCallerChannelName();

            // The returned flag tells whether the priority was applied; it is checked below
            // instead of causing an error.
            boolean setValue = mbo.setQueueCallerPriorityFromModule(callerChannel, queueCallerPriority);

            if(!setValue)
            {
                // This warning goes to the runtime context's log, whereas exceptions below go to
                // the class logger.
                context.getLog().warn("Priority " + queueCallerPriority + " not set on channel " + callerChannel);
            }

        }
        catch (Exception e) {
            log.error("Module-Function: SetQueueCallerPriority", e);
        }
    }
}
