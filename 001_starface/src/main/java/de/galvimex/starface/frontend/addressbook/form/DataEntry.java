package de.galvimex.starface.frontend.addressbook.form;

import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookelementHb.AddressbookelementType;

import lombok.Getter;
import lombok.Setter;

/**
 * One value of a contact: the field key, its value and the grouping that ties a phone entry to
 * its addons (for example a short dial). Entries made without a grouping carry "0".
 */
@Getter
public class DataEntry {

	private final String key;
	private final String value;
	@Setter
	private String grouping = "0";
	@Setter
	private AddressbookelementType elementType;
	@Setter
	private boolean hasAddon;

	public DataEntry(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public DataEntry(String key, String value, String grouping) {
		this(key, value);
		this.grouping = grouping;
	}

	public DataEntry(String key, String value, AddressbookelementType elementType) {
		this(key, value);
		this.elementType = elementType;
	}
}
