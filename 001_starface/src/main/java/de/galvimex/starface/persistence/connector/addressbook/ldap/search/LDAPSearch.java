/*
 * Strategy for executing an address book search request. An implementation may add paging or sort
 * controls to the request and fill in the result's estimated count. It can be given as a lambda.
 */
package de.galvimex.starface.persistence.connector.addressbook.ldap.search;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;

import de.galvimex.starface.frontend.addressbook.form.SearchResultWithEstimate;
import de.galvimex.starface.helpers.ldap.LDAPSource;
import de.galvimex.starface.manager.beans.SearchBean;

@FunctionalInterface
public interface LDAPSearch {

	SearchResult search(LDAPSource ldapSource, SearchRequest searchRequest, SearchBean searchBean, String sortKey, SearchResultWithEstimate result) throws LDAPException;
}
