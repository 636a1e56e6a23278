/*
 * Links one number to the accounts mapped to it, each with a name, plus an optional group id and
 * name. The group id defaults to 0 and the group name to null. check() reports whether the bean is
 * usable: a number is set and at least one account is mapped.
 */
package de.galvimex.starface.persistence.databean.core;

import java.util.HashMap;

public class CallHandlingNumberBean
{

	private String number;
	private int groupId;
	private HashMap<Integer, String> accountToNameMapping;
	private String groupName;

	public CallHandlingNumberBean(String number)
	{
		this.number = number;
		this.groupId = 0;
		this.accountToNameMapping = new HashMap<Integer, String>();
		this.groupName = null;
	}

	public int getGroupId()
	{
		return this.groupId;
	}

	public void setGroupId(int groupId)
	{
		this.groupId = groupId;
	}

	public String getNumber()
	{
		return this.number;
	}

	public void setNumber(String number)
	{
		this.number = number;
	}

	public HashMap<Integer, String> getAccountToNameMapping()
	{
		return this.accountToNameMapping;
	}

	public void setAccountToNameMapping(HashMap<Integer, String> value)
	{
		this.accountToNameMapping = value;
	}

	/**
	 * Existing entries win, so a second name given for the same account is dropped.
	 */
	public void addAccountToNameEntry(Integer theAccount, String theName)
	{
		if (!this.accountToNameMapping.containsKey(theAccount))
		{
			this.accountToNameMapping.put(theAccount, theName);
		}
	}

	/**
	 * Keeps the first key in HashMap iteration order, which follows hashing, not insertion. For
	 * keys added as 7 then 3, the result is 3. Returns null for an empty map.
	 */
	public Integer getFirstMappedAccountId()
	{
		Integer ret = null;
		for (Integer key : this.accountToNameMapping.keySet())
		{
			if (null == ret)
			{
				ret = key;
			}
		}
		return ret;
	}

	/**
	 * Reads the value of the same first key, matching getFirstMappedAccountId. If that value is
	 * null, the next key's name is taken instead.
	 */
	public String getFirstMappedName()
	{
		String ret = null;
		for (Integer key : this.accountToNameMapping.keySet())
		{
			if (null == ret)
			{
				ret = this.accountToNameMapping.get(key);
			}
		}
		return ret;
	}

	public String getGroupName()
	{
		return this.groupName;
	}

	public void setGroupName(String value)
	{
		this.groupName = value;
	}
	
 	public boolean check()
	{
		if (null != this.number && !this.accountToNameMapping.isEmpty())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

}
