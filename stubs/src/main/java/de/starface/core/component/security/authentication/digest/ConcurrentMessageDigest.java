// Stand-in for the PBX core: message digests that are safe to compute from several threads.
package de.starface.core.component.security.authentication.digest;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ConcurrentMessageDigest {

    private ConcurrentMessageDigest() {
    }

    public static byte[] digestMD5(byte[] input) {
        try {
            return MessageDigest.getInstance("MD5").digest(input);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }
}
