package de.galvimex.starface.persistence.databean.core;

/**
 * External phone number with the area code and country code of its number block (or the
 * system-wide ones when the block has none).
 */
public class ExternalPhoneNumber extends PhoneNumberBeanLite {
	private static final long serialVersionUID = 1L;

	private String areaCode = "";
	private String countryCode = "";

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
}
