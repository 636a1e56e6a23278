// Stand-in for the PBX core: compares licence types by name.
package de.starface.license.manager.ws.beans.license;

public final class LicenseType {

    private LicenseType() {
    }

    public static boolean typeEquals(Object type, String typeName) {
        return type != null && type.toString().equals(typeName);
    }
}
