/*
 * Moves the database to version 250 through one SQL script described as fixing and generating new
 * phone PINs.
 */
package de.galvimex.starface.db.v250;

import de.galvimex.starface.db.SqlConverter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class ConverterV248ToV250 implements SqlConverter {

    @Override
    public int getTargetDBVersion() {
        return 250;
    }

    @Override
    public void convert(Connection conn) throws Exception {
        log.info(() -> getClass().getSimpleName() + " is here.");
        fixPhonePins(conn);
    }

    /**
     * Any SQLException or IOException from the script runner is not caught here and propagates out
     * through convert.
     */
    void fixPhonePins(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v_250_insert_phone_pin_datadefault.sql", "Fixing and generating new phone PINs", log);
    }
}
