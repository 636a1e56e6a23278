package de.galvimex.starface.persistence.connector.addressbook;

import de.galvimex.starface.frontend.addressbook.form.AddressbookContact;
import de.galvimex.starface.frontend.addressbook.form.ContactFormWrapper;
import de.galvimex.starface.frontend.addressbook.form.DataEntry;
import de.galvimex.starface.frontend.addressbook.form.SearchResultWithEstimate;
import de.galvimex.starface.manager.beans.SearchBean;
import de.galvimex.starface.persistence.hibernate.addressbook.ConnectorHb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Interface für den Adressbookhandler
 */
public interface AddressBookInterface {
	
	public final static String MSG_ERROR_MANDATORY_FIELD_EMPTY = "de.galvimex.starface.addressbook.error.mandatoryFieldEmpty";
	
	/**
	 * Nested in an interface, this class is implicitly public and static.
	 */
	public class AddressBookException extends Exception {

		private static final long serialVersionUID = 1L;

		public AddressBookException(String message) {
			super(message);
		}
	}

	/**
	 * Initialisiert das Interface
	 */
	void initInterface(ConnectorHb connector);

	/**
	 * Updatet einen Eintrag
	 * 
	 * Abhängig von den Settings können bei unterschiedlichen Formen unter
	 * Umständen auch nicht alle Kontakt-Elemente modifiziert werden
	 */
	void updateEntry(AddressbookContact addressBookEntry,
			Map<String, DataEntry> newData, String basePath, int userId)
			throws AddressBookException;

	/**
	 * Fügt einen neuen Eintrag hinzu
	 */
	String addEntry(AddressbookContact addressBookEntry, int userId)
			throws AddressBookException;

	/**
	 * Holt eine Entry
	 */
	AddressbookContact getEntry(String publicId, int accountId);

	/**
	 * Löscht einen Eintrag
	 */
	void deleteEntry(String publicId, int accountId)
			throws AddressBookException;

	/**
	 * Führt eine Volltextsuche aus
	 */
	public SearchResultWithEstimate search(SearchBean seachBean, String query,
			boolean fullSearch);

	/**
	 * Versucht auf Basis einer Nummer einen Eintry zu ermittel
	 */
	ResolveObjectContainer resolvePhoneNumber(String phoneNumber, int accountId);

	/**
	 * Gibt alternative Addressbuch-Informationen zurück. Darf undefined sein
	 */
	AddressBookSettings getAddressbookSettings();

	/**
	 * Gibt zurück in welcher Form die publicId behandelt wird. Bei True Bleibt
	 * die Id so, bei False wird sie mit einer Id aus der Integerfolge ersetzt
	 */
	boolean canMoveContacts();

	/**
	 * Kann mit Properties umgehen oder nicht. Wenn er nicht kann, wird das Feld
	 * Freitext verwendet
	 */
	boolean canHandlePropertyAddons();


	/**
	 * Macht ein Übersetzung zwischen Publicid und Internalid
	 */
	String getInternalIdByPublicId(String publicId);

	/**
	 * Generiert eine Map aus den einem Set von Adressbüchern
	 */
	Map<String, String> mapInternalIdToPublicId(Set<AddressbookContact> addresses);

	/**
	 * Validates list of contact data sets and returns list of validation errors
	 */
	default List<ContactRowErrorData> validateContactsData(List<ContactFormWrapper> contacts) {
		// Only PHONE and EMAIL values are checked. Other known contact keys and unknown keys never
		// produce an error. An empty contacts list gives an empty result.
		List<ContactRowErrorData> result = new ArrayList<>();
		for (ContactFormWrapper form : contacts) {
			for (Map.Entry<String, DataEntry> entry : form.getContact().getContactProperties().entrySet()) {
				Optional<AddressbookContactEnum> maybeContactEnum = AddressbookContactEnum.from(entry.getKey());
				// Blank, including whitespace only, is skipped before validation, so empty
				// optional fields never fail. A null DataEntry value would throw here.
				if (StringUtils.isBlank(entry.getValue().getValue()) || maybeContactEnum.isEmpty()) {
					// ignore empty value or non-contact
					continue;
				}
				AddressbookContactEnum contactEnum = maybeContactEnum.get();
				// Each key maps to one enum, so a field yields at most one error, carrying its key
				// and row number.
				if (AddressbookContactEnum.PHONE == contactEnum && !contactEnum.isValid(entry.getValue().getValue())) {
					result.add(
						new ContactRowErrorData(
							"wrong.phone.characters",
							"de.galvimex.starface.config.user.actions.ImportUserAction.csvRowError",
							entry.getKey(),
							form.getRowNumber(),
							"de.galvimex.starface.config.user.actions.ImportUserAction.phoneIncorrectCharacters"
						)
					);
				}
				if (AddressbookContactEnum.EMAIL == contactEnum && !contactEnum.isValid(entry.getValue().getValue())) {
					result.add(
						new ContactRowErrorData(
							"invalid.email",
							"de.galvimex.starface.config.user.actions.ImportUserAction.csvRowError",
							entry.getKey(),
							form.getRowNumber(),
							"de.galvimex.starface.config.user.actions.ImportUserAction.invalidEmail"
						)
					);
				}
			}
		}
		// Errors follow the order of the contacts, then the iteration order of each property map.
		return result;
	}
}
