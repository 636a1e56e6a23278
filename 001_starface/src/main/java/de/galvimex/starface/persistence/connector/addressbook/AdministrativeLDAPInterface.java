/*
 * Gives administrative access to the LDAP directory behind the ldapPoolSource field: listing
 * folder DNs, testing the connection, and finding which attributes contacts can carry. Folder
 * listing searches for organizational units and containers under the base DN, and repeats the
 * search one level deep when the count is zero or above a configurable limit. Field discovery
 * reads the server schema and walks an object class and its superior classes, collecting required
 * and optional attributes. It tries "contact" first, then "person", and adds a fixed default list
 * when fewer than ten attributes are found. Methods that open connections check ldapPoolSource for
 * null first and then return an empty or false result.
 */
package de.galvimex.starface.persistence.connector.addressbook;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.schema.ObjectClassDefinition;
import com.unboundid.ldap.sdk.schema.Schema;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.activedirectory.exception.ADCannotSecureConnectionException;
import de.starface.core.component.activedirectory.exception.ADConnectionFailedException;
import de.starface.core.component.config.ConfigComponent;
import de.galvimex.starface.helpers.ldap.LDAPHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdministrativeLDAPInterface extends LDAPInterface implements AdministrativeAddressBookInterface {

	/**
	 * Default for the setup value active.directory.addressbook.retrieveMaxSubfolders; getFolders
	 * narrows its search when it finds more folders than this limit.
	 */
	public static final int MAX_SUBFOLDERS = 30;

	/**
	 * Fallback attribute names that getAvailableFields merges in when the schema yields fewer than
	 * ten; names already found are not repeated.
	 */
	public static final List<String> DEFAULT_FIELDS = List.of(
			"sn",
			"givenName",
			"firstname",
			"familyname",
			"company",
			"o",
			"phone",
			"telephoneNumber",
			"homePhone",
			"mobile",
			"facsimileTelephoneNumber",
			"fax",
			"l",
			"streetAddress",
			"postalCode",
			"street",
			"postcode",
			"city",
			"st",
			"mail",
			"wWWHomePage",
			"e-mail",
			"url",
			"---"
	);

	private static final Logger log = LogManager.getLogger(AdministrativeLDAPInterface.class);

	public AdministrativeLDAPInterface(final StarfaceComponentProvider componentProvider) {
		super(componentProvider);
	}

	/**
	 * Merges required and optional attribute names into a TreeSet, so the result is sorted and
	 * free of duplicates; a null array is skipped, and if both are null the set is empty.
	 */
	static Set<String> getObjectClassAttributes(@Nonnull final ObjectClassDefinition objClass) {
		final Set<String> fields = new TreeSet<>();
		final String[] requiredAttrs = objClass.getRequiredAttributes();
		if (null != requiredAttrs) {
			Collections.addAll(fields, requiredAttrs);
		}
		final String[] optionalAttrs = objClass.getOptionalAttributes();
		if (null != optionalAttrs) {
			Collections.addAll(fields, optionalAttrs);
		}

		return fields;
	}

	@Override
	public List<String> getFolders() {
		log.debug("getFolders");
		List<String> ret = new ArrayList<>();
		if(ldapPoolSource == null){
			log.error("Can't get folders because ldapPoolSource is null.");
			return ret;
		}
		// Requesting the attribute "1.1" tells the server to return no attributes, so only the DNs
		// come back.
		final String[] attrs = {"1.1"};
		try (LDAPConnection connection = ldapPoolSource.getConnection()) {
			SearchRequest request = new SearchRequest(ldapPoolSource.getConfig().getBaseDN(), DEFAULT_SEARCH_SCOPE,
					"(|(objectClass=organizationalUnit)(objectClass=container))", attrs);
			SearchResult searchResult = connection.search(request);
			// With the default limit of 30, a first search that returns 45 entries, or one that
			// returns 0, is repeated with SearchScope.ONE, which returns only the direct children
			// of the base DN; from 1 to 30 entries the first result is kept.
			if(searchResult.getEntryCount() > componentProvider.fetch(ConfigComponent.class)
					.getSetupValueAsInt("active.directory.addressbook.retrieveMaxSubfolders", MAX_SUBFOLDERS)
					|| searchResult.getEntryCount() == 0) {
				log.info("Received too many folders: {} decreasing search scope", searchResult.getEntryCount());
				searchResult = connection.search(
						ldapPoolSource.getConfig().getBaseDN(),
						SearchScope.ONE,
						"(|(objectClass=organizationalUnit)(objectClass=container))",
						attrs);
			}
			// On an LDAPException the error is logged and the empty ArrayList from above is
			// returned instead of this list.
			ret = searchResult.getSearchEntries().stream().map(Entry::getDN).toList();
		}
		catch (LDAPException e) {
			log.error(e.getMessage(), e);
		}
		return ret;
	}

	@Override
	public boolean testConnection() throws LDAPException, ADCannotSecureConnectionException {
		if(ldapPoolSource == null){
			log.error("Can't test connection because ldapPoolSource is null.");
			return false;
		}
		// Exceptions thrown by the helper reach the caller; only a null pool source is turned into
		// false.
		return LDAPHelpers.testConnection(ldapPoolSource.getConfig());
	}

	@Override
	public List<String> getAvailableFields() {
		// A LinkedHashSet keeps the schema attributes first, in sorted order, followed by any
		// default fields not already present.
		final Set<String> fields = new LinkedHashSet<>();
		try {
			fields.addAll(this.getUserFields("contact"));
			// "person" is queried only when "contact" yields no attributes at all, for example
			// when the schema does not define "contact".
			if(fields.isEmpty()){
				fields.addAll(this.getUserFields("person"));
			}
			log.debug("getUserFields returned {} attributes", fields.size());
		} catch (ADConnectionFailedException e) {
			log.error(e.getMessage());
		}
		// Example: if "contact" yields 6 attributes, 6 < 10, so DEFAULT_FIELDS are appended and
		// names already present are dropped.
		if(fields.size() < 10){ // arbitrary - when object class does not exist or doesn't provide attributes, get all
			fields.addAll(DEFAULT_FIELDS);
		}
		return new ArrayList<>(fields);
	}

	/**
	 * Collects the attributes of the given object class and of its superior classes from the LDAP schema.
	 */
	public Set<String> getUserFields(@Nonnull final String objectClass) throws ADConnectionFailedException {
		final Set<String> fields = new TreeSet<>();
		if(ldapPoolSource == null){
			log.error("Can't get user fields because ldapPoolSource is null.");
			return fields;
		}
		log.debug("fetching availableFields for objectClass: {}", objectClass);

		// Any failure is logged and not rethrown: a missing schema, an unknown class, or a
		// connection error. The caller then gets whatever attributes were collected before the
		// failure.
		try (LDAPConnection connection = ldapPoolSource.getConnection()) {
			Schema schema = connection.getSchema();
			if (null == schema) {
				throw new Exception("Could not retrieve schema from LDAP connection.");
			}
			addAttributesRecursivelyUpwards(objectClass, fields, schema);
		} catch (Exception e) {
			log.error("Error when calling getUserFields(): {}", e.getMessage());
		}
		log.debug("returning {} attributes for objectClass {}", fields.size(), objectClass);

		return fields;
	}

	/**
	 * Adds the attributes of objectClass to fields and then recurses into each superior class, so
	 * the set ends up with the whole inheritance chain; an undefined class throws and stops the
	 * walk.
	 */
	private void addAttributesRecursivelyUpwards(
			final String objectClass,
			final Set<String> fields,
			final Schema schema
	) throws Exception {
		ObjectClassDefinition objectClassDefinition = schema.getObjectClass(objectClass);

		if (objectClassDefinition == null) {
			throw new Exception(String.format("Object class '%s' not defined in schema.", objectClass));
		}

		fields.addAll(getObjectClassAttributes(objectClassDefinition));

		for (String superior : objectClassDefinition.getSuperiorClasses()) {
			// Recursion is skipped when the current class is "top", which ends the chain, or when
			// a superior names the current class itself, ignoring case. A superior "top" is still
			// visited once, from its subclass.
			if (!StringUtils.equalsAnyIgnoreCase(objectClass, "top", superior)) {
				addAttributesRecursivelyUpwards(superior, fields, schema);
			}
		}
	}

}
