package de.galvimex.starface.db.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Test;

class EncryptionUtilsTest {

    private static final Logger log = LogManager.getLogger(EncryptionUtilsTest.class);

    @Test
    void decryptsWhatItEncrypted() {
        SecretKeySpec key = EncryptionUtils.createSecretKeySpec(log);
        String encrypted = EncryptionUtils.encrypt("pässwörd", key, log);

        assertNotEquals("pässwörd", encrypted);
        assertTrue(EncryptionUtils.valueIsEncrypted(encrypted));
        assertEquals("pässwörd", EncryptionUtils.decrypt(encrypted, key, log));
        // neither encrypted twice nor decrypted when plain
        assertEquals(encrypted, EncryptionUtils.encrypt(encrypted, key, log));
        assertEquals("plain", EncryptionUtils.decrypt("plain", key, log));
    }
}
