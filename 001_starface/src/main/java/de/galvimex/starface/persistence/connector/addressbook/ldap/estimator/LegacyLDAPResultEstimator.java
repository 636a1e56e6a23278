/*
 * Estimates how many entries match a search so that paging knows whether more results exist. When
 * the fetched page is partly filled, the total is derived from the page itself. Otherwise a second
 * search counts the matches on a fresh connection. LDAP failures in that count are logged, never
 * thrown, and give 0.
 */
package de.galvimex.starface.persistence.connector.addressbook.ldap.estimator;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;

import de.galvimex.starface.frontend.addressbook.form.SearchResultWithEstimate;
import de.galvimex.starface.helpers.ldap.LDAPSource;
import de.galvimex.starface.manager.beans.SearchBean;
import de.galvimex.starface.persistence.connector.addressbook.LDAPInterface;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LegacyLDAPResultEstimator implements LDAPResultEstimator {

	private static final Logger log = LogManager.getLogger(LegacyLDAPResultEstimator.class);

	/**
	 * This is the old logic used to determine, if more entries are available than found.
	 */
	@Override
	public void updateEstimate(LDAPSource ldapSource, String searchBase, String searchFilter, SearchBean searchBean, SearchResultWithEstimate searchResultWithEstimate) {
		// A short, non-empty page must be the last one. For example, startIndex 40, pageSize 20
		// and 7 contacts give 47. A full page may have more entries after it. An empty page says
		// nothing about the total. Both of those cases run the count search.
		if (searchResultWithEstimate.getContacts().size() < searchBean.getPageSize() && searchResultWithEstimate.getContacts().size() != 0) {
			searchResultWithEstimate.setEstimatedCount(searchBean.getStartIndex() + searchResultWithEstimate.getContacts().size());
		} else {
			searchResultWithEstimate.setEstimatedCount(legacyResultCount(ldapSource, searchBase, searchFilter));
		}
	}

	/**
	 * Helper method to determine if further results might be available.
	 */
	private int legacyResultCount(LDAPSource ldapSource, String searchBase, String searchFilter) {
		// A missing source gives 0 instead of failing with a NullPointerException.
		if (ldapSource == null) {
			log.error("ldapPoolSource is null, returning a count of 0.");
			return 0;
		}

		int elementCount = 0;

		// "1.1" is the LDAP marker for requesting no attributes, so the server sends only entry
		// names and the count search stays light.
		String[] attrs = {"1.1"};
		// The connection is closed when the block ends, also when the search throws.
		try (LDAPConnection connection = ldapSource.getConnection()) {
			SearchRequest searchRequest = new SearchRequest(searchBase, LDAPInterface.DEFAULT_SEARCH_SCOPE, searchFilter, attrs);
			// Beyond 9999 matches the server ends the search with SIZE_LIMIT_EXCEEDED, so large
			// directories report a capped count through the catch below.
			searchRequest.setSizeLimit(9999);

			SearchResult searchResult = connection.search(searchRequest);
			elementCount = searchResult.getEntryCount();
		} catch (LDAPException e) {
			// A reached size limit yields the entries counted so far.
			if (ResultCode.SIZE_LIMIT_EXCEEDED.equals(e.getResultCode()) && e instanceof LDAPSearchException) {
				return ((LDAPSearchException) e).getEntryCount();
			}
			// Other LDAP failures are only logged and never propagated. The count then stays 0.
			log.error("searchCount(..): {}", e.getMessage());
			// These branches only add a configuration hint to the log; control still reaches the
			// return of 0.
			if (ResultCode.TIME_LIMIT_EXCEEDED.equals(e.getResultCode()) || ResultCode.TIMEOUT.equals(e.getResultCode())) {
				log.error("LDAP Connection or query timed out. Please check your LDAP-Configuration!");
			} else {
				if (ResultCode.INVALID_CREDENTIALS.equals(e.getResultCode())) {
					log.error("Invalid LDAP Credentials. Please check your LDAP-Configuration!");
				} else if (ResultCode.INVALID_DN_SYNTAX.equals(e.getResultCode())) {
					log.error("Invalid DN Syntax. Please check your LDAP-Configuration!");
				}
			}
		}
		return elementCount;
	}
}
