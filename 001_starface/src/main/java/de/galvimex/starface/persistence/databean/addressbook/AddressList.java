package de.galvimex.starface.persistence.databean.addressbook;

import java.util.Vector;

/**
 * resultLength is set independently of phonelList and is never derived from its size.
 */
public class AddressList
{
	private int resultLength;
	private Vector<AddressRow> phonelList = new Vector<AddressRow>();
	
	public AddressList()
	{
		
	}
	
	public AddressList(int resultLength)
	{
		this.resultLength = resultLength;
	}
	
	public void addPhoneRow(AddressRow adr)
	{
		phonelList.add(adr);
	}

	/**
	 * @return the phonelList
	 */
	public Vector<AddressRow> getPhonelList()
	{
		return phonelList;
	}

	/**
	 * @param phonelList the phonelList to set
	 */
	public void setPhonelList(Vector<AddressRow> phonelList)
	{
		// Replaces the whole vector. The getter hands out the same live vector, so edits through
		// it change this list.
		this.phonelList = phonelList;
	}

	/**
	 * @return the resultLength
	 */
	public int getResultLength()
	{
		return resultLength;
	}

	/**
	 * @param resultLength the resultLength to set
	 */
	public void setResultLength(int resultLength)
	{
		this.resultLength = resultLength;
	}
	
	
}
