/*
 * Checks how numbers reach accounts and phones. A user gets an internal number, an external number
 * and a SIP phone through createPhoneNumberAssignmentsForUser, and the test reads them back as
 * number lists, phone list, display number and the call handling's account and phone maps. A
 * second test records the account events that the same assignment publishes, and a third routes a
 * number to a module entry point's service and back. Data comes from Pbx helpers with random
 * names; the service row and its link removal are written with direct SQL.
 */
package de.galvimex.starface.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL.TelephoneNumberType;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;
import de.galvimex.starface.persistence.connector.SipAndPhonesHandler;
import de.galvimex.starface.persistence.connector.events.DisplayNumberChangedEvent;
import de.galvimex.starface.persistence.connector.events.ForwardsChangedEvent;
import de.galvimex.starface.persistence.connector.events.NumberAssignmentsChangedEvent;
import de.galvimex.starface.persistence.connector.events.PrimaryPhoneChangedEvent;
import de.galvimex.starface.persistence.databean.config.phone.PhoneBean;
import de.galvimex.starface.persistence.databean.config.phone.PhoneBeanLite;
import de.galvimex.starface.persistence.databean.config.phone.PhoneConfigBean;
import de.galvimex.starface.persistence.databean.core.CallHandlingAccountBean;
import de.galvimex.starface.persistence.databean.core.ExtendedUserData;
import de.galvimex.starface.persistence.databean.core.InstanceNumberBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.galvimex.starface.persistence.databean.core.UserData;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The numbers of an account on its phones, the call handling's snapshot of them, and
 * numbers that route to a module's entry point.
 */
class NumbersTest {

	@Test
	void numbersAreAssignedToTheUsersPhone() throws Exception {
		CATConnectorPGSQL numbers = Pbx.handler(CATConnectorPGSQL.class);
		UserData user = Pbx.user("Ada", "Numbers");
		int accountId = user.getAccountId();
		PhoneNumberBeanLite internal = Pbx.number("301", TelephoneNumberType.INTERNAL);
		// The external number sits in a fresh single-number block on a new line, with exit code
		// 00, country 49 and area 30 as Pbx.externalNumber sets them.
		PhoneNumberBeanLite external = Pbx.externalNumber("4711", Pbx.line("Provider " + Pbx.unique()));
		PhoneConfigBean config = Pbx.phone("Ada Desk");
		PhoneBeanLite phone = Pbx.phoneEntry(config);

		ExtendedUserData assignment = new ExtendedUserData();
		assignment.setId(user.getId());
		assignment.setAccountId(accountId);
		assignment.setIntPhoneNumber(internal);
		assignment.setExtPhoneNumber(external);
		assignment.setPhone(phone);
		// One call assigns both numbers and the phone to the user's account.
		assertTrue(Pbx.handler(PersonAndAccountHandler.class).createPhoneNumberAssignmentsForUser(assignment));

		assertEquals(List.of("301"), phoneNumbers(numbers.getIntNumberList4AccountId(accountId, false)));
		// The internal number is also the account's primary internal number, compared by id.
		assertEquals(internal.getId(), numbers.getPrimaryInternPhoneNumberId4Account(accountId));
		var externals = numbers.getExternalPhoneNumbersForAccountId(accountId);
		assertEquals("4711", externals.get(0).getPhoneNumber());
		assertEquals("49", externals.get(0).getCountryCode());
		assertEquals("30", externals.get(0).getAreaCode());
		// With the external number as display number, the next read builds the full number from
		// its block: exit code 00, country 49, area 30 and 4711 give "0049304711".
		assertTrue(numbers.saveDisplayNumberIdForAccountId(accountId, external.getId(), false));
		assertEquals("0049304711", numbers.getDisplayNumberForAccountId(accountId, true));

		List<PhoneBean> phones = numbers.getPhoneList4AccountId(accountId);
		assertEquals(1, phones.size());
		assertEquals(phone.getName(), phones.get(0).getName());
		// The account's only phone is its primary one and carries both numbers.
		assertTrue(phones.get(0).isPrimary());
		assertEquals(Set.of("301", "4711"), Set.copyOf(phoneNumbers(phones.get(0).getNumberList())));

		// The call handling's snapshot of accounts and phones
		CallHandlingAccountBean snapshot = numbers.getAccount2ParamsMap().get(accountId);
		// The snapshot is keyed by account id; its telephones are phone names, which
		// Pbx.phoneEntry forms as "SIP/" plus the SIP account's user name.
		assertEquals("301", snapshot.getPrimaryInternPhonenumber());
		assertEquals(Set.of(phone.getName()), snapshot.getTelephones());
		// The phone map is keyed by that same name and leads back to the account.
		assertEquals(accountId, numbers.getPhone2ParamsMap().get(phone.getName()).getAccountId());

		// a deleted phone leaves its numbers with the account
		assertTrue(Pbx.handler(SipAndPhonesHandler.class).deleteSipAccount(config.getSipAccountId(), false));
		assertTrue(numbers.getPhoneList4AccountId(accountId).isEmpty());
		assertEquals(List.of("301"), phoneNumbers(numbers.getIntNumberList4AccountId(accountId, false)));
	}

