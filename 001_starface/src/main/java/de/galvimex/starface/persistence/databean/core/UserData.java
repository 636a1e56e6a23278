/*
 * Holds one user's account data on top of the name fields inherited from NameBean (familyName,
 * firstName, nameSpace). Several setters normalise input as it arrives: the name fields, email and
 * login number pass through StringParameter.cutInjectionChars, language maps null and "--" to
 * empty, and the fax fields strip whitespace and turn blanks into null. Sorting through compareTo
 * looks only at the names, while equals and hashCode cover most account fields. clone makes a deep
 * copy through Java serialization.
 */
package de.galvimex.starface.persistence.databean.core;

import de.starface.bo.license.UserLicenseType;
import de.galvimex.starface.beans.NameBean;
import de.galvimex.starface.helpers.StringParameter;

import java.time.Instant;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

public class UserData extends NameBean implements Comparable<UserData> {
	private static final long serialVersionUID = 3257849883141550903L;
	private String password = "";
	private String email = "";
	private String language = "";
	private String loginNumber = "";
	/**
	 * Both ids keep these defaults until setAccountId or setId runs; equals and hashCode treat
	 * them like any other field.
	 */
	private int accountId = -1;
	private int id = Integer.MIN_VALUE;
	private String faxCallerId = "";
	private String faxHeader = "";
	/**
	 * The Boolean flags start non-null, but their setters accept null, and equals treats null as
	 * differing from both TRUE and FALSE.
	 */
	private Boolean faxcoverpage = Boolean.FALSE;
	private Boolean emailfaxjournal = Boolean.FALSE;
	private Boolean missedCallReport = Boolean.FALSE;
	/**
	 * uuid is left out of equals, hashCode and toString.
	 */
	private String uuid;
	private Boolean active = Boolean.TRUE;
	private UserLicenseType licenseType = UserLicenseType.NONE;
	/**
	 * createdAt is likewise outside equals, hashCode and toString.
	 */
	private Instant createdAt;
	/**
	 * Lombok generates isIdpFallbackAllowed and setIdpFallbackAllowed for this primitive flag,
	 * which is false until set.
	 */
	@Getter
	@Setter
	private boolean idpFallbackAllowed = false; //default

	public UserData() {
	}

	/**
	 * Returns the string form through licenseType.getType(), so licenseType must be non-null here;
	 * setLicenseTypeString goes the other way through UserLicenseType.get.
	 */
	public String getLicenseTypeString() {
		return licenseType.getType();
	}

	/**
	 * @return the active
	 */
	public Boolean getActive() {
		return active;
	}

	/**
	 * @param active
	 *            the active to set
	 */
	public void setActive(Boolean active) {
		this.active = active;
	}

	/**
	 * The inherited field receives the value only after StringParameter.cutInjectionChars has
	 * processed it, the same path that firstName, email and loginNumber take.
	 */
	public void setFamilyName(String familyName) {
		super.familyName = StringParameter.cutInjectionChars(familyName);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param email
	 *            the email to set
	 */
	public void setEmail(String email) {
		this.email = StringParameter.cutInjectionChars(email);
	}

	/**
	 * @return the login number
	 */
	public String getLoginNumber() {
		return loginNumber;
	}

	/**
	 * @param loginNumber
	 *            the login number to set
	 */
	public void setLoginNumber(String loginNumber) {
		this.loginNumber = StringParameter.cutInjectionChars(loginNumber);
	}

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * @param language
	 *            the language to set
	 */
	public void setLanguage(String language) {
		// Both null and the placeholder "--" become the empty string, e.g. setLanguage("--") makes
		// getLanguage() return ""; any other value is kept as given.
		if (language != null && !StringUtils.equals("--", language)) {
			this.language = language;
		} else {
			this.language = "";
		}
	}

	/**
	 * @return the accountid
	 */
	public int getAccountId() {
		return accountId;
	}

	/**
	 * @param accountid the accountid to set
	 */
	public void setAccountId(int accountid) {
		this.accountId = accountid;
	}

	/**
	 * @return the missed call report flag
	 */
	public Boolean getMissedCallReport() {
		return missedCallReport;
	}

	/**
	 * @param missedCallReport the missed call report flag to set
	 */
	public void setMissedCallReport(Boolean missedCallReport) {
		this.missedCallReport = missedCallReport;
	}

	public Instant getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Instant createdAt) {
		this.createdAt = createdAt;
	}

