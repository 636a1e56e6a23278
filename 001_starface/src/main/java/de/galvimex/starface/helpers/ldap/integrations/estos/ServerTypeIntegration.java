package de.galvimex.starface.helpers.ldap.integrations.estos;

import de.galvimex.starface.helpers.ldap.integrations.LDAPIntegration;
import de.galvimex.starface.helpers.ldap.integrations.LDAPIntegrationContext;
import de.galvimex.starface.helpers.ldap.integrations.ServerTypeDetector;
import de.galvimex.starface.helpers.ldap.integrations.ServerTypeDetector.ServerType;

import lombok.Getter;

/**
 * Records the type of the directory server. It is always available; an unrecognised server has
 * the type UNKNOWN.
 */
public class ServerTypeIntegration extends LDAPIntegration {

	@Getter
	private ServerType serverType = ServerType.UNKNOWN;

	@Override
	public String description() {
		return "server type detection";
	}

	@Override
	public void detectAndLoad(LDAPIntegrationContext context) {
		serverType = ServerTypeDetector.serverTypeFrom(context.rootDSE());
		available = true;
	}
}
