/*
 * Ordered collection of SelectFilter objects that callers fill through addSelectFilter.
 */
package de.galvimex.starface.persistence.databean.selectfilter;

import java.util.Vector;

public class SelectFilterList
{
    private Vector<SelectFilter> selectFilterList;

    public SelectFilterList()
    {
        selectFilterList = new Vector<>();
    }

    /**
     * Returns the internal Vector itself as a raw type, so changes made by the caller affect this
     * list.
     */
    public Vector getSelectFilterList()
    {
        return selectFilterList;
    }
    
    public void addSelectFilter( SelectFilter selectFilter )
    {
        this.selectFilterList.add( selectFilter );
    }
}
