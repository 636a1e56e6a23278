/*
 * Holds a key, a value and an optional description, with a one-line toString.
 */
package de.galvimex.starface.persistence.databean.config;

import org.apache.commons.lang3.StringUtils;

public class ConfWriterHeader
{
	/**
	 * Neither final nor immutable, so a reassignment or any setter call on it changes it for every
	 * caller.
	 */
	public static ConfWriterHeader EMPTY = new ConfWriterHeader();

	private String itsKey;
	private String itsValue;
	private String itsDesc;

	public ConfWriterHeader()
	{
		itsKey = "";
		itsValue = "";
		itsDesc = "";
	}

	public ConfWriterHeader(String theKey, String theValue, String theDesc)
	{
		itsKey = theKey;
		itsValue = theValue;
		itsDesc = theDesc;
	}

	public String getKey()
	{
		return itsKey;
	}

	public String getValue()
	{
		return itsValue;
	}

	public String getDesc()
	{
		return itsDesc;
	}

	public void setKey(String value)
	{
		itsKey = value;
	}

	public void setValue(String value)
	{
		itsValue = value;
	}

	public void setDesc(String value)
	{
		itsDesc = value;
	}

	@Override
	public String toString()
	{
		// The description part is added only when it is not blank. For example, k, v and a blank
		// description give ConfWriterHeader [Key=k, Value=v] followed by a newline.
		return "ConfWriterHeader [Key=" + itsKey + ", Value=" + itsValue + (StringUtils.isNotBlank(itsDesc) ? ", Description=" + itsDesc : "") + "]\n";
	}
}
