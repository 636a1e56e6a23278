/*
 * Ends a call identified by its id, optionally acting for a given user. execute fetches the module
 * business object from the runtime provider and picks one of two hangup overloads based on the
 * user input.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

/**
 * Callhandling : legt Call auf
 */
@Function(
	name = "Call.hangupCall",
	modifiesCalls = true,
	description = "Terminates a given call, optionally on behalf of an involved STARFACE user"
)
public class HangupCall implements IAGIJavaExecutable
{
	@InputVar(
			label = "User",
			description = "User on whose behalf to terminate the call (optional)",
			type = VariableType.STARFACE_USER
	)
	public int userId;
	
	@InputVar(
		label = "Call ID",
		description = "ID of the call to terminate"
	)
	public String callId;

	@Override
	public void execute(final IAGIRuntimeEnvironment context) throws Exception
	{
		final ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
		// Only positive ids count as set: an unset field is 0, so a userId of 0 or below takes the
		// call-id-only branch, while a userId of 12 uses the two-argument overload.
		if(userId > 0)
		{
			mbo.hangupCall(callId, userId);
		}
		else
		{
			mbo.hangupCall(callId);
		}

	}

}
