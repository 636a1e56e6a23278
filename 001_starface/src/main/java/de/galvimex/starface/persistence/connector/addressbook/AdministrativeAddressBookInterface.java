package de.galvimex.starface.persistence.connector.addressbook;

import de.galvimex.starface.persistence.hibernate.addressbook.ConnectorHb;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Administrative access to an address book connector: folders, field names and connection testing.
 */
public interface AdministrativeAddressBookInterface extends AutoCloseable {

    void initInterface(@Nonnull ConnectorHb connector);

    /**
     * returns a list of possible values for the typeField of an AddressBook ({@link ConnectorHb})
     *
     * @return a list of Strings representing AddressBooks
     */
    List<String> getFolders();

    /**
     * returns a list of attributes for the fieldName of an AddressBook
     *
     * @return list of attributes from that specific AddressBook
     */
    List<String> getAvailableFields();

    /**
     * Tests if the connection is still working with the given values
     *
     * @return true if it is possible to use this connection, otherwise false
     */
    boolean testConnection() throws Exception;

    /**
     * Redeclared without a checked exception so callers of close need no catch.
     */
    @Override
    void close();
}
