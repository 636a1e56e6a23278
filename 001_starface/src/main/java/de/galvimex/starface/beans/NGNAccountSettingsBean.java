/*
 * Serializable value bean pairing a SIP account id with its NGN route and ethernet port, compared
 * by all three fields.
 */
package de.galvimex.starface.beans;

import java.io.Serializable;
import java.util.Objects;

/**
 * NGN settings of a line's SIP account (row of ngnaccountsettings): the route and the ethernet
 * port the NGN interface uses.
 */
public class NGNAccountSettingsBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Zero until set, as an int field defaults to 0.
	 */
	private int sipAccountId;
	private String ngnRoute;
	private String ethernetPort;

	public int getSipAccountId() {
		return sipAccountId;
	}

	public void setSipAccountId(int sipAccountId) {
		this.sipAccountId = sipAccountId;
	}

	public String getNGNRoute() {
		return ngnRoute;
	}

	public void setNGNRoute(String ngnRoute) {
		this.ngnRoute = ngnRoute;
	}

	public String getEthernetPort() {
		return ethernetPort;
	}

	public void setEthernetPort(String ethernetPort) {
		this.ethernetPort = ethernetPort;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		NGNAccountSettingsBean that = (NGNAccountSettingsBean) o;
		// Equal when account id, route and port all match; Objects.equals counts two null routes
		// or two null ports as equal.
		return sipAccountId == that.sipAccountId && Objects.equals(ngnRoute, that.ngnRoute) && Objects.equals(ethernetPort, that.ethernetPort);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields as equals, so equal beans find each other in a HashSet or
		// HashMap.
		return Objects.hash(sipAccountId, ngnRoute, ethernetPort);
	}
}
