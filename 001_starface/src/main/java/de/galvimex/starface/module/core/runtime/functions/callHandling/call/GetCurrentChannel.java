/*
 * Copies the caller channel name from the runtime context into the output variable.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

import java.util.Optional;

@Function(name = "GetCurrentChannel", description = "Gets the actual caller channel")
public class GetCurrentChannel extends CallHandlingFunction {
	@OutputVar(label = "Current Channel", description = "The current channel, or the empty string if there is no channel.")
	public String currentChannel = "";

	@Override
	protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception {
		// A null channel name becomes an empty Optional after map, so the output is "" and never
		// null. Optional.of assumes the context itself is non-null.
		this.currentChannel = Optional.of(context)
				.map(IAGIRuntimeEnvironment::getCallerChannelName)
				.orElse("");
	}
}
