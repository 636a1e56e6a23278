package de.galvimex.starface.module.core.runtime.functions.entities;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.DeprecatedFunction;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.persistence.connector.GroupHandler;
import de.galvimex.starface.persistence.databean.core.Group;
import de.galvimex.starface.persistence.databean.core.GroupUserSetting;

import java.util.ArrayList;
import java.util.List;

/**
 * Deprecated, replaced by {@link GetUsersOfGroup2}.
 *
 * This function returns all users of a group.
 *
 * This function provides the opportunity to select a group via dialog. The selected group is set by a STARFACE Group Account ID
 * (see 'STARFACE' in the parameter list in order to select a possible user group.
 *
 * This function returns after an execution a list of ACCOUNT Ids (not the USER Ids).
 * */
@SuppressWarnings ("unused") // used by the engine
@Deprecated
@Function(description = "Returns all users of the specified group.",
			visibility= Visibility.Deprecated)
@DeprecatedFunction(
		replacement=GetUsersOfGroup2.class,
		reason = "New functionality.",
		since = "5.5"
		)
public class GetUsersOfGroup implements IBaseExecutable {
	@InputVar(label = "Group", type = VariableType.STARFACE_GROUP)
	public int groupId;
	@InputVar(label = "Inactive users", description = "If 'false' assigned group members who are currently not logged into the group will be sorted out. "
			+ "Logged in group members who do not have a phone will not be influenced by this option and will always be included in the end results."
			)
	public boolean withInactiveUsers = false;
	@OutputVar(label = "Users", description = "List of users of the group.")
	public List<Integer> usersOfGroup = new ArrayList<>();

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		// The input is a group account ID. If no group has it, the method returns and the output
		// stays an empty list.
		Group g = context.provider().fetch(GroupHandler.class).getGroupForAccount(groupId);
		if (g == null) {
			return;
		}
		// Member settings are looked up by the group's own ID from g.getId(), not by the account
		// ID from the input.
		List<GroupUserSetting> settings = context.provider().fetch(GroupHandler.class)
				.getGroupUserSettingListForGroupId(g.getId());
		for (GroupUserSetting gus : settings) {
			// Members that are not available are skipped unless withInactiveUsers is set. Settings
			// without user data are always skipped, since the next line reads from them.
			if ((!withInactiveUsers && !gus.isAvailable()) || gus.getUserData() == null) {
				continue;
			}
			int accountid = gus.getUserData().getAccountId();
			// Only positive account IDs are added, so zero and negative values are dropped.
			// Duplicates are not removed.
			if (accountid > 0) {
				usersOfGroup.add(accountid);
			}
		}
	}
}
