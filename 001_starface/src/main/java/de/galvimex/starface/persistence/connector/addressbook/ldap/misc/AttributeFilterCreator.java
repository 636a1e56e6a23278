/*
 * Function type building an LDAP filter from an attribute, a value and a fuzzy flag.
 */
package de.galvimex.starface.persistence.connector.addressbook.ldap.misc;

import com.unboundid.ldap.sdk.Filter;

@FunctionalInterface
public interface AttributeFilterCreator {
	Filter apply(String attribute, String value, boolean fuzzy);
}
