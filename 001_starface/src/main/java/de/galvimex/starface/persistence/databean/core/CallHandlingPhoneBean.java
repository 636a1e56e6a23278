/*
 * Describes one telephone: its identifier, owning account id, description, type string and
 * auto-answer flag.
 */
package de.galvimex.starface.persistence.databean.core;

public class CallHandlingPhoneBean
{

	private String phone;
	private Integer accountId;
	private boolean autoanswer;
	private String description;
	private String typ;

	/**
	 * Defaults are no account (null), an empty description, the type "unknown" and auto-answer
	 * off.
	 */
	public CallHandlingPhoneBean(String phone)
	{
		this.phone = phone;
		this.accountId = null;
		this.autoanswer = false;
		this.description = "";
		this.typ = "unknown";
	}

	/**
	 * Description comes before type and the auto-answer flag comes last; all values are stored as
	 * given.
	 */
	public CallHandlingPhoneBean(String phone, Integer accountId, String description, String typ, boolean autoanswer)
	{
		this.phone = phone;
		this.accountId = accountId;
		this.description = description;
		this.autoanswer = autoanswer;
		this.typ = typ;
	}

	public Integer getAccountId()
	{
		return accountId;
	}

	public void setAccountId(Integer accountId)
	{
		this.accountId = accountId;
	}

	public boolean isAutoanswer()
	{
		return autoanswer;
	}

	public void setAutoanswer(boolean autoanswer)
	{
		this.autoanswer = autoanswer;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String desc)
	{
		this.description = desc;
	}

	public String getTyp()
	{
		return typ;
	}

	public void setTyp(String typ)
	{
		this.typ = typ;
	}
}
