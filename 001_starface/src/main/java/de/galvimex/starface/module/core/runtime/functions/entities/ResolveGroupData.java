/*
 * Looks up a group by account ID and fills its name, member count, login ID and primary number.
 * The group handler supplies the group and its member settings, the person and account handler the
 * login ID, and FastAgiHandler the number. A negative ID or an unknown group returns early,
 * leaving description and loginId empty, size 0 and primaryCallNumber null.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import callhandling.FastAgiHandler;

import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.persistence.connector.GroupHandler;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;
import de.galvimex.starface.persistence.databean.core.Group;

import java.util.List;
import java.util.Optional;

/**
 * This function uses an account id of a group and tries to resolve the properties of this group such as name and phone number.
 * If the account id is negative or does not belong to a group, the outputs keep their default values.
 * */

@SuppressWarnings ("unused") // used by the engine
@Function(description = "Returns the most important properties of a STARFACE group. "
	+ "Note that results may be empty if this group doesn't exist anymore or if no corresponding property is set for this group. ")
public class ResolveGroupData implements IBaseExecutable {
	@InputVar(label = "Group", description = "The STARFACE account of the group.", type = VariableType.STARFACE_GROUP)
	public int accountId;
	@OutputVar(label = "Description", description = "Name of the STARFACE group.")
	public String description = "";
	@OutputVar(label = "Size", description = "Number of members of this STARFACE group.")
	public int size;
	// This output has no initial value, so it stays null whenever execute returns early.
	@OutputVar(label = "Phone number", description = "Primary phone number of this group.")
	public String primaryCallNumber;
	@OutputVar(label = "Login ID", description = "Login ID of the group")
	public String loginId = "";

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		if(accountId < 0) {
			return;
		}

		StarfaceComponentProvider provider = context.provider();
		// The group is found by account ID, but its member settings are fetched by group.getId(),
		// the group's own ID, and the two are not interchangeable.
		Group group = provider.fetch(GroupHandler.class).getGroupForAccount(accountId);

		if(group == null) {
			return;
		}

		// The description is copied as returned and is not defaulted here, unlike size and
		// loginId.
		description = group.getDescription();
		// Every member setting entry counts, with no filter for availability, so a group with
		// three assigned members of whom one is logged out gives 3. A null handler or null list
		// makes the Optional chain fall back to 0.
		size = Optional.of(provider)
				.map(p -> p.fetch(GroupHandler.class))
				.map(handler -> handler.getGroupUserSettingListForGroupId(group.getId()))
				.map(List::size)
				.orElse(0);
		// As with size, a null handler or null login ID becomes the empty string rather than null.
		loginId = Optional.of(provider)
				.map(p -> p.fetch(PersonAndAccountHandler.class))
				.map(handler -> handler.getLoginIdByAccountId(accountId))
				.orElse("");
		// The primary number is assigned straight from the handler with no fallback.
		primaryCallNumber = provider
				.fetch(FastAgiHandler.class).
				getPrimaryNumber4Accountid(accountId);
	}
}
