// Stand-in for the PBX core: the licence manager; this stand-in holds no licence and refuses every check.
package de.starface.license.manager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import de.starface.license.manager.ws.beans.license.License;
import de.starface.license.manager.ws.beans.license.LicenseType;
import de.starface.license.manager.ws.beans.license.RegistrationReturnCode;
import de.starface.license.manager.ws.generated.license.ModulePublicKey;

/**
 * No licence is registered: no module instance and no user is licensed, no licence is valid, and
 * the licence server sends no vendor keys.
 */
public class LicenseComponent {

    /**
     * Published when the licences of the system have changed.
     */
    public static class LicenseUpdatedEvent {
    }

    public enum Features {
        UCI_AUTOPROVISIONING("uci_autoprovisioning"),
        WINCLIENT_TERMINAL_SERVER("winclient_terminal_server"),
        MS_TEAMS_INTEGRATION("ms_teams_integration");

        public final String featureName;

        Features(String featureName) {
            this.featureName = featureName;
        }
    }

    public static boolean isModuleLicense(License license) {
        return license != null
                && (LicenseType.typeEquals(license.getType(), "MODULE") || LicenseType.typeEquals(license.getType(), "SERVICE"));
    }

    public int getNumberOfLicensedInstances(String moduleId) {
        return 0;
    }

    public int getMaxFullUsers() {
        return 0;
    }

    public int getMaxLightUsers() {
        return 0;
    }

    /**
     * @return null: the system has no server licence
     */
    public License getServerLicense() {
        return null;
    }

    /**
     * @return null: no licence is registered under any key
     */
    public License getLicenseWithKey(String licenseKey) {
        return null;
    }

    public boolean isLicenseValid(License license) {
        return false;
    }

    /**
     * @return FAILED: the licence server registers no key
     */
    public RegistrationReturnCode registerSubLicense(String licenseKey) {
        return RegistrationReturnCode.FAILED;
    }

    public List<ModulePublicKey> fetchVendorModuleKeysSince(long timestamp) {
        return List.of();
    }

    /**
     * @return the machine id of the host (/etc/machine-id), or null where it has none
     */
    public String getHardwareId() {
        try {
            return Files.readString(Path.of("/etc/machine-id")).trim();
        } catch (IOException e) {
            return null;
        }
    }
}
