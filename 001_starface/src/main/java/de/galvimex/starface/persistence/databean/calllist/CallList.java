/*
 * Wraps a list of CallInfo entries with a resultLength that callers set separately. size counts
 * only the entries actually held, and nothing keeps it in line with resultLength.
 */
package de.galvimex.starface.persistence.databean.calllist;

import de.galvimex.starface.persistence.connector.cdr.CallInfo;

import java.util.LinkedList;
import java.util.List;

public class CallList
{
	private int resultLength;
	private List<CallInfo> innerList = new LinkedList<CallInfo>();
	
	public int getResultLength()
	{
		return resultLength;
	}
	
	public void setResultLength(int resultLength)
	{
		this.resultLength = resultLength;
	}
	
	public List<CallInfo> getCallList()
	{
		return innerList;
	}
	
	public void setCallList(List<CallInfo> callList)
	{
		innerList = callList;
	}
	
	public int size()
	{
		int len = innerList.size();
		return len;
	}
}
