/*
 * Four general configuration entries, each holding its string key, so that
 * STANDARD_TIMEOUT_INCOMING has key StandardTimeoutIncoming.
 */
package de.galvimex.starface.persistence.connector;

public enum GeneralConfig {
	STANDARD_DIAL_IN_OPTIONS("StandardDialInOptions"),
	STANDARD_DIAL_OUT_OPTIONS("StandardDialOutOptions"),
	STANDARD_TIMEOUT_INCOMING("StandardTimeoutIncoming"),
	STANDARD_TIMEOUT_OUTGOING("StandardTimeoutOutgoing")
	;

	public final String key;
	
	GeneralConfig(String key) {
		this.key = key;
	}
	
}
