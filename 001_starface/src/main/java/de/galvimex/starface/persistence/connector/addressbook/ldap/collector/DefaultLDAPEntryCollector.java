/*
 * Turns every entry of an LDAP search result into an AddressbookContact, with no paging; the
 * searchBean argument is not used here. The static createContactFromResult does the per-entry
 * conversion and is shared with LegacyLDAPEntryCollector. Each contact gets the given edit and
 * delete flags, the number types for the address book, and one property for each requested
 * attribute.
 */
package de.galvimex.starface.persistence.connector.addressbook.ldap.collector;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.SearchResult;

import de.galvimex.starface.ajax.AutocompleteAjaxHandler;
import de.galvimex.starface.frontend.addressbook.form.AddressbookContact;
import de.galvimex.starface.frontend.addressbook.form.DataEntry;
import de.galvimex.starface.manager.beans.SearchBean;
import de.galvimex.starface.persistence.connector.addressbook.AddressBookInterface;
import de.galvimex.starface.persistence.connector.addressbook.LDAPInterface;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookelementHb;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultLDAPEntryCollector implements LDAPEntryCollector {

	private static final Logger log = LogManager.getLogger(DefaultLDAPEntryCollector.class);

	private final AddressBookInterface addressBookInterface;

	public DefaultLDAPEntryCollector(final AddressBookInterface addressBookInterface) {
		this.addressBookInterface = addressBookInterface;
	}

	/**
	 * The contact id is the encoded DN, while the "id" property holds the raw DN. Because
	 * requested attributes are put afterwards, an attribute named "id" in attributeSet would
	 * overwrite that property.
	 */
	static AddressbookContact createContactFromResult(
			final Collection<String> attributeSet,
			final boolean editable,
			final boolean deletable,
			final Entry entry,
			final AddressBookInterface addressBookInterface
	) {
		final Map<String, DataEntry> contactProperties = new HashMap<>();
		final AddressbookContact contact = new AddressbookContact();
		contact.setEditable(editable);
		contact.setDeleteable(deletable);
		contact.setNumberTypes(AutocompleteAjaxHandler.applyNumberTypes(addressBookInterface));
		contact.setContactProperties(contactProperties);
		contact.setId(LDAPInterface.encodeLdapId(entry.getDN()));
		contactProperties.put("id", new DataEntry("id",
				entry.getDN(),
				AddressbookelementHb.AddressbookelementType.ID));
		// A missing attribute becomes an empty string rather than being left out, so every
		// requested key is present; for a multi-valued attribute getValue gives a single value.
		for (String key: attributeSet) {
			String value = "";
			if (null != entry.getAttribute(key)) {
				value = entry.getAttribute(key).getValue();
			}
			contactProperties.put(key, new DataEntry(key, value));
		}
		return contact;
	}

	@Override
	public List<AddressbookContact> collect(
			final Collection<String> attributeSet,
			final SearchBean searchBean,
			final boolean editable,
			final boolean deletable,
			final SearchResult searchResult
	) {
		// Returns an immutable empty list here but a mutable ArrayList otherwise, so callers
		// should not rely on being able to add to the result.
		if (null == searchResult.getSearchEntries()) {
			log.warn("SearchResult.getSearchEntries() returned null, diagnostic message: {}", searchResult.getDiagnosticMessage());
			return Collections.emptyList();
		}
		return searchResult.getSearchEntries().stream()
				.map(entry -> createContactFromResult(attributeSet, editable, deletable, entry, addressBookInterface))
				.collect(Collectors.toCollection(ArrayList::new));
	}
}
