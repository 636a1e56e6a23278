/*
 * Runs the LDAP address book against an UnboundID in-memory directory on a free local port. The
 * test seeds a base entry and one person, builds an LDAP connector whose blocks map directory
 * attributes to list and contact fields, then searches, opens an entry, resolves a phone number
 * and checks the sort order after adding a second person. The lines declared in connector() decide
 * which attributes reach the contact properties, so the assertions on givenName and
 * telephoneNumber depend on them. The directory is shut down in finally whatever the outcome.
 */
package de.galvimex.starface.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.galvimex.starface.frontend.addressbook.form.AddressbookContact;
import de.galvimex.starface.manager.beans.SearchBean;
import de.galvimex.starface.persistence.connector.addressbook.LDAPInterface;
import de.galvimex.starface.persistence.connector.addressbook.ResolveObject;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookblockHb;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookblockHb.AddressbookblockType;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookelementHb;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookelementHb.AddressbookelementType;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbooklineHb;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbooklineHb.AddressbooklineType;
import de.galvimex.starface.persistence.hibernate.addressbook.ConnectorHb;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The address book on an LDAP directory, here a directory server in the test's memory on
 * this machine.
 */
class LdapAddressBookTest {

	private static final String BASE = "dc=example,dc=com";

	@Test
	void directoryIsSearchedAndResolved() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
		// Port 0 lets the operating system pick a free port; getListenPort() later hands the real
		// one to the connector.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("test", 0));
		InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
		directory.startListening();
		// The base entry has to exist before entries below it can be added.
		directory.add("dn: " + BASE, "objectClass: domain", "dc: example");
		directory.add("dn: cn=Ada Lovelace," + BASE, "objectClass: inetOrgPerson", "cn: Ada Lovelace", "sn: Lovelace",
				"givenName: Ada", "o: Analytical Engines", "telephoneNumber: +49 30 1234567");
		// the system boots, so the interface finds its settings
		Pbx.handler(ConfigComponent.class);
		// The interface is closed by try-with-resources, and initInterface gives it the connector
		// before any search runs.
		try (LDAPInterface ldap = new LDAPInterface(StarfaceComponentProvider.getInstance())) {
			ldap.initInterface(connector(directory.getListenPort()));

			SearchBean search = new SearchBean();
			search.setSearchBase(BASE);
			search.setPageSize(10);
			// The search for "Lovelace" with page size 10 finds the single person, whose id then
			// fetches the full entry through getEntry.
			List<AddressbookContact> found = ldap.search(search, "Lovelace", false).getContacts();
			assertEquals(1, found.size());
			AddressbookContact ada = ldap.getEntry(found.get(0).getId(), 0);
			assertEquals("Ada", ada.getContactProperties().get("givenName").getValue());
			assertEquals("+49 30 1234567", ada.getContactProperties().get("telephoneNumber").getValue());

			// The number is passed without spaces while the directory stores "+49 30 1234567", yet
			// a match with Ada's names is expected.
			List<ResolveObject> resolved = List.copyOf(ldap.resolvePhoneNumber("+49301234567", 0).getResolveObjects());
			assertEquals("Lovelace", resolved.get(0).getName());
			assertEquals("Ada", resolved.get(0).getFirstname());

			// a second Lovelace: the list comes in ascending order of its sort column
			directory.add("dn: cn=Byron Lovelace," + BASE, "objectClass: inetOrgPerson", "cn: Byron Lovelace", "sn: Lovelace",
					"givenName: Byron");
			// Byron was added after Ada, so Ada coming first shows the sort on givenName rather
			// than the order of insertion.
			search.setOrderColumn("givenName");
			assertEquals(List.of("Ada", "Byron"), ldap.search(search, "Lovelace", false).getContacts().stream()
					.map(contact -> contact.getContactProperties().get("givenName").getValue()).toList());
		} finally {
			// Passing true also closes open client connections, so the directory stops even when
			// an assertion failed.
			directory.shutDown(true);
		}
	}

	/**
	 * An LDAP connector with the layout its admin gives it: the list shows name, first name and
	 * phone; the contact shows those and the organisation.
	 */
	private static ConnectorHb connector(int port) {
		// The base folder is the same base DN that the search bean is given later.
		ConnectorHb connector = new ConnectorHb();
		connector.setConnectortype("ldap");
		connector.setHost("localhost");
		connector.setPort(port);
		connector.setBasefolder(BASE);
		// Block positions 1 and 2 and line positions 1 to 4 order the fields; only the telephone
		// lines carry the element type TELEPHONE, the others pass null.
		AddressbookblockHb list = block(connector, AddressbookblockType.LISTBLOCK, 1);
		line(list, AddressbooklineType.NAME, 1, "sn", null);
		line(list, AddressbooklineType.FIRSTNAME, 2, "givenName", null);
		line(list, AddressbooklineType.TELEPHONEMULTIROW, 3, "telephoneNumber", AddressbookelementType.TELEPHONE);
		AddressbookblockHb contact = block(connector, AddressbookblockType.STANDARD, 2);
		line(contact, AddressbooklineType.NAME, 1, "sn", null);
		line(contact, AddressbooklineType.FIRSTNAME, 2, "givenName", null);
		line(contact, AddressbooklineType.COMPANY, 3, "o", null);
		line(contact, AddressbooklineType.STANDARD, 4, "telephoneNumber", AddressbookelementType.TELEPHONE);
		return connector;
	}

	private static AddressbookblockHb block(ConnectorHb connector, AddressbookblockType type, int position) {
		// The block is linked both ways, pointing at the connector and added to the connector's
		// blocks, and is named after its type, e.g. "LISTBLOCK".
		AddressbookblockHb block = new AddressbookblockHb();
		block.setConnector(connector);
		block.setName(type.name());
		block.setType(type);
		block.setPosition(position);
		connector.getAddressbookblocks().add(block);
		return block;
	}

	private static void line(AddressbookblockHb block, AddressbooklineType type, int position, String field,
			AddressbookelementType elementType) {
		// Each line gets a single element for one directory attribute; the line's name and the
		// element's field are both that attribute, e.g. "sn", and the links are set both ways as
		// for blocks.
		AddressbooklineHb line = new AddressbooklineHb();
		line.setAddressbookblock(block);
		line.setName(field);
		line.setType(type);
		line.setPosition(position);
		AddressbookelementHb element = new AddressbookelementHb();
		element.setAddressbookline(line);
		element.setField(field);
		element.setType(elementType);
		line.getAddressbookelements().add(element);
		block.getAddressbooklines().add(line);
	}
}
