/*
 * Moves the database to version 248 by running one SQL script, described as dropping an id column
 * and moving a unique index onto the mac column, straight from convert without a helper method.
 */
package de.galvimex.starface.db.v248;

import de.galvimex.starface.db.SqlConverter;

import java.sql.Connection;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class ConverterV247ToV248 implements SqlConverter {
    @Override
    public int getTargetDBVersion() {
        return 248;
    }

    @Override
    public void convert(Connection conn) throws Exception {
        log.info(() -> getClass().getSimpleName() + " is here.");
        executeSqlScriptOrFail(conn, "v248_drop_id_column_move_unique_index_on_mac_column.sql",
                "Dropping id column and moving unique index on mac column", log);
    }
}
