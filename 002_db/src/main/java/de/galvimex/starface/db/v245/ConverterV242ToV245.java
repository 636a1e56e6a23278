/*
 * Converter to database version 245 whose convert runs a fixed list of steps against the main
 * connection, most of them handing a named SQL script to executeSqlScriptOrFail.
 * addPrimaryKeyToNtpServerTable first reads JDBC metadata, so its script runs only when ntpserver
 * has no primary key. addKamailioIndex looks for a kamailio database in pg_database and returns if
 * there is none. Otherwise it runs two sudo shell scripts, then applies an index script on a
 * second connection taken from the injected supplier. Lombok supplies the log field and the
 * constructor that takes that supplier.
 */
package de.galvimex.starface.db.v245;

import de.starface.db.jooq.generated.tables.Ntpserver;
import de.galvimex.starface.db.SqlConverter;
import de.galvimex.starface.db.helpers.Defaults;
import de.galvimex.starface.db.helpers.runtime.ProcessExecutor;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

@Log4j2
@RequiredArgsConstructor
public class ConverterV242ToV245 implements SqlConverter {

    /**
     * Called only inside addKamailioIndex and only after the kamailio database was found, so
     * systems without it never ask the supplier for a connection.
     */
    private final Supplier<Connection> kamailioConnectionSupplier;

    @Override
    public int getTargetDBVersion() {
        return 245;
    }

    @Override
    public void convert(Connection conn) throws Exception {
        log.info(() -> this.getClass().getSimpleName() + " is here.");
        // Steps run in exactly this order and nothing here catches their exceptions, so the first
        // step that throws ends the conversion and leaves the later steps unrun.
        renameConstantInContactInformationDropdown(conn);
        deleteGigasetGapSetting(conn);
        addPrimaryKeyToNtpServerTable(conn);
        removeOidsFromDatabase(conn);
        addEmergencyColumnToSpecialratenumber(conn);
        insertEntryForFirmwareServerUpdateNotificationIntoSetupTable(conn);
        addUniqueConstraintToPhoneUpdateSetting(conn);
        addMitelWebCredentialsAndEncryptionStatus(conn);
        removeMailbrandingScheduleFromSetupTable(conn);
        createTableSchedules(conn);
        createTableStorageLocations(conn);
        createOAuthTables(conn);
        changeKamailioTriggers(conn);
        // The trigger script above runs on the main connection; this step is the only one that
        // also works on the kamailio database.
        addKamailioIndex(conn, kamailioConnectionSupplier);
        addMultiUserLoginToPhoneConfigWithEnabledIfExistingPhoneHasSeveralUsers(conn);
        enablePhoneSecurityForEveryoneGenerate4DigitPinForPhone(conn);
        alterTelephoneTables(conn);
        applyIdentityProviderChanges(conn);
        insertBuiltinOauthConfigs(conn);
        addCstaLogLevel(conn);
        showCallerIdInDahdi(conn);
    }

    private void showCallerIdInDahdi(Connection conn) throws SQLException {
        // Inline SQL rather than a script, and with no WHERE clause, so hidecallerid becomes 'no'
        // on every row of countrydefaultisdn.
        executeSqlOrFail(conn, "UPDATE countrydefaultisdn SET hidecallerid = 'no'",
                "Update callerid presentation for dahdi", log);
    }

    private void addCstaLogLevel(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v245_add_log_level_for_csta.sql", "Add log level for csta", log);
    }

