/*
 * Migrates the database to version 232 by encrypting the Active Directory user name and password
 * stored in the setup table. convert builds a key spec through EncryptionUtils, and
 * setEncryptedSetupPasswordsV232 reads both rows, encrypts each value that isNotEncrypted reports
 * as plaintext and buffers the results in a map keyed by setup key. A second statement writes the
 * map back. SQL errors in either phase are logged and not rethrown, so convert completes even when
 * nothing was written.
 */
package de.galvimex.starface.db.v232;

import de.galvimex.starface.db.SqlConverter;
import de.galvimex.starface.db.helpers.EncryptionUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConverterV231ToV232 implements SqlConverter {

    private static final Logger logger = LogManager.getLogger(ConverterV231ToV232.class);

    @Override
    public int getTargetDBVersion(){
        return 232;
    }

    @Override
    public void convert(Connection conn) throws Exception {
        logger.info(() -> getClass().getSimpleName() + " is here.");
        SecretKeySpec secretKeySpec = EncryptionUtils.createSecretKeySpec(logger);
        setEncryptedSetupPasswordsV232(secretKeySpec, conn);
    }

    private void setEncryptedSetupPasswordsV232(SecretKeySpec secretKeySpec, Connection con) {
        logger.info("Starting encrypting AD passwords of setup");
        // Results are collected first so the select and its result set are closed before any
        // update runs.
        HashMap<String, String> keysToChange = new HashMap<>();
        String loadSql = "SELECT key, value FROM setup WHERE key = ? OR key = ?;";
        try (PreparedStatement ps = con.prepareStatement(loadSql)) {
            ps.setString(1, "active.directory.user.password");
            ps.setString(2, "active.directory.user.username");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A value is skipped when it already decrypts to something different, so
                    // running this step twice does not encrypt a value a second time.
                    if (isNotEncrypted(rs.getString(2))) {
                        keysToChange.put(rs.getString(1), EncryptionUtils.encrypt(rs.getString(2), secretKeySpec, logger));
                    }

                }
            }

        } catch (SQLException e) {
            logger.error("setEncryptedSetupPasswordsV232 failed on loading existing entries", e);
        }


        String saveSql = "UPDATE setup SET value = ? WHERE key = ?;";
        try (PreparedStatement ps = con.prepareStatement(saveSql)) {
            for (Map.Entry<String, String> entry : keysToChange.entrySet()) {
                ps.setString(1, entry.getValue());
                ps.setString(2, entry.getKey());
                ps.executeUpdate();
            }

        } catch (SQLException e) {
            logger.error("setEncryptedSetupPasswordsV232 failed to write changed entries", e);
        }
    }

    /**
     * Builds its own key spec on each call instead of using the one passed to
     * setEncryptedSetupPasswordsV232.
     */
    private boolean isNotEncrypted(String value) {
        SecretKeySpec secretKeySpec = EncryptionUtils.createSecretKeySpec(logger);
        String decrypted = EncryptionUtils.decrypt(value, secretKeySpec, logger);
        // Treats the value as plaintext when decrypt returns it unchanged; this StringUtils.equals
        // is null-safe and reports two nulls as equal.
        return StringUtils.equals(value, decrypted);
    }
}
