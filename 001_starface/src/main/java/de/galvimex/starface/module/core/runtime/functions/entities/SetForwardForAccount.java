/*
 * Turns the unconditional forwarding of an account on or off. execute checks the input, logs the
 * intent, fetches the redirect business object and passes it to activate or deactivate according
 * to the flag. Activation reads the account's current always-redirect settings, points them at the
 * target number and writes them back. Deactivation switches off the personal always-redirects.
 */
package de.galvimex.starface.module.core.runtime.functions.entities;

import de.starface.bo.RedirectBusinessObject;
import de.starface.integration.uci.java.v30.exceptions.UciException;
import de.starface.integration.uci.java.v30.types.RedirectSetting;
import de.starface.integration.uci.java.v30.values.RedirectSettingDestinationType;
import de.starface.integration.uci.java.v30.values.RedirectSettingType;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

@SuppressWarnings ("unused") // used by the engine
@Function(description = "Configures a forwarding for a STARFACE account.")
public class SetForwardForAccount implements IBaseExecutable {
	@InputVar(label = "Account", description = "Account to set the forwarding for", type = VariableType.STARFACE_ACCOUNT)
	public int accountId;

	@InputVar(label = "Target number", description = "Phone number all calls will get forwarded to.")
	public String targetNumber = "";

	@InputVar(label = "Activate forwarding", description = "'True' activates and 'false' deactivates forwarding for the selected account.")
	public boolean activate = true;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		// Turning forwarding on needs a target, so a blank or null number ends the run silently.
		// Turning it off ignores the number, so activate set to false with an empty number still
		// deactivates.
		if(this.activate && StringUtils.isBlank(targetNumber)) {
			return;
		}
		Logger log = context.getLog();
		// The guard avoids building the message string when debug output is off.
		if(log.isDebugEnabled()) {
			String message = (this.activate ? "Activate" : "Deactivate") + " redirect for account: " + this.accountId + " Target number: " + this.targetNumber;
			log.debug(message);
		}

		RedirectBusinessObject redirectBO = context.provider().fetch(RedirectBusinessObject.class);
		if(this.activate) {
			activate(redirectBO, log);
		}
		else {
			deactivate(redirectBO, log);
		}
	}

	private void activate(RedirectBusinessObject redirectBO, Logger log) {
		RedirectSettingType settingType = RedirectSettingType.ALWAYS;
		String restriction = "NON_GROUP";
		try {
			// This is a read-modify-write sequence. The existing ALWAYS settings with the
			// NON_GROUP restriction are fetched first, so the list handed to
			// changeRedirectSettings and then to setRedirectSettings holds this account's current
			// entries.
			List<RedirectSetting> settings = redirectBO.getRedirectSettings(
				this.accountId,
				settingType,
				restriction,
				null,
				null);
			// Marks the fetched settings as enabled, with the target number as a phone-number
			// destination.
			RedirectBusinessObject.changeRedirectSettings(
				settings,
				true,
				this.targetNumber,
				RedirectSettingDestinationType.PHONENUMBER);
			redirectBO.setRedirectSettings(0, this.accountId, settings);
		}
		catch(UciException e) {
			log.error(e.getMessage());
		}
	}

	private void deactivate(RedirectBusinessObject redirectBO, Logger log) {
		RedirectBusinessObject.RedirectNumberType numberType = RedirectBusinessObject.RedirectNumberType.PERSONAL;
		RedirectSettingType settingsType = RedirectSettingType.ALWAYS;
		try {
			// Only ALWAYS redirects of the PERSONAL number type are switched off, and other
			// redirect types are left as they are.
			redirectBO.deactivateRedirects(0, this.accountId, settingsType, numberType);
		}
		catch(UciException e) {
			log.error(e.getMessage());
		}
	}
}