	/**
	 * The PBX core's triggers tell of the new numbers and phone with the persistence's events, and
	 * its listeners follow with the display number and the forwards of the account.
	 */
	@Test
	void assignedNumbersReachTheListeners() throws Exception {
		UserData user = Pbx.user("Cid", "Numbers");
		ExtendedUserData assignment = new ExtendedUserData();
		assignment.setId(user.getId());
		assignment.setAccountId(user.getAccountId());
		assignment.setIntPhoneNumber(Pbx.number("303", TelephoneNumberType.INTERNAL));
		assignment.setPhone(Pbx.phoneEntry(Pbx.phone("Cid Desk")));
		PersonAndAccountHandler accounts = Pbx.handler(PersonAndAccountHandler.class);

		// Only events about this account count, and the set must match exactly: these four event
		// classes and no other.
		Set<Class<?>> events = Pbx.events(() -> accounts.createPhoneNumberAssignmentsForUser(assignment)).stream()
				.filter(event -> event.getAccountId() == user.getAccountId()).map(Object::getClass).collect(Collectors.toSet());
		assertEquals(Set.of(PrimaryPhoneChangedEvent.class, NumberAssignmentsChangedEvent.class, DisplayNumberChangedEvent.class,
				ForwardsChangedEvent.class), events);
	}

	/**
	 * A number routed to a module's entry point, and back to its user when the instance goes.
	 */
	@Test
	void numberRoutesToAModuleServiceAndBack() throws Exception {
		CATConnectorPGSQL numbers = Pbx.handler(CATConnectorPGSQL.class);
		UserData user = Pbx.user("Bob", "Numbers");
		PhoneNumberBeanLite internal = Pbx.number("302", TelephoneNumberType.INTERNAL);
		ExtendedUserData assignment = new ExtendedUserData();
		assignment.setId(user.getId());
		assignment.setAccountId(user.getAccountId());
		assignment.setIntPhoneNumber(internal);
		assignment.setPhone(Pbx.phoneEntry(Pbx.phone("Bob Desk")));
		assertTrue(Pbx.handler(PersonAndAccountHandler.class).createPhoneNumberAssignmentsForUser(assignment));

		// the PBX core keeps a service per module entry point, named "instance:entrypoint"
		String instance = "inst-" + Pbx.unique();
		// RETURNING id makes Pbx.sql run a query, so its first value is the new service id, which
		// comes back as a Number and is narrowed to int.
		int serviceId = ((Number) Pbx.sql("INSERT INTO service (name) VALUES (?) RETURNING id", instance + ":ep1").get(0)).intValue();
		InstanceNumberBean routed = new InstanceNumberBean();
		routed.setId(internal.getId());
		routed.setServiceid(serviceId);
		// The number gets the new service by id; the lookup by instance name then expects "302"
		// and, as entry point id, the part of the service name after the colon.
		numbers.saveInstanceAGIServices(List.of(routed), serviceId);

		List<InstanceNumberBean> services = numbers.getInstanceAGIServices(instance);
		assertEquals(1, services.size());
		assertEquals("302", services.get(0).getPhoneNumber());
		assertEquals("ep1", services.get(0).getEntrypointId());

		// the instance is removed: its services go, the number gets the user service again
		Pbx.sql("DELETE FROM telephonenumber2service WHERE serviceid = ?", serviceId);
		// The number still carries the old service in the list read before the link row was
		// deleted; after this call the final query expects the number's service id to be 1.
		numbers.updateUserNumbersWithoutService(services);
		assertTrue(numbers.getInstanceAGIServices(instance).isEmpty());
		assertEquals(List.of(1), Pbx.sql("SELECT serviceid FROM telephonenumber2service WHERE telephonenumberid = ?", internal.getId()));
	}

	/**
	 * Sorting the number strings keeps the comparisons independent of the order the handler
	 * returns.
	 */
	private static List<String> phoneNumbers(List<? extends PhoneNumberBean> list) {
		return list.stream().map(PhoneNumberBean::getPhoneNumber).sorted().collect(Collectors.toList());
	}
}
