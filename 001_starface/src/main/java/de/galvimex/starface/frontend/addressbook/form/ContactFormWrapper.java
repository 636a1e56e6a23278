package de.galvimex.starface.frontend.addressbook.form;

import lombok.Getter;
import lombok.Setter;

/**
 * One imported contact with the spreadsheet row it came from and the folder chosen for the import.
 */
@Getter
@Setter
public class ContactFormWrapper {

	private AddressbookContact contact;
	private long rowNumber;
	private int selectedFolderIndex;
}
