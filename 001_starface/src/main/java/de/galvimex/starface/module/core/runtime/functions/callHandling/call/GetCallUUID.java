/*
 * Looks up the call on a channel and returns its call ID as a string. The channel is the explicit
 * input when that is not blank, otherwise the caller channel of the runtime context. A missing
 * channel, call or call ID yields the empty string.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.ch.processing.bo.api.pojo.data.PojoCall;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Returns the unique ID of an active call")
public class GetCallUUID extends CallHandlingFunction {
	@InputVar(type = VariableType.CALL_CHANNEL, label = "Channel", description = "Channel of the requested call. If not provided, the active call will be returned." , valueByValueAllowed = false)
	public String channelName = "";
	
	@OutputVar(type = VariableType.CALL_CHANNEL, label = "Call UUID", description = "Unique ID of the active call; empty if there is no active call.")
	public String uuid = "";

	@Override
	protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
		try {
			// Any exception from fetching the business object or resolving the call is caught
			// below and only logged at debug level. The assignment is the last step, so uuid then
			// keeps its previous value, initially the empty string.
			ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
			uuid = getChannelName(context)
				.map(mbo::getPojoCallByChannelName)
				.map(PojoCall::getCallId)
				.map(UUID::toString)
				.orElse("");
		} catch (Exception e) {
			this.log.debug("Error in module GetCallUUID.", e);
		}
	}

	/**
	 * Blank input such as "" or "  " falls back to the context's caller channel, which may be null
	 * and then gives an empty Optional.
	 */
	private Optional<String> getChannelName(IAGIRuntimeEnvironment context) {
		if (StringUtils.isNotBlank(channelName)) {
			return Optional.of(channelName);
		}
			
		return Optional.ofNullable(context.getCallerChannelName());
	}
}
