/*
 * Read-only lookup of SelectOperator objects by int id. It is loaded once at construction from the
 * CATManager's PostgreSQL connector.
 */
package de.galvimex.starface.persistence.databean.selectfilter;

import de.galvimex.starface.CATManager;

import java.util.HashMap;
import java.util.Map;

public class SelectOperatorList 
{
	Map selectOperatorList = new HashMap();
	
	public SelectOperatorList()
	{
		this.selectOperatorList = CATManager.getInstance().getCatConnectorPGSQL().getSelectOperatorList();
	}
	
	public SelectOperator getOperator4Id( int id )
	{
		// The id is autoboxed for the raw map lookup, so a missing id returns null.
		return (SelectOperator)this.selectOperatorList.get( id );
	}
	
	
}
