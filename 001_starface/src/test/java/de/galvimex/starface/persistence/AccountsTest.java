/*
 * Tests PersonAndAccountHandler on the database that Pbx provides. Each test makes its own user
 * through Pbx.user, with a family name of its own, and the assertions expect that user to log in
 * with the password "secret". The first test takes one account through its whole life in order:
 * lookup, login, edit, do-not-disturb, permission and removal. The removal is checked both through
 * the handler and directly in SQL. The last test fetches a new handler after Pbx.restart, so the
 * login is checked against restarted state rather than the handler it started with.
 */
package de.galvimex.starface.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.persistence.connector.CATConnectorPGSQL.DataDefault;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;
import de.galvimex.starface.persistence.databean.core.Permission;
import de.galvimex.starface.persistence.databean.core.Person;
import de.galvimex.starface.persistence.databean.core.UserData;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Accounts and persons as the user admin and the login use them.
 */
class AccountsTest {

	/**
	 * The steps depend on their order: the admin permission granted near the end is what gives the
	 * final account2permission count a row that removal must delete.
	 */
	@Test
	void userIsSavedFoundAuthenticatedAndRemoved() throws Exception {
		PersonAndAccountHandler accounts = Pbx.handler(PersonAndAccountHandler.class);
		UserData user = Pbx.user("Ada", "Lovelace");
		int accountId = user.getAccountId();

		Person person = accounts.getPersonByAccountid(accountId);
		assertEquals("Ada", person.getFirstname());
		assertEquals(user.getEmail(), accounts.getPersonData(person.getId(), DataDefault.EMAIL, 0));
		assertEquals(accountId, accounts.getAccountId4Login(user.getLoginNumber()));
		assertEquals(accountId, accounts.authenticate(user.getLoginNumber(), "secret"));
		// A wrong password gives -1 rather than an exception.
		assertEquals(-1, accounts.authenticate(user.getLoginNumber(), "wrong"));
		assertEquals(List.of(accountId), accounts.getAccountIdsForEMail(user.getEmail()));
		assertTrue(accounts.getUserList().stream().anyMatch(u -> u.getAccountId() == accountId));

		user.setFamilyName("King");
		// saveUserData returns an Optional, and an empty one fails the test here through
		// orElseThrow.
		accounts.saveUserData(user, false).orElseThrow();
		assertEquals("King", accounts.getPersonByAccountid(accountId).getFamilyname());
		// the stored password comes back encrypted and stays as it is
		assertEquals(accountId, accounts.authenticate(user.getLoginNumber(), "secret"));

		accounts.setDNDStateForAccountId(accountId, true);
		assertTrue(accounts.getDNDStateForAccountId(accountId));
		assertTrue(accounts.savePermission(accountId, Permission.ADMINISTRATION, true));
		assertTrue(accounts.hasAdminPermission(accountId));

		// removeAccount answers with the ids it removed, here just the one it was given.
		assertEquals(List.of(accountId), accounts.removeAccount(List.of(accountId), true));
		assertFalse(accounts.getUserList().stream().anyMatch(u -> u.getAccountId() == accountId));
		assertFalse(accounts.accountIdExists(accountId));
		// Pbx.sql answers with a list of the selected values, and count(*) comes back as a Long,
		// hence 0L.
		assertEquals(List.of(0L), Pbx.sql("SELECT count(*) FROM account2permission WHERE accountid = ?", accountId));
	}

	/**
	 * A user with a voicebox is shown with the voicemail permission.
	 */
	@Test
	void userWithAVoiceboxHasTheVoicemailPermission() throws Exception {
		PersonAndAccountHandler accounts = Pbx.handler(PersonAndAccountHandler.class);
		UserData user = Pbx.user("Ada", "Mailbox");
		// Only a positive result from createVoiceboxForUser counts as success.
		assertTrue(accounts.createVoiceboxForUser(user, "299") > 0);
		assertTrue(accounts.getExtendedUserDataById(user.getAccountId()).getPermissions().contains(Permission.VOICEMAIL));
	}

	/**
	 * The key of the encrypted passwords is kept, so a user made before a restart still logs in.
	 */
	@Test
	void userAuthenticatesAfterARestart() throws Exception {
		UserData user = Pbx.user("Ada", "Restart");
		// The handler is fetched again from the restarted system, so the login runs on new state
		// and not on the handler used to make the user.
		PersonAndAccountHandler restarted = Pbx.restart().fetch(PersonAndAccountHandler.class);
		assertEquals(user.getAccountId(), restarted.authenticate(user.getLoginNumber(), "secret"));
	}
}
