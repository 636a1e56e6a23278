// Stand-in for the PBX core: the one-way form in which the chat server stores a password.
package de.starface.integration.uci.v30.client.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public final class EncryptionUtils {

    private EncryptionUtils() {
    }

    /**
     * @return the Base64 SHA-256 hash of the text
     */
    public static String encryptFromString(String text) throws NoSuchAlgorithmException {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
