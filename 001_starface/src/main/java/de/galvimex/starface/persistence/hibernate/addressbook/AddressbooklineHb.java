/*
 * Holds one line of an address book block: its parent block, display data, column size and
 * elements, which are kept both in a TreeSet and in an ArrayList. compareTo orders lines by
 * position, and that ordering is what the parent block's TreeSet uses. sortElements orders the
 * element list with a position comparator, while getElement looks up elements in the set. equals
 * compares every field except id, and equalsBase is a looser variant. The nested
 * AddressbooklineType maps each kind of line to a stored integer.
 */
package de.galvimex.starface.persistence.hibernate.addressbook;

import de.galvimex.commons.comparator.PropertyComparator;
import de.galvimex.starface.helpers.StringParameter;
import de.galvimex.starface.persistence.connector.addressbook.UniqueObject;
import de.galvimex.starface.util.DbEnum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

public class AddressbooklineHb extends UniqueObject implements Comparable<AddressbooklineHb> {
	private static final long serialVersionUID = -1369699257680012262L;
	private int id;
	private AddressbookblockHb addressbookblockHb;
	private String name;
	private String resourcekey;
	private int position;
	private boolean editable;
	private AddressbooklineType type;
	/**
	 * Without a comparator the TreeSet keeps AddressbookelementHb's natural ordering; getElement
	 * searches this set and not elementList.
	 */
	private Set<AddressbookelementHb> addressbookelementHbs = new TreeSet<AddressbookelementHb>();
	private List<AddressbookelementHb> elementList = new ArrayList<AddressbookelementHb>();
	/**
	 * 100 after the no-arg constructor, 0 after the id constructor.
	 */
	private int colsize;
		
	private static Comparator<AddressbookelementHb> comp = new PropertyComparator<AddressbookelementHb>("position", true);
	
	public int getColsize() {
		return colsize;
	}

	public void setColsize(int elementCount) {
		this.colsize = elementCount;
	}

	public AddressbooklineHb() {
		this.name = "";
		this.resourcekey = "";
		this.colsize = 100;
	}

	/**
	 * Unlike the no-arg constructor, this one leaves name and resource key null and colsize 0.
	 */
	public AddressbooklineHb(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public AddressbookblockHb getAddressbookblock() {
		return this.addressbookblockHb;
	}

	public void setAddressbookblock(AddressbookblockHb addressbookblockHb) {
		this.addressbookblockHb = addressbookblockHb;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		// The name passes through StringParameter.cutInjectionChars before it is stored, so the
		// stored value can differ from the argument.
		this.name = StringParameter.cutInjectionChars(name);
	}

	public String getResourcekey() {
		return this.resourcekey;
	}

	public void setResourcekey(String resourcekey) {
		this.resourcekey = resourcekey;
	}

	public int getPosition() {
		return this.position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public boolean getEditable() {
		return this.editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public AddressbooklineType getType() {
		return this.type;
	}

	public void setType(AddressbooklineType type) {
		this.type = type;
	}

	public Set<AddressbookelementHb> getAddressbookelements() {
		return this.addressbookelementHbs;
	}

	public void setAddressbookelements(Set<AddressbookelementHb> addressbookelementHbs) {
		this.addressbookelementHbs = addressbookelementHbs;
	}

	@Override
	public int compareTo(AddressbooklineHb obj) {
		// Returns a negative result when this line sits higher: positions 2 and 5 give -3, so 2
		// sorts first. Equal positions give 0, which a TreeSet treats as the same entry.
		return getPosition() - obj.getPosition();
	}

	public List<AddressbookelementHb> getElementList() {
		return elementList;
	}

	public void setElementList(List<AddressbookelementHb> elementList) {
		this.elementList = elementList;
	}

	/**
	 * id is not compared. Only the presence of the parent block is compared, not its contents.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AddressbooklineHb other = (AddressbooklineHb) obj;
		// Comparing the parent block's contents would loop, because the block's equals compares
		// its line set, which calls back into this method.
		if (addressbookblockHb == null) {
			if (other.addressbookblockHb != null) {
				return false;
			}
		} else if (other.addressbookblockHb == null) {
			return false;
		}
		if (addressbookelementHbs == null) {
			if (other.addressbookelementHbs != null) {
				return false;
			}
		} else if (!addressbookelementHbs.equals(other.addressbookelementHbs)) {
			return false;
		}
		if (colsize != other.colsize) {
			return false;
		}
		if (editable != other.editable) {
			return false;
		}
		if (elementList == null) {
			if (other.elementList != null) {
				return false;
			}
		} else if (!elementList.equals(other.elementList)) {
			return false;
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (position != other.position) {
			return false;
		}
		if (resourcekey == null) {
			if (other.resourcekey != null) {
				return false;
			}
		} else if (!resourcekey.equals(other.resourcekey)) {
			return false;
		}
		if (type != other.type) {
			return false;
		}
		return true;
	}

	public void sortElements() {
		// Sorts elementList in place; the element set keeps its own order.
		Collections.sort(elementList, comp);
	}



	/**
	 * Works like equals but without the class check. For parent block, element set and element
	 * list it returns false only when this side is null and the other is not, and their contents
	 * are not compared.
	 */
	public boolean equalsBase(AddressbooklineHb obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		AddressbooklineHb other = (AddressbooklineHb) obj;
		if (addressbookblockHb == null) {
			if (other.addressbookblockHb != null) {
				return false;
			}
		}
		if (addressbookelementHbs == null) {
			if (other.addressbookelementHbs != null) {
				return false;
			}
		}
		if (colsize != other.colsize) {
			return false;
		}
		if (editable != other.editable) {
			return false;
		}
		if (elementList == null) {
			if (other.elementList != null) {
				return false;
			}
		}
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		if (position != other.position) {
			return false;
		}
		if (resourcekey == null) {
			if (other.resourcekey != null) {
				return false;
			}
		} else if (!resourcekey.equals(other.resourcekey)) {
			return false;
		}
		if (type != other.type) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Prints only position, name and resource key, so the parent block's toString, which
		// prints its lines, does not come back through the block.
		return "pos=" + position + " n=" + name + " r=" + resourcekey;
	}

	public AddressbookelementHb getElement(String uuid) {
		for (AddressbookelementHb element : addressbookelementHbs) {
			// A null uuid matches the first element whose uuid is null; null is returned when
			// nothing matches.
			if (StringUtils.equals(element.getUuid(), uuid)) {
				return element;
			}
		}
		return null;
	}
	
	/**
	 * Each kind carries the integer it is stored as, through getDbId, from STANDARD at 1 to
	 * COMPANY at 7.
	 */
	public static enum AddressbooklineType implements DbEnum {
		STANDARD(1),
		TELEPHONEMULTIROW(2),
		MULTICOLUMN(3),
		MULTIROW(4),
		NAME(5),
		FIRSTNAME(6),
		COMPANY(7);

		private int dbId;

		AddressbooklineType(int dbId) {
			this.dbId = dbId;
		}

		public int getDbId() {
			return dbId;
		}		
	}
}
