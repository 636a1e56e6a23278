/*
 * Reports whether an account ID names a group by looking it up through the group handler. On a hit
 * it sets the flag and copies the same ID into the group output, so later functions can use it as
 * a group. When the input is null or negative, or no group is found, both outputs keep their
 * defaults of false and -1.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.persistence.connector.GroupHandler;
import de.galvimex.starface.persistence.databean.core.Group;

@SuppressWarnings ("unused") // used by the engine
@Function(description = "Checks whether a STARFACE account ID belongs to a STARFACE group. If true, this function returns an "
		+ "explicit group object which can be used as a STARFACE group in subsequent functions.")
public class IsGroup implements IBaseExecutable {
	@InputVar(label = "Account ID", description = "The STARFACE account ID", type = VariableType.STARFACE_ACCOUNT)
	public Long account = null;
	@OutputVar(label = "Is group", description = "True if this account represents a STARFACE group.")
	public Boolean isGroup = false;
	@OutputVar(label = "Group", description = "The STARFACE group with the specified account ID.", type = VariableType.STARFACE_GROUP)
	public Long group = -1L;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		// Null and negative IDs stop here before any lookup, so an ID of 0 still reaches the
		// handler.
		if(account == null || account < 0) {
			return;
		}

		int accountId = account.intValue();
		Group g = context.provider().fetch(GroupHandler.class).getGroupForAccount(accountId);
		// A non-null group is the only evidence used, and the output holds the input account ID
		// rather than the group's own internal ID.
		if (g != null) {
			this.isGroup = true;
			group = account;
		}
	}
}
