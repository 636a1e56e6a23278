/*
 * Fills in the dialed account and the dialed number for the call on the caller channel. The
 * account comes from the call itself. The number is the dialed extension of the first call leg
 * whose channel matches the caller channel.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.ch.processing.bo.api.pojo.data.PojoCall;
import de.starface.ch.processing.bo.api.pojo.data.PojoCallLeg;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

import java.util.Optional;

@Function(description = "Gets information about the callee (account/number)")
public class GetCallee extends CallHandlingFunction {
	@OutputVar(type = VariableType.STARFACE_ACCOUNT, label = "Called account", description = "The account that was called")
	public int account = -1;

	@OutputVar(label = "Called number", description = "The phone number that was called")
	public String calledNumber = "";

	@Override
	protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
		ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
		String callerChannel = context.getCallerChannelName();
		PojoCall call = mbo.getPojoCallByChannelName(callerChannel);

		// Only positive IDs count as an account, so 0, a negative ID or a null ID all give -1.
		// Optional.of requires the call to be non-null.
		this.account = Optional
				.of(call)
				.map(PojoCall::getDialedAccountId)
				.filter(id -> id > 0)
				.orElse(-1);

		for(PojoCallLeg callLeg : call.getAllCallLegs()) {
			// Null legs, legs on other channels and a matching leg without a dialed extension all
			// give an empty Optional. The loop then moves on, and calledNumber stays "" if nothing
			// matches.
			Optional<String> dialedExtension = Optional
					.ofNullable(callLeg)
					.filter(leg -> leg.getChannelName().equals(callerChannel))
					.map(PojoCallLeg::getDialedExtension);
			// Stop at the caller's leg so later legs don't overwrite the result
			if (dialedExtension.isPresent()) {
				this.calledNumber = dialedExtension.get();
				break;
			}
		}

	}

}
