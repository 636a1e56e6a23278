/*
 * Runs a paged, sorted search by attaching server-side sort and virtual list view controls to the
 * caller's request. The search method builds the sort key from the bean, adds both controls, then
 * performSearchWithVLV executes the request and copies the server's content count into the
 * result's estimate. Both static helpers are also used by MetaDirectorySearchUserIdLDAPSearch. A
 * response without a VLV control is treated as a failure and throws.
 */
package de.galvimex.starface.persistence.connector.addressbook.ldap.search;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.controls.ServerSideSortRequestControl;
import com.unboundid.ldap.sdk.controls.SortKey;
import com.unboundid.ldap.sdk.controls.VirtualListViewRequestControl;
import com.unboundid.ldap.sdk.controls.VirtualListViewResponseControl;

import de.galvimex.starface.frontend.addressbook.form.SearchResultWithEstimate;
import de.galvimex.starface.helpers.ldap.LDAPSource;
import de.galvimex.starface.manager.beans.SearchBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultLDAPSearch implements LDAPSearch {

	private static final Logger log = LogManager.getLogger(DefaultLDAPSearch.class);

	@Override
	public SearchResult search(LDAPSource ldapSource, SearchRequest searchRequest, SearchBean searchBean, String sortKey, SearchResultWithEstimate result) throws LDAPException {
		boolean reverseOrder = searchBean.isReverse();
		SortKey sortOrder = new SortKey(sortKey, reverseOrder);

		// The request is changed in place, so passing the same request twice would add the
		// controls twice.
		addVLVSearchControl(searchRequest, searchBean, sortOrder);

		return performSearchWithVLV(ldapSource, searchRequest, result);
	}

	static SearchResult performSearchWithVLV(LDAPSource ldapSource, SearchRequest searchRequest, SearchResultWithEstimate result) throws LDAPException {
		SearchResult searchResult;
		try (LDAPConnection connection = ldapSource.getConnection()) {
			searchResult = connection.search(searchRequest);
		}
		log.debug("LDAPInterface search returned {} Entries", searchResult.getEntryCount());

		// The content count is the server's figure for all matching entries, not just this page.
		VirtualListViewResponseControl vlvResponseControl = VirtualListViewResponseControl.get(searchResult);
		if (vlvResponseControl != null) {
			result.setEstimatedCount(vlvResponseControl.getContentCount());
		} else {
			log.error("Server did not respond with VirtualListViewResponseControl");
			// Without the count, paging cannot know the total, so the search fails instead of
			// returning entries with a stale estimate.
			throw new RuntimeException("Server did not respond with VirtualListViewResponseControl");
		}
		return searchResult;
	}

	static void addVLVSearchControl(SearchRequest searchRequest, SearchBean searchBean, SortKey sortOrder) {
		// VLV needs a sort control in the same request. Marking it critical makes the server
		// reject the search rather than return an unsorted window.
		searchRequest.addControl(new ServerSideSortRequestControl(true, sortOrder));
		// startIndex 0 and pageSize 20 give target offset 1, with 0 entries before and 19 after:
		// entries 1 to 20. startIndex 40 gives entries 41 to 60.
		searchRequest.addControl(new VirtualListViewRequestControl(
				searchBean.getStartIndex() + 1, // +1 because the VLV starts with 1
				0,
				searchBean.getPageSize() - 1, // -1 because the current page is included
				0,
				null)
		);
	}
}
