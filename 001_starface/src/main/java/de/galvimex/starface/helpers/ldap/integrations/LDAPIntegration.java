package de.galvimex.starface.helpers.ldap.integrations;

import java.util.Optional;

/**
 * Support for a feature of a particular directory server. An integration is created by its no-arg
 * constructor, detects in {@link #detectAndLoad(LDAPIntegrationContext)} whether the server offers
 * the feature, and is used only while it is available.
 */
public abstract class LDAPIntegration {

	protected boolean available;

	public abstract String description();

	public abstract void detectAndLoad(LDAPIntegrationContext context);

	/**
	 * The integration that must be registered before this one, if any.
	 */
	public Optional<Class<? extends LDAPIntegration>> parentIntegration() {
		return Optional.empty();
	}

	public boolean isAvailable() {
		return available;
	}

	public boolean isActive() {
		return available;
	}
}
