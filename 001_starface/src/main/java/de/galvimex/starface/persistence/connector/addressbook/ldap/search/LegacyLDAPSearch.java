/*
 * Runs the request without paging controls, optionally sorted. It never touches the estimate, so
 * the total has to come from a separate step such as LegacyLDAPResultEstimator.
 */
package de.galvimex.starface.persistence.connector.addressbook.ldap.search;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.controls.ServerSideSortRequestControl;
import com.unboundid.ldap.sdk.controls.SortKey;

import de.galvimex.starface.frontend.addressbook.form.SearchResultWithEstimate;
import de.galvimex.starface.helpers.ldap.LDAPSource;
import de.galvimex.starface.manager.beans.SearchBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LegacyLDAPSearch implements LDAPSearch {

	private static final Logger log = LogManager.getLogger(LegacyLDAPSearch.class);

	/**
	 * This is the old logic used to search in ldap.
	 */
	@Override
	public SearchResult search(LDAPSource ldapSource, SearchRequest searchRequest, SearchBean searchBean, String sortKey, SearchResultWithEstimate ignored) throws LDAPException {
		boolean reverseOrder = searchBean.isReverse();

		// With a null sort key no sort control is sent, and the server's order is kept.
		if (sortKey != null) {
			SortKey sortOrder = new SortKey(sortKey, reverseOrder);
			// setControls replaces any controls already on the request. Non-critical sorting lets
			// a server without sort support still answer, unsorted.
			searchRequest.setControls(new ServerSideSortRequestControl(false, sortOrder));
		}

		SearchResult searchResult;
		try (LDAPConnection connection = ldapSource.getConnection()) {
			searchResult = connection.search(searchRequest);
		}

		log.debug("LDAPInterface search returned {} Entries", searchResult.getEntryCount());

		return searchResult;
	}
}
