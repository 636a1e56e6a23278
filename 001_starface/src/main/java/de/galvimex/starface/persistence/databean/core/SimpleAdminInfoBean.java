/*
 * Carries a fixed summary of an admin account: id, first and family name, email address, active
 * flag and language. All of these are set by the single constructor and exposed only through
 * getters.
 */
package de.galvimex.starface.persistence.databean.core;

import java.io.Serializable;
import java.util.Locale;

public class SimpleAdminInfoBean implements Serializable {

	private static final long serialVersionUID = 2998974425248650811L;

	private int     accountId;
	private String  firstName;
	private String  familyName;
	private String  emailAddress;
	private boolean active;
	private Locale  language;

	/**
	 * Stores each argument as given without checks, so any of the reference fields, including
	 * language, may be null.
	 */
	public SimpleAdminInfoBean(int accountId, String firstName, String familyName, String emailAddress,
			boolean active, Locale language) {
		this.accountId    = accountId;
		this.firstName    = firstName;
		this.familyName   = familyName;
		this.emailAddress = emailAddress;
		this.active       = active;
		this.language     = language;
	}
	
	public int getAccountId() {
		return accountId;
	}
	
	public String getFirstName() {
		return firstName;
	}
	
	public String getFamilyName() {
		return familyName;
	}
	
	public String getEmailAddress() {
		return emailAddress;
	}
	
	public boolean isActive() {
		return active;
	}
	
	public Locale getLanguage() {
		return language;
	}
	
	@Override
	public String toString() {
		// Prints every field, including the email address.
		return "SimpleAdminInfoBean [accountId=" + accountId + ", firstName=" + firstName + ", familyName="
				+ familyName + ", emailAddress=" + emailAddress + ", active=" + active + ", language=" + language + "]";
	}

}
