/*
 * Converts one page of an LDAP search result into contacts. The page is cut from the full entry
 * list in memory, and each entry is converted with
 * DefaultLDAPEntryCollector.createContactFromResult, so contacts look the same as those from the
 * default collector.
 */
package de.galvimex.starface.persistence.connector.addressbook.ldap.collector;

import com.unboundid.ldap.sdk.SearchResult;

import de.galvimex.starface.frontend.addressbook.form.AddressbookContact;
import de.galvimex.starface.manager.beans.SearchBean;
import de.galvimex.starface.persistence.connector.addressbook.AddressBookInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This collector is used to apply pagination to a <strong>client-side</strong> filtered search result.
 * The paging happens manually in the collect method, using the start index and page size of the search bean.
 */
public class LegacyLDAPEntryCollector implements LDAPEntryCollector {

	private static final Logger log = LogManager.getLogger(LegacyLDAPEntryCollector.class);

	private final AddressBookInterface addressBookInterface;

	public LegacyLDAPEntryCollector(final AddressBookInterface addressBookInterface) {
		this.addressBookInterface = addressBookInterface;
	}

	@Override
	public List<AddressbookContact> collect(
			final Collection<String> attributeSet,
			final SearchBean searchBean,
			final boolean editable,
			final boolean deletable,
			final SearchResult searchResult
	) {
		// Same null guard as the default collector, which returns an immutable empty list.
		if (null == searchResult.getSearchEntries()) {
			log.warn("SearchResult.getSearchEntries() returned null, diagnostic message: {}", searchResult.getDiagnosticMessage());
			return Collections.emptyList();
		}
		// Example: with 45 entries, startIndex 20 and pageSize 10 give entries 20 to 29 counted
		// from zero, so 10 contacts. startIndex 40 gives 5 contacts, and startIndex 45 or more
		// gives an empty list.
		return searchResult.getSearchEntries().stream()
				.skip(searchBean.getStartIndex()).limit(searchBean.getPageSize())
				.map(entry -> DefaultLDAPEntryCollector.createContactFromResult(attributeSet, editable, deletable, entry, addressBookInterface))
				.collect(Collectors.toCollection(ArrayList::new));
	}
}
