package de.galvimex.starface.helpers.ldap.integrations.estos;

import de.galvimex.starface.helpers.ldap.integrations.LDAPIntegration;
import de.galvimex.starface.helpers.ldap.integrations.LDAPIntegrationContext;

/**
 * The server is a meta directory: its root DSE carries the meta version attribute.
 */
public class MetaDirectoryIntegration extends LDAPIntegration {

	/**
	 * Root DSE attribute with the version of the meta directory.
	 */
	public static final String META_VERSION_ATTRIBUTE = "metaVersion";

	@Override
	public String description() {
		return "meta directory";
	}

	@Override
	public void detectAndLoad(LDAPIntegrationContext context) {
		available = context.rootDSE().hasAttribute(META_VERSION_ATTRIBUTE);
	}
}
