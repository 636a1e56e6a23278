/*
 * Turns an LDAP SearchResult into address-book contacts. Each implementation decides whether to
 * page the entries with the SearchBean and applies the edit and delete flags to every contact.
 */
package de.galvimex.starface.persistence.connector.addressbook.ldap.collector;

import com.unboundid.ldap.sdk.SearchResult;

import de.galvimex.starface.frontend.addressbook.form.AddressbookContact;
import de.galvimex.starface.manager.beans.SearchBean;

import java.util.Collection;
import java.util.List;

@FunctionalInterface
public interface LDAPEntryCollector {

	List<AddressbookContact> collect(
			Collection<String> attributeSet,
			SearchBean searchBean,
			boolean editable,
			boolean deletable,
			SearchResult searchResult
	);

}
