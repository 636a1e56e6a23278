/*
 * Walks one line through its life. The system dialing codes are set, a new ISDN line gets a
 * single-number block with external number 4713, and a user receives that number together with an
 * internal number and a phone. Emergency number 110 is then bound to the line. Deleting the line
 * is expected to report the user's account and to take the number, the user's assignment and the
 * emergency number with it. Writes and reads go through the wire settings handler and the account
 * handler.
 */
package de.galvimex.starface.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.beans.emergency.backend.EmergencyLineBackendBean;
import de.galvimex.starface.beans.emergency.gui.EmergencyUnit;
import de.galvimex.starface.config.wire.forms.EmergencyNumbersForm;
import de.galvimex.starface.config.wire.forms.LineType;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL.TelephoneNumberType;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;
import de.galvimex.starface.persistence.connector.WireConfig;
import de.galvimex.starface.persistence.connector.WireSettingsHandler;
import de.galvimex.starface.persistence.databean.core.ExtendedUserData;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.galvimex.starface.persistence.databean.core.UserData;
import de.galvimex.starface.persistence.hibernate.line.ETCLocationBean;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Lines with their number blocks and numbers, the system's dialing codes and the emergency
 * numbers, as the line admin saves them.
 */
class LinesTest {

	@Test
	void lineNumbersAndEmergencyNumbersAreKeptAndGoWithTheLine() throws Exception {
		WireSettingsHandler wire = Pbx.handler(WireSettingsHandler.class);
		wire.setConfigValue(WireConfig.ISDN_STANDARD, WireSettingsHandler.ISDN_STANDARD_CUSTOM);
		wire.setConfigValue(WireConfig.EXIT_CODE, "00");
		wire.setConfigValue(WireConfig.COUNTRY_AREA_CODE, "49");
		// The country code is written twice and 43 is read back, so the second write replaces the
		// first.
		wire.setConfigValue(WireConfig.COUNTRY_AREA_CODE, "43");
		assertEquals("00", wire.getExitCode());
		assertEquals("43", wire.getCountryCode());

		int lineId = Pbx.line("ISDN " + Pbx.unique());
		// the list of lines gives each its country's defaults (here the default row)
		assertTrue(wire.getLineConfigs(false).stream().anyMatch(line -> line.getLineconfigurationid() == lineId));
		PhoneNumberBeanLite external = Pbx.externalNumber("4713", lineId);
		assertEquals("4713", external.getPhoneNumber());
		// The prefix matches the country code 49 that Pbx.externalNumber puts on the block, not
		// the system's 43 set above.
		assertEquals("49", external.getNationalPrefix());
		// The extension lookup returns the number's id here; once the line is deleted the same
		// lookup gives 0.
		assertEquals(external.getId(), wire.getPhoneNumberIdForExtention("4713"));

		// a user's number assignment goes with the number
		UserData user = Pbx.user("Ada", "Lines");
		ExtendedUserData assignment = new ExtendedUserData();
		assignment.setId(user.getId());
		assignment.setAccountId(user.getAccountId());
		assignment.setIntPhoneNumber(Pbx.number("321", TelephoneNumberType.INTERNAL));
		assignment.setExtPhoneNumber(external);
		assignment.setPhone(Pbx.phoneEntry(Pbx.phone("Ada Lines")));
		assertTrue(Pbx.handler(PersonAndAccountHandler.class).createPhoneNumberAssignmentsForUser(assignment));
		CATConnectorPGSQL numbers = Pbx.handler(CATConnectorPGSQL.class);
		assertEquals(1, numbers.getExternalPhoneNumbersForAccountId(user.getAccountId()).size());

		EmergencyNumbersForm emergency = new EmergencyNumbersForm();
		ETCLocationBean office = new ETCLocationBean();
		// Id 7 is the value the emergency unit below refers to through setLocationId.
		office.setId(7);
		office.setName("Office");
		office.setEditable(true);
		emergency.getEtcLocations().add(office);
		EmergencyUnit police = new EmergencyUnit();
		police.setName("Police");
		police.setNumber("110");
		police.setLocationId(7);
		// The unit is assigned to the new line, and the check after the delete expects the
		// emergency list to be empty, so the number goes with this line.
		police.getAssignedLines().add(new EmergencyLineBackendBean(lineId, 1, "ISDN"));
		emergency.getEmergencyNumbers().add(police);
		assertTrue(wire.saveEmergencyTelefonCode(emergency, false));
		assertEquals(List.of("Office"), wire.getETCLocations().stream().map(ETCLocationBean::getName).toList());
		assertEquals(List.of("110"), wire.loadEmergencyTelefonCode().stream().map(EmergencyUnit::getNumber).toList());

		// deleteLine is expected to return exactly the user's account id, the one account holding
		// a number of this line.
		assertEquals(Set.of(user.getAccountId()), wire.deleteLine(lineId, LineType.DEVICE));
		assertEquals(0, wire.getPhoneNumberIdForExtention("4713"));
		assertTrue(numbers.getExternalPhoneNumbersForAccountId(user.getAccountId()).isEmpty());
		assertTrue(wire.loadEmergencyTelefonCode().isEmpty());
	}
}
