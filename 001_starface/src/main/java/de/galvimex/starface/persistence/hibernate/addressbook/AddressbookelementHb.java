package de.galvimex.starface.persistence.hibernate.addressbook;

import de.galvimex.starface.persistence.connector.addressbook.UniqueObject;
import de.galvimex.starface.util.DbEnum;

/**
 * One field of an address book line, e.g. "phone" or "familyname". Elements are ordered by
 * position alone, which drives the TreeSet held in AddressbooklineHb.
 */
public class AddressbookelementHb extends UniqueObject implements Comparable<AddressbookelementHb> {
	private static final long serialVersionUID = 1L;

	private int id;
	private AddressbooklineHb addressbookline;
	private String field;
	private int position;
	private AddressbookelementType type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public AddressbooklineHb getAddressbookline() {
		return addressbookline;
	}

	public void setAddressbookline(AddressbooklineHb addressbookline) {
		this.addressbookline = addressbookline;
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	/**
	 * Null for a plain text field.
	 */
	public AddressbookelementType getType() {
		return type;
	}

	public void setType(AddressbookelementType type) {
		this.type = type;
	}

	@Override
	public int compareTo(AddressbookelementHb other) {
		return Integer.compare(position, other.position);
	}

	/**
	 * The kind of value an element holds. ID marks the entry id, which is not stored as an
	 * element.
	 */
	public static enum AddressbookelementType implements DbEnum {
		ID(0),
		TELEPHONE(1),
		MOBILEPHONE(2),
		WORKPHONE(3),
		PRIVATEPHONE(4),
		FAX(5);

		private int dbId;

		AddressbookelementType(int dbId) {
			this.dbId = dbId;
		}

		public int getDbId() {
			return dbId;
		}
	}
}
