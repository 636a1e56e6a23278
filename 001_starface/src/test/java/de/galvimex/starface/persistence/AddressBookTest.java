/*
 * Tests the internal address book from end to end. A @BeforeAll step gives the first system
 * connector a layout of one block, one line and four elements, but only if it has none yet, and
 * then hands an InternalAddressbookInterface to AddressBookHandler. The tests get that interface
 * back through getAddressBookInterface, and the contact helper fills exactly the four layout
 * fields. Short dials are checked through PersonAndAccountHandler. Contact files are read with
 * AddressbookContactsReaderImpl from semicolon-separated temp files that are deleted afterwards.
 * The last two tests check TimeRange and NumberBlockBean on their own, without the address book.
 */
package de.galvimex.starface.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.frontend.addressbook.form.AddressbookContact;
import de.galvimex.starface.frontend.addressbook.form.ContactFormWrapper;
import de.galvimex.starface.frontend.addressbook.form.DataEntry;
import de.galvimex.starface.frontend.addressbook.form.UploadContactForm;
import de.galvimex.starface.persistence.connector.AddressBookBackendHandler;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;
import de.galvimex.starface.persistence.connector.WireConfig;
import de.galvimex.starface.persistence.connector.WireSettingsHandler;
import de.galvimex.starface.persistence.connector.addressbook.AddressBookHandler;
import de.galvimex.starface.persistence.connector.addressbook.AddressBookInterface;
import de.galvimex.starface.persistence.connector.addressbook.AddressbookContactsReaderImpl;
import de.galvimex.starface.persistence.connector.addressbook.InternalAddressbookInterface;
import de.galvimex.starface.persistence.connector.addressbook.ResolveObject;
import de.galvimex.starface.persistence.connector.addressbook.ResolveObjectContainer;
import de.galvimex.starface.persistence.databean.core.NumberBlockBean;
import de.galvimex.starface.persistence.helper.TimeRange;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookblockHb;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookblockHb.AddressbookblockType;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookelementHb;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookelementHb.AddressbookelementType;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbooklineHb;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbooklineHb.AddressbooklineType;
import de.galvimex.starface.persistence.hibernate.addressbook.ConnectorHb;

import de.starface.ch.utils.ExternalNumberUtils;
import de.starface.core.component.StarfaceComponentProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The internal address book on the PBX database through Hibernate, its layout, and the
 * import of a contact file.
 */
class AddressBookTest {

	/**
	 * The layout of the internal address book, as its admin saves it: names, company and phone.
	 */
	@BeforeAll
	static void layout() throws Exception {
		AddressBookBackendHandler backend = Pbx.handler(AddressBookBackendHandler.class);
		// The first system connector is taken as the internal one, and an empty list would throw
		// here.
		ConnectorHb intern = backend.getSystemConnectors().get(0);
		// The layout is built only when the connector has no blocks, so a second run on the same
		// database doesn't add it twice. A connector that already has blocks is used as it is.
		if (intern.getAddressbookblocks().isEmpty()) {
			AddressbookblockHb block = new AddressbookblockHb();
			block.setConnector(intern);
			block.setName("contact");
			block.setType(AddressbookblockType.STANDARD);
			block.setPosition(1);
			AddressbooklineHb line = new AddressbooklineHb();
			line.setAddressbookblock(block);
			line.setName("main");
			line.setType(AddressbooklineType.STANDARD);
			line.setPosition(1);
			// Positions follow the list order, so firstname is 1 and phone is 4.
			int position = 1;
			for (String field : List.of("firstname", "familyname", "company", "phone")) {
				AddressbookelementHb element = new AddressbookelementHb();
				element.setAddressbookline(line);
				element.setField(field);
				element.setPosition(position++);
				// Only the phone element gets a type (TELEPHONE); the other three have none.
				element.setType("phone".equals(field) ? AddressbookelementType.TELEPHONE : null);
				line.getAddressbookelements().add(element);
			}
			block.getAddressbooklines().add(line);
			// Each child points to its parent and also sits in the parent's collection, and only
			// then is the connector saved.
			intern.getAddressbookblocks().add(block);
			backend.saveConnector(intern);
		}
		AddressBookHandler handler = Pbx.handler(AddressBookHandler.class);
		// This runs on every class run, even when the layout already existed, and the tests below
		// get this interface back from the handler.
		handler.initInterface(new InternalAddressbookInterface(StarfaceComponentProvider.getInstance()));
	}

