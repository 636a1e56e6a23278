/*
 * Migrates the database to version 231 by switching off two Snom provisioning security flags in
 * the setup table and then running an SQL script for the SIP accounts. convert only delegates to
 * deactivateSnomEncryptionSettings, which reads both keys, collects those whose value is true and
 * rewrites them to false in a second statement. SQL errors while reading or updating are logged
 * and swallowed, but the SQL script is run afterwards in every case and its failure propagates.
 */
package de.galvimex.starface.db.v231;

import de.galvimex.starface.db.SqlConverter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConverterV230ToV231 implements SqlConverter {

    private static final Logger logger = LogManager.getLogger(ConverterV230ToV231.class);

    @Override
    public int getTargetDBVersion(){
        return 231;
    }

    @Override
    public void convert(Connection conn) throws Exception {
        logger.info (() -> getClass().getSimpleName() + " is here.");

        deactivateSnomEncryptionSettings(conn);
    }

    void deactivateSnomEncryptionSettings(Connection conn) throws SQLException, IOException {
        logger.info (() -> "Deactivating the Snom encryption settings.");
        // Wrapped in an ArrayList because the list returned by Arrays.asList is fixed-size and
        // remove would throw; every key found in setup is removed, so what remains afterwards are
        // the keys missing from the table.
        List<String> keysToDeactivate = new ArrayList<>(Arrays.asList("autoprov.security.snom.sips", "autoprov.security.snom.https"));
        List<String> keysToUpdate = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT key, value FROM setup WHERE key = ? OR key = ?")) {
            ps.setString(1, "autoprov.security.snom.sips");
            ps.setString(2, "autoprov.security.snom.https");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String retrievedKey = rs.getString("key");
                    keysToDeactivate.remove(retrievedKey);
                    boolean value = rs.getBoolean("value");
                    // Only keys that are currently true are rewritten, e.g. sips=true and
                    // https=false leaves keysToUpdate as [sips] and issues a single update.
                    if (value) {
                        keysToUpdate.add(retrievedKey);
                    }
                }
            }
            if (!keysToDeactivate.isEmpty()) {
                logger.debug("Key {} is missing in the database table setup!" ,keysToDeactivate );
            }
        } catch (SQLException e) {
            logger.error("deactivateSnomEncryptionSettings failed on loading existing entries", e);
        }
        // One prepared statement is reused for all keys, with both parameters set again on each
        // pass.
        try (PreparedStatement ps = conn.prepareStatement("UPDATE setup SET value = ? WHERE key = ?")) {
            for (String key : keysToUpdate) {
                ps.setBoolean(1, false);
                ps.setString(2, key);
                ps.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error("deactivateSnomEncryptionSettings failed to update keys", e);
        }

        executeSqlScriptOrFail(conn, "v231_deactivate_encryption_in_sipaccounts.sql", "Update the Snom SIP accounts.", logger);
    }
}
