/*
 * Holds an address book preset: a name, a resource key and the set of blocks it contains. equals
 * and hashCode reduce the blocks to the set of their ids. toString prints only the block names.
 * This keeps all three from walking into the blocks, whose own equals and toString reach back to
 * this preset.
 */
package de.galvimex.starface.persistence.hibernate.addressbook;

import de.galvimex.starface.persistence.connector.addressbook.UniqueObject;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class AddressbookpresetHb extends UniqueObject {
	private static final long serialVersionUID = -2514103458030858033L;

	private int id;
	private String name;
	private String resourcekey;
	/**
	 * Starts empty; the full constructor and the setter store the given set itself.
	 */
	private Set<AddressbookblockHb> addressbookblocks = new HashSet<AddressbookblockHb>(0);

	public AddressbookpresetHb() {
	}

	public AddressbookpresetHb(int id) {
		this.id = id;
	}

	public AddressbookpresetHb(int id, String name, String resourcekey, Set<AddressbookblockHb> addressbookblocks) {
		this.id = id;
		this.name = name;
		this.resourcekey = resourcekey;
		this.addressbookblocks = addressbookblocks;
	}

	public int getId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getResourcekey() {
		return this.resourcekey;
	}

	public void setResourcekey(String resourcekey) {
		this.resourcekey = resourcekey;
	}

	public Set<AddressbookblockHb> getAddressbookblocks() {
		return this.addressbookblocks;
	}

	public void setAddressbookblocks(Set<AddressbookblockHb> addressbookblocks) {
		this.addressbookblocks = addressbookblocks;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// id is not compared. The block sets are compared by id alone: blocks with ids {1, 2}
		// equal a set with ids {2, 1} even when their contents differ, and duplicate ids collapse
		// into one.
		AddressbookpresetHb other = (AddressbookpresetHb) obj;
		if (addressbookblocks == null) {
			if (other.addressbookblocks != null) {
				return false;
			}
		} else {
			if (other.addressbookblocks == null) {
				return false;
			}
			Set<Integer> addressbookblockIdList = addressbookblocks.stream().map(AddressbookblockHb::getId).collect(Collectors.toSet());
			Set<Integer> otherAddressbookblockIdList = other.addressbookblocks.stream().map(AddressbookblockHb::getId).collect(Collectors.toSet());
			if (!addressbookblockIdList.equals(otherAddressbookblockIdList)) {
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
		if (resourcekey == null) {
			if (other.resourcekey != null) {
				return false;
			}
		} else if (!resourcekey.equals(other.resourcekey)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Built from the same values equals uses, namely name, resource key and the set of block
		// ids, so equal presets hash alike.
		return Objects.hash(name, resourcekey, addressbookblocks.stream().map(AddressbookblockHb::getId).collect(Collectors.toSet()));
	}

	@Override
	public String toString() {
		// Names are collected into a set, so blocks that share a name are printed once.
		Set<String> addressbookblockNameList = addressbookblocks.stream().map(AddressbookblockHb::getName).collect(Collectors.toSet());
		return "AddressbookpresetHb [id=" + id + ", name=" + name + ", resourcekey=" + resourcekey + ", addressbookblocks=" + addressbookblockNameList
				+ "]";
	}
}