	@Test
	void contactIsAddedFoundResolvedChangedAndDeleted() throws Exception {
		AddressBookInterface addressBook = Pbx.handler(AddressBookHandler.class).getAddressBookInterface();
		// The 4 is the four elements of layout(). It holds only if the connector had no other
		// blocks beforehand.
		assertEquals(4, addressBook.getAddressbookSettings().getFullElementList().size());
		AddressbookContact contact = contact("Grace", "Hopper", "Navy", "0301234567");
		// the phone entry carries a short dial
		contact.getContactProperties().get("phone").setGrouping("1");
		contact.getContactProperties().get("phone").setHasAddon(true);
		contact.getPropertyAddons().put("1", new DataEntry("short dial", "1", "1"));
		String id = addressBook.addEntry(contact, 0);
		PersonAndAccountHandler accounts = Pbx.handler(PersonAndAccountHandler.class);
		// Adding the entry takes short dial 1, so the next free one is "2". Deleting the entry
		// below frees 1 again.
		assertTrue(accounts.shortDialExists("1"));
		assertEquals("2", accounts.getFreeShortDial());

		AddressbookContact saved = addressBook.getEntry(id, 0);
		assertEquals("Grace", saved.getFirstname());
		assertEquals("Navy", saved.getContactProperties().get("company").getValue());
		String phone = saved.getContactProperties().get("phone").getValue();
		// The resolve objects are copied into a list so the first one can be read by index.
		List<ResolveObject> resolved = List.copyOf(addressBook.resolvePhoneNumber(phone, 0).getResolveObjects());
		assertEquals(List.of(id), resolved.stream().map(ResolveObject::getId).toList());
		assertEquals("Navy", resolved.get(0).getCompany());

		// Only the fields in the map change; the company goes from "Navy" to "Remington Rand".
		addressBook.updateEntry(saved, Map.of("company", new DataEntry("company", "Remington Rand")), "", 0);
		assertEquals("Remington Rand", addressBook.getEntry(id, 0).getContactProperties().get("company").getValue());

		addressBook.deleteEntry(id, 0);
		// A deleted entry reads back as null, not as an exception.
		assertNull(addressBook.getEntry(id, 0));
		assertEquals("1", accounts.getFreeShortDial());
		assertTrue(addressBook.resolvePhoneNumber(phone, 0).getResolveObjects().isEmpty());
	}

	/**
	 * In a system of the country 49 the address book keeps the number as "+49301234567": it is
	 * found as dialed, and for an incoming call in the form that the call handling gives it.
	 */
	@Test
	void incomingCallIsResolvedThroughTheAddressBook() throws Exception {
		AddressBookHandler handler = Pbx.handler(AddressBookHandler.class);
		AddressBookInterface addressBook = handler.getAddressBookInterface();
		// Country code 49 is set for this test only. The finally block deletes the wireconfig row
		// instead of restoring a value, so later tests run without a country code.
		Pbx.handler(WireSettingsHandler.class).setConfigValue(WireConfig.COUNTRY_AREA_CODE, "49");
		// The number is stored with a space, "030 1234567", and the test expects the compact
		// "0301234567" to find it.
		String id = addressBook.addEntry(contact("Ada", "Lovelace", "Analytical Engines", "030 1234567"), 0);
		try {
			assertEquals(1, addressBook.resolvePhoneNumber("0301234567", 0).getResolveObjects().size());
			// The incoming number goes through convertPhoneNumberToStandard first, and the result
			// is read for account 0.
			ResolveObjectContainer resolved = handler.resolveIncomingCall(ExternalNumberUtils.getInstance().convertPhoneNumberToStandard("0301234567"), 0);
			assertEquals("Analytical Engines", resolved.getResolveObjectForAccountId(0).getCompany());
		} finally {
			addressBook.deleteEntry(id, 0);
			Pbx.sql("DELETE FROM wireconfig WHERE key = ?", WireConfig.COUNTRY_AREA_CODE.key);
		}
	}

