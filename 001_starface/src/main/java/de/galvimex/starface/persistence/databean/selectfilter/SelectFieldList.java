/*
 * Read-only lookup of SelectField objects by int id. The map is loaded once, at construction, from
 * the PostgreSQL connector held by the CATManager singleton.
 */
package de.galvimex.starface.persistence.databean.selectfilter;

import de.galvimex.starface.CATManager;

import java.util.HashMap;
import java.util.Map;

public class SelectFieldList 
{
    private Map selectFieldList = new HashMap();
    
    public SelectFieldList()
    {
    	this.selectFieldList = CATManager.getInstance().getCatConnectorPGSQL().getSelectFieldList();
    }
    
    public SelectField getSelectField4Id( int id )
    {
    	// The id is autoboxed to Integer for the raw map lookup, and an unknown id returns null.
    	return (SelectField) this.selectFieldList.get( id );
    }
    
}
