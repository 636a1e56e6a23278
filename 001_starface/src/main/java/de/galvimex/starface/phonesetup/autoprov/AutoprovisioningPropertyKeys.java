package de.galvimex.starface.phonesetup.autoprov;

/**
 * Keys of the autoprovisioningproperties table (sipaccountid, key, value).
 */
public enum AutoprovisioningPropertyKeys {
	/**
	 * End of the window in which a phone may fetch its SIP credentials, as epoch milliseconds.
	 */
	SIP_CREDENTIALS_PROVISIONING_WINDOW("sip.credentials.provisioning.window"),
	/**
	 * "false" while a phone may still request and set its own web GUI credentials.
	 */
	PHONE_WEB_CREDENTIALS_PROVISIONED("phone.web.credentials.provisioned"),
	/**
	 * The four-digit PIN a DECT handset registers with at its base.
	 */
	SNOM_DECT_REGISTRATION_PIN("snom.dect.registration.pin");

	private final String key;

	AutoprovisioningPropertyKeys(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
