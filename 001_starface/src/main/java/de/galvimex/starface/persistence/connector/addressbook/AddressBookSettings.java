/*
 * Reads a connector's folder settings and block layout once, in the constructor, and flattens them
 * into lookup collections. These are the folders by path, the list block's field names for
 * display, search and ordering, every contact-block element, and the fields that hold phone
 * numbers. Nothing is recomputed later, and the getters hand out the collections themselves, so a
 * caller that changes one changes this object. equals and hashCode compare the derived
 * collections, baseFolder and the folder list, but not idKey, the folder map or shortDialField.
 */
package de.galvimex.starface.persistence.connector.addressbook;

import de.galvimex.commons.comparator.PropertyComparator;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookblockHb;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookblockHb.AddressbookblockType;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookelementHb;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookelementHb.AddressbookelementType;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbooklineHb;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbooklineHb.AddressbooklineType;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbooksettingHb;
import de.galvimex.starface.persistence.hibernate.addressbook.ConnectorHb;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Bündelt die entsprechenden Einträge aus dem Addressbook
 */
public class AddressBookSettings implements Serializable{


	private static final long serialVersionUID = 1L;

	/**
	 * A fixed name that is never set from the connector.
	 */
	String shortDialField = "short dial";

	/**
	 * Fields of FIRSTNAME, NAME and COMPANY lines in the list block, in iteration order; it is a
	 * List, so repeats are kept.
	 */
	List<String> filterSet;

	/**
	 * Maps a line position to a field; when one line has several elements the last one iterated
	 * overwrites the others, and two lines at the same position overwrite each other the same way.
	 */
	Map<Integer, String> headerSet;

	/**
	 * Filled from both kinds of block, with TELEPHONEMULTIROW fields of the list block and phone
	 * or fax element fields of contact blocks; the same field name can appear more than once.
	 */
	List<String> phoneNumberfilterSet;

	/**
	 * Every element field of the list block, whatever its line type.
	 */
	Set<String> listSet;

	/**
	 * Contact-block field names, each mapped to an empty string; a field seen twice becomes one
	 * key.
	 */
	Map<String, String> fullSet;



	/**
	 * Every contact-block element in iteration order; elements that share a field are all kept.
	 */
	List<AddressbookelementHb> fullElementList;

	/**
	 * Maps a line type to a field for the three name line types only; the last write per type
	 * wins.
	 */
	Map<AddressbooklineType, String> fieldMapping;

	/**
	 * Sorted through the blocks' position property; a TreeSet keeps only the first of two blocks
	 * its comparator rates equal, so two contact blocks at the same position leave only one.
	 */
	Set<AddressbookblockHb> contactBlocks;

	/**
	 * The last LISTBLOCK iterated; it stays null if the connector has none.
	 */
	AddressbookblockHb listBlock;

	String baseFolder;

	String idKey;

	List<AddressbooksettingHb> addressBookFolders;

	/**
	 * Keyed by path; when two settings share a path, the list keeps both and the map keeps only
	 * the last.
	 */
	HashMap<String, AddressbooksettingHb> addressBookFolderMap;

	/**
	 * Marked transient, so it is left out of serialization.
	 */
	protected transient Logger log = LogManager
			.getLogger(this.getClass());

