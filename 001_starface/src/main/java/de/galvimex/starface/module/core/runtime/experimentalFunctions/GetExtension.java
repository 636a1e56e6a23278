/*
 * Reads the dialed extension of the current call from the call leg that belongs to the caller's
 * channel, and outputs it as a string that is never null.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.ch.processing.bo.api.pojo.data.PojoCallLeg;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

/**
 * Returns the called extension of an incomming call, a.k.a *XX. If no extension exists, an empty string is returned.
 * 
 */
@Function
(
	description = "Returns the called extension of an incomming call, a.k.a *XX. If no extension exists, an empty string is returned.",
	visibility = Visibility.Private
)
public class GetExtension extends CallHandlingFunction
{

	// Starts empty, so it remains empty when there is no caller channel.
	@OutputVar (label = "Dialed extension")
	public String dialedExtension = "";
	
	@Override
	protected void executeImpl(IAGIRuntimeEnvironment context) throws Exception
	{
		PojoCallLeg pojoCallLeg;
		
		// Without a caller channel there is no call leg to look up, and the lookup is skipped.
		if (context.getCallerChannelName() != null) {
			ModuleBusinessObject moduleBusinessObject = context.provider().fetch (ModuleBusinessObject.class);			
			pojoCallLeg = moduleBusinessObject.getPojoCallLegByChannelName(context.getCallerChannelName());
			this.dialedExtension = pojoCallLeg.getDialedExtension();
			
		}	
		// A call leg without a dialed extension yields null, which is turned into an empty string
		// here.
		if (null == this.dialedExtension)
			this.dialedExtension = "";
	}

}
