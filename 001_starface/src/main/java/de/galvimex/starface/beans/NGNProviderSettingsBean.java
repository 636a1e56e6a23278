/*
 * Serializable value bean of a SIP provider id and its NGN route; the id can be set but has no
 * getter.
 */
package de.galvimex.starface.beans;

import java.io.Serializable;
import java.util.Objects;

/**
 * NGN settings of a SIP provider (row of ngnprovidersettings): the default route of its lines.
 */
public class NGNProviderSettingsBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private int sipProviderId;
	private String ngnRoute;

	public void setSipProviderId(int sipProviderId) {
		this.sipProviderId = sipProviderId;
	}

	public String getNGNRoute() {
		return ngnRoute;
	}

	public void setNGNRoute(String ngnRoute) {
		this.ngnRoute = ngnRoute;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		NGNProviderSettingsBean that = (NGNProviderSettingsBean) o;
		// Equal when provider id and route match; a null route matches only another null route.
		return sipProviderId == that.sipProviderId && Objects.equals(ngnRoute, that.ngnRoute);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, which keeps hashCode consistent with it.
		return Objects.hash(sipProviderId, ngnRoute);
	}
}
