/*
 * Asks the business object whether the caller channel is up. This class implements the executable
 * interface directly instead of extending the call handling base class.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.Optional;

@Function(description = "Returns true if the call-channel is open and available")
public class IsChannelOpen implements IAGIJavaExecutable {
	
	@OutputVar(label = "Channel open", description = "Whether the channel is open.")
	public boolean isChannelOpen;

	@Override
	public void execute(IAGIRuntimeEnvironment context) throws Exception {
		ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
		// A null channel name short-circuits to false. An exception from the check is only logged,
		// so the flag keeps its prior value, false by default. A failure to fetch the business
		// object happens before the try and propagates.
		try {
			this.isChannelOpen = Optional.of(context)
					.map(IAGIRuntimeEnvironment::getCallerChannelName)
					.map(mbo::isChannelUp)
					.orElse(false);
		} catch (Exception e) {
			context.getLog().debug("IsParkedCallUp Module", e);
		}
	}
}
