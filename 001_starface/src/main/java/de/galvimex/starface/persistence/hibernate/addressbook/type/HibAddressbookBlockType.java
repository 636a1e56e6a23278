/*
 * Hibernate column type that stores AddressbookblockHb.AddressbookblockType constants as integers,
 * handing the enum class and all its constants to IntEnumUserType, which builds the id lookup.
 */
package de.galvimex.starface.persistence.hibernate.addressbook.type;

import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookblockHb;
import de.galvimex.starface.persistence.hibernate.helper.IntEnumUserType;

public class HibAddressbookBlockType extends IntEnumUserType<AddressbookblockHb.AddressbookblockType> {

    public HibAddressbookBlockType()
    {
     super(AddressbookblockHb.AddressbookblockType.class, AddressbookblockHb.AddressbookblockType.values());
    }
}
