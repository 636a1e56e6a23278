package de.galvimex.starface.helpers.ldap.integrations.quirks;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;

import de.galvimex.starface.helpers.ldap.integrations.ServerTypeDetector.ServerType;

/**
 * Corrects the root DSE of a server before the integrations look at it.
 */
public interface RootDSEQuirk extends Quirk {

	/**
	 * @param rootDSE    modifiable copy of the root DSE; the quirk changes it in place
	 * @param connection open connection to the server
	 * @param serverType type detected from the unchanged root DSE
	 */
	record Context(Entry rootDSE, LDAPConnection connection, ServerType serverType) {
	}

	void apply(Context context);
}