	/**
	 * Ermöglicht das Sorieren von Objekte dieser Klasse nach der Objekteigenschaft
	 * familyName. Im Falle, dass die familyName der verglichenen Objekte gleich
	 * sind, wird das Ergebnis durch die Objekteigenschaften firstName erweitert,
	 * die ebenfalls gleich seien müssen, damit nameSpace verglichen wird.
	 */
	@Override
	public int compareTo(UserData u) {
		// Orders by familyName, then firstName, then nameSpace, all ignoring case; a null
		// familyName on either side throws IllegalArgumentException instead of ordering.
		if (familyName == null || u.familyName == null)
			throw new IllegalArgumentException(
					"Property familyName has not been set for this UserData!");
		// hier Ordnung auf die familyName - Objekteigenschaft der Objekte sichern
		int diff = familyName.compareToIgnoreCase(u.familyName);
		// bei Gleichheit die Objekteigenschaften firstName vergleichen ... und so weiter
		// je nach Fall
		if (diff == 0 && firstName != null && u.firstName != null)
			diff = firstName.compareToIgnoreCase(u.firstName);
		// A later key is used only when the earlier keys tie and both values are non-null, e.g.
		// "Meier"/"Anna"/null against "MEIER"/"anna"/null returns 0. Because only names count,
		// users with different ids can compare as 0.
		if (diff == 0 && nameSpace != null && u.nameSpace != null)
			diff = nameSpace.compareToIgnoreCase(u.nameSpace);
		return diff;
	}

	/**
	 * @return the faxCallerId
	 */
	public String getFaxCallerId() {
		return faxCallerId;
	}

	/**
	 * @param faxCallerId the faxCallerId to set
	 */
	public void setFaxCallerId(String faxCallerId) {
		// All whitespace is removed, not just the ends, so " +49 721 99 " becomes "+4972199"; an
		// empty result is then stored as null, although the field starts as "".
		faxCallerId = StringUtils.deleteWhitespace(faxCallerId);
		this.faxCallerId = StringUtils.trimToNull(faxCallerId);
	}

	public String getFaxHeader() {
		return faxHeader;
	}

	public void setFaxHeader(String faxHeader) {
		// Surrounding whitespace is trimmed, and a null or blank header is stored as null.
		this.faxHeader = StringUtils.trimToNull(faxHeader);
	}

	public void setFirstName(String firstName) {
		super.firstName = StringParameter.cutInjectionChars(firstName);
	}

	public Boolean getFaxcoverpage() {
		return faxcoverpage;
	}

	public void setFaxcoverpage(Boolean faxcoverpage) {
		this.faxcoverpage = faxcoverpage;
	}

	public Boolean getEmailfaxjournal() {
		return emailfaxjournal;
	}

	public void setEmailfaxjournal(Boolean emailfaxjournal) {
		this.emailfaxjournal = emailfaxjournal;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}

	public UserLicenseType getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(UserLicenseType license) {
		this.licenseType = license;
	}

	public void setLicenseTypeString(String licenseType) {
		// Replaces licenseType with whatever UserLicenseType.get returns for the given string.
		this.licenseType = UserLicenseType.get(licenseType);
	}

