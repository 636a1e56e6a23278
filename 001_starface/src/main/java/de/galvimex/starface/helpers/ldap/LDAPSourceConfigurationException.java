package de.galvimex.starface.helpers.ldap;

/**
 * The settings of a directory connection are incomplete or cannot be used.
 */
public class LDAPSourceConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public LDAPSourceConfigurationException(String message) {
		super(message);
	}

	public LDAPSourceConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
