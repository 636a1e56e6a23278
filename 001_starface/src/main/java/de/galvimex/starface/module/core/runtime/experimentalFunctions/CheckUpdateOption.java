/*
 * Decides whether the server license covers an update to versionString. The license must exist,
 * not be revoked, be valid at the current time and be valid for the target version. These checks
 * short-circuit in that order, so the later ones never see a null license, and result stays false
 * if any fails.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.starface.license.manager.LicenseComponent;
import de.starface.license.manager.LicenseUtil;
import de.starface.license.manager.ws.beans.VersionWrapper;
import de.starface.license.manager.ws.beans.license.License;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(
        visibility = Visibility.Private,
        description = "Checks if an update to the provided version is covered by the server license"
)
public class CheckUpdateOption implements IBaseExecutable {

    @InputVar(
            label = "VersionString",
            description = "Version string to check",
            type = VariableType.STRING
    )
    public String versionString;
    @OutputVar(
            label = "Result"
    )
    public Boolean result = false;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        LicenseComponent licenseComponent = context.provider().fetch(LicenseComponent.class);
        License serverLicense = licenseComponent.getServerLicense();
        // Built before the license checks, so it is created even when no server license exists.
        VersionWrapper targetVersion = new VersionWrapper(versionString);
        if (serverLicense != null
                && !serverLicense.getRevoked()
                && LicenseUtil.isValid4Time(serverLicense, System.currentTimeMillis())
                && LicenseUtil.isValid4Version(serverLicense, targetVersion)) {
            result = true;
        }
    }
}
