/*
 * Creates users, numbers, a phone and groups in the PBX database through the Pbx helpers and
 * persistence handlers. It then runs one flow of entity blocks on them and checks each output
 * against the created data. The first test covers lookups of one user with internal and external
 * number, phone, display number and group membership, plus the outgoing prefix. The second checks
 * how users, groups and logged-off members are told apart. The group helper creates a group with
 * the given accounts as members, and the ids helper turns a returned list into sorted ints for
 * comparison.
 */
package de.galvimex.starface.module.core.runtime.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.persistence.Pbx;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL.TelephoneNumberType;
import de.galvimex.starface.persistence.connector.GroupHandler;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;
import de.galvimex.starface.persistence.connector.WireConfig;
import de.galvimex.starface.persistence.connector.WireSettingsHandler;
import de.galvimex.starface.persistence.databean.config.phone.PhoneBeanLite;
import de.galvimex.starface.persistence.databean.core.ExtendedGroup;
import de.galvimex.starface.persistence.databean.core.ExtendedUserData;
import de.galvimex.starface.persistence.databean.core.GroupUserSetting;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.galvimex.starface.persistence.databean.core.UserData;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The blocks that look up users and groups, called from a module's function on the PBX
 * database.
 */
class EntityBlocksTest {

	private static final String ENTITIES = "starface.entities";

	@Test
	void usersAndGroupsAreLookedUp() throws Exception {
		// The user's account id feeds most blocks below.
		UserData user = Pbx.user("Ada", "Blocks");
		int accountId = user.getAccountId();
		PhoneNumberBeanLite external = Pbx.externalNumber("4712", Pbx.line("Blocks " + Pbx.unique()));
		PhoneBeanLite phone = Pbx.phoneEntry(Pbx.phone("Ada Blocks"));
		ExtendedUserData assignment = new ExtendedUserData();
		assignment.setId(user.getId());
		assignment.setAccountId(accountId);
		// Assigns internal number 311, the external number and the phone to the user in one step.
		assignment.setIntPhoneNumber(Pbx.number("311", TelephoneNumberType.INTERNAL));
		assignment.setExtPhoneNumber(external);
		assignment.setPhone(phone);
		assertTrue(Pbx.handler(PersonAndAccountHandler.class).createPhoneNumberAssignmentsForUser(assignment));
		// Makes the external number the account's display number, which GetSignalNumberForUser
		// then reports.
		Pbx.handler(CATConnectorPGSQL.class).saveDisplayNumberIdForAccountId(accountId, external.getId(), false);
		ExtendedGroup group = group("211", accountId);
		// Outgoing prefix 0, read back by GetPrefixForOutgoingCalls.
		Pbx.handler(WireSettingsHandler.class).setConfigValue(WireConfig.PREFIX, "0");

		try (BlockFlow flow = new BlockFlow()) {
			// No block here reads another block's output, so each output can be checked on its
			// own.
			flow.call(ENTITIES, "IsUser").in("accountId", accountId).out("isUser", "isUser").out("user", "user")
					.then(ENTITIES, "IsGroup").in("account", group.getAccountId()).out("isGroup", "isGroup")
					.then(ENTITIES, "ResolveAccount").in("loginId", user.getLoginNumber()).out("accountId", "resolved")
					.then(ENTITIES, "ResolveUserData").in("accountId", accountId).out("firstName", "firstName")
					.out("email", "email").out("loginId", "loginId").out("primaryCallNumber", "userNumber")
					.out("primaryPhoneDevice", "device")
					.then(ENTITIES, "ResolveGroupData").in("accountId", group.getAccountId()).out("description", "description")
					.out("size", "size").out("primaryCallNumber", "groupNumber").out("loginId", "groupLogin")
					.then(ENTITIES, "GetUsersForEMail").in("emailAddress", "Ada <" + user.getEmail() + ">").out("users", "byEmail")
					.then(ENTITIES, "GetUsersOfGroup").in("groupId", group.getAccountId()).out("usersOfGroup", "members")
					.then(ENTITIES, "GetUsersOfGroup2").in("groupId", group.getAccountId()).in("activeOnly", true)
					.out("usersOfGroup", "activeMembers")
					.then(ENTITIES, "GetPrimaryNumbersForAccountID").in("accountId", accountId).in("attachCountryAndAreaCode", true)
					.out("primaryExternalNumber", "external").out("primaryInternalNumber", "internal")
					.then(ENTITIES, "GetSignalNumberForUser").in("accountId", accountId).out("signalNumber", "signal")
					.then(ENTITIES, "GetPrefixForOutgoingCalls").out("prefixForOutgoingCalls", "prefix");
			Map<String, Object> out = flow.run();
			assertEquals(true, out.get("isUser"));
			assertEquals(accountId, ((Number) out.get("user")).intValue());
			assertEquals(true, out.get("isGroup"));
			assertEquals(accountId, ((Number) out.get("resolved")).intValue());
			assertEquals("Ada", out.get("firstName"));
			assertEquals(user.getEmail(), out.get("email"));
			assertEquals(user.getLoginNumber(), out.get("loginId"));
			assertEquals("311", out.get("userNumber"));
			assertEquals(phone.getName(), out.get("device"));
			assertEquals(group.getDescription(), out.get("description"));
			// The group's only member is the user created above.
			assertEquals(1, ((Number) out.get("size")).intValue());
			assertEquals("211", out.get("groupNumber"));
			assertEquals(group.getLoginNumber(), out.get("groupLogin"));
			assertEquals(List.of(accountId), ids(out.get("byEmail")));
			assertEquals(List.of(accountId), ids(out.get("members")));
			assertEquals(List.of(accountId), ids(out.get("activeMembers")));
			// With country and area code attached, 4712 becomes 49304712: 49, then 30, then the
			// number.
			assertEquals("49304712", out.get("external"));
			assertEquals("311", out.get("internal"));
			assertEquals("4712", out.get("signal"));
			assertEquals("0", out.get("prefix"));
		}
	}

