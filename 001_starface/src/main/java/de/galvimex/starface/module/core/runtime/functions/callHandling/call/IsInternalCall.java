/*
 * Decides whether the call on the caller channel stays between STARFACE users. The flag starts
 * true and is cleared when any non-null call leg has participant ID 0 on a non-local channel, or
 * when the call's dialed account ID is 0.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.ch.processing.bo.api.pojo.data.PojoCall;
import de.starface.ch.processing.bo.api.pojo.data.PojoCallLeg;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

@Function(description = "Checks whether this call is an internal one (between two STARFACE users)")
public class IsInternalCall extends CallHandlingFunction {
	@OutputVar(label = "Internal", description = "True if the call is between STARFACE users")
	public Boolean internCall = true;
	
	private static final Integer EXTERN_PARTICIPANT_ID = 0;

	@Override
	protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
		ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
		PojoCall call = mbo.getPojoCallByChannelName(context.getCallerChannelName());

		// Returns at the first external leg, so the dialed-account check below runs only when no
		// leg was found external.
		for (PojoCallLeg callLeg: call.getAllCallLegs()) {
			boolean foundExtern = 
					callLeg != null && accountIdIsExtern(callLeg.getParticipantId()) && !callLeg.isLocalChannel();
			
			if (foundExtern) {
				this.internCall = false;
				return;
			}
		}
		
		if (accountIdIsExtern(call.getDialedAccountId())) {
			this.internCall = false;
		}
	}

	/**
	 * Boxed equals compares by value and returns false for a null ID, where unboxing would throw.
	 */
	private boolean accountIdIsExtern(final Integer accountId) {
		return EXTERN_PARTICIPANT_ID.equals(accountId);
	}
}
