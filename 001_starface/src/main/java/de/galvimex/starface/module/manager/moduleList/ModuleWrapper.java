/*
 * Wraps a Module for one row of the library table. It adds the user's unlock state (entered
 * password, locked, wrong-password flag), a locale for the localized name and a license state, and
 * passes the other getters on to the module. A module needs a password when the empty string fails
 * its write-password check. ModuleListForm keeps unlocked wrappers between list rebuilds and calls
 * update to refresh them.
 */
package de.galvimex.starface.module.manager.moduleList;

import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.errors.BasicError;
import de.galvimex.starface.module.core.runtime.licensing.ModuleLicenser;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.Validate;

public class ModuleWrapper
{
	enum LicenseState
	{
		/**
		 * getName and toString give the lowercase name, such as "active", and this text is what
		 * getLicenseState returns and what the license column sorts by.
		 */
		Free,
		Active,
		Required;

		@Override
		public String toString()
		{
			return getName();
		}

		public String getName()
		{
			return name().toLowerCase();
		}
	}

	private Module	module;
	private String	password			= "";
	private boolean	passwordWrong;
	private boolean	locked;
	private boolean	needsPassword;
	private Locale	locale;

	public Locale getLocale()
	{
		return locale;
	}

	public void setLocale(Locale locale)
	{
		this.locale = locale;
	}

	public ModuleWrapper(Module module)
	{
		Validate.notNull(module, "No module");
		this.module = module;

		needsPassword = !module.checkWritePassword("");
		// password is still "" here, so locked equals needsPassword.
		locked = !module.checkWritePassword(password);
	}

	public void update(Module module)
	{
		Validate.notNull(module, "No module");
		this.module = module;
		needsPassword = !module.checkWritePassword("");

		if (needsPassword) {
			// The password kept from earlier is checked again against the refreshed module, so a
			// changed module password locks the row again.
			locked = !module.checkWritePassword(password);
		}
		else {
			password = "";
			passwordWrong = false;
			locked = false;
		}
	}

	public boolean getRequiresLicense()
	{
		return module.getRequiresLicense();
	}

	public String getLicenseState()
	{
		if (module.getRequiresLicense()) {
			// A module that needs a license is "active" only if the licenser reports an active
			// license for its id; otherwise it is "required".
			if (StarfaceComponentProvider.getInstance().fetch(ModuleLicenser.class).hasActiveLicenseFor(module.getId())) {
				return LicenseState.Active.getName();
			}
			return LicenseState.Required.getName();
		}
		return LicenseState.Free.getName();
	}

	private String getLocalizedName()
	{
		return module.getLocalizedName(locale);
	}

	public String getModuleId()
	{
		return module.getId();
	}

	public String getModuleName()
	{
		return getLocalizedName();
	}

	public String getModuleDescription()
	{
		return module.getDescription();
	}

	public String getModuleVendor()
	{
		return module.getVendor();
	}

	public long getModuleVersion()
	{
		return module.getVersion();
	}

	public boolean isErroneous()
	{
		return module.isErroneousDeep();
	}

	public List<BasicError> getWarnings()
	{
		return module.getErrorsDeep();
	}

	public boolean isEditable()
	{
		return module.getEditable();
	}

	public boolean isLocked()
	{
		return locked;
	}

	public void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		// An empty or wrong password on a protected module sets both locked and passwordWrong. On
		// a module without a password, any value passes the check, since the empty string already
		// does.
		locked = !module.checkWritePassword(password);
		passwordWrong = locked;
		this.password = password;
	}

	public boolean isPasswordWrong()
	{
		return passwordWrong;
	}

	public void setPasswordWrong(boolean passwordWrong)
	{
		this.passwordWrong = passwordWrong;
	}

	protected Module getModule()
	{
		return module;
	}

	public boolean isNeedsPassword()
	{
		return needsPassword;
	}
}
