// Stand-in for the PBX core: encrypts stored secrets with AES and checks login passwords.
package de.starface.core.component.security;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.config.ConfigComponent;

/**
 * The AES key is the Base64 text of the setting encryption.aes.key. Without it a random key is
 * made once and kept in {@link #KEY_FILE}, as the PBX keeps its key, so that the values stay
 * readable after a restart. An encrypted
 * value is stored as Base64(IV):Base64(ciphertext), AES/CBC/PKCS5Padding. Login passwords are
 * stored encrypted the same way.
 */
public class EncryptionComponent {

    private static final Logger log = LogManager.getLogger(EncryptionComponent.class);

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * The Base64 text of the key that this stand-in made.
     */
    private static final Path KEY_FILE = Path.of("/var/starface/security/aes.key");

    @ComponentField
    private ConfigComponent configComponent;

    private SecretKey key;

    /**
     * @return the encrypted value; null stays null, and on failure the value is returned as given
     */
    public String encryptAes(String value) {
        if (value == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            byte[] cipherText = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(cipher.getIV()) + ":" + Base64.getEncoder().encodeToString(cipherText);
        } catch (GeneralSecurityException e) {
            log.error("Encryption failed", e);
            return value;
        }
    }

    /**
     * @return the decrypted value; null stays null, and a value that cannot be decrypted is
     *         returned as given
     */
    public String decryptAes(String value) {
        if (value == null || value.indexOf(':') < 0) {
            return value;
        }
        try {
            String[] parts = value.split(":", 2);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(Base64.getDecoder().decode(parts[0])));
            return new String(cipher.doFinal(Base64.getDecoder().decode(parts[1])), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            log.error("Decryption failed", e);
            return value;
        }
    }

    public String encryptLoginPassword(String password) {
        return encryptAes(password);
    }

    /**
     * Compares the password with the stored one. A non-empty salt asks for a challenge scheme that
     * this stand-in does not offer, so such a login is refused.
     */
    public boolean loginWithPassword(String login, String salt, String storedPassword, String password)
            throws NoSuchAlgorithmException {
        if (salt != null && !salt.isEmpty()) {
            log.warn("Login of {} refused: salted password schemes are not supported", login);
            return false;
        }
        return storedPassword != null && password != null && password.equals(decryptAes(storedPassword));
    }

    private synchronized SecretKey getKey() throws NoSuchAlgorithmException {
        if (key == null) {
            String configuredKey = configComponent.getSetupValueForKey("encryption.aes.key", null);
            try {
                if (configuredKey == null && Files.exists(KEY_FILE)) {
                    configuredKey = Files.readString(KEY_FILE).trim();
                } else if (configuredKey == null) {
                    configuredKey = Base64.getEncoder().encodeToString(KeyGenerator.getInstance("AES").generateKey().getEncoded());
                    Files.createDirectories(KEY_FILE.getParent());
                    Files.writeString(KEY_FILE, configuredKey);
                }
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot keep the key in " + KEY_FILE, e);
            }
            key = new SecretKeySpec(Base64.getDecoder().decode(configuredKey), "AES");
        }
        return key;
    }
}
