/*
 * Collects an ordered list of column names and a list of rows, each row a map keyed by column
 * name; the getters return the live lists.
 */
package de.galvimex.starface.persistence.databean.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfWriterData
{
	private List<String> columnNames = new ArrayList<String>();
	
	private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	
	public void addNewColumnName(String newName)
	{
		columnNames.add(newName);
	}
	
	public void addNewRow(Map<String, String> newRow)
	{
		rows.add(newRow);
	}
	
	public int getColumnCount()
	{
		return columnNames.size();
	}
	
	public List<String> getColumnNames()
	{
		return columnNames;
	}
	
	/**
	 * Swaps the two columns only when both exist and column1 currently sits after column2. For
	 * example, a, b, c with (c, a) becomes c, b, a. Rows are untouched because they are keyed by
	 * name, and with duplicate names only the first occurrence of each moves.
	 */
	public void sortColumnBeforeColumn(String column1, String column2)
	{
		int indexColumn1 = columnNames.indexOf(column1);
		int indexColumn2 = columnNames.indexOf(column2);
		
		if( indexColumn1 > -1 && indexColumn2 > -1 )
		{
			if( indexColumn1 > indexColumn2 )
			{
				String tempBuffer = columnNames.get(indexColumn1);
				
				columnNames.set(indexColumn1, columnNames.get(indexColumn2));
				columnNames.set(indexColumn2, tempBuffer);
			}
		}
	}
	
	public List<Map<String, String>> getRows()
	{
		return rows;
	}
	
	
}
