/*
 * Integer column mapping for AddressbooklineHb.AddressbooklineType; IntEnumUserType receives all
 * constants here and keys them by database id, so each constant needs its own distinct id.
 */
package de.galvimex.starface.persistence.hibernate.addressbook.type;

import de.galvimex.starface.persistence.hibernate.addressbook.AddressbooklineHb;
import de.galvimex.starface.persistence.hibernate.helper.IntEnumUserType;

public class HibAddressbookLineType extends IntEnumUserType<AddressbooklineHb.AddressbooklineType> {

    public HibAddressbookLineType()
    {
     super(AddressbooklineHb.AddressbooklineType.class, AddressbooklineHb.AddressbooklineType.values());
    }
}
