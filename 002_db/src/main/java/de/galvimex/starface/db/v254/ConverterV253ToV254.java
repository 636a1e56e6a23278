/*
 * Moves the database to version 254 by running one SQL script that, per its description, inserts
 * web credentials for one phone family into the setup table.
 */
package de.galvimex.starface.db.v254;

import de.galvimex.starface.db.SqlConverter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class ConverterV253ToV254 implements SqlConverter {
    @Override
    public int getTargetDBVersion() {
        return 254;
    }

    @Override
    public void convert(Connection conn) throws Exception {
        // Logs the simple class name before any SQL runs, so a failing script can be tied to this
        // step in the log.
        log.info(() -> getClass().getSimpleName() + " is here.");
        insertGigasetPWebCredentialsIntoSetup(conn);
    }

    void insertGigasetPWebCredentialsIntoSetup(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v254_insert_gigaset_p_web_credentials_into_setup.sql",
                "Inserting the web credentials for the Gigaset-P phones into setup.", log);
    }
}
