// Stand-in for the PBX core: helpers on licences; like the licence server stand-in, it finds no licence valid.
package de.starface.license.manager;

import de.starface.license.manager.ws.beans.VersionWrapper;
import de.starface.license.manager.ws.beans.license.License;

public final class LicenseUtil {

    private static final int GROUP_LENGTH = 5;

    private LicenseUtil() {
    }

    /**
     * @return the key in groups of five characters joined by "-", e.g. "AAAAABBBBBCC" gives
     *         "AAAAA-BBBBB-CC"; null for null
     */
    public static String formatLicenseKey(String licenseKey) {
        if (licenseKey == null) {
            return null;
        }
        String plain = licenseKey.replace("-", "");
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < plain.length(); i += GROUP_LENGTH) {
            formatted.append(i == 0 ? "" : "-").append(plain, i, Math.min(i + GROUP_LENGTH, plain.length()));
        }
        return formatted.toString();
    }

    public static boolean isValid4Time(License license, long timeMillis) {
        return false;
    }

    public static boolean isValid4Version(License license, VersionWrapper version) {
        return false;
    }
}
