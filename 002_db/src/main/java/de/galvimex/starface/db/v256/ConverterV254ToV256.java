/*
 * Moves the database to version 256 with one SQL script described as updating default passwords
 * for one vendor's web profiles. Per that description, it changes only values that are still set
 * to the old defaults.
 */
package de.galvimex.starface.db.v256;

import de.galvimex.starface.db.SqlConverter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class ConverterV254ToV256 implements SqlConverter {
    @Override
    public int getTargetDBVersion() {
        return 256;
    }

    @Override
    public void convert(Connection conn) throws Exception {
        // The lambda supplier delays the string concatenation until info logging is enabled.
        log.info(() -> getClass().getSimpleName() + " is here.");
        updateDefaultPasswordsForGrandstreamWebProfiles(conn);
    }

    void updateDefaultPasswordsForGrandstreamWebProfiles(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v256_update_default_passwords_for_grandstream_web_profiles.sql",
                "Updating the default password values for the Grandsteam web profiles, if they're still set.", log);
    }
}