	@Override
	public int hashCode() {
		// Uses the usual multiply-by-31 fold, starting from NameBean's hash, and a null field
		// contributes 0. missedCallReport is checked in equals but not mixed in here, which still
		// gives equal objects equal hashes.
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + accountId;
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		result = prime * result + ((emailfaxjournal == null) ? 0 : emailfaxjournal.hashCode());
		result = prime * result + ((faxCallerId == null) ? 0 : faxCallerId.hashCode());
		result = prime * result + ((faxHeader == null) ? 0 : faxHeader.hashCode());
		result = prime * result + ((faxcoverpage == null) ? 0 : faxcoverpage.hashCode());
		result = prime * result + id;
		result = prime * result + ((language == null) ? 0 : language.hashCode());
		result = prime * result + ((licenseType == null) ? 0 : licenseType.hashCode());
		result = prime * result + ((active == null) ? 0 : active.hashCode());
		result = prime * result + ((loginNumber == null) ? 0 : loginNumber.hashCode());
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + Boolean.hashCode(idpFallbackAllowed);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// NameBean's equals runs first, so the inherited name fields must match before any field
		// here is checked.
		if (!super.equals(obj))
			return false;
		// An exact class match is required, so a subclass instance never equals a plain UserData.
		if (getClass() != obj.getClass())
			return false;
		UserData other = (UserData) obj;
		if (accountId != other.accountId)
			return false;
		if (email == null) {
			if (other.email != null)
				return false;
		} else if (!email.equals(other.email))
			return false;
		if (emailfaxjournal == null) {
			if (other.emailfaxjournal != null)
				return false;
		} else if (!emailfaxjournal.equals(other.emailfaxjournal))
			return false;
		if (faxCallerId == null) {
			if (other.faxCallerId != null)
				return false;
		} else if (!faxCallerId.equals(other.faxCallerId))
			return false;
		if (faxHeader == null) {
			if (other.faxHeader != null)
				return false;
		} else if (!faxHeader.equals(other.faxHeader))
			return false;
		if (faxcoverpage == null) {
			if (other.faxcoverpage != null)
				return false;
		} else if (!faxcoverpage.equals(other.faxcoverpage))
			return false;
		if (id != other.id)
			return false;
		if (language == null) {
			if (other.language != null)
				return false;
		} else if (!language.equals(other.language))
			return false;
		// licenseType values are compared by reference, not with equals.
		if (licenseType == null) {
			if (other.licenseType != null)
				return false;
		} else if (licenseType != other.licenseType)
			return false;
		if (active == null) {
			if (other.active != null)
				return false;
		} else if (!active.equals(other.active))
			return false;
		if (loginNumber == null) {
			if (other.loginNumber != null)
				return false;
		} else if (!loginNumber.equals(other.loginNumber))
			return false;
		if (missedCallReport == null) {
			if (other.missedCallReport != null)
				return false;
		} else if (!missedCallReport.equals(other.missedCallReport))
			return false;
		if(idpFallbackAllowed != other.idpFallbackAllowed){
			return false;
		}
		// The password takes part in equality, so two otherwise identical users with different
		// passwords are unequal.
		if (password == null) {
			if (other.password != null)
				return false;
		} else if (!password.equals(other.password))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Lists the names, login number, email, license, active flag and idp fallback flag, and
		// leaves out the password, the ids and the fax settings. The extra newline after email
		// leaves a blank line in the output.
		return new StringBuffer("UserData:")
				.append("\nfamilyName=" + familyName)
				.append("\nfirstName=" + firstName)
				.append("\nloginNumber=" + loginNumber)
				.append("\nemail=" + email + "\n")
				.append("\nlicenseType=" + licenseType)
				.append("\nactive=" + active)
				.append("\nidpFallbackAllowed=" + idpFallbackAllowed)
				.toString();
	}

	@Override
	public UserData clone() {
		// SerializationUtils.clone serializes and deserializes the whole object, giving a deep
		// copy without Object.clone; every field value must be serializable or the call throws.
		return SerializationUtils.clone(this);
	}
}
