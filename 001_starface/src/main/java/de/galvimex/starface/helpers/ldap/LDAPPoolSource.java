package de.galvimex.starface.helpers.ldap;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;

import lombok.Getter;

/**
 * Connections from a pool on one directory server. The pool is opened on the first request, so a
 * server that is down fails that request and the next one tries again. Closing a connection taken
 * from here ends it and the pool opens a new one when needed.
 */
public class LDAPPoolSource extends LDAPSource {

	private static final int INITIAL_CONNECTIONS = 1;
	private static final int MAX_CONNECTIONS = 10;

	@Getter
	private final LDAPSourceConfiguration config;

	private LDAPConnectionPool pool;

	public LDAPPoolSource(LDAPSourceConfiguration config) {
		this.config = config;
	}

	@Override
	public synchronized LDAPConnection getConnection() throws LDAPException {
		if (pool == null) {
			pool = new LDAPConnectionPool(config.getServerSet(), config.getBindRequest(), INITIAL_CONNECTIONS, MAX_CONNECTIONS);
		}
		return pool.getConnection();
	}

	public synchronized void close() {
		if (pool != null) {
			pool.close();
			pool = null;
		}
	}
}
