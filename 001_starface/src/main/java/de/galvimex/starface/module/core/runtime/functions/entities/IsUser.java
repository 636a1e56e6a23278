/*
 * Decides whether an account ID belongs to a user by fetching the person for it. When a person is
 * found, it sets the flag and passes the same ID on as the user output. On null, negative or
 * unmatched input, both outputs keep their defaults of false and -1.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;
import de.galvimex.starface.persistence.databean.core.Person;

@SuppressWarnings("unused") // used by the engine
@Function(description = "Checks whether a STARFACE account ID belongs to a STARFACE user. If true, this function returns an "
	+ "explicit user object which can be used as STARFACE user in subsequent functions.")
public class IsUser implements IBaseExecutable {
	@InputVar(label = "Account ID", description = "The STARFACE account ID", type = VariableType.STARFACE_ACCOUNT)
	public Integer accountId = null;
	@OutputVar(label = "IsUser", description = "True if this account represents a STARFACE user.", type = VariableType.BOOLEAN)
	public Boolean isUser = false;
	@OutputVar(label = "User", description = "The STARFACE user with the specified account ID.", type = VariableType.STARFACE_USER)
	public Integer user = -1;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		// Negative and null IDs return before the handler is called, so an ID of 0 still reaches
		// the lookup.
		if (accountId == null || accountId < 0) {
			return;
		}
		Person p = context.provider().fetch(PersonAndAccountHandler.class).getPersonByAccountid(accountId);
		// A person whose own account ID is 0 counts as no user, just like a missing person, so
		// such a match leaves isUser false and user at -1.
		if (p == null || p.getAccountid() == 0) {
			return;
		}

		this.isUser = true;
		// The output is the input ID itself, not an ID read from the person record.
		user = accountId;
	}
}
