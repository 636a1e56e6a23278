/*
 * Moves the database to version 247 with one SQL script that, per its description, adds a
 * setup-table entry that switches phone PINs on or off for all users.
 */
package de.galvimex.starface.db.v247;

import de.galvimex.starface.db.SqlConverter;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class ConverterV246ToV247 implements SqlConverter {
    @Override
    public int getTargetDBVersion() {
        return 247;
    }

    @Override
    public void convert(Connection conn) throws Exception {
        // The supplier form of info builds the message string only when info logging is enabled.
        log.info(() -> getClass().getSimpleName() + " is here.");
        insertEntryForPhonePinActivationStateIntoSetupTable(conn);
    }

    void insertEntryForPhonePinActivationStateIntoSetupTable(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v247_insert_entry_for_phone_pin_activation_state_into_setup_table.sql",
                "Inserting a new entry into the setup table for the activation/deactivation of phone PINs for all users", log);
    }
}