	@Test
	void contactFileIsImported() throws Exception {
		AddressBookInterface addressBook = Pbx.handler(AddressBookHandler.class).getAddressBookInterface();
		File file = Files.createTempFile("contacts", ".csv").toFile();
		try {
			// The header row names the fields. "unknown" is not in the layout, so each contact
			// keeps three properties. Data rows are numbered from 2 because the header is row 1.
			Files.writeString(file.toPath(), "firstname;familyname;company;unknown\nAlan;Turing;NPL;x\nKatherine;Johnson;NASA;y\n");
			UploadContactForm upload = new UploadContactForm();
			// The form is given the file's path as well as the file itself being passed to read.
			upload.setImportFile(file.toPath());
			List<ContactFormWrapper> read = new AddressbookContactsReaderImpl().read(file, upload);
			assertEquals(List.of(2L, 3L), read.stream().map(ContactFormWrapper::getRowNumber).toList());
			assertEquals(3, read.get(0).getContact().getContactProperties().size());
			String turing = addressBook.addEntry(read.get(0).getContact(), 0);
			String johnson = addressBook.addEntry(read.get(1).getContact(), 0);
			assertEquals("Turing", addressBook.getEntry(turing, 0).getFamilyname());
			assertEquals("NASA", addressBook.getEntry(johnson, 0).getContactProperties().get("company").getValue());
		} finally {
			file.delete();
		}
	}

	/**
	 * A file whose short-dial column comes before the phone column it belongs to.
	 */
	@Test
	void shortDialIsImportedBesideItsPhone() throws Exception {
		File file = Files.createTempFile("contacts", ".csv").toFile();
		try {
			// The bracket in "short dial[phone]" names the column the addon belongs to. Although
			// it comes before the phone column, the value 7 ends up under the phone entry's
			// grouping key.
			Files.writeString(file.toPath(), "familyname;short dial[phone];phone\nTuring;7;0301234\n");
			UploadContactForm upload = new UploadContactForm();
			upload.setImportFile(file.toPath());
			AddressbookContact contact = new AddressbookContactsReaderImpl().read(file, upload).get(0).getContact();
			DataEntry phone = contact.getContactProperties().get("phone");
			assertEquals("0301234", phone.getValue());
			assertEquals("7", contact.getPropertyAddons().get(phone.getGrouping()).getValue());
		} finally {
			file.delete();
		}
	}

	/**
	 * The month ranges of the statistics start on the 1st; a week ends at 23:59:59.999.
	 */
	@Test
	void timeRangesCoverWholeMonthsAndWeeks() {
		// The second argument counts periods back from the current one: 0 is this month and -1 is
		// the last.
		TimeRange thisMonth = new TimeRange(Calendar.MONTH, 0);
		TimeRange lastMonth = new TimeRange(Calendar.MONTH, -1);
		assertEquals(1, thisMonth.getStartDate().get(Calendar.DAY_OF_MONTH));
		assertEquals(1, lastMonth.getStartDate().get(Calendar.DAY_OF_MONTH));
		// Last month ends exactly 1 ms before this month starts, so the two ranges neither overlap
		// nor leave a gap.
		assertEquals(thisMonth.getStartStampLong() - 1, lastMonth.getEndStampLong());
		Calendar weekEnd = new TimeRange(Calendar.WEEK_OF_YEAR, 0).getEndDate();
		// Only hour, minute and second are compared; the milliseconds are not checked.
		assertEquals(List.of(23, 59, 59), List.of(weekEnd.get(Calendar.HOUR_OF_DAY), weekEnd.get(Calendar.MINUTE), weekEnd.get(Calendar.SECOND)));
	}

	/**
	 * A number block's bounds are decimal numbers, also with a leading zero.
	 */
	@Test
	void numberBlockWithLeadingZeroCountsItsNumbers() {
		NumberBlockBean block = new NumberBlockBean();
		block.setNumbersFrom("010");
		block.setNumbersTo("019");
		// Both bounds count: 19 - 10 + 1 = 10.
		assertEquals(10, block.getNumberRange());
	}

	/**
	 * The keys match the four layout fields, and each DataEntry repeats its key as its first
	 * argument.
	 */
	private static AddressbookContact contact(String firstName, String familyName, String company, String phone) {
		AddressbookContact contact = new AddressbookContact();
		contact.getContactProperties().put("firstname", new DataEntry("firstname", firstName));
		contact.getContactProperties().put("familyname", new DataEntry("familyname", familyName));
		contact.getContactProperties().put("company", new DataEntry("company", company));
		contact.getContactProperties().put("phone", new DataEntry("phone", phone));
		return contact;
	}
}
