/*
 * Looks up the address book contact that belongs to a STARFACE user account and flattens its
 * properties into a string map. The account id is mapped to a person id through
 * PersonAndAccountHandler, and that id, as a string, is the entry key in the address book
 * interface. Each DataEntry's key and value are then copied out. The map stays empty for a null or
 * negative id or when no contact is found.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.galvimex.starface.frontend.addressbook.form.AddressbookContact;
import de.galvimex.starface.frontend.addressbook.form.DataEntry;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;
import de.galvimex.starface.persistence.connector.addressbook.AddressBookHandler;
import de.galvimex.starface.persistence.connector.addressbook.AddressBookInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@Function (visibility = Visibility.Private,
        name="GetAddressbookEntry",
        description = "Retrieves Addressbook Entry of a STARFACE user. Note that results may be empty if this user does not exist any more or no correspoding property is set for this user. "
)
public class GetAddressbookEntryforUser implements IBaseExecutable {
    // INPUTS
    @InputVar(label = "User",
            description = "The STARFACE account for this user.",
            type = VariableType.STARFACE_USER)
    public Integer accountId;

    // OUTPUTS
    @OutputVar(label = "Addressbookentry",
                description = "Map with addressbook data conatins eg: mobile=0170123456")
    public Map<String, String> addressbookEntry = new HashMap<>();


    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {

        // A null or negative id returns at once with an empty map; zero is accepted.
        if (accountId == null || accountId < 0) {
            return;
        }
        PersonAndAccountHandler personAndAccountHandler = context.provider().fetch(PersonAndAccountHandler.class);
        Integer personId = personAndAccountHandler.getPersonidForAccountIdCached(accountId);
        AddressBookHandler addressbookhandler = context.provider().fetch(AddressBookHandler.class);
        AddressBookInterface addressbook = addressbookhandler.getAddressBookInterface();
        AddressbookContact contact = addressbook.getEntry(personId.toString(), -1);
        // When no contact is found the map is left empty.
        if (contact != null) {
            Map<String, DataEntry> contactProperties = contact.getContactProperties();
            // Keys come from each DataEntry's getKey, not from the map's own keys; if two entries
            // share a key, the later one in iteration order wins.
            for (Iterator<DataEntry> iterator = contactProperties.values().iterator(); iterator.hasNext(); ) {
                DataEntry entry = iterator.next();
                addressbookEntry.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
