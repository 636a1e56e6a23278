/*
 * Plain holder of a type id, a table name and a target file name, with getters and setters and no
 * checks.
 */
package de.galvimex.starface.persistence.databean.config;

public class ConfWriterInfo
{
	private int typID;
	private String tablename;
	private String targetfile;
	
	/**
	 * Defaults to type id 0 and empty strings rather than nulls.
	 */
	public ConfWriterInfo()
	{
		typID = 0;
		tablename = "";
		targetfile = "";
	}
	
	public ConfWriterInfo(int typ, String name, String file)
	{
		typID = typ;
		tablename = name;
		targetfile = file;
	}
	
	public int getTypID()
	{
		return typID;
	}
	
	public String getTablename()
	{
		return tablename;
	}

	public String getTargetfile()
	{
		return targetfile;
	}

	public void setTypID(int value)
	{
		typID = value;
	}
	
	public void setTablename(String value)
	{
		tablename = value;
	}

	public void setTargetfile(String value)
	{
		targetfile = value;
	}
}