    private void addKamailioIndex(Connection conn, Supplier<Connection> kamailioConnectionSupplier) throws Exception {
        // Reads the PostgreSQL catalog through the main connection; database names are unique
        // there, so at most one row comes back.
        String sql = "SELECT datname FROM pg_catalog.pg_database WHERE datname='kamailio'";
        boolean kamailioDbPresent = false;
        //check if kamailio DB is present
        try (var stmt = conn.prepareStatement(sql); var rs = stmt.executeQuery()) {
            while (rs.next()) {
                // The flag ends as the result for the last row read, which with the name filter
                // means true only when the kamailio row exists.
                kamailioDbPresent = "kamailio".equals(rs.getString("datname"));
            }
        } catch (Exception e) {
            log.error("Error checking kamailio db is present", e);
        }
        if (!kamailioDbPresent) {
            log.info("No kamailio db present skipping updater for kamailio database");
            return;
        } else {
            log.info("Kamailio db present running updater for kamailio database");
        }
        var kamailioConn = kamailioConnectionSupplier.get();
        // Permissions are granted and the owner of public.watchers is changed before the index
        // script runs; both commands use the same executeCommandQuietly arguments.
        var commandGrantPermissions = Defaults.makeSudoCommandLine("grantPermissionsToKamailio.sh");
        ProcessExecutor.executeCommandQuietly(commandGrantPermissions, log, 1000L, true, List.of(0));
        var commandOwnerOfTable = Defaults.makeSudoCommandLine("changeOwnerOfTableToKamailio.sh");
        commandOwnerOfTable.addArgument("public.watchers");
        ProcessExecutor.executeCommandQuietly(commandOwnerOfTable, log, 1000L, true, List.of(0));
        // Runs on kamailioConn, not on conn, so this script changes the kamailio database.
        executeSqlScriptOrFail(kamailioConn, "v245_add_index_watchers_time_status_idx.sql",
                "Add index watchers_time_status_idx kamailio db.", log);
    }

    private void changeKamailioTriggers(Connection conn) throws IOException, SQLException {
        executeSqlScriptOrFail(conn, "v245_change_asterisk_chan_sip_peer_kamailio_triggers.sql",
                "Trigger kamailio db.", log);
    }