	public AddressBookSettings(@Nonnull ConnectorHb connector) {

		this.addressBookFolders = new LinkedList<AddressbooksettingHb>();
		this.addressBookFolderMap = new HashMap<String, AddressbooksettingHb>();

		Set<AddressbooksettingHb> addressBookSettings = connector
				.getAddressbooksettings();

		// A null settings set leaves both folder collections empty rather than null.
		if (addressBookSettings != null) {
			for (AddressbooksettingHb adrSetting : addressBookSettings) {
				this.addressBookFolders.add(adrSetting);
				this.addressBookFolderMap.put(adrSetting.getPath(), adrSetting);
			}
		}

		this.baseFolder = connector.getBasefolder();
		this.idKey = connector.getIdKey();

		Set<AddressbookblockHb> blocks = connector.getAddressbookblocks();

		// All collections are created before the block loop so that blocks of either kind can add
		// to them.
		this.contactBlocks = new TreeSet<AddressbookblockHb>(
				new PropertyComparator("position", true));
		this.listSet = new HashSet<String>();
		this.fullSet = new HashMap<String, String>();
		this.fullElementList = new LinkedList<>();
		this.fieldMapping = new HashMap<AddressbooklineType, String>();
		this.filterSet = new ArrayList<>();
		this.headerSet = new HashMap<Integer, String>();
		this.phoneNumberfilterSet = new ArrayList<>();

		for (AddressbookblockHb block : blocks) {

			// Each block takes exactly one branch: LISTBLOCK goes here, and every other type
			// counts as a contact block.
			if (block.getType() == AddressbookblockType.LISTBLOCK) {
				this.listBlock = block;

				Set<AddressbooklineHb> lines = block.getAddressbooklines();
				for (AddressbooklineHb line : lines) {
					Set<AddressbookelementHb> elements = line
							.getAddressbookelements();
					// Lines without elements add nothing.
					if (elements != null) {
						String field = "";
						for (AddressbookelementHb addressbookElement : elements) {
							field = addressbookElement.getField();
							this.listSet.add(field);
							// A NAME line whose element field is lastname adds lastname to
							// filterSet, to headerSet at the line's position and to fieldMapping
							// under NAME; other line types, apart from TELEPHONEMULTIROW, reach
							// only listSet.
							if (Stream.of(AddressbooklineType.FIRSTNAME,
									AddressbooklineType.NAME,
									AddressbooklineType.COMPANY).anyMatch(
									addressbooklineType -> line.getType() == addressbooklineType)) {
								log.debug("adding field: " + field
										+ " to Search and orderList");
								this.filterSet.add(field);
								this.headerSet.put(line.getPosition(), field);
								fieldMapping.put(line.getType(), field);
							} else if (line.getType() == AddressbooklineType.TELEPHONEMULTIROW) {
								log.debug("adding field: " + field
										+ " to PhoneNumberSearchList");
								this.phoneNumberfilterSet.add(field);
							}
						}
					}
				}
			} else {

				Set<AddressbooklineHb> lines = block.getAddressbooklines();

				this.contactBlocks.add(block);

				for (AddressbooklineHb line : lines) {
					Set<AddressbookelementHb> elements = line
							.getAddressbookelements();
					if (elements != null) {
						for (AddressbookelementHb element : elements) {
							String field = element.getField();
							this.fullSet.put(field, "");
							this.fullElementList.add(element);
							// Here the element type decides, not the line type: TELEPHONE,
							// MOBILEPHONE, WORKPHONE, PRIVATEPHONE and FAX fields become phone
							// search fields.
							if (Stream
									.of(AddressbookelementType.TELEPHONE,
											AddressbookelementType.MOBILEPHONE,
											AddressbookelementType.WORKPHONE,
											AddressbookelementType.PRIVATEPHONE,
											AddressbookelementType.FAX)
									.anyMatch(
											addressbookelementType -> element.getType() == addressbookelementType)) {
								log.debug("adding field: " + field
										+ " to PhoneNumberSearchList");
								this.phoneNumberfilterSet.add(field);
							}
						}
					}
				}
			}
		}

	}

	public String getBaseFolder() {
		return baseFolder;
	}

	public Set<AddressbookblockHb> getContactBlocks() {
		return contactBlocks;
	}

	public Map<AddressbooklineType, String> getFieldMapping() {
		return fieldMapping;
	}

	public Map<String, String> getFullSet() {
		return fullSet;
	}

	public AddressbookblockHb getListBlock() {
		return listBlock;
	}

	public Set<String> getListSet() {
		return listSet;
	}

	public List<String> getPhoneNumberfilterSet() {
		return phoneNumberfilterSet;
	}

