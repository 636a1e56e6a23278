package de.galvimex.starface.frontend.addressbook.form;

import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookelementHb.AddressbookelementType;
import de.galvimex.starface.persistence.hibernate.addressbook.FolderType;
import de.galvimex.starface.tags.KeyValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

import lombok.Getter;
import lombok.Setter;

/**
 * A contact of an address book. The values are kept in contactProperties keyed by field name;
 * addons (short dials) are kept in propertyAddons keyed by the grouping of the phone entry they
 * belong to.
 */
@Getter
@Setter
public class AddressbookContact {

	private String id;
	private String folder;
	private Integer folderOwner;
	private int userAccountId;
	private boolean editable;
	private boolean deleteable;
	private Map<String, DataEntry> contactProperties = new HashMap<>();
	private Map<String, DataEntry> propertyAddons = new HashMap<>();
	private ArrayList<KeyValue> phoneNumbers = new ArrayList<>();
	/**
	 * Phone fields of the address book and their number type, keyed by field name.
	 */
	private Map<String, AddressbookelementType> numberTypes;

	public FolderType getFolderType() {
		return FolderType.getFolderForName(folder);
	}

	public String getFirstname() {
		return value("firstname");
	}

	public String getFamilyname() {
		return value("familyname");
	}

	/**
	 * First name and family name, blank parts left out; the company when both are blank.
	 */
	public String getName() {
		String name = Stream.of(getFirstname(), getFamilyname()).filter(StringUtils::isNotBlank).collect(Collectors.joining(" "));
		return name.isEmpty() ? value("company") : name;
	}

	/**
	 * True if a phone entry that takes addons has the given grouping.
	 */
	public boolean hasAddonPhoneEntry(int grouping) {
		String group = String.valueOf(grouping);
		return contactProperties.values().stream().anyMatch(entry -> entry.isHasAddon() && Objects.equals(group, entry.getGrouping()));
	}

	private String value(String key) {
		DataEntry entry = contactProperties.get(key);
		return entry == null ? null : entry.getValue();
	}
}
