/*
 * Moves the database to version 253 through one SQL script, described as updating a default DECT
 * web admin password and opening the web credential window for those DECT devices.
 */
package de.galvimex.starface.db.v253;

import de.galvimex.starface.db.SqlConverter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class ConverterV252ToV253 implements SqlConverter {
    @Override
    public int getTargetDBVersion() {
        return 253;
    }

    @Override
    public void convert(Connection conn) throws Exception {
        log.info(() -> getClass().getSimpleName() + " is here.");
        updateDefaultSnomDectWebAdminPassword(conn);
    }

    /**
     * The exceptions declared by the script runner are not caught here and propagate through
     * convert.
     */
    void updateDefaultSnomDectWebAdminPassword(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v253_update_default_value_for_snom_dect_web_admin_password.sql",
                "Updating the default Snom DECT web admin password and opening the web credential window for Snom DECT devices.", log);
    }
}
