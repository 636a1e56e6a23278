/*
 * Serializable holder of an account id, an account type, a display name and the federation
 * permission set; it has setters only, with no getters and no equals.
 */
package de.galvimex.starface.config.intercon.rights;

import de.galvimex.starface.persistence.connector.PersonAndAccountHandler.AccountType;
import de.galvimex.starface.persistence.connector.federation.SiteAccountPermission;

import java.io.Serializable;
import java.util.Set;

/**
 * The federation permissions one account (person or group) grants a site, with the account's
 * display name.
 */
public class PermissionBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A boxed Integer, so it stays null until setAccountid is called.
	 */
	private Integer accountid;
	private AccountType accountType;
	private String name;
	private Set<SiteAccountPermission> permissionsSet;

	public void setAccountid(Integer accountid) {
		this.accountid = accountid;
	}

	public void setAccountType(AccountType accountType) {
		this.accountType = accountType;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Keeps the given set itself rather than a copy, so later changes to that set show here.
	 */
	public void setPermissionsSet(Set<SiteAccountPermission> permissionsSet) {
		this.permissionsSet = permissionsSet;
	}
}
