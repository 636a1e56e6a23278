package de.galvimex.starface.persistence.connector.addressbook;

import static de.galvimex.starface.persistence.hibernate.addressbook.AddressbooklineHb.AddressbooklineType.COMPANY;
import static de.galvimex.starface.persistence.hibernate.addressbook.AddressbooklineHb.AddressbooklineType.FIRSTNAME;
import static de.galvimex.starface.persistence.hibernate.addressbook.AddressbooklineHb.AddressbooklineType.NAME;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;
import de.galvimex.starface.frontend.addressbook.form.AddressbookContact;
import de.galvimex.starface.persistence.hibernate.addressbook.AddressbooklineHb.AddressbooklineType;
import de.galvimex.starface.persistence.hibernate.addressbook.ConnectorHb;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Base for address book connectors. initialize must run before addressBookSettings is used.
 */
public abstract class AddressbookConfiguration {

    protected StarfaceComponentProvider componentProvider;
    protected AddressBookSettings addressBookSettings;

    protected AddressbookConfiguration(StarfaceComponentProvider componentProvider) {
        this.componentProvider = componentProvider;
    }

    public void initialize(@Nonnull ConnectorHb connector) {
        addressBookSettings = new AddressBookSettings(connector);
    }

    /**
     * Returns true if the field, whose name is represented by the key argument, is a
     * representation of a phone number.
     * <p>
     * E.g. phone is a phonenumber, but phonekind is not!
     *
     * @param key name of the field
     * @return true if the field is phone fields
     */
    public static boolean isPhoneNumberKey(String key) {
        // The whole key must match and the match is case-sensitive: "phone2" and "fax" pass, while
        // "phonekind" and "Phone" do not.
        if (key == null)
            return false;
        return key.matches("(phone|homephone|mobile|fax)[\\d]*");
    }

    /**
     * @return true if automatic normalization is activated
     */
    public boolean isAutomaticNormalizationActive() {
        ConfigComponent configComponent = componentProvider.fetch(ConfigComponent.class);
        // Normalization counts as active when no ConfigComponent is available or the setting is
        // absent.
        return configComponent==null||configComponent.getSetupValueAsBoolean("addressbook.auto.norm.entry", true);
    }

    /**
     * Returns the basic {@linkplain ResolveObject} with the most important fields: firstname, name, company
     *
     * @param contact The contact. Must be not null!
     * @return The resolve object.
     */
    static ResolveObject getBasicContactFields(AddressbookContact contact, Map<AddressbooklineType,String> fieldMapping) {
        // A field stays unset when it has no mapping or the contact has no property under the
        // mapped name.
        ResolveObject resolve = new ResolveObject();
        resolve.setId(contact.getId());

        String field;

        field = fieldMapping.get(NAME);
        if(null != field && null != contact.getContactProperties().get(field)) {
            resolve.setName(contact.getContactProperties().get(field).getValue());
        }
        field = fieldMapping.get(FIRSTNAME);
        if(null != field && null != contact.getContactProperties().get(field)) {
            resolve.setFirstname(contact.getContactProperties().get(field).getValue());
        }
        field = fieldMapping.get(COMPANY);
        if(null != field && null != contact.getContactProperties().get(field)) {
            resolve.setCompany(contact.getContactProperties().get(field).getValue());
        }

        return resolve;
    }
}
