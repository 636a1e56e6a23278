/*
 * Contract for filling in a search result's estimated total after a page was fetched; the source,
 * base, filter and paging bean let an implementation run its own count query.
 */
package de.galvimex.starface.persistence.connector.addressbook.ldap.estimator;

import de.galvimex.starface.frontend.addressbook.form.SearchResultWithEstimate;
import de.galvimex.starface.helpers.ldap.LDAPSource;
import de.galvimex.starface.manager.beans.SearchBean;

public interface LDAPResultEstimator {

	void updateEstimate(LDAPSource ldapSource, String searchBase, String searchFilter, SearchBean searchBean, SearchResultWithEstimate searchResultWithEstimate);
}
