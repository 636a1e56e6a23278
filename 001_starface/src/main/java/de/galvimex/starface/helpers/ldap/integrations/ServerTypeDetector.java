/*
 * Classifies a directory server by joining the root DSE's vendor name and version into one string
 * and matching known names in it, ignoring case.
 */
package de.galvimex.starface.helpers.ldap.integrations;

import com.unboundid.ldap.sdk.RootDSE;

import org.apache.commons.lang3.StringUtils;

/**
 * Tells the kind of directory server from the vendor name and version of its root DSE.
 */
public final class ServerTypeDetector {

	public enum ServerType {
		SAMBA, ESTOS_META_DIRECTORY, UNBOUND_ID, UNKNOWN
	}

	private ServerTypeDetector() {
	}

	public static ServerType serverTypeFrom(RootDSE rootDSE) {
		// A missing name or version counts as empty, so a null version with the name "Samba" still
		// gives "Samba " and matches.
		String vendor = StringUtils.defaultString(rootDSE.getVendorName()) + " " + StringUtils.defaultString(rootDSE.getVendorVersion());
		// The first match wins, so a string naming both Samba and estos gives SAMBA.
		if (StringUtils.containsIgnoreCase(vendor, "Samba")) {
			return ServerType.SAMBA;
		}
		if (StringUtils.containsIgnoreCase(vendor, "estos")) {
			return ServerType.ESTOS_META_DIRECTORY;
		}
		if (StringUtils.containsIgnoreCase(vendor, "UnboundID") || StringUtils.containsIgnoreCase(vendor, "Ping Identity")) {
			return ServerType.UNBOUND_ID;
		}
		return ServerType.UNKNOWN;
	}
}
