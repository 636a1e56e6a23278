/*
 * Lists five client phone models, each with a display name, vendor, type tag and numeric phone id.
 * isStarfaceType reports whether an id matches any constant's, which the v230 converter uses to
 * recognise softphone configs. toString puts "Type: " before the display name.
 */
package de.galvimex.starface.db.v230;

import java.util.Arrays;

public enum StarfaceType {
    STARFACE_WINCLIENT("UCC Client for Windows", "STARFACE", "WinClient", 108),
    STARFACE_MACCLIENT("UCC Client for Mac", "STARFACE", "MacClient", 109),
    STARFACE_LINUXCLIENT("UCC Client for Linux", "STARFACE", "LinuxClient", 152),
    STARFACE_IPHONECLIENT("UCC Client for iPhone", "STARFACE", "SFiphone", 132),
    STARFACE_ANDROIDCLIENT("UCC Client for Android", "STARFACE", "SFandroid", 133);

    private final String name;
    private final String vendor;
    private final String type;
    private final int phoneDefaultDBId;

    StarfaceType(String name, String vendor, String type, int phoneDefaultDBId) {
        this.name = name;
        this.vendor = vendor;
        this.type = type;
        this.phoneDefaultDBId = phoneDefaultDBId;
    }

    @Override
    public String toString() {
        return "Type: " + name;
    }

    public String getPhoneName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    public String getType() {
        return type;
    }

    public static boolean isStarfaceType(int phoneDefaultId) {
        // Scans all constants in turn; an id outside 108, 109, 132, 133 and 152 gives false.
        return Arrays.stream(StarfaceType.values()).anyMatch(starfaceType -> starfaceType.phoneDefaultDBId == phoneDefaultId);
    }
}