	/**
	 * A user is no group and a group no user; members logged off in the group count only as
	 * inactive users.
	 */
	@Test
	void accountKindsAndLoggedOffMembersAreTold() throws Exception {
		int ada = Pbx.user("Ada", "Kinds").getAccountId();
		int bob = Pbx.user("Bob", "Kinds").getAccountId();
		ExtendedGroup group = group("212", ada, bob);
		GroupHandler groups = Pbx.handler(GroupHandler.class);
		// Finds the second member's setting in the group and marks it unavailable, which the
		// blocks treat as logged off.
		GroupUserSetting bobInGroup = groups.getGroupUserSettingListForGroupId(group.getId()).stream()
				.filter(s -> s.getUserData().getAccountId() == bob).findFirst().orElseThrow();
		bobInGroup.setAvailable(false);
		groups.saveGroupUserSetting(bobInGroup);

		try (BlockFlow flow = new BlockFlow()) {
			// IsUser on a group's account and IsGroup on a user's account both answer false, and
			// IsGroup gives -1 as the group. GetUsersOfGroup2 on a user's account returns an empty
			// list.
			flow.call(ENTITIES, "IsUser").in("accountId", group.getAccountId()).out("isUser", "groupIsUser")
					.then(ENTITIES, "IsGroup").in("account", ada).out("isGroup", "userIsGroup").out("group", "group")
					.then(ENTITIES, "GetUsersOfGroup2").in("groupId", ada).out("usersOfGroup", "ofUser")
					.then(ENTITIES, "GetUsersOfGroup").in("groupId", group.getAccountId()).out("usersOfGroup", "active")
					.then(ENTITIES, "GetUsersOfGroup").in("groupId", group.getAccountId()).in("withInactiveUsers", true)
					.out("usersOfGroup", "all")
					.then(ENTITIES, "GetUsersOfGroup2").in("groupId", group.getAccountId()).in("activeOnly", true)
					.out("usersOfGroup", "active2");
			Map<String, Object> out = flow.run();
			assertEquals(false, out.get("groupIsUser"));
			assertEquals(false, out.get("userIsGroup"));
			assertEquals(-1, ((Number) out.get("group")).intValue());
			assertEquals(List.of(), ids(out.get("ofUser")));
			assertEquals(List.of(ada), ids(out.get("active")));
			assertEquals(List.of(ada, bob), ids(out.get("all")));
			assertEquals(List.of(ada), ids(out.get("active2")));
		}
	}

	/**
	 * The member ids are boxed into a list of Integer; the two further lists are passed empty.
	 */
	private static ExtendedGroup group(String number, int... members) throws Exception {
		ExtendedGroup group = Pbx.group("Blocks", number);
		Pbx.handler(GroupHandler.class).changeMemberAssignmentsForGroup(group.getId(), java.util.Arrays.stream(members).boxed().toList(), List.of(),
				List.of());
		return group;
	}

	private static List<Integer> ids(Object list) {
		// Each element is read through Number, so Integer and Long ids compare alike, and sorted,
		// so member order doesn't matter.
		return ((List<?>) list).stream().map(id -> ((Number) id).intValue()).sorted().toList();
	}
}
