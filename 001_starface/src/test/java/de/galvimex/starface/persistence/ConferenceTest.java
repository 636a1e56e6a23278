/*
 * Checks the conference store end to end: a room with two participants is saved through the
 * conference handler, read back by id, by participant account and by PIN, changed, marked
 * terminated and finally deleted. Each step reads through the same handler that the step before
 * wrote through, so the assertions only hold in this order within one test method.
 */
package de.galvimex.starface.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.persistence.connector.ConferenceHandler;

import de.starface.ch.processing.model.data.participants.ConferenceParticipant;
import de.starface.ch.processing.model.mapper.ConferenceRoom;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Managed conference rooms, saved as SQL rows and read back through Hibernate.
 */
class ConferenceTest {

	@Test
	void conferenceRoomIsSavedFoundAndDeleted() throws Exception {
		ConferenceHandler conferences = Pbx.handler(ConferenceHandler.class);
		// Both accounts are new users from Pbx.user, whose login number is a random 8-character
		// string, so reruns on the same database do not collide.
		int creator = Pbx.user("Ada", "Conference").getAccountId();
		int guest = Pbx.user("Bob", "Conference").getAccountId();
		ConferenceRoom room = new ConferenceRoom();
		room.setName("Weekly");
		room.setCreatorId(creator);
		room.setStartTime(1_700_000_000_000L);
		room.setPeriod(60);
		room.addConferenceParticipant(participant(guest, 4711));
		// This participant has account id 0, so only the first participant ties the room to an
		// account; getConferencesForAccount(guest) below finds the room through it.
		room.addConferenceParticipant(participant(0, 4712));
		int id = conferences.saveConferenceRoom(room);
		assertTrue(id > 0);

		ConferenceRoom saved = conferences.getConference(id);
		assertEquals("Weekly", saved.getName());
		assertEquals(1_700_000_000_000L, saved.getStartTime());
		assertEquals(2, saved.getParticipants().size());
		assertEquals(id, conferences.getConferenceRoomById(id).getId());
		// Exactly one room is expected for the guest, which holds because the guest account was
		// created in this test.
		assertEquals(List.of(id), conferences.getConferencesForAccount(guest).stream().map(ConferenceRoom::getId).toList());
		assertEquals(guest, conferences.getConferenceParticipantForPin(4711).getAccountId());
		assertTrue(conferences.getUsedConferenceParticipantPins().containsAll(List.of(4711, 4712)));

		// Hibernate writes a changed room back
		saved.setComment("moved");
		assertTrue(conferences.updateManagedConference(saved));
		assertEquals("moved", conferences.getConference(id).getComment());

		conferences.setConferenceRoomToTerminated(id);
		assertTrue(conferences.getConference(id).isTerminated());
		// The delete is expected to report 1 for the single room; afterwards both the room lookup
		// and the PIN lookup give null.
		assertEquals(1, conferences.deleteConferenceRooom(id));
		assertTrue(conferences.getAllConferences().stream().noneMatch(c -> c.getId() == id));
		assertNull(conferences.getConference(id));
		assertNull(conferences.getConferenceParticipantForPin(4711));
	}

	/**
	 * Name and phone number are derived from the PIN, e.g. PIN 4711 gives the name "guest 4711"
	 * and the phone number "04711".
	 */
	private static ConferenceParticipant participant(int accountId, int pin) {
		ConferenceParticipant participant = new ConferenceParticipant();
		participant.setAccountId(accountId);
		participant.setPin(pin);
		participant.setName("guest " + pin);
		participant.setPhoneNumber("0" + pin);
		return participant;
	}
}
