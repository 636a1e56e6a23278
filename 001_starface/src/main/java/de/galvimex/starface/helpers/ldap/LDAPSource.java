package de.galvimex.starface.helpers.ldap;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;

/**
 * Hands out connections to a directory. The caller closes each connection it gets.
 */
public abstract class LDAPSource {

	public abstract LDAPConnection getConnection() throws LDAPException;
}
