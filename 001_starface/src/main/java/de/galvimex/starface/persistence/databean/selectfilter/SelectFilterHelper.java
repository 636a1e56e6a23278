/*
 * Lazily created holder that builds an operator list and a field list, both loaded from the
 * database connector. getInstance() returns the shared instance, and calling init() again replaces
 * both lists with freshly loaded ones.
 */
package de.galvimex.starface.persistence.databean.selectfilter;

public class SelectFilterHelper 
{
	/** Memberdeklarationen
	 * */
	private static SelectFilterHelper helper;
	
	SelectOperatorList selectOperatorList;
	SelectFieldList selectFieldList;
	
	/** Konstruktor
	 * 
	 */
	public SelectFilterHelper()
	{
		this.init();
	}
	
	public static SelectFilterHelper getInstance()
	{
		// The first call creates the instance, and every later call returns that same object.
		if( helper == null )
			helper = new SelectFilterHelper();
		return helper;
	}
	
	public void init()
	{
		// Both constructors query the database, so each init() call reloads the data.
		this.selectOperatorList = new SelectOperatorList();
		this.selectFieldList = new SelectFieldList();
	}
	
	public SelectOperatorList getSelectOperatorList()
	{
		return this.selectOperatorList;
	}
	
	public SelectFieldList getSelectFieldList()
	{
		return this.selectFieldList;
	}
	
}
