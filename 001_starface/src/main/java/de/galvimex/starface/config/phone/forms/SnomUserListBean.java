package de.galvimex.starface.config.phone.forms;

import java.io.Serializable;

/**
 * A user assigned to a phone: family name, first name and account id.
 */
public class SnomUserListBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String familyName;
	private final String firstName;
	private final int accountId;

	public SnomUserListBean(String familyName, String firstName, int accountId) {
		this.familyName = familyName;
		this.firstName = firstName;
		this.accountId = accountId;
	}

	@Override
	public String toString() {
		return "SnomUserListBean [familyName=" + familyName + ", firstName=" + firstName + ", accountId=" + accountId + "]";
	}
}
