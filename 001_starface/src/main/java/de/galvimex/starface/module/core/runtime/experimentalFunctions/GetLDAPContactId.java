/*
 * Looks up a phone number in the LDAP address book and outputs the id of the matching contact.
 * Only the first resolve result is used: its id is passed to getEntry, and the contact's id
 * becomes the output. If the address book is not LDAP, the number resolves to nothing, or the
 * contact is missing, the output stays an empty string.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.galvimex.starface.frontend.addressbook.form.AddressbookContact;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.persistence.connector.addressbook.AddressBookHandler;
import de.galvimex.starface.persistence.connector.addressbook.AddressBookInterface;
import de.galvimex.starface.persistence.connector.addressbook.LDAPInterface;
import de.galvimex.starface.persistence.connector.addressbook.ResolveObject;

import java.util.Iterator;

/**
 * Returns the contact id for the given phone number. If no LDAP addressbook is
 * present, or the contact cannot be find, an empty string is returned.
 * 
 */
@Function(visibility = Visibility.Private, name = "GetLDAPContactId", description = "Returns the contact LDAP-ID for the phone number or an empty String if no contact cannot be found or "
		+ "if no LDAP Addressbook exists. The ID represents the full path to the contact, including folder structure and name.")
public class GetLDAPContactId implements IBaseExecutable {
	/**
	 * The number passed unchanged to resolvePhoneNumber.
	 */
	@InputVar(label = "Phone Number", description = "The phone number to find the contact id of.")
	public String phoneNumber = "";

	@OutputVar(label = "Contact LDAP ID", description = "ID of the contact that the number belongs to.")
	public String contactLDAPID = "";

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		AddressBookInterface abi = context.provider().fetch(AddressBookHandler.class).getAddressBookInterface();
		// Non-LDAP address books are skipped entirely, which leaves the output empty.
		if (abi instanceof LDAPInterface) {
			// The resolve result can hold several matches, but only an iterator over them is kept.
			Iterator<ResolveObject> resolveObjects = abi.resolvePhoneNumber(this.phoneNumber, -1)
					.getResolveObjects().iterator();
			// Takes the first match only; with no matches ro is null and the output stays empty.
			ResolveObject ro = resolveObjects.hasNext() ? resolveObjects.next() : null;
			if (ro != null) {
				AddressbookContact contact = abi.getEntry(ro.getId(), -1);
				if (contact != null) {
					contactLDAPID = contact.getId();
					// A contact without an id still yields an empty string rather than null.
					if (contactLDAPID == null) {
						contactLDAPID = "";
					}
				}
			}
		}
	}
}
