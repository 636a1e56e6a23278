/*
 * Reads the server license from the license component and outputs its key, leaving an empty string
 * when no server license exists.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.starface.license.manager.LicenseComponent;
import de.starface.license.manager.ws.beans.license.License;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

/**
 * Returns the license key as String
 * 
 */
@Function
(
	visibility = Visibility.Private,
	description = "Returns the license key as String. Empty if no license is available."
)
public class GetLicenseKey implements IBaseExecutable
{

	// Stays empty when getServerLicense returns null.
	@OutputVar (label = "License key String")
	public String licenseKey = "";
	
	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {
		LicenseComponent sm = (LicenseComponent) context.provider().fetch(LicenseComponent.class);
		License l = sm.getServerLicense();
		// The key is copied only when a license object is present.
		if (l != null)
			this.licenseKey = l.getLicenseKey();
	}
}
