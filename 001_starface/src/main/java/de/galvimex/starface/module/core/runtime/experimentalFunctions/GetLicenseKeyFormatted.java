/*
 * Looks up the server license through the runtime's component provider and returns its key, passed
 * through LicenseUtil.formatLicenseKey, as the function's only output.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.starface.license.manager.LicenseComponent;
import de.starface.license.manager.LicenseUtil;
import de.starface.license.manager.ws.beans.license.License;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

/**
 * Returns the license key as String in the form AAAAA-AAAAA-AAAAA-AAAAA
 * 
 */
@Function(visibility = Visibility.Private, description = "Returns the license key as String in the form AAAAA-AAAAA-AAAAA-AAAAA. Empty if no license is available.")
public class GetLicenseKeyFormatted implements IBaseExecutable {

	/**
	 * Starts as an empty string, so callers get "" rather than null when no license exists.
	 */
	@OutputVar(label ="License key String")
	public String licenseKeyFormatted = "";

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		LicenseComponent sm = (LicenseComponent) context.provider().fetch(LicenseComponent.class);
		License l = sm.getServerLicense();
		// Without a server license the method returns normally instead of failing.
		if (l != null) {
			this.licenseKeyFormatted = LicenseUtil.formatLicenseKey(l.getLicenseKey());
		}
	}

}
