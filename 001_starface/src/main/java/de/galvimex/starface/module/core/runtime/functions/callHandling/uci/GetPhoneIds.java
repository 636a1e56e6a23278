/*
 * Lists the phone ids tied to one account. Unlike the neighbouring functions, it fetches a
 * FastAgiHandler from the runtime provider instead of the module business object, and stores the
 * list that handler returns as the output.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.uci;

import callhandling.FastAgiHandler;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.List;

/**
 * Callhandling: Phone IDs eines Accounts abrufen
 */
@Function(
	name = "Call.getPhoneIds",
	description = "Gets all phone IDs of a user"
)
public class GetPhoneIds implements IAGIJavaExecutable
{
	@InputVar(label = "User", type = VariableType.STARFACE_USER)
	public int userId;

	/**
	 * There is no default list: the field holds whatever the handler returns, and stays null if
	 * execute throws first.
	 */
	@OutputVar(label = "Phone IDs")
	public List<Integer> phoneIds;

	@Override
	public void execute(final IAGIRuntimeEnvironment context) throws Exception
	{
		phoneIds =
			context
				.provider()
				.fetch(FastAgiHandler.class)
				.getPhoneIDs4Account(userId);
	}
	
}
