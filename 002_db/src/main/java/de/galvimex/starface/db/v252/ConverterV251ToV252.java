/*
 * Moves the database to version 252 by running one SQL script that, per its description, adds new
 * SIP provider config fields and moves existing data into them.
 */
package de.galvimex.starface.db.v252;

import de.galvimex.starface.db.SqlConverter;

import java.sql.Connection;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class ConverterV251ToV252 implements SqlConverter {

    @Override
    public int getTargetDBVersion() {
        return 252;
    }

    @Override
    public void convert(Connection connection) throws Exception {
        log.info(() -> getClass().getSimpleName() + " is here.");
        executeSqlScriptOrFail(connection, "v252_add_fields_to_sip_providers_and_move_data.sql", "Adding new provider config fields", log);
    }

}
