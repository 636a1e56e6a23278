/*
 * Mutable row of address book data holding a contact's names, number, short dial, company, two
 * account ids and a phone type, with getComposedName building the display name.
 */
package de.galvimex.starface.persistence.databean.addressbook;

import org.apache.commons.lang3.StringUtils;

public class AddressRow
{
	long id;
	String familyname;
	String firstname;
	String phoneNumber;
	String shortDial;
	long acAccountId;
	long accountId;
	String company;
	String phoneType;
	
	/**
	 * Note the parameter order: accountId comes before acAccountId, and the value passed as
	 * comment is stored as phoneType.
	 */
	public AddressRow(long id, String familyname, String firstname, String phoneNumber, String shortDial, long accountId, long acAccountId, String company, String comment)
	{
		this.id = id;
		this.familyname = familyname;
		this.firstname = firstname;
		this.phoneNumber = phoneNumber;
		this.shortDial = shortDial;
		this.acAccountId = acAccountId;
		this.accountId = accountId;
		this.company = company;
		this.phoneType = comment;
	}
	
	/**
	 * Joins family name and first name with a comma and space only when both are non-empty. For
	 * example, Doe and John give Doe, John, while an empty family name with John gives John. The
	 * builder is seeded with the family name, so that must not be null; a null first name is
	 * appended as the text null.
	 */
	public String getComposedName(){
		StringBuilder ret = new StringBuilder(this.getFamilyname());
		
		if (StringUtils.isNotEmpty(this.getFamilyname()) && StringUtils.isNotEmpty(this.getFirstname())) {
			ret.append(", ");
		}

		ret.append(this.getFirstname());
		return ret.toString();		
	}
	
	public String getFamilyname()
	{
		return familyname;
	}
	
	public void setFamilyname(String familyname)
	{
		this.familyname = familyname;
	}
	
	public String getFirstname()
	{
		return firstname;
	}
	
	public void setFirstname(String firstname)
	{
		this.firstname = firstname;
	}
	
	public String getPhoneNumber()
	{
		return phoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber)
	{
		this.phoneNumber = phoneNumber;
	}
	
	public String getShortDial()
	{
		return shortDial;
	}
	
	public void setShortDial(String shortDial)
	{
		this.shortDial = shortDial;
	}
	
	public long getId()
	{
		return id;
	}
	
	public void setId(long id)
	{
		this.id = id;
	}
	
	public long getAcAccountId()
	{
		return acAccountId;
	}
	
	public void setAcAccountId(long acAccountId)
	{
		this.acAccountId = acAccountId;
	}
	
	public long getAccountId()
	{
		return accountId;
	}
	
	public void setAccountId(long accountId)
	{
		this.accountId = accountId;
	}

	public String getPhoneType()
	{
		return phoneType;
	}

	public void setPhoneType(String comment)
	{
		this.phoneType = comment;
	}

	public String getCompany()
	{
		return company;
	}

	public void setCompany(String company)
	{
		this.company = company;
	}
	
	
}
