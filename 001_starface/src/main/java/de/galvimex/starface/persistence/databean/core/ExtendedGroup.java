/*
 * Extends Group with internal and external phone numbers, voicemail and chat flags, a login number
 * and a ringing strategy. Equality and hashing add only the two flags and the login number on top
 * of Group's own. The phone number fields and ringing strategy play no part in equals or hashCode.
 * clone makes a deep copy through a serialization round trip.
 */
package de.galvimex.starface.persistence.databean.core;

import de.galvimex.starface.helpers.StringParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

public class ExtendedGroup
				extends Group
{

	private static final long serialVersionUID = 3256442495289145393L;
	private PhoneNumberBeanLite intPhoneNumber;
	private PhoneNumberBeanLite extPhoneNumber;
	private List<PhoneNumberBean> intPhoneNumbers = new ArrayList<>();
	private List<PhoneNumberBean> extPhoneNumbers = new ArrayList<>();
	private boolean activatevoicemail;
	private boolean activatechat;
	private String loginNumber;
	private String ringingStrategy;

	/**
	 * Clears only the voicemail flag; all other fields keep their values.
	 */
	public void reset()
	{
		this.activatevoicemail = false;
	}

	@Override
	public String toString()
	{
		return super.toString()
						+ "ExtendedGroup:\n" + "intPhoneNumber=" + intPhoneNumber + "\n" + "extPhoneNumber=" + extPhoneNumber + "\n"
						+ "intPhoneNumbers=" + intPhoneNumbers + "\n" + "extPhoneNumbers=" + extPhoneNumbers + "\n"
						+ "loginnumbers=" + loginNumber;
	}

	/**
	 * Requires the exact same runtime class before comparing Group's state, the two flags and the
	 * login number. Two null login numbers count as equal.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o != null)
		{
			if (this.getClass()==o.getClass())
			{
				ExtendedGroup g = (ExtendedGroup) o;
				if (super.equals(g))
				{
					if ((activatevoicemail == g.activatevoicemail)
								&& (activatechat == g.activatechat))
					{
						if (loginNumber == null)
						{
							return g.loginNumber == null;
						}
						else
						{
							return loginNumber.equals(g.loginNumber);
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Overrides hashCode() method.
	 *
	 */
	@Override
	public int hashCode()
	{
		// Adds 1 for each set flag, then the login number's hash, to Group's hash. For example, a
		// super hash of 10 with both flags on and no login number gives 12.
		int code = super.hashCode();
		if (activatevoicemail)
		{
			code += 1;
		}
		if (activatechat)
		{
			code += 1;
		}
		if (loginNumber != null)
		{
			code += loginNumber.hashCode();
		}
		return code;
	}

	/**
	 * SerializationUtils.clone serializes and deserializes the whole object, so the copy gets its
	 * own lists and phone number objects. It throws SerializationException if any reachable field
	 * cannot be serialized.
	 */
	@Override
	public ExtendedGroup clone()
	{
		return SerializationUtils.clone(this);
	}

	public boolean isActivatevoicemail()
	{
		return activatevoicemail;
	}

	public void setActivatevoicemail(boolean activatevoicemail)
	{
		this.activatevoicemail = activatevoicemail;
	}

	public boolean isActivatechat()
	{
		return activatechat;
	}

	public void setActivatechat(boolean activatechat)
	{
		this.activatechat = activatechat;
	}

	public PhoneNumberBeanLite getExtPhoneNumber()
	{
		return extPhoneNumber;
	}

	public void setExtPhoneNumber(PhoneNumberBeanLite extPhoneNumber)
	{
		this.extPhoneNumber = extPhoneNumber;
	}

	public PhoneNumberBeanLite getIntPhoneNumber()
	{
		return intPhoneNumber;
	}

	public void setIntPhoneNumber(PhoneNumberBeanLite intPhoneNumber)
	{
		this.intPhoneNumber = intPhoneNumber;
	}

	public String getLoginNumber()
	{
		return loginNumber;
	}

	/**
	 * The value passes through StringParameter.cutInjectionChars before being stored, so
	 * getLoginNumber may return a string that differs from the argument.
	 */
	public void setLoginNumber(String loginNumber)
	{
		this.loginNumber = StringParameter.cutInjectionChars(loginNumber);
	}

	/**
	 * Builds a new list with internal numbers first, then external ones. Changing the list leaves
	 * the group's lists alone, but the elements are shared.
	 */
	public List<PhoneNumberBean> getAllPhoneNumbers()
	{
		List<PhoneNumberBean> allPhoneNumbers = new ArrayList<>(intPhoneNumbers);
		allPhoneNumbers.addAll(extPhoneNumbers);
		return allPhoneNumbers;
	}

	public String getRingingStrategy()
	{
		return ringingStrategy;
	}

	public void setRingingStrategy(String ringingStrategy)
	{
		this.ringingStrategy = ringingStrategy;
	}

	/**
	 * Returns the live list, so edits show up in later getAllPhoneNumbers results.
	 */
	public List<PhoneNumberBean> getIntPhoneNumbers()
	{
		return intPhoneNumbers;
	}

	public void setIntPhoneNumbers(List<PhoneNumberBean> intPhoneNumbers)
	{
		this.intPhoneNumbers = intPhoneNumbers;
	}

	public List<PhoneNumberBean> getExtPhoneNumbers()
	{
		return extPhoneNumbers;
	}

	public void setExtPhoneNumbers(List<PhoneNumberBean> extPhoneNumbers)
	{
		this.extPhoneNumbers = extPhoneNumbers;
	}
}
