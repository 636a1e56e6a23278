package de.galvimex.starface.persistence.connector.addressbook;

import de.galvimex.starface.frontend.addressbook.form.ContactFormWrapper;
import de.galvimex.starface.frontend.addressbook.form.UploadContactForm;

import java.io.File;
import java.util.List;

public interface AddressbookContactsReader {

    /**
     * read given file and return list of addressbook contacts
     *
     * @param uploadFile file with the contacts
     * @param uploadContactForm form itself
     * @return the list
     */
    List<ContactFormWrapper> read(File uploadFile, UploadContactForm uploadContactForm);

    /**
     * Readers that report no progress may ignore observers.
     */
    default void addProgressObserver(ProgressObserver progressObserver) {
        // no-op by default
    }
}
