/*
 * Represents a remote site's account as seen locally, pairing a local account id with the
 * RemoteAccount it mirrors and with the site's uuid and dialling prefix. Most getters delegate to
 * the RemoteAccount. Permissions are parsed from its permission string once in the constructor,
 * and the number lists are cached on first use.
 */
package de.galvimex.starface.persistence.connector.federation;

import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ProxyAccount {

	private int localAccountId;
	private RemoteAccount remoteAccount;
	private String siteUuid;
	private String sitePrefix = "";
	private Set<SiteAccountPermission> permissions = new HashSet<>(0);
	private List<String> externalNumbers;
	private List<String> internalNumbers;

	public ProxyAccount(int localAccountId, RemoteAccount remoteAccount, String siteUuid, String sitePrefix) {
		this.localAccountId = localAccountId;
		this.remoteAccount = remoteAccount;
		this.siteUuid = siteUuid;
		// The remote account must be non-null here, and later changes to its permission string do
		// not reach this set.
		this.permissions = SiteAccountPermission.parse(remoteAccount.getPermissions());
		this.sitePrefix = StringUtils.trimToEmpty(sitePrefix);
	}

	public int getLocalAccountId() {
		return localAccountId;
	}

	public String getSiteUuid() {
		return siteUuid;
	}

	public Set<SiteAccountPermission> getPermissions() {
		return permissions;
	}

	public int getRemoteAccountId() {
		return remoteAccount.getAccountId();
	}

	@Override
	public String toString() {
		return localAccountId + " -> " + remoteAccount.getAccountId() + '@' + siteUuid;
	}

	public List<String> getExternalNumbersAsList() {
		// The first result is wrapped and kept, so later changes to the remote account's number
		// string do not show up here.
		if (externalNumbers == null) {
			externalNumbers = Collections.unmodifiableList(remoteAccount.getExternalNumbersAsList());
		}
		return externalNumbers;
	}

	public List<String> getInternalNumbersAsList() {
		if (internalNumbers == null) {
			internalNumbers = Collections.unmodifiableList(remoteAccount.getInternalNumbersAsList());
		}
		return internalNumbers;
	}

	public String getPrimaryExternalNumber() {
		return remoteAccount.getPrimaryExternalNumber();
	}

	public String getPrimaryInternalNumber() {
		return remoteAccount.getPrimaryInternalNumber();
	}

	/**
	 * The trimmed prefix is put in front with no separator, e.g. prefix "8" and primary number
	 * "100" give "8100".
	 */
	public String getPrimaryExternalNumberWithPrefix() {
		return sitePrefix + remoteAccount.getPrimaryExternalNumber();
	}

	public String getPrimaryInternalNumberWithPrefix() {
		return sitePrefix + remoteAccount.getPrimaryInternalNumber();
	}

	public String getEmail() {
		return remoteAccount.getEmail();
	}

	public String getFamilyName() {
		return remoteAccount.getFamilyName();
	}

	public String getFirstName() {
		return remoteAccount.getFirstName();
	}

	public String getName() {
		return remoteAccount.getName();
	}

	public PersonAndAccountHandler.AccountType getType() {
		return remoteAccount.getType();
	}

	public String getSitePrefix() {
		return sitePrefix;
	}

	/**
	 * The account counts as visible only when Export was among the parsed permissions.
	 */
	public boolean isvisible() {
		return getPermissions().contains(SiteAccountPermission.Export);
	}
}
