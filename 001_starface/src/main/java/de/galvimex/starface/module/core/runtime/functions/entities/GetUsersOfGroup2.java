package de.galvimex.starface.module.core.runtime.functions.entities;

import callhandling.FastAgiHandler;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.persistence.connector.GroupHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * This function returns the account ids of the users of a group.
 *
 * This function provides the opportunity to select a group via dialog. The selected group is set by a STARFACE Group Account ID
 * (see 'STARFACE' in the parameter list in order to select a possible user group.
 *
 * It is optionally possible to only consider Active users by activating the option 'activeOnly' in the parameter mask of this function.
 *
 * This function returns after an execution a list of ACCOUNT Ids (not the USER IDs).
 * */

@SuppressWarnings ("unused") // used by the engine
@Function(
		name = "GetUsersOfGroup",
		description = "Returns all users of the specified group.")
public class GetUsersOfGroup2 implements IBaseExecutable {
	@InputVar(label = "Group", type = VariableType.STARFACE_GROUP)
	public int groupId;
	@InputVar(label = "Active users only", description = "If 'true' assigned group members who are currently not logged into the group will be filtered out. "
			+ "This option has no effect on group members who are logged in but have no phone. "
			+ "Logged in group members who do not have a phone They will always be included in the end result."
			)
	public boolean activeOnly = false;
	@InputVar(label = "Exclude DND", description = "If 'true', users that have DND active will be not be included in the final result.")
	public boolean excludeDND = false;
	@OutputVar(label = "Users", description = "List of the accountIds belonging to the users within the group")
	public List<Integer> usersOfGroup = new ArrayList<>();

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		GroupHandler groupHandler = context.provider().fetch(GroupHandler.class);
		FastAgiHandler fastAgiHandler = context.provider().fetch(FastAgiHandler.class);

		// Check that the ID belongs to a group before asking for its agents. Otherwise the output
		// keeps its initial empty list.
		if(groupHandler.isGroupAccountId(groupId)) {
			// This replaces the list object instead of adding to it. The handler applies the
			// activeOnly and excludeDND filters.
			usersOfGroup = fastAgiHandler.getAgents4GroupId(groupId, activeOnly, excludeDND);
		}
		else {
			// An unknown ID only logs a warning and throws nothing, so callers get an empty list
			// and no error.
			context.getLog().warn("The provided account ID is not associated with any group. The returned list will be empty.");
		}
	}
}
