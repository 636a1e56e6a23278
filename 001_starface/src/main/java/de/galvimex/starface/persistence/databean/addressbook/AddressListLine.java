/*
 * Serializable holder that pairs one address book row, kept as a list of AddressbooklineHb
 * entries, with a second list of such entries for its phone number block.
 */
package de.galvimex.starface.persistence.databean.addressbook;

import de.galvimex.starface.persistence.hibernate.addressbook.AddressbooklineHb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

public class AddressListLine implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	private List<AddressbooklineHb> row = new ArrayList<AddressbooklineHb>();

	private List<AddressbooklineHb> phoneNumberBlock = new ArrayList<AddressbooklineHb>();

	public List<AddressbooklineHb> getRow()
	{
		return row;
	}

	/**
	 * Stores the caller's list itself, so later changes to that list show through getRow.
	 */
	public void setRow(List<AddressbooklineHb> row)
	{
		this.row = row;
	}

	public List<AddressbooklineHb> getPhoneNumberBlock()
	{
		return this.phoneNumberBlock;
	}

	public void setPhoneNumberBlock(List<AddressbooklineHb> subLine)
	{
		this.phoneNumberBlock = subLine;
	}

	/**
	 * Makes a deep copy through serialization, so every AddressbooklineHb in both lists must be
	 * serializable or the copy fails at runtime.
	 */
	@Override
	public Object clone()
	{
		return SerializationUtils.clone(this);
	}
}
