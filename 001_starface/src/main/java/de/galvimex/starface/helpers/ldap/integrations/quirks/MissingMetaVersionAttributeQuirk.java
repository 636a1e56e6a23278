package de.galvimex.starface.helpers.ldap.integrations.quirks;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;

import de.galvimex.starface.helpers.ldap.integrations.ServerTypeDetector.ServerType;
import de.galvimex.starface.helpers.ldap.integrations.estos.MetaDirectoryIntegration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Some meta directories return the meta version attribute only when it is asked for by name, so
 * it is missing from the root DSE as read by default. This quirk asks for it and adds it.
 */
public class MissingMetaVersionAttributeQuirk implements RootDSEQuirk {

	private static final Logger log = LogManager.getLogger(MissingMetaVersionAttributeQuirk.class);

	@Override
	public void apply(Context context) {
		if (context.serverType() != ServerType.ESTOS_META_DIRECTORY
				|| context.rootDSE().hasAttribute(MetaDirectoryIntegration.META_VERSION_ATTRIBUTE)) {
			return;
		}
		try {
			Entry entry = context.connection().getEntry("", MetaDirectoryIntegration.META_VERSION_ATTRIBUTE);
			if (entry != null && entry.hasAttribute(MetaDirectoryIntegration.META_VERSION_ATTRIBUTE)) {
				context.rootDSE().addAttribute(entry.getAttribute(MetaDirectoryIntegration.META_VERSION_ATTRIBUTE));
				log.debug("Added missing {} attribute to the root DSE", MetaDirectoryIntegration.META_VERSION_ATTRIBUTE);
			}
		} catch (LDAPException e) {
			log.warn("Cannot read {} from the root DSE: {}", MetaDirectoryIntegration.META_VERSION_ATTRIBUTE, e.getMessage());
		}
	}
}
