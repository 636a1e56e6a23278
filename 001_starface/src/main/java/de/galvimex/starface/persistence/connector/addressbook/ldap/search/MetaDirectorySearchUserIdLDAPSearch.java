/*
 * Extends the VLV search with an extra critical control carrying a user id that the integration
 * builds from the search bean. The sort and VLV controls are added first, so the request is
 * modified even when the search is then skipped. An account id of -1 skips the server call, and a
 * SearchResult wrapping a LOCAL_ERROR is returned instead of being thrown.
 */
package de.galvimex.starface.persistence.connector.addressbook.ldap.search;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.controls.SortKey;

import de.galvimex.starface.frontend.addressbook.form.SearchResultWithEstimate;
import de.galvimex.starface.helpers.ldap.LDAPSource;
import de.galvimex.starface.helpers.ldap.integrations.estos.MetaDirectorySearchUserIdControl;
import de.galvimex.starface.helpers.ldap.integrations.estos.MetaDirectorySearchUserIdIntegration;
import de.galvimex.starface.manager.beans.SearchBean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetaDirectorySearchUserIdLDAPSearch implements LDAPSearch {

	private static final Logger log = LogManager.getLogger(MetaDirectorySearchUserIdLDAPSearch.class);

	private final MetaDirectorySearchUserIdIntegration integration;

	/**
	 * The integration supplies both the log description and the user id string sent in the
	 * control.
	 */
	public MetaDirectorySearchUserIdLDAPSearch(MetaDirectorySearchUserIdIntegration integration) {
		this.integration = integration;
	}

	@Override
	public SearchResult search(LDAPSource ldapSource, SearchRequest searchRequest, SearchBean searchBean, String sortKey, SearchResultWithEstimate result) throws LDAPException {

		boolean reverseOrder = searchBean.isReverse();
		SortKey sortOrder = new SortKey(sortKey, reverseOrder);

		DefaultLDAPSearch.addVLVSearchControl(searchRequest, searchBean, sortOrder);

		boolean userIdSearchEnabled = addUserIdSearchControl(searchRequest, searchBean);

		if (userIdSearchEnabled) {
			return DefaultLDAPSearch.performSearchWithVLV(ldapSource, searchRequest, result);
		}
		// This result holds no entries, and the estimate is left unchanged. Callers must check the
		// result code, since nothing is thrown here.
		return new SearchResult(new LDAPException(ResultCode.LOCAL_ERROR, "searchUserId was -1 but SearchUserId control is enabled"));
	}

	boolean addUserIdSearchControl(SearchRequest searchRequest, SearchBean searchBean) {
		// -1 marks a bean without an account, so no user id can be built.
		if (searchBean.getAccountId() == -1) {
			log.warn("Not applying {} because accountId is -1", integration.description());
			return false;
		}

		String searchUserId = integration.buildSearchUserId(searchBean);
		log.debug("Applying {} with searchUserId '{}'", integration.description(), searchUserId);

		// Critical, so a server that does not support this control must reject the request instead
		// of silently ignoring it.
		searchRequest.addControl(new MetaDirectorySearchUserIdControl(true, searchUserId));
		return true;
	}
}
