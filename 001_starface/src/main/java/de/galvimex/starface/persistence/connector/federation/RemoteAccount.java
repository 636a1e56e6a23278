/*
 * Carries a remote account's id, names, email, comma-separated internal and external numbers, a
 * permission string and an account type, and serialises itself field by field through
 * Externalizable. writeExternal and readExternal must keep the same field order. The list and
 * primary-number getters derive their values by splitting the stored number strings on commas.
 */
package de.galvimex.starface.persistence.connector.federation;

import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RemoteAccount  implements Serializable, Externalizable {
	
	private static final long serialVersionUID = 1L;
	
	private int accountId;
	private String email;
	private String internalNumber;
	private String externalNumber;
	private String firstName;
	private String familyName;
	private String permissions;
	private PersonAndAccountHandler.AccountType type;
	
	/**
	 * Externalizable deserialisation needs this public no-argument constructor, and type starts as
	 * PERSON so new instances have one.
	 */
	public RemoteAccount() {
		// default constructor
		type = PersonAndAccountHandler.AccountType.PERSON;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Fields are read in exactly the order writeExternal writes them; an unknown type name
		// makes valueOf throw IllegalArgumentException.
		accountId = in.readInt();
		firstName = in.readUTF();
		familyName = in.readUTF();
		email = in.readUTF();
		internalNumber = in.readUTF();
		externalNumber = in.readUTF();
		permissions = in.readUTF();
		type = PersonAndAccountHandler.AccountType.valueOf(in.readUTF());
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(accountId);
		// Null strings are written as "", so after a round trip they come back as empty strings,
		// not null; a null type is written as PERSON.
		out.writeUTF(firstName != null ? firstName : "");
		out.writeUTF(familyName != null ? familyName : "");
		out.writeUTF(email != null ? email : "");
		out.writeUTF(internalNumber != null ? internalNumber : "");
		out.writeUTF(externalNumber != null ? externalNumber : "");
		out.writeUTF(permissions != null ? permissions : "");
		out.writeUTF(type != null ? type.name() : PersonAndAccountHandler.AccountType.PERSON.name());
	}

	public boolean hasStatusRight() {
		// Tests the raw string for the substrings "Export" and "Status"; both must appear, and
		// Status alone is not enough.
		return !StringUtils.isBlank(permissions) && StringUtils.contains(permissions, SiteAccountPermission.Export.name())
				&& StringUtils.contains(permissions, SiteAccountPermission.Status.name());
	}

	public int getAccountId() {
		return accountId;
	}

	public void setAccountId(int accountId) {
		this.accountId = accountId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	String getInternalNumber() {
		return internalNumber;
	}

	public void setInternalNumber(String phoneNumber) {
		this.internalNumber = phoneNumber;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}
	
	public String getPermissions() {
		return permissions;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	public void setPermissions(Set<SiteAccountPermission> permissions) {
		setPermissions(SiteAccountPermission.toString(permissions));
	}

	String getExternalNumber() {
		return externalNumber;
	}

	public void setExternalNumber(String externalNumber) {
		this.externalNumber = externalNumber;
	}
	
	public List<String> getExternalNumbersAsList() {
		// trimToEmpty keeps a null field from throwing, but the list then holds one empty string;
		// entries are not trimmed, so "100, 101" gives "100" and " 101", and Arrays.asList makes
		// the list fixed-size.
		final String[] numbers = StringUtils.trimToEmpty(externalNumber).split(",");
		return Arrays.asList(numbers);
	}
	
	public List<String> getInternalNumbersAsList() {
		final String[] numbers = StringUtils.trimToEmpty(this.internalNumber).split(",");
		return Arrays.asList(numbers);
	}


	public String getPrimaryInternalNumber() {
		if (this.internalNumber == null) {
			return "";
		}
		// Returns the first comma-separated entry, e.g. "100,101" gives "100".
		return this.internalNumber.split(",")[0];
	}

	public String getPrimaryExternalNumber() {
		if (this.externalNumber == null) {
			return "";
		}
		return this.externalNumber.split(",")[0];
	}

	public String getName() {
		// Gives "family, first", or only the trimmed family name when the first name is blank.
		return StringUtils.trimToEmpty(familyName) + (StringUtils.isNotBlank(firstName)? ", " + StringUtils.trimToEmpty(firstName) : "");
	}

	public PersonAndAccountHandler.AccountType getType() {
		return type;
	}

	public void setType(PersonAndAccountHandler.AccountType type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "RemoteAccount [accountId=" + accountId + ", email=" + email + ", internalNumber=" + internalNumber + ", externalNumber="
				+ externalNumber + ", firstName=" + firstName + ", familyName=" + familyName + ", permissions=" + permissions + ", type="
				+ type + "]";
	}
}
