/*
 * Base data for a user's link to a voicebox: account id, user name, voicebox name and an e-mail
 * notification flag. Equality and hashing cover all four fields. Ordering uses only the user name,
 * ignoring case.
 */
package de.galvimex.starface.persistence.databean.config.voicebox;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public abstract class VoiceboxUserAbstractBean
						implements Serializable, Comparable<VoiceboxUserAbstractBean>
{

	private static final long serialVersionUID = 1L;
	private int accountId = -1;
	private String name = "";
	private String voiceboxName = "";
	private boolean notifyByEmail;

	/**
	 * Uses instanceof, so instances of two different subclasses are equal when all four fields
	 * match. StringUtils.equals counts two null strings as equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof VoiceboxUserAbstractBean))
		{
			return false;
		}
		VoiceboxUserAbstractBean v = (VoiceboxUserAbstractBean) obj;
		if (accountId != v.accountId)
		{
			return false;
		}
		if (!StringUtils.equals(name, v.name))
		{
			return false;
		}
		if (!StringUtils.equals(voiceboxName, v.voiceboxName))
		{
			return false;
		}
		if (notifyByEmail != v.notifyByEmail)
		{
			return false;
		}
		return true;
	}

	/**
	 * XORs the account id, both string hashes (0 for null) and 1 for the flag, which stays
	 * consistent with equals. For example, id 5 with empty strings and the flag on gives 5 ^ 0 ^ 0
	 * ^ 1 = 4.
	 */
	@Override
	public int hashCode()
	{
		int ret = accountId ^ (name != null ? name.hashCode() : 0) ^ (voiceboxName != null ? voiceboxName.hashCode() : 0)
				^ (notifyByEmail ? 0x1 : 0);
		return ret;
	}

	public boolean getNotifyByEmail()
	{
		return notifyByEmail;
	}

	public void setNotifyByEmail(boolean notifyByEmail)
	{
		this.notifyByEmail = notifyByEmail;
	}

	public int getAccountId()
	{
		return accountId;
	}

	public void setAccountId(int id)
	{
		this.accountId = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getVoiceboxName()
	{
		return voiceboxName;
	}

	public String getVoiceboxNameEscaped()
	{
		return StringEscapeUtils.escapeHtml4(getVoiceboxName());
	}

	public void setVoiceboxName(String voiceboxName)
	{
		this.voiceboxName = voiceboxName;
	}

	/**
	 * "anna" and "Anna" compare as 0 here, even though equals can still return false for them.
	 * Both names must be non-null.
	 */
	@Override
	public int compareTo(VoiceboxUserAbstractBean other)
	{
		return name.compareToIgnoreCase(other.name);
	}
}
