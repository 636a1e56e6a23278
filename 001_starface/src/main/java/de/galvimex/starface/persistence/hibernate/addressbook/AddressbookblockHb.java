/*
 * Holds one block of an address book layout: its preset, connector, display flags and lines, which
 * are kept both in a TreeSet and in a separate ArrayList. sortLines orders the list by each line's
 * position using a shared comparator, and getLine finds a line by uuid in that list. equals
 * compares every field except id, including both line collections. equalsBase is a looser check
 * that looks only at the nullness of the line collections and the connector. The nested
 * AddressbookblockType maps each kind of block to a stored integer.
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

public class AddressbookblockHb extends UniqueObject {
	private static final long serialVersionUID = 4357607566262355719L;
	private int id;
	private AddressbookpresetHb addressbookpresetHb;
	private ConnectorHb connectorHb;
	private String name;
	private String resourcekey;
	private int position;
	private AddressbookblockType type;
	/**
	 * The TreeSet orders lines by AddressbooklineHb.compareTo, that is by position, so two lines
	 * with the same position count as one entry and only the first is kept.
	 */
	private Set<AddressbooklineHb> addressbooklineHbs = new TreeSet<AddressbooklineHb>();
	/**
	 * Used by sortLines and getLine; no code here keeps it in step with addressbooklineHbs.
	 */
	private List<AddressbooklineHb> lineList = new ArrayList<AddressbooklineHb>();
	private boolean editable;
	
	/**
	 * Shared by all instances; sortLines uses it to compare lines by their position property.
	 */
	private static Comparator<AddressbooklineHb> comp = new PropertyComparator<AddressbooklineHb>("position", true);
	
	/**
	 * Applies to both constructors.
	 */
	private boolean displayExtended = true;

	/**
	 * Starts name and resource key as empty strings; the id constructor leaves both null.
	 */
	public AddressbookblockHb() {
		this.name = "";
		this.resourcekey = "";
	}

	public AddressbookblockHb(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public AddressbookpresetHb getAddressbookpreset() {
		return this.addressbookpresetHb;
	}

	public void setAddressbookpreset(AddressbookpresetHb addressbookpresetHb) {
		this.addressbookpresetHb = addressbookpresetHb;
	}

	public ConnectorHb getConnector() {
		return this.connectorHb;
	}

	public void setConnector(ConnectorHb connectorHb) {
		this.connectorHb = connectorHb;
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
		return position;
	}

	public void setPosition(int row) {
		this.position = row;
	}

	public AddressbookblockType getType() {
		return type;
	}

	public void setType(AddressbookblockType type) {
		this.type = type;
	}

	public Set<AddressbooklineHb> getAddressbooklines() {
		return this.addressbooklineHbs;
	}

	public void setAddressbooklines(Set<AddressbooklineHb> addressbooklineHbs) {
		this.addressbooklineHbs = addressbooklineHbs;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public List<AddressbooklineHb> getLineList() {
		return lineList;
	}

	public void setLineList(List<AddressbooklineHb> lineList) {
		this.lineList = lineList;
	}

	public void sortLines() {
		// Sorts lineList in place; the order of addressbooklineHbs is unaffected.
		Collections.sort(lineList, comp);
	}	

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
		// id is not compared, so two blocks with different ids but identical content are equal;
		// the line set, preset, connector and line list are each compared with their own equals.
		AddressbookblockHb other = (AddressbookblockHb) obj;
		if (addressbooklineHbs == null) {
			if (other.addressbooklineHbs != null) {
				return false;
			}
		} else if (!addressbooklineHbs.equals(other.addressbooklineHbs)) {
			return false;
		}
		if (addressbookpresetHb == null) {
			if (other.addressbookpresetHb != null) {
				return false;
			}
		} else if (!addressbookpresetHb.equals(other.addressbookpresetHb)) {
			return false;
		}
		if (connectorHb == null) {
			if (other.connectorHb != null) {
				return false;
			}
		} else if (!connectorHb.equals(other.connectorHb)) {
			return false;
		}
		if (displayExtended != other.displayExtended) {
			return false;
		}
		if (editable != other.editable) {
			return false;
		}
		if (lineList == null) {
			if (other.lineList != null) {
				return false;
			}
		} else if (!lineList.equals(other.lineList)) {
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

	public boolean isDisplayExtended() {
		return displayExtended;
	}

	public void setDisplayExtended(boolean displayExtended) {
		this.displayExtended = displayExtended;
	}

	/**
	 * Works like equals but skips the class check and id. For addressbooklineHbs, connectorHb and
	 * lineList it returns false only when this side is null and the other is not, and their
	 * contents are never compared. Preset, name, position, resource key, type and both flags are
	 * compared in full.
	 */
	public boolean equalsBase(AddressbookblockHb obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		AddressbookblockHb other = (AddressbookblockHb) obj;
		if (addressbooklineHbs == null) {
			if (other.addressbooklineHbs != null) {
				return false;
			}
		}
		if (addressbookpresetHb == null) {
			if (other.addressbookpresetHb != null) {
				return false;
			}
		} else if (!addressbookpresetHb.equals(other.addressbookpresetHb)) {
			return false;
		}
		if (connectorHb == null) {
			if (other.connectorHb != null) {
				return false;
			}
		}
		if (displayExtended != other.displayExtended) {
			return false;
		}
		if (editable != other.editable) {
			return false;
		}
		if (lineList == null) {
			if (other.lineList != null) {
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

	public AddressbooklineHb getLine(String uuid) {
		for (AddressbooklineHb workAddressbookLine : lineList) {
			// StringUtils.equals treats two nulls as equal, so a null uuid matches the first line
			// whose uuid is null.
			if (StringUtils.equals(workAddressbookLine.getUuid(), uuid)) {
				return workAddressbookLine;
			}
		}
		// Returns null when no line in lineList matches; addressbooklineHbs is not searched.
		return null;
	}

	@Override
	public String toString() {
		return "AddressbookblockHb [id=" + id + ", addressbookpresetHb=" + addressbookpresetHb + ", connectorHb="
				+ connectorHb + ", name=" + name + ", resourcekey=" + resourcekey + ", position=" + position
				+ ", type=" + type + ", addressbooklineHbs=" + addressbooklineHbs + ", lineList=" + lineList
				+ ", editable=" + editable + ", displayExtended=" + displayExtended + "]";
	}

	/**
	 * Each kind carries the integer it is stored as, through getDbId: STANDARD is 1 and LISTBLOCK
	 * is 2.
	 */
	public static enum AddressbookblockType implements DbEnum {
		STANDARD(1),
		LISTBLOCK(2);

		private int dbId;

		AddressbookblockType(int dbId) {
			this.dbId = dbId;
		}

		public int getDbId() {
			return dbId;
		}
	}	
}