	public List<String> getFilterSet() {
		return filterSet;
	}

	public List<AddressbooksettingHb> getAddressBookFolders() {
		return addressBookFolders;
	}

	public String getIdKey() {
		return idKey;
	}

	public List<AddressbookelementHb> getFullElementList() {
		return fullElementList;
	}

	public String getShortDialField() {
		return shortDialField;
	}

	/**
	 * Keys are line positions, not indexes into filterSet.
	 */
	public Map<Integer, String> getHeaderSet() {
		return headerSet;
	}

	/**
	 * The only way the path map is exposed; it plays no part in equals or hashCode.
	 */
	public Map<String, AddressbooksettingHb> getAddressBookFolderMap() {
		return addressBookFolderMap;
	}



	@Override
	public int hashCode() {
		// Folds the same eleven fields that equals compares, using the usual multiplier of 31 and
		// 0 for each null.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((addressBookFolders == null) ? 0 : addressBookFolders.hashCode());
		result = prime * result + ((baseFolder == null) ? 0 : baseFolder.hashCode());
		result = prime * result + ((contactBlocks == null) ? 0 : contactBlocks.hashCode());
		result = prime * result + ((fieldMapping == null) ? 0 : fieldMapping.hashCode());
		result = prime * result + ((filterSet == null) ? 0 : filterSet.hashCode());
		result = prime * result + ((fullElementList == null) ? 0 : fullElementList.hashCode());
		result = prime * result + ((fullSet == null) ? 0 : fullSet.hashCode());
		result = prime * result + ((headerSet == null) ? 0 : headerSet.hashCode());
		result = prime * result + ((listBlock == null) ? 0 : listBlock.hashCode());
		result = prime * result + ((listSet == null) ? 0 : listSet.hashCode());
		result = prime * result + ((phoneNumberfilterSet == null) ? 0 : phoneNumberfilterSet.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so an instance of a subclass never equals an instance of
		// this class.
		if (getClass() != obj.getClass())
			return false;
		AddressBookSettings other = (AddressBookSettings) obj;
		if (addressBookFolders == null) {
			if (other.addressBookFolders != null)
				return false;
		} else if (!addressBookFolders.equals(other.addressBookFolders))
			return false;
		if (baseFolder == null) {
			if (other.baseFolder != null)
				return false;
		} else if (!baseFolder.equals(other.baseFolder))
			return false;
		if (contactBlocks == null) {
			if (other.contactBlocks != null)
				return false;
		} else if (!contactBlocks.equals(other.contactBlocks))
			return false;
		if (fieldMapping == null) {
			if (other.fieldMapping != null)
				return false;
		} else if (!fieldMapping.equals(other.fieldMapping))
			return false;
		// List equality depends on order, so the same fields gathered in a different iteration
		// order make two settings unequal.
		if (filterSet == null) {
			if (other.filterSet != null)
				return false;
		} else if (!filterSet.equals(other.filterSet))
			return false;
		if (fullElementList == null) {
			if (other.fullElementList != null)
				return false;
		} else if (!fullElementList.equals(other.fullElementList))
			return false;
		if (fullSet == null) {
			if (other.fullSet != null)
				return false;
		} else if (!fullSet.equals(other.fullSet))
			return false;
		if (headerSet == null) {
			if (other.headerSet != null)
				return false;
		} else if (!headerSet.equals(other.headerSet))
			return false;
		if (listBlock == null) {
			if (other.listBlock != null)
				return false;
		} else if (!listBlock.equals(other.listBlock))
			return false;
		if (listSet == null) {
			if (other.listSet != null)
				return false;
		} else if (!listSet.equals(other.listSet))
			return false;
		if (phoneNumberfilterSet == null) {
			if (other.phoneNumberfilterSet != null)
				return false;
		} else if (!phoneNumberfilterSet.equals(other.phoneNumberfilterSet))
			return false;
		return true;
	}



}
