package de.galvimex.starface.helpers.ldap;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;

/**
 * Directory checks that do not use a pool.
 */
public final class LDAPHelpers {

	private LDAPHelpers() {
	}

	/**
	 * Opens a connection of its own to the configured server and binds with the configured
	 * account.
	 *
	 * @return true if the server could be reached and the bind succeeded
	 * @throws LDAPException if the server cannot be reached or refuses the bind
	 */
	public static boolean testConnection(LDAPSourceConfiguration config) throws LDAPException {
		try (LDAPConnection connection = config.getServerSet().getConnection()) {
			if (config.getBindRequest() != null) {
				connection.bind(config.getBindRequest());
			}
			return connection.isConnected();
		}
	}
}
