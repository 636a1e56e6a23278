/*
 * Looks up the account id of whoever forwarded the current call, using the caller's channel name,
 * and outputs it as an account number, keeping -1 when nothing is found.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

/**
 * Get information about the account that forwarded this call.
 * 
 */
@Function(visibility = Visibility.Private, description = "Get information about the account that forwarded this call.")
public class GetForwarder extends CallHandlingFunction {
    
    /**
     * -1 is the result when there is no caller channel or no forwarder id.
     */
    @OutputVar(type = VariableType.STARFACE_ACCOUNT, label = "Forwarder Account.", description = "Forwarder Account.")
    public int account = -1;
    
    @Override
    public void executeImpl(final IAGIRuntimeEnvironment context) throws Exception {
	    // Without a caller channel name, the lookup is skipped and account keeps its default.
	    if (context.getCallerChannelName() != null) {
            ModuleBusinessObject moduleBusinessObject = context.provider().fetch (ModuleBusinessObject.class);
            Integer accountIdForwarder = moduleBusinessObject.getForwarderAccountIdByChannel(context.getCallerChannelName());
            // A null id means no forwarder was found for the channel; the default of -1 is left in
            // place.
            if(accountIdForwarder != null){
                this.account = accountIdForwarder.intValue();
            }
                
	    }
    }
}
