/*
 * Gathers a user's name, e-mail address, login ID, primary number and primary phone device for an
 * account ID. The person record from the person and account handler supplies the name and e-mail.
 * The login ID comes from the same handler, and the number and device come from FastAgiHandler,
 * all keyed by the account ID. Only a negative ID stops early.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import callhandling.FastAgiHandler;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;
import de.galvimex.starface.persistence.databean.core.Person;

@SuppressWarnings ("unused") // used by the engine
@Function(description = "Returns the most important user properties of a STARFACE user. "
	+ "Note that results may be empty if this user account doesn't exist anymore or if no corresponding property is set for this user. ")
public class ResolveUserData implements IBaseExecutable {
	@InputVar(label = "User", description = "The STARFACE account for this user.", type = VariableType.STARFACE_USER)
	public int accountId;
	@OutputVar(label = "First name", description = "First name of the STARFACE user.")
	public String firstName = "";
	@OutputVar(label = "Last name", description = "Family name of the STARFACE user.")
	public String familyName = "";
	@OutputVar(label = "E-mail address", description = "E-mail address of the STARFACE user.")
	public String email = "";
	// This output and the two below it start as null and stay null when the account ID is
	// negative.
	@OutputVar(label = "Phone number", description = "Primary phone number of the STARFACE user.")
	public String primaryCallNumber;
	@OutputVar(label = "Phone device", description = "Primary phone device of the STARFACE user.", type = VariableType.PHONE_DEVICE)
	public String primaryPhoneDevice;
	@OutputVar(label = "Login Id", description = "Login ID of the STARFACE user.")
	public String loginId;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		if(accountId < 0) {
			return;
		}

		PersonAndAccountHandler paaHandler = context.provider().fetch(PersonAndAccountHandler.class);
		FastAgiHandler fAgiHandler = context.provider().fetch(FastAgiHandler.class);

		Person p = paaHandler.getPersonByAccountid(accountId);

		// A missing person leaves the name and e-mail fields at their empty defaults. The lookups
		// after this block still run, so an account without a person can still get a login ID,
		// number and device.
		if(p != null) {
			firstName = p.getFirstname();
			familyName = p.getFamilyname();
			// The e-mail address is read by the person's own ID, not the account ID, from the
			// person data stored under the default e-mail key.
			email = paaHandler.getPersonData(p.getId(), CATConnectorPGSQL.DataDefault.EMAIL, 0);
		}

		// These three values are assigned straight from the handlers, with no fallback to empty
		// strings.
		loginId = paaHandler.getLoginIdByAccountId(accountId);
		primaryCallNumber = fAgiHandler.getPrimaryNumber4Accountid(accountId);
		primaryPhoneDevice = fAgiHandler.getPrimaryTelephone4Account(accountId);
	}
}
