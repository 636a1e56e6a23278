/*
 * Moves the database to version 246 by running one SQL script that, per its description, renames
 * the firmware server base URL and adjusts path values. convert logs its own class name, then
 * hands the script to the shared runner inherited from SqlConverter.
 */
package de.galvimex.starface.db.v246;

import de.galvimex.starface.db.SqlConverter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class ConverterV245ToV246 implements SqlConverter {

    @Override
    public int getTargetDBVersion() {
        return 246;
    }

    @Override
    public void convert(Connection conn) throws Exception {
        log.info(() -> getClass().getSimpleName() + " is here.");
        updateFirmwareServerDownloadBaseUrl(conn);
    }

    void updateFirmwareServerDownloadBaseUrl(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v246_update_firmware_server_paths.sql", "Renaming the Firmware Server base URL and adjusting the path values", log);
    }
}
