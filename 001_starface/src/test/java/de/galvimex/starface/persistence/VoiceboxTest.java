/*
 * Creates a voicebox with one assigned user through VoiceboxHandler, then checks it by id, by
 * mailbox, by account, and through its spool directory on disk. It deletes the box and checks that
 * all of these are gone.
 */
package de.galvimex.starface.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.helpers.VoiceboxAnnounceService;
import de.galvimex.starface.persistence.connector.VoiceboxHandler;
import de.galvimex.starface.persistence.databean.config.voicebox.VoiceboxUserGroupBean;
import de.galvimex.starface.persistence.databean.config.voicebox.VoiceboxUserPersonBean;
import de.galvimex.starface.persistence.databean.core.Account2VoicemailannounceBean;

import de.starface.bo.voicemailbox.Voicemailbox;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Voiceboxes with their users, as the voicebox admin saves them and a call forward finds
 * them.
 */
class VoiceboxTest {

	@Test
	void voiceboxIsCreatedAssignedFoundAndDeleted() throws Exception {
		VoiceboxHandler voiceboxes = Pbx.handler(VoiceboxHandler.class);
		int accountId = Pbx.user("Ada", "Voicebox").getAccountId();
		Voicemailbox<VoiceboxUserPersonBean, VoiceboxUserGroupBean, Account2VoicemailannounceBean> box = new Voicemailbox<>();
		box.setVoiceboxName("Team box");
		box.setPassword("1234");
		box.setContext("default");
		VoiceboxUserPersonBean ada = new VoiceboxUserPersonBean();
		ada.setAccountId(accountId);
		ada.setNotifyByEmail(true);
		box.getVoiceboxUsers().add(ada);
		voiceboxes.createNewVoicebox(box);
		// The mailbox is not set by the test, so createNewVoicebox assigns it. The spool directory
		// is expected under the voicemail spool dir, then the context "default", then that
		// mailbox.
		File dir = new File(new File(VoiceboxAnnounceService.VOICEMAIL_SPOOL_DIR, "default"), box.getMailbox());
		// The box is deleted in finally, so a failed assertion still removes its rows and spool
		// directory.
		try {
			assertTrue(box.getId() > 0);
			assertTrue(dir.isDirectory());
			assertTrue(voiceboxes.existsVoicemailUser("default", box.getMailbox()));
			assertEquals("Team box", voiceboxes.getVoicemailBox(box.getId()).getVoiceboxName());
			var assigned = voiceboxes.getVoicemailBoxesForAccountId(accountId).getList();
			assertEquals(1, assigned.size());
			assertEquals(box.getId(), assigned.get(0).getVoicemailuserId());
			// The notify-by-email flag of the user comes back as the assignment's send-mail flag.
			assertTrue(assigned.get(0).getSendMail());
			// a call forward names its box by the voicemail user's id
			assertEquals(box.getMailbox(), voiceboxes.getVoicemailboxAsteriskId(box.getId()));
		} finally {
			voiceboxes.deleteVoicebox(box.getId());
		}
		// After deletion the voicemail user, the account's assignment and the spool directory are
		// all gone.
		assertFalse(voiceboxes.existsVoicemailUser("default", box.getMailbox()));
		assertTrue(voiceboxes.getVoicemailBoxesForAccountId(accountId).isEmpty());
		assertFalse(dir.exists());
	}
}
