// Stand-in for the PBX core: writes an MD5 digest as lower-case hexadecimal text.
package de.starface.core.component.security.authentication.digest;

import java.util.HexFormat;

public final class MD5Encoder {

    private MD5Encoder() {
    }

    public static String encode(byte[] digest) {
        return HexFormat.of().formatHex(digest);
    }
}