    /**
     * Renames a constant in the contact information dropdown.
     *
     * @param conn The database connection.
     */
    void renameConstantInContactInformationDropdown(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v245_rename_constant_in_contact_information_dropdown.sql",
                "Renaming constant in contact information dropdown", log);
    }

    /**
     * Delete GAP settings for Gigaset phones.
     *
     * @param conn The database connection.
     */
    void deleteGigasetGapSetting(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v245_delete_gigaset_gap_setting.sql",
                "Deleting obsolete GAP Setting for Gigaset N610, N670, N870 devices.", log);
    }

    /**
     * Add primary key to ntpserver table, unless it already has one.
     *
     * @param conn The database connection.
     */
    void addPrimaryKeyToNtpServerTable(Connection conn) throws SQLException, IOException {
        // Skipping when a key already exists lets this step run again on a database that already
        // has the key. The name comes from the jOOQ table constant.
        if (hasPrimaryKey(conn, Ntpserver.NTPSERVER.getName())) return;
        executeSqlScriptOrFail(conn, "v245_ntpserver_add_primary_key.sql", "Add primary key to ntpserver table", log);
    }

    /**
     * Null catalog and schema mean a table of this name in any schema counts. result.next() is
     * true as soon as one primary key column row exists. The try-with-resources closes the
     * ResultSet before returning.
     */
    static boolean hasPrimaryKey(Connection conn, String tableName) throws SQLException {
        var meta = conn.getMetaData();
        try (var result = meta.getPrimaryKeys(null, null, tableName)) {
            return result.next();
        }
    }

    /**
     * Remove oids from database to maintain compatibility with postgres 15.
     */
    void removeOidsFromDatabase(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v245_remove_oids_from_database.sql",
                "Removing all oids from database for compatibility postgres 15.", log);
    }

    /**
     * Adds an emergency column to specialratenumbers.
     *
     * @param conn The database connection.
     */
    void addEmergencyColumnToSpecialratenumber(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v245_specialratenumber_add_emergency_column.sql",
                "Adding an emergency column (flag) to specialratenumbers.", log);
    }

    /**
     * Inserts the new entry for firmwareserver admin update notification into the setup table.
     *
     * @param conn The database connection.
     */
    void insertEntryForFirmwareServerUpdateNotificationIntoSetupTable(Connection conn)
            throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v245_setup_insert_entry_for_firmwareserver_update_notification.sql",
                "Inserting the new entry for firmwareserver admin update notification into the setup table", log);
    }

    /**
     * Removing mailbranding schedule from setup table.
     *
     * @param conn The database connection.
     */
    void removeMailbrandingScheduleFromSetupTable(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v245_remove_mailbranding_schedule_from_setup_table.sql",
                "Removing mailbranding schedule from setup table.", log);
    }

    /**
     * Creates table schedules.
     *
     * @param conn The database connection.
     */
    void createTableSchedules(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v245_create_table_schedules.sql", "Creating table schedules.", log);
    }

    /**
     * Creates table storagelocations.
     *
     * @param conn The database connection.
     */
    void createTableStorageLocations(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v245_create_table_storage_locations.sql",
                "Creating table storagelocations.", log);
    }

    /**
     * Creates table for OAuth configurations.
     *
     * @param conn The database connection.
     */
    void createOAuthTables(Connection conn) throws SQLException, IOException {
        // The three scripts must run in this order; the third is described as modifying the tables
        // the first two create.
        executeSqlScriptOrFail(conn, "v245_oauth_tables.sql", "Creating tables for OAuth configurations (1).", log);
        executeSqlScriptOrFail(conn, "v245_oauth_tables2.sql", "Creating tables for OAuth configurations (2).", log);
        executeSqlScriptOrFail(conn, "v245_oauth_tables3.sql", "Modifying tables for OAuth configurations.", log);
    }

    /**
     * Adds the unique constraint for phonetypeids.
     */
    @SuppressWarnings("SameParameterValue")
    private void addUniqueConstraintToPhoneUpdateSetting(Connection conn) throws SQLException, IOException {
        // Duplicates are removed first because a unique constraint cannot be added while duplicate
        // values remain in the column.
        executeSqlScriptOrFail(conn, "v245_remove_duplicate_phone_type_ids_in_phone_update_setting.sql",
                "Removing duplicate phone type IDs in phoneupdatesetting.", log);
        executeSqlScriptOrFail(conn, "v245_add_unique_constraint_to_phone_update_setting.sql",
                "Adding unique constraint to phoneupdatesetting.", log);
    }

    /**
     * Per its description, the script adds the allowmultiuserlogin boolean column for phones
     * shared by several users.
     */
    void addMultiUserLoginToPhoneConfigWithEnabledIfExistingPhoneHasSeveralUsers(Connection conn)
            throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v245_multi_user_login_for_telephone.sql",
                "Add allowmultiuserlogin boolean column for one phone many users case", log);
    }

    /**
     * Enables phone security by default and generates a 4 digit pin for every phone.
     */
    void enablePhoneSecurityForEveryoneGenerate4DigitPinForPhone(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v245_enable_phone_security_generate_pin.sql",
                "Enable phone security on default, generate 4 digit pin for every phone", log);
    }

    /**
     * Passes one script to executeSqlScriptOrFail with this class's logger; what it alters lives
     * only in the script.
     */
    void alterTelephoneTables(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v245_alter_telephone_tables.sql",
                "Altering telephone tables.", log);
    }

    /**
     * Adds setup keys for the Mitel web credentials and the encryption status through a single
     * script.
     */
    void addMitelWebCredentialsAndEncryptionStatus(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v245_mitel_web_credentials_and_encryption_status.sql",
                "Adding setup keys for the Mitel web credentials and encryption status.", log);
    }

    /**
     * A single script carries all identity provider changes; it runs after the OAuth tables and
     * telephone changes in the convert sequence.
     */
    void applyIdentityProviderChanges(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v245_identity_provider_changes.sql",
                "Applying identity provider changes.", log);
    }

    /**
     * Runs after applyIdentityProviderChanges and after createOAuthTables, so the OAuth tables
     * this script inserts into already exist.
     */
    void insertBuiltinOauthConfigs(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v245_insert_builtin_oauthconfigs.sql",
                "Inserting builtin oauth configs.", log);
    }
}
