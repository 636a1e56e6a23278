package de.galvimex.starface.ajax;

import de.galvimex.starface.persistence.connector.addressbook.AddressBookInterface;
import de.galvimex.starface.persistence.connector.addressbook.AddressBookSettings;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookelementHb;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookelementHb.AddressbookelementType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Completion of phone numbers from the address book.
 */
public class AutocompleteAjaxHandler {

	private static final Set<AddressbookelementType> NUMBER_TYPES = EnumSet.of(AddressbookelementType.TELEPHONE,
			AddressbookelementType.MOBILEPHONE, AddressbookelementType.WORKPHONE, AddressbookelementType.PRIVATEPHONE,
			AddressbookelementType.FAX);

	/**
	 * The phone fields of the address book and their number type, keyed by field name. Empty while
	 * the address book has no settings.
	 */
	public static Map<String, AddressbookelementType> applyNumberTypes(AddressBookInterface addressBookInterface) {
		Map<String, AddressbookelementType> numberTypes = new HashMap<>();
		AddressBookSettings settings = addressBookInterface.getAddressbookSettings();
		if (settings != null) {
			for (AddressbookelementHb element : settings.getFullElementList()) {
				if (NUMBER_TYPES.contains(element.getType())) {
					numberTypes.put(element.getField(), element.getType());
				}
			}
		}
		return numberTypes;
	}
}
