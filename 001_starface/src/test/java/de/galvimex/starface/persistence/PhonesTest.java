/*
 * Checks the phone side of the persistence layer: the SIP defaults of a phone model, a provisioned
 * phone from its listing to the deletion of its SIP account, a user's mobile routing saved and
 * then edited, and the MACs allowed to fetch provisioning. Models, phones and users come from the
 * Pbx helpers. The MAC test also reads the table through Pbx.sql and through a handler fetched
 * after Pbx.restart().
 */
package de.galvimex.starface.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.connector.SipAndPhonesHandler;
import de.galvimex.starface.persistence.databean.config.phone.FMCBean;
import de.galvimex.starface.persistence.databean.config.phone.PhoneBean;
import de.galvimex.starface.persistence.databean.config.phone.PhoneConfigBean;
import de.galvimex.starface.persistence.databean.config.phone.SipPhoneBean;
import de.galvimex.starface.persistence.databean.config.routing.DayOfWeek;
import de.galvimex.starface.persistence.databean.config.routing.TimeFrame;

import de.galvimex.starface.persistence.connector.autoprov.AutoprovAuthMacsHandler;
import de.starface.domainobjects.AuthorizedMacAddress;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/**
 * Phone models, SIP phones and their accounts, as the phone admin and the provisioning use
 * them.
 */
class PhonesTest {

	/**
	 * A phone model's SIP defaults are stored with all their columns.
	 */
	@Test
	void phoneModelIsSaved() throws Exception {
		SipAndPhonesHandler phones = Pbx.handler(SipAndPhonesHandler.class);
		// The dtmf mode and qualify frequency asserted below are whatever Pbx.phoneModel stored
		// with the model.
		int modelId = Pbx.phoneModel("Desk model");
		assertTrue(modelId > 0);
		SipPhoneBean model = phones.getPhoneDefaultSip(modelId);
		assertEquals("Desk model", model.getName());
		assertEquals("rfc2833", model.getDtmfmode());
		assertEquals("60", model.getQualifyFreq());
	}

	@Test
	void phoneIsProvisionedListedAndDeleted() throws Exception {
		SipAndPhonesHandler phones = Pbx.handler(SipAndPhonesHandler.class);
		PhoneConfigBean config = Pbx.phone("Hall M85");
		String username = config.getAccountUsername();
		// The phone name "Hall M85" shows up in the account username with its space removed, as
		// the suffix ".HallM85".
		assertTrue(username.endsWith(".HallM85"));
		assertTrue(config.getSipAccountId() > 0);
		assertTrue(phones.getPhoneList().stream().anyMatch(p -> username.equals(p.getSipname())));
		SipPhoneBean sip = phones.getPhoneSip(username);
		assertEquals(config.getSipAccountId(), sip.getSipaccountid());
		assertNotNull(sip.getPassword());
		// The telephone is found by its channel form, "SIP/" followed by the username.
		assertFalse(phones.getTelephoneIdBySipName("SIP/" + username).isEmpty());

		// Deleting the SIP account also removes the phone from the telephone lookup and from the
		// phone list.
		assertTrue(phones.deleteSipAccount(config.getSipAccountId(), false));
		assertTrue(phones.getTelephoneIdBySipName("SIP/" + username).isEmpty());
		assertFalse(phones.getPhoneList().stream().anyMatch(p -> username.equals(p.getSipname())));
	}

	/**
	 * An edited mobile routing of a user keeps its specified-period switch and loses the time
	 * frames that were removed.
	 */
	@Test
	void mobileRoutingIsEdited() throws Exception {
		SipAndPhonesHandler phones = Pbx.handler(SipAndPhonesHandler.class);
		int ada = Pbx.user("Ada", "Mobile").getAccountId();
		PhoneBean mobile = new PhoneBean();
		mobile.setName("FMC/01701234");
		mobile.setAccountId(ada);
		// The mobile phone "FMC/01701234" is assigned to the account, in the third argument,
		// before any routing for that number is stored.
		Pbx.handler(CATConnectorPGSQL.class).savePhoneAssignments(ada, List.of(), List.of(mobile), false, null);
		FMCBean routing = new FMCBean();
		routing.setExternnumber("01701234");
		TimeFrame office = new TimeFrame();
		office.setTimeBegin(480);
		office.setTimeEnd(1080);
		office.getDays().add(DayOfWeek.MONDAY);
		routing.addTimeFrame(office);
		phones.updateFMCBeansForAccount(ada, List.of(routing), false);

		FMCBean saved = phones.getFMCBeansForAccount(ada).get(0);
		assertEquals(1, saved.getTimeFrames().size());
		// The bean that was read back is edited in place: its period switch is set and its one
		// time frame is cleared. It is then written again and re-read.
		saved.setUsespecifiedperiod(true);
		saved.getTimeFrames().clear();
		phones.updateFMCBeansForAccount(ada, List.of(saved), false);
		FMCBean edited = phones.getFMCBeansForAccount(ada).get(0);
		assertTrue(edited.isUsespecifiedperiod());
		assertTrue(edited.getTimeFrames().isEmpty());
	}

	/**
	 * The MACs allowed to fetch their provisioning are rows of their table, also for a second start.
	 */
	@Test
	void authorizedMacIsKeptAndDeleted() throws Exception {
		AutoprovAuthMacsHandler macs = Pbx.handler(AutoprovAuthMacsHandler.class);
		// Twelve characters: the fixed prefix followed by the first six characters of
		// Pbx.unique(), upper-cased. Pbx.unique() must give at least six characters.
		AuthorizedMacAddress mac = new AuthorizedMacAddress("000413" + Pbx.unique().substring(0, 6).toUpperCase());
		macs.insertAll(List.of(mac));
		String rows = "SELECT mac FROM autoprov_auth_macs WHERE mac = ?";
		assertEquals(List.of(mac.mac()), Pbx.sql(rows, mac.mac()));
		// After Pbx.restart() a freshly fetched handler still finds the MAC, so the entry lives in
		// the table and not only in the first handler.
		assertEquals(Optional.of(mac), Pbx.restart().fetch(AutoprovAuthMacsHandler.class).findByMac(mac.mac()));
		// The delete goes through the handler fetched before the restart.
		macs.delete(mac);
		assertTrue(Pbx.sql(rows, mac.mac()).isEmpty());
	}
}
