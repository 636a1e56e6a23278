/*
 * Estimator that leaves the result's estimated count unchanged, relying on the search step to have
 * set it, as DefaultLDAPSearch does from the server's VLV content count.
 */
package de.galvimex.starface.persistence.connector.addressbook.ldap.estimator;

import de.galvimex.starface.frontend.addressbook.form.SearchResultWithEstimate;
import de.galvimex.starface.helpers.ldap.LDAPSource;
import de.galvimex.starface.manager.beans.SearchBean;

public class DefaultLDAPResultEstimator implements LDAPResultEstimator {

	@Override
	public void updateEstimate(LDAPSource ldapSource, String searchBase, String searchFilter, SearchBean searchBean, SearchResultWithEstimate searchResultWithEstimate) {
		// nothing to do, the estimate is already set
	}
}
