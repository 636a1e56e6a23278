/*
 * Migrates the database and the file system to version 236 through a fixed sequence in convert:
 * SQL scripts, a sudo shell script run through the process executor, and four file system
 * migration steps run against the injected FileSystem. The default constructor uses the default
 * file system and the default executor, and the second constructor lets both be replaced. Each
 * step either stops the migration, as executeSqlScriptOrFail and the file steps do by rethrowing
 * after logging, or is logged and skipped through
 * executeSqlScriptAndLogFailureSuppressingException.
 */
package de.galvimex.starface.db.v236;

import de.galvimex.starface.db.SqlConverter;
import de.galvimex.starface.db.helpers.Defaults;
import de.galvimex.starface.db.helpers.runtime.DefaultProcessExecutor;
import de.galvimex.starface.db.helpers.runtime.ProcessExecutor;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.exec.CommandLine;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConverterV232ToV236 implements SqlConverter {

    private static final Logger logger = LogManager.getLogger(ConverterV232ToV236.class);

    /**
     * Every path used by the four file migration steps is resolved against this file system.
     */
    private final FileSystem fileSystem;

    private final DefaultProcessExecutor processExecutor;

    public ConverterV232ToV236() {
        this(FileSystems.getDefault(), ProcessExecutor.getDefault());
    }

    /**
     * Constructor with an injectable file system and process executor.
     *
     * @param fileSystem      a filesystem
     * @param processExecutor a process executor
     */
    public ConverterV232ToV236(FileSystem fileSystem, DefaultProcessExecutor processExecutor) {
        this.fileSystem = fileSystem;
        this.processExecutor = processExecutor;
    }

    @Override
    public int getTargetDBVersion() {
        return 236;
    }

    @Override
    public void convert(Connection conn) throws Exception {
        logger.info(() -> getClass().getSimpleName() + " is here.");

        // A failure of this fatal first script aborts convert before any directory permission or
        // certificate file is touched.
        convertUserTemplateToPermissionAdminMailPermV236(conn);

        // The permission script runs before the LDAP, SIP trunk and certificate file steps that
        // follow it.
        fixFilePermissionsForDirectories();

        importTrustedCertificatesFromOldLdapModule();

        migrateFileStructureOfSiptrunkDirectory();

        cleanOldCertificatesLinksInAsteriskDirectory();

        // performed after the Asterisk symlink cleanup
        setActiveServerCertificate();

        // This script and the Openfire and user template scripts after it are non-fatal, so a
        // failure in one still lets the firmware and Kamailio scripts run.
        dropProviderDefaultSip2CertificateTable(conn);

        updateOpenfireTruststoreLocation(conn);

        convertDefaultUserTemplate(conn);

        createStructureAndDataForFirmwareServer(conn);

        // The Kamailio tables and triggers script runs before the script that copies the peers,
        // and both stop the migration if they fail.
        createAsteriskKamailioTablesAndTriggers(conn);

        copyPeersFromAsteriskToKamailio(conn);
    }

    private void dropProviderDefaultSip2CertificateTable(Connection connection) {
        executeSqlScriptAndLogFailureSuppressingException(connection, "v236_drop_providerdefaultsip2certificate_if_exists.sql");
    }

    private void fixFilePermissionsForDirectories() throws IOException {
        // The script name is wrapped by Defaults.makeSudoCommandLine and passed to the injected
        // executor together with this class's logger, level INFO and the value 20000.
        CommandLine cmd = Defaults.makeSudoCommandLine("migration-v232tov236-fix-directory-permissions.sh");
        processExecutor.executeCommand(cmd, logger, Level.INFO, 20000);
    }

    private void convertUserTemplateToPermissionAdminMailPermV236(Connection connection) throws SQLException, IOException {
        executeSqlScriptOrFail(connection, "v236_usertemplatetopermission_set_active_adminmailperm_to_keep.sql");
    }

    /**
     * Logs which step failed and rethrows, so convert stops and none of the later steps run; the
     * next three methods follow the same pattern.
     */
    private void importTrustedCertificatesFromOldLdapModule() throws Exception {
        try {
            LdapModuleKeyStoreMigration.importTrustedCertificatesFromOldLdapModule(fileSystem);
        } catch (Exception ex) {
            logger.error("Error on migration step LdapModuleKeyStoreMigration", ex);
            throw ex;
        }
    }

    private void migrateFileStructureOfSiptrunkDirectory() throws IOException {
        try {
            SiptrunkDirectoryStructureMigration.migrate(fileSystem);
        } catch (Exception ex) {
            logger.error("Error on migration step SiptrunkDirectoryStructureMigration", ex);
            throw ex;
        }
    }

    private void cleanOldCertificatesLinksInAsteriskDirectory() throws IOException {
        try {
            AsteriskOldSymlinkMigration.migrate(fileSystem);
        } catch (Exception ex) {
            logger.error("Error on migration step AsteriskOldSymlinkMigration", ex);
            throw ex;
        }
    }

    private void setActiveServerCertificate() throws Exception {
        try {
            ServerCertificateActivationMigration.migrate(fileSystem);
        } catch (Exception ex) {
            logger.error("Error on migration step ServerCertificateActivationMigration", ex);
            throw ex;
        }
    }

    /**
     * Package-private like the SQL steps below, so these can be called directly from the same
     * package without running all of convert.
     */
    void updateOpenfireTruststoreLocation(Connection connection) {
        executeSqlScriptAndLogFailureSuppressingException(connection, "v236_openfire_set_trust_store_path.sql");
    }

    void convertDefaultUserTemplate(Connection conn) {
        executeSqlScriptAndLogFailureSuppressingException(conn, "v236_default_usertemplate_set_displaynumber_active.sql");
    }

    void copyPeersFromAsteriskToKamailio(Connection conn) throws SQLException, IOException {
        // Passes an empty description, as do the two following script steps.
        executeSqlScriptOrFail(conn, "fill_asterisk_chan_sip_peers_kamailio.sql", "", logger);
    }

    void createAsteriskKamailioTablesAndTriggers(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "createAsteriskKamailioTable.sql", "", logger);
    }

    void createStructureAndDataForFirmwareServer(Connection conn) throws SQLException, IOException {
        executeSqlScriptOrFail(conn, "v236_firmware_server.sql", "", logger);
    }

    /**
     * Only SQLException and IOException are swallowed; a runtime exception from the script still
     * ends convert.
     */
    private void executeSqlScriptAndLogFailureSuppressingException(Connection conn, String scriptFile) {
        try {
            executeSqlScriptOrFail(conn, scriptFile);
        } catch (SQLException | IOException e) {
            // a failure of this script does not stop the migration
            logger.error("Error while executing SQL script " + scriptFile, e);
        }
    }
}
