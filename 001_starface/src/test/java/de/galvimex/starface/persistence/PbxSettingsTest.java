/*
 * Saves PBX settings through the persistence handlers that the admin pages use, reads them back
 * through the same handlers and compares them field by field, then deletes them and checks that
 * nothing is left. Each test gets its handler from Pbx.handler and makes the lines and users it
 * needs through the Pbx helpers. Pbx.sql reads tables directly where no handler shows the rows, as
 * for routing lines and backup locations.
 */
package de.galvimex.starface.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.db.backup.BackupLocationBean;
import de.galvimex.starface.db.backup.BackupScheduleBean;
import de.galvimex.starface.persistence.connector.BackupDataHandler;
import de.galvimex.starface.persistence.connector.OpenfireDataHandler;
import de.galvimex.starface.persistence.connector.ResourceDataHandler;
import de.galvimex.starface.persistence.connector.RoutingHandler;
import de.galvimex.starface.persistence.databean.config.MusicOnHoldGroup;
import de.galvimex.starface.persistence.databean.config.routing.DayOfWeek;
import de.galvimex.starface.persistence.databean.config.routing.LcrRuleBean;
import de.galvimex.starface.persistence.databean.config.routing.Line;
import de.galvimex.starface.persistence.databean.config.routing.TimeFrame;
import de.galvimex.starface.persistence.databean.core.UserData;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Routing rules, music on hold, backup schedules and the chat server's settings, as
 * their admin pages save them.
 */
class PbxSettingsTest {

	@Test
	void routingRuleIsSavedWithItsTimeFramesAndDeleted() throws Exception {
		RoutingHandler routing = Pbx.handler(RoutingHandler.class);
		// The rule's line points at this new line configuration by its id, and the name carries
		// Pbx.unique().
		int lineId = Pbx.line("Route " + Pbx.unique());
		LcrRuleBean rule = new LcrRuleBean();
		// An id of -1 marks a rule that is not yet stored. The assertion after saveRule expects
		// the handler to write a positive id back into this same bean.
		rule.setId(-1);
		rule.setRuleName("Mobile");
		rule.setNumberBlock("01");
		TimeFrame office = new TimeFrame();
		office.setTimeBegin(480);
		office.setTimeEnd(1080);
		// The days form a set, so the read-back comparison below holds whatever order they are
		// stored or returned in.
		office.getDays().addAll(Set.of(DayOfWeek.MONDAY, DayOfWeek.FRIDAY));
		Line line = new Line();
		line.setLineconfigId(lineId);
		line.setPosition(1);
		line.setPredialExtention("0");
		office.getLines().add(line);
		rule.getTimeFrames().add(office);
		assertTrue(routing.saveRule(rule, 0));
		assertTrue(rule.getId() > 0);

		// Finds the rule by the fragment "mob" of its name "Mobile" and takes the first hit, so
		// this rule must be the only or the first match.
		LcrRuleBean saved = routing.getAllRules("mob", 0, "lcrname", true).get(0);
		assertEquals(rule.getId(), saved.getId());
		TimeFrame frame = saved.getTimeFrames().get(0);
		assertEquals(480, frame.getTimeBegin());
		assertEquals(Set.of(DayOfWeek.MONDAY, DayOfWeek.FRIDAY), frame.getDays());
		// The nested line comes back with its line configuration id, so a frame's lines are stored
		// together with the frame.
		assertEquals(lineId, frame.getLines().get(0).getLineconfigId());

		assertTrue(routing.deleteLcrRule(rule.getId()));
		// The zero count assumes no other rule is in the database. The raw count of routingline
		// shows that deleting the rule also removed the lines of its time frames.
		assertEquals(0, routing.getRuleCount(0));
		// Pbx.sql returns the count(*) value as a Long, hence 0L and not 0.
		assertEquals(List.of(0L), Pbx.sql("SELECT count(*) FROM routingline"));
	}

	@Test
	void musicOnHoldGroupIsAssigned() throws Exception {
		ResourceDataHandler resources = Pbx.handler(ResourceDataHandler.class);
		UserData user = Pbx.user("Ada", "Music");
		int accountId = user.getAccountId();
		MusicOnHoldGroup music = new MusicOnHoldGroup();
		// The id is drawn from getNextMusicOnHoldId before the save, so the group is stored under
		// an id the test already knows.
		music.setId(resources.getNextMusicOnHoldId());
		music.setName("jazz" + Pbx.unique());
		music.setNumbers(List.of());
		music.setGroups(List.of());
		music.setUsers(List.of(user));
		assertTrue(resources.saveMusicOnHoldGroup(music));
		assertEquals(music.getName(), resources.getMusicOnHoldGroupById(music.getId()).getName());
		// With the user assigned and no numbers or groups, the call lookup for the account, with 0
		// as first argument, resolves to this group's name.
		assertEquals(music.getName(), resources.getMusicOnHoldForCall(0, accountId));
		resources.deleteMusicOnHoldGroup(music.getId());
		// After deletion both lookups return null instead of throwing.
		assertEquals(null, resources.getMusicOnHoldGroupById(music.getId()));
		assertEquals(null, resources.getMusicOnHoldForCall(0, accountId));
	}

