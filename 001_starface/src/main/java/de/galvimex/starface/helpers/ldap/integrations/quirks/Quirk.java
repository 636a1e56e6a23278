package de.galvimex.starface.helpers.ldap.integrations.quirks;

/**
 * A correction for a particular directory server that does not behave as the address book
 * expects. Each kind of quirk is a sub-interface with its own apply method.
 */
public interface Quirk {
}
