/*
 * Maps a login ID to its account ID with a single call to the person and account handler on each
 * execute. The engine sets the input field, and the output field carries the result.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;

@SuppressWarnings ("unused") // used by the engine
@Function(
		name = "ResolveAccount",
		description = "Returns the account ID of a STARFACE user with the specified login ID.")
public final class ResolveAccount implements IBaseExecutable {
	@InputVar(label = "Login ID")
	public String loginId;
	@OutputVar(label = "Account ID", description = "The ID of the STARFACE user account.", type = VariableType.STARFACE_ACCOUNT)
	public Integer accountId;

	@Override
	public void execute(final IRuntimeEnvironment context) throws Exception {
		// The login ID is passed on unchecked, and the handler's result is stored as is, with no
		// default or fallback. The output therefore carries whatever the handler yields for
		// unknown or empty logins and replaces any earlier value.
		accountId = context.provider().fetch(PersonAndAccountHandler.class).getAccountId4Login(loginId);
	}
}
