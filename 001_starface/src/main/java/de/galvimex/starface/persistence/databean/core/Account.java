/*
 * Account record holding id, account type, creation date and expiry date, all in final fields set
 * only by the constructor. The Date objects are stored and returned as given, not copied.
 */
package de.galvimex.starface.persistence.databean.core;

import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;

import java.util.Date;

public class Account
{

	private final int id;
	private final PersonAndAccountHandler.AccountType type;
	private final Date createDate;
	private final Date expireData;

	public Account(int id, PersonAndAccountHandler.AccountType type, Date createDate, Date expireData)
	{
		this.id = id;
		this.type = type;
		this.createDate = createDate;
		this.expireData = expireData;
	}

	public int getId()
	{
		return id;
	}

	public PersonAndAccountHandler.AccountType getType()
	{
		return type;
	}

	public Date getCreateDate()
	{
		return createDate;
	}

	public Date getExpireData()
	{
		return expireData;
	}
}
