package de.galvimex.starface.helpers.ldap.integrations;

import com.unboundid.ldap.sdk.RootDSE;

import de.starface.core.component.StarfaceComponentProvider;

/**
 * What an integration may look at when it detects its server: the root DSE (with the quirks
 * applied) and the components of the PBX.
 */
public record LDAPIntegrationContext(RootDSE rootDSE, StarfaceComponentProvider componentProvider) {
}
