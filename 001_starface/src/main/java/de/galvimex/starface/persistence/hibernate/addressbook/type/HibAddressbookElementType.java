/*
 * Maps AddressbookelementHb.AddressbookelementType to an integer column by passing the enum class
 * and every constant to IntEnumUserType, which reads and writes each constant's database id.
 */
package de.galvimex.starface.persistence.hibernate.addressbook.type;

import de.galvimex.starface.persistence.hibernate.addressbook.AddressbookelementHb;
import de.galvimex.starface.persistence.hibernate.helper.IntEnumUserType;

public class HibAddressbookElementType extends IntEnumUserType<AddressbookelementHb.AddressbookelementType> {

    public HibAddressbookElementType()
    {
     super(AddressbookelementHb.AddressbookelementType.class, AddressbookelementHb.AddressbookelementType.values());
    }
}
