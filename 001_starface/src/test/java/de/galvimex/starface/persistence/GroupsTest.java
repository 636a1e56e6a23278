/*
 * Checks group membership as the group handler stores it: creating a group with an internal
 * number, adding and removing members from the group's side and from the member's side, the events
 * published for those changes, and the group's voicebox. Groups and users are created fresh
 * through Pbx with random login numbers. Pbx.events records every account-related event published
 * while the given call runs, and the tests filter that list by account id. Membership lookups take
 * the group's account id, not its group id.
 */
package de.galvimex.starface.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.connector.GroupHandler;
import de.galvimex.starface.persistence.connector.VoiceboxHandler;
import de.galvimex.starface.persistence.connector.events.GroupAssignmentsChangedEvent;
import de.galvimex.starface.persistence.connector.events.UserAssignmentsChangedEvent;
import de.galvimex.starface.persistence.connector.events.VoicemailBoxAssignmentsChangedEvent;
import de.galvimex.starface.persistence.databean.core.ExtendedGroup;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Groups, their members and their voicebox, as the group admin saves them.
 */
class GroupsTest {

	@Test
	void groupGetsMembersAndAVoicebox() throws Exception {
		GroupHandler groups = Pbx.handler(GroupHandler.class);
		// Pbx.group hands this object to createGroup and returns it, so the group id and its
		// account id are both read from it afterwards.
		ExtendedGroup group = Pbx.group("Sales", "201");
		int groupAccountId = group.getAccountId();
		assertTrue(group.getId() > 0);
		assertTrue(groups.isGroupAccountId(groupAccountId));
		assertEquals(group.getDescription(), groups.getGroupById(group.getId()).getDescription());
		assertEquals(groupAccountId, groups.getAccountIdForGroupId(group.getId()));

		int ada = Pbx.user("Ada", "Member").getAccountId();
		int bob = Pbx.user("Bob", "Member").getAccountId();
		// The first list adds ada and bob; the later call passes bob in the second list to remove
		// him again.
		assertTrue(groups.changeMemberAssignmentsForGroup(group.getId(), List.of(ada, bob), List.of(), List.of()));
		assertEquals(Set.of(ada, bob), Set.copyOf(groups.getAccountsForGroup(groupAccountId)));
		// The member lookup answers with group account ids, so ada's only group is expected as
		// groupAccountId.
		assertEquals(Set.of(groupAccountId), groups.getGroupsWhereAccountIsMember(ada));
		// A newly added member is expected to be logged in to the group.
		assertTrue(groups.getGroupLoginStateFor(ada, groupAccountId));

		assertTrue(groups.changeMemberAssignmentsForGroup(group.getId(), List.of(), List.of(bob), List.of()));
		assertEquals(List.of(ada), groups.getAccountsForGroup(groupAccountId));
		// ada's account is a member, not a group account, so isGroupAccountId is false for it.
		assertFalse(groups.isGroupAccountId(ada));
	}

	/**
	 * The PBX core's trigger tells the new member of its groups with the persistence's event, and
	 * the voicebox listener follows.
	 */
	@Test
	void newMembershipReachesTheVoiceboxListener() throws Exception {
		ExtendedGroup group = Pbx.group("Billing", "203");
		int ada = Pbx.user("Ada", "Billing").getAccountId();

		// Only events about ada are kept; both the group assignment event and the voicebox event
		// must be among them, and on failure the message lists the classes that did arrive.
		List<Class<?>> events = Pbx.events(() -> Pbx.handler(GroupHandler.class).changeMemberAssignmentsForGroup(group.getId(), List.of(ada),
				List.of(), List.of())).stream().filter(event -> event.getAccountId() == ada).map(Object::getClass).collect(Collectors.toList());
		assertTrue(events.containsAll(List.of(GroupAssignmentsChangedEvent.class, VoicemailBoxAssignmentsChangedEvent.class)), events.toString());
	}

	/**
	 * The group hears that its members changed when a user joins it.
	 */
	@Test
	void groupGetsAnEventWhenAMemberJoins() throws Exception {
		ExtendedGroup group = Pbx.group("Helpdesk", "206");
		int ada = Pbx.user("Ada", "Helpdesk").getAccountId();

		// Here the join comes from the member's side, with the group id in ada's add list, and the
		// filter keeps events about the group's account rather than about ada.
		List<Class<?>> events = Pbx.events(() -> Pbx.handler(GroupHandler.class).changeGroupAssignmentsForAccount(ada, List.of(group.getId()),
				List.of())).stream().filter(event -> event.getAccountId() == group.getAccountId()).map(Object::getClass).collect(Collectors.toList());
		assertTrue(events.contains(UserAssignmentsChangedEvent.class), events.toString());
	}

	/**
	 * A member leaves a group whose numbers were all taken away.
	 */
	@Test
	void memberLeavesAGroupWithoutNumbers() throws Exception {
		GroupHandler groups = Pbx.handler(GroupHandler.class);
		ExtendedGroup group = Pbx.group("Archive", "205");
		int ada = Pbx.user("Ada", "Archive").getAccountId();
		assertTrue(groups.changeMemberAssignmentsForGroup(group.getId(), List.of(ada), List.of(), List.of()));
		// Saving an empty number list for the group's account removes all its numbers before ada
		// leaves through the account-side call, with the group id in the remove list.
		assertTrue(Pbx.handler(CATConnectorPGSQL.class).savePhoneNumbers(List.of(), group.getAccountId()));
		assertTrue(groups.changeGroupAssignmentsForAccount(ada, List.of(), List.of(group.getId())));
		assertTrue(groups.getGroupsWhereAccountIsMember(ada).isEmpty());
	}

	/**
	 * The group's voicebox is committed, so it is there after the call.
	 */
	@Test
	void groupVoiceboxIsKept() throws Exception {
		GroupHandler groups = Pbx.handler(GroupHandler.class);
		ExtendedGroup group = Pbx.group("Support", "202");

		// The returned voicemail user id must match the one box found for the group account, whose
		// mailbox name carries the extension 202 that Pbx.group gave the group.
		int voicemailUserId = groups.createVoiceboxForGroup(group);
		assertTrue(voicemailUserId > 0);
		var boxes = Pbx.handler(VoiceboxHandler.class).getVoicemailBoxesForAccountId(group.getAccountId()).getList();
		assertEquals(1, boxes.size());
		assertEquals(voicemailUserId, boxes.get(0).getVoicemailuserId());
		assertEquals("mailbox 202", boxes.get(0).getMailboxname());
	}
}
