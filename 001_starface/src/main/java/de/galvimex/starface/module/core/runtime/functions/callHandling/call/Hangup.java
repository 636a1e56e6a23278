/*
 * Hangs up the caller channel with normal clearing as the cause, and logs any failure instead of
 * rethrowing it.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.callhandling.enums.HangupCause;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

@Function(modifiesCalls = true, description = "Hangs up the current call")
public class Hangup extends CallHandlingFunction {
	@Override
	protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
		try {
			var mbo = context.provider().fetch(ModuleBusinessObject.class);
			// The name is read into a local first because the next line clears the caller channel
			// in the context before the hangup request is sent.
			String channelName = context.getCallerChannelName();
			context.setCallerChannelName(null);
			mbo.hangup(channelName, HangupCause.NORMAL_CLEARING);
        } catch (Exception e) {
        	log.error("Hangup Module", e);
        }

	}

}
