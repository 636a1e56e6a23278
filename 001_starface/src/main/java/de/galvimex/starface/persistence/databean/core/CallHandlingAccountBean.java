/*
 * Mutable per-account record used for call handling. It holds names, a primary telephone, primary
 * internal and external numbers, and two telephone sets: all of the account's telephones and those
 * marked active. It also carries local and do-not-disturb flags and an account type. Callers build
 * it with one of two constructors, then fill the sets through addTelephone and addActiveTelephone
 * or replace them through the setters.
 */
package de.galvimex.starface.persistence.databean.core;

import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;

import java.util.HashSet;

public class CallHandlingAccountBean
{

	private int accountId = 0;
	private String firstname = null;
	private String familyname = null;
	private String primaryTelephone;
	private String primaryInternPhonenumber;
	private String primaryExternPhonenumber;
	/**
	 * The two sets are kept independently; nothing here requires an active telephone to also be in
	 * telephones.
	 */
	private HashSet<String> telephones;
	private HashSet<String> activeTelephones;
	private boolean localAccount;
	private boolean dnd;
	private PersonAndAccountHandler.AccountType accountType;

	/**
	 * Only the id is given. Names, numbers and account type stay null, the account counts as
	 * local, DND is off, and both sets start empty.
	 */
	public CallHandlingAccountBean(int accountId)
	{
		this.accountId = accountId;

		this.firstname = null;
		this.familyname = null;
		this.primaryTelephone = null;
		this.primaryInternPhonenumber = null;
		this.primaryExternPhonenumber = null;
		this.telephones = new HashSet<String>();
		this.activeTelephones = new HashSet<String>();
		this.localAccount = true;
		this.dnd = false;
		this.accountType = null;
	}

	/**
	 * The argument order is internal number, external number, primary telephone, then first and
	 * family name. Swapping any of these strings still compiles. Both telephone sets always start
	 * empty here.
	 */
	public CallHandlingAccountBean(int theAccountId, String thePrimaryInternPhonenumber, String thePrimaryExternPhonenumber,
			String thePrimaryTelephone, String theFirstname, String theFamilyname, boolean isLocal, boolean isDndAcitve,
			PersonAndAccountHandler.AccountType theAccountType)
	{
		this.accountId = theAccountId;

		this.firstname = theFirstname;
		this.familyname = theFamilyname;
		this.primaryTelephone = thePrimaryTelephone;
		this.primaryInternPhonenumber = thePrimaryInternPhonenumber;
		this.primaryExternPhonenumber = thePrimaryExternPhonenumber;
		this.telephones = new HashSet<String>();
		this.activeTelephones = new HashSet<String>();
		this.localAccount = isLocal;
		this.dnd = isDndAcitve;
		this.accountType = theAccountType;
	}

	public int getAccountId()
	{
		return accountId;
	}

	public String getFirstname()
	{
		return firstname;
	}

	public String getFamilyname()
	{
		return familyname;
	}

	public String getPrimaryTelephone()
	{
		return primaryTelephone;
	}

	public String getPrimaryInternPhonenumber()
	{
		return primaryInternPhonenumber;
	}

	public String getPrimaryExternPhonenumber()
	{
		return primaryExternPhonenumber;
	}

	/**
	 * Returns the live set, so changes made by the caller alter this bean's state.
	 */
	public HashSet<String> getTelephones()
	{
		return telephones;
	}

	public HashSet<String> getActiveTelephones()
	{
		return activeTelephones;
	}

	public boolean isLocalAccount()
	{
		return localAccount;
	}

	public boolean isDNDActive()
	{
		return dnd;
	}

	public void setAccountId(int value)
	{
		this.accountId = value;
	}

	public void setFirstname(String value)
	{
		this.firstname = value;
	}

	public void setFamilyname(String value)
	{
		this.familyname = value;
	}

	public void setPrimaryTelephone(String value)
	{
		this.primaryTelephone = value;
	}

	public void setPrimaryInternPhonenumber(String value)
	{
		this.primaryInternPhonenumber = value;
	}

	public void setPrimaryExternPhonenumber(String value)
	{
		this.primaryExternPhonenumber = value;
	}

	/**
	 * Replaces the set outright. A null value would make a later addTelephone throw
	 * NullPointerException.
	 */
	public void setTelephones(HashSet<String> value)
	{
		this.telephones = value;
	}

	public void setActiveTelephones(HashSet<String> value)
	{
		this.activeTelephones = value;
	}

	public void setLocalAccount(boolean value)
	{
		this.localAccount = value;
	}

	public void setDND(boolean value)
	{
		this.dnd = value;
	}

	/**
	 * The contains check leaves the set unchanged for a value already present. A null value can be
	 * stored, since HashSet accepts it.
	 */
	public void addTelephone(String value)
	{
		if (!this.telephones.contains(value))
		{
			this.telephones.add(value);
		}
	}

	public void addActiveTelephone(String value)
	{
		if (!this.activeTelephones.contains(value))
		{
			this.activeTelephones.add(value);
		}
	}

	/**
	 * Derived from localAccount, so setLocalAccount(false) makes this return true.
	 */
	public boolean isRemoteAccount()
	{
		return !localAccount;
	}

	public PersonAndAccountHandler.AccountType getAccountType()
	{
		return accountType;
	}

	public void setAccountType(PersonAndAccountHandler.AccountType accountType)
	{
		this.accountType = accountType;
	}
}