	@Test
	void backupScheduleIsSavedWithItsLocation() throws Exception {
		BackupDataHandler backups = Pbx.handler(BackupDataHandler.class);
		BackupScheduleBean schedule = new BackupScheduleBean();
		// The id comes from getNextId before saving, as it does for music on hold.
		schedule.setId(backups.getNextId());
		schedule.setName("nightly");
		// Takes the first constant of each type enum, whichever it is.
		schedule.setType(BackupScheduleBean.Type.values()[0]);
		// A fixed instant in epoch milliseconds, so that the read-back can be compared exactly.
		schedule.setStartDate(new Date(1_700_000_000_000L));
		BackupLocationBean location = new BackupLocationBean();
		location.setType(BackupLocationBean.Type.values()[0]);
		location.setHost("backup.example.com");
		location.setPath("/pbx");
		location.setUser("pbx");
		location.setPass("secret");
		location.setMaxCopies(3);
		schedule.setLocations(List.of(location));
		// Only the schedule is saved, and its location comes back with it below.
		backups.saveScheduleBean(schedule);

		BackupScheduleBean saved = backups.getSchedule(schedule.getId());
		assertEquals("nightly", saved.getName());
		assertEquals(1_700_000_000_000L, saved.getStartDate().getTime());
		assertEquals("backup.example.com", saved.getLocations().get(0).getHost());
		// the password is kept encrypted and comes back readable
		assertEquals("secret", saved.getLocations().get(0).getPass());
		// After deleteSchedule the schedule is gone from the listing, and its rows are gone from
		// backup_locations, which point at the schedule by its id.
		assertTrue(backups.listAllSchedules().stream().anyMatch(s -> s.getId() == schedule.getId()));
		backups.deleteSchedule(schedule.getId());
		assertTrue(backups.listAllSchedules().stream().noneMatch(s -> s.getId() == schedule.getId()));
		assertEquals(List.of(0L), Pbx.sql("SELECT count(*) FROM backup_locations WHERE schedule = ?", schedule.getId()));
	}

	/**
	 * The chat-history option of a schedule is kept when the schedule is saved and when it is
	 * edited.
	 */
	@Test
	void backupScheduleKeepsItsChatHistoryOption() throws Exception {
		BackupDataHandler backups = Pbx.handler(BackupDataHandler.class);
		BackupScheduleBean schedule = new BackupScheduleBean();
		schedule.setId(backups.getNextId());
		schedule.setName("chats");
		schedule.setType(BackupScheduleBean.Type.values()[0]);
		schedule.setStartDate(new Date(1_700_000_000_000L));
		schedule.setLocations(List.of());
		schedule.setBackupChatHistory(true);
		backups.saveScheduleBean(schedule);
		assertTrue(backups.getSchedule(schedule.getId()).isBackupChatHistory());
		// The same bean is written again through updateSchedule. Because the re-read shows false,
		// the update writes the flag and does not keep the earlier true.
		schedule.setBackupChatHistory(false);
		backups.updateSchedule(schedule);
		assertFalse(backups.getSchedule(schedule.getId()).isBackupChatHistory());
	}

	@Test
	void chatServerSettingsAndBotsAreKept() throws Exception {
		OpenfireDataHandler openfire = Pbx.handler(OpenfireDataHandler.class);
		// Both calls report success and the getter gives the second value, so setting the domain
		// over an existing one replaces it.
		assertTrue(openfire.setXmppDomain("pbx.example.com"));
		assertTrue(openfire.setXmppDomain("chat.example.com"));
		assertEquals("chat.example.com", openfire.getXmppDomain());
		// The chatbot is stored under its instance key, and its properties are read back one at a
		// time by name.
		assertTrue(openfire.setXmppModuleChatbot("instance1", "bot1", "Bot", "pw", "encrypted"));
		assertEquals("bot1", openfire.getXmppModuleChatbotProperty("instance1", "login"));
		assertTrue(openfire.setXmppModuleChatbotName("instance1", "Helper"));
		assertEquals("Helper", openfire.getXmppModuleChatbotProperty("instance1", "name"));
		// An instance with no chatbot gives an empty string, not null.
		assertEquals("", openfire.getXmppModuleChatbotProperty("instance2", "login"));
	}
}
