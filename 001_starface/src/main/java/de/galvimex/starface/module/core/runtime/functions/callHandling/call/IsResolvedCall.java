/*
 * Sets resolved from the ModuleBusinessObject's view of whether the current caller channel was
 * already resolved. Any failure, including fetching the business object or reading the channel, is
 * logged at debug level and leaves resolved unchanged.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

@Function(description = "Checks whether the caller number has already been resolved by the internal STARFACE address book.")
public class IsResolvedCall extends CallHandlingFunction {

    @OutputVar(label = "Resolved", description = "Indicates whether the caller number was previously resolved.")
    public Boolean resolved = false;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
        try {
            var mbo = context.provider().fetch(ModuleBusinessObject.class);
            var callerChannel = context.getCallerChannelName();
            resolved = mbo.isCallerResolved(callerChannel);
        } catch (Exception e) {
            log.debug("IsResolvedCall", e);
        }
    }
}
