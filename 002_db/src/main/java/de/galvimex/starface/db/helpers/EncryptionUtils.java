package de.galvimex.starface.db.helpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

/**
 *
 * To encrypt and decrypt password properties we use
 * a static String (SF) creates from the senf content, iv as unique String
 *
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class EncryptionUtils {
    /**
     * Changing this or KEY_LENGTH derives a different key from the same senf, so values encrypted
     * earlier would no longer decrypt.
     */
    private static final int ITERATION_COUNT = 40000;
    /**
     * In bits; 128 bits of PBKDF2 output make an AES-128 key.
     */
    private static final int KEY_LENGTH = 128;  // 128bit
    /**
     * Asterisk's default SIP realm, part of every md5secret.
     */
    private static final String ASTERISK_REALM = "asterisk";

    /**
     * Returns null if reading or creating the senf throws, so callers must cope with a null key.
     */
    public static SecretKeySpec createSecretKeySpec(final Logger log) {
        SecretKeySpec secretKeySpec = null;
        try {
            String starfaceSenf = Defaults.Senf.getStarfaceSenf();
            if (StringUtils.isNotBlank(starfaceSenf)) {
                String keySettigns = starfaceSenf;
                // Senf layout: line 1 is the timestamp, line 2 the scrambled salt, line 3 the
                // scrambled key. The timestamp selects the rotation that decryptChiffre undoes.
                String timestamp = keySettigns.split("\n")[0];
                String salt = keySettigns.split("\n")[1];
                String key = keySettigns.split("\n")[2];

                // decode them
                salt = decryptChiffre(timestamp, salt);
                key = decryptChiffre(timestamp, key);

                // create cipher, and return it
                secretKeySpec = createSecretKey(key.toCharArray(), salt.getBytes(), ITERATION_COUNT, KEY_LENGTH);
            } else {
                // No senf exists yet, so a fresh random salt and key are generated and persisted,
                // and later calls derive the same key.
                File tempSenfFile = File.createTempFile("starface", ".senf");
                // Milliseconds since the epoch; only its last two digits are used, as rotation
                // amounts.
                String timestamp = String.valueOf(new Date().getTime());
                String salt = UUID.randomUUID().toString();
                String key = UUID.randomUUID().toString();
                // create cipher, and return it
                secretKeySpec = createSecretKey(key.toCharArray(), salt.getBytes(), ITERATION_COUNT, KEY_LENGTH);

                // save them in the senf file, so the keys stay the same
                salt = encryptChiffre(timestamp, salt);
                key = encryptChiffre(timestamp, key);
                FileUtils.writeStringToFile(tempSenfFile, timestamp + "\n" + salt + "\n" + key, StandardCharsets.UTF_8);
                // Activation failure is only logged; the freshly derived key is still returned.
                boolean activated = Defaults.Senf.activateStarfaceSenf(tempSenfFile.getAbsolutePath());
                if (!activated) {
                    log.error("Senf file could not be activated!!!!");
                }
                // Deleted after activation, whatever the result.
                FileUtils.forceDelete(tempSenfFile);
            }
        } catch (Exception e) {
            log.error("Error loading key/creating key", e);
        }
        return secretKeySpec;
    }
    /**
     * Derives the AES key bytes with PBKDF2-HMAC-SHA512.
     */
    private static SecretKeySpec createSecretKey(char[] password, byte[] salt, int iterationCount, int keyLength) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKey keyTmp = generatePBKDF2WithHmacSHA512(password, salt, iterationCount, keyLength);
        return new SecretKeySpec(keyTmp.getEncoded(), "AES");
    }

    /**
     * Encrypt the given string with the salt and iv in the SF to give back an encrypted string
     *
     * @param string the string to be encrypted in raw format
     * @return an encoded string to be stored as a database property
     */
    public static String encrypt(final String string, final SecretKeySpec key, Logger log) {
        // Null and already-encrypted values come back unchanged, which prevents double encryption;
        // on any error the plain input is returned as well.
        if (string != null && !valueIsEncrypted(string)) {
            try {
                Cipher pbeCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // No IV is supplied, so the provider generates a random one. It has to be read
                // back here and stored with the ciphertext.
                pbeCipher.init(Cipher.ENCRYPT_MODE, key);
                AlgorithmParameters parameters = pbeCipher.getParameters();
                IvParameterSpec ivParameterSpec = parameters.getParameterSpec(IvParameterSpec.class);
                byte[] cryptoText = pbeCipher.doFinal(string.getBytes(StandardCharsets.UTF_8));
                byte[] iv = ivParameterSpec.getIV();
                // Stored form is Base64(IV):Base64(ciphertext); a 16-byte IV encodes to 24
                // characters, which passes valueIsEncrypted.
                return base64Encode(iv) + ":" + base64Encode(cryptoText);
            } catch (Exception e) {
                log.error("Encrypt error ", e);
            }
        }
        return string;
    }

    /**
     * Decrypt the given string with the salt and iv in the SF to give back a readable string
     *
     * @param string the string to be decrypted in encoded format
     * @return a readable string to be displayed within the system
     */
    public static String decrypt(final String string, final SecretKeySpec key, final Logger log) {
        // Values that do not have the encrypted shape pass through as they are.
        if (string != null && valueIsEncrypted(string)) {
            try {
                if (!StringUtils.isNotBlank(string) || !string.contains(":")) {
                    return string;
                }
                String iv = string.split(":")[0];
                String property = string.split(":")[1];
                Cipher pbeCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                // A wrong key or altered data often fails on padding; the error is logged and the
                // input is returned unchanged.
                pbeCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(base64Decode(iv)));
                return new String(pbeCipher.doFinal(base64Decode(property)), StandardCharsets.UTF_8);
            } catch (Exception e) {
                log.error("Decrypt error ", e);
            }
        }
        return string;
    }

    public static String base64Encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] base64Decode(String property) {
        return Base64.getDecoder().decode(property);
    }

    private static String encryptChiffre(final String key, final String toEncrypt) {
        String ret = toEncrypt;
        // generate the rotatetime from the key
        int[] rots = {Integer.parseInt(key.substring(key.length() - 1)), Integer.parseInt(key.substring(key.length() - 2, key.length() - 1))};

        // Example: a timestamp ending in 47 shifts the characters by 7, 4, 7, 4, and so on. A key
        // whose last two characters are not digits throws NumberFormatException.
        char[] bytes = ret.toCharArray();
        for (int i = 0; i < ret.length(); i++) {
            bytes[i] = rotateChar(bytes[i], rots[i % 2]);
        }
        ret = String.valueOf(bytes);

        return ret;
    }

    private static String decryptChiffre(final String key, final String toDecrypt) {
        String ret = toDecrypt;
        // generate the rotatetime from the key
        int[] rots = {Integer.parseInt(key.substring(key.length() - 1)), Integer.parseInt(key.substring(key.length() - 2, key.length() - 1))};

        // Must receive the same timestamp that encryptChiffre used; it shifts back by the same
        // alternating amounts.
        char[] bytes = ret.toCharArray();
        for (int i = 0; i < ret.length(); i++) {
            bytes[i] = rotateBackChar(bytes[i], rots[i % 2]);
        }
        ret = String.valueOf(bytes);
        return ret;
    }

    private static char rotateChar(char b, int rot) {
        int intOfChar = b;
        int newValue = intOfChar + rot;
        if (newValue > 65535) {
            return (char) (newValue - 65536);
        }
        return (char) newValue;
    }

    private static char rotateBackChar(char b, int rot) {
        int intOfChar = b;
        int newValue = intOfChar - rot;
        if (newValue < 0) {
            return (char) (newValue + 0);
        }
        return (char) newValue;
    }

    /**
     * keyLength is in bits; the key's encoded bytes are the raw PBKDF2 output.
     */
    public static SecretKey generatePBKDF2WithHmacSHA512(char[] secret, byte[] salt, int iterationCount, int keyLength) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
        PBEKeySpec keySpec = new PBEKeySpec(secret, salt, iterationCount, keyLength);
        return keyFactory.generateSecret(keySpec);
    }

    /**
     * The md5secret of a SIP peer as Asterisk expects it: the hex MD5 of "user:realm:password"
     * with Asterisk's default realm "asterisk" (UTF-8 bytes).
     */
    public static String generateAsteriskMD5Secret(final String user, final String password, final Logger log) {
        return DigestUtils.md5Hex(user + ":" + ASTERISK_REALM + ":" + password);
    }

    /**
     * The secret of a login at the PBX's REST API for the nonce the server handed out:
     * "login:" followed by the hex SHA-512 of login, nonce and the hex SHA-512 of the password.
     */
    public static String buildModuleRestLogin(final String login, final String nonce, final String password) {
        return login + ":" + DigestUtils.sha512Hex(login + nonce + DigestUtils.sha512Hex(password));
    }

    /**
     * A slow salted hash (PBKDF2-HMAC-SHA512, 512 bits) of the secret, Base64 encoded. Equal
     * secret and salt give an equal hash. Returns null if the hash algorithm is unavailable.
     */
    public static String hashSecretSecure(final String secret, final String salt, final Logger log) {
        try {
            SecretKey hash = generatePBKDF2WithHmacSHA512(secret.toCharArray(), salt.getBytes(StandardCharsets.UTF_8),
                    ITERATION_COUNT, 512);
            return base64Encode(hash.getEncoded());
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            log.error("Hashing failed", e);
            return null;
        }
    }

    /**
     * A new random AES-256 key, Base64 encoded, for encrypting the push notifications of an
     * account.
     */
    public static String createNewPushKeyAsString() throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(256);
        return base64Encode(keyGenerator.generateKey().getEncoded());
    }

    /**
     * To prevent double encryption we just need to encrypt the values that are not already encrypted
     *
     * @param string the thing to check out
     * @return true if already encrypted, false when not
     */
    public static boolean valueIsEncrypted(final String string) {
        // Checks shape only: two runs of 16 or more Base64-alphabet characters around a single
        // ':'. Nothing is decrypted here.
        Pattern encryptionPattern = Pattern.compile("^[A-Za-z0-9+/=]{16,}:[A-Za-z0-9+/=]{16,}$");

        if (StringUtils.isNotBlank(string) && encryptionPattern.matcher(string).matches()) {
            String iv = string.split(":")[0];
            String property = string.split(":")[1];

            // length * 3 % 4 == 0 holds exactly when the length is a multiple of 4, as padded
            // Base64 always is. Example: 24 gives 72 % 4 = 0; 22 gives 66 % 4 = 2.
            boolean ivIsValid = (iv.length() * 3) % 4 == 0;
            boolean propertyIsValid = (property.length() * 3) % 4 == 0;

            return ivIsValid && propertyIsValid;
        }
        return false;
    }
}
