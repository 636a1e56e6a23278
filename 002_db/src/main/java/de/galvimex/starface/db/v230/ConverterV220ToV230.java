/*
 * Migrates a database from schema version 220 to 230 over one JDBC connection. convert runs its
 * steps in a fixed order: an SQL script guarded by a probe on the account table, re-encryption of
 * plaintext passwords for accounts, chatbot modules and the external SMTP password with one shared
 * key, replacement of one snom setup key by two, two guarded column scripts, and removal of
 * softphone rows that no telephone number links to. The encryption passes and the snom step log
 * SQL errors and carry on. Errors from the script runs and from the softphone cleanup's reads
 * leave convert. Each pass reads its rows into a map or list first and only then issues updates or
 * deletes.
 */
package de.galvimex.starface.db.v230;

import de.galvimex.starface.db.SqlConverter;
import de.galvimex.starface.db.helpers.EncryptionUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConverterV220ToV230 implements SqlConverter {

    private static final Logger logger = LogManager.getLogger(ConverterV220ToV230.class);

    /**
     * Setup key whose boolean value is copied into the two autoprov snom keys before the key
     * itself is deleted.
     */
    static final String CALL_ENCRYPTION_SNOM = "security.call.encryption.enabled";
    private static final String EXECUTING = "Executing {}";
    private static final String PASSWORD = "password";
    private static final String VALUE = "value";
    private static final String TELEPHONE = "telephone";
    private static final String REMOVING = "Removing \u2026";
    private static final String REPLACE_ENCRYPTION_SETUP_ENTRY = "replaceEncryptionSetupEntry ";
    private static final String FINISHED = "Finished {}";

    @Override
    public int getTargetDBVersion() {
        return 230;
    }

    @Override
    public void convert(Connection conn) throws Exception {
        logger.info(() -> this.getClass().getSimpleName() + " is here.");
        try (Statement st = conn.createStatement()) {
            // primaryTelephoneNumberId
            var scriptFile= "v230_refactoring_primaryTelephoneNumberId.sql";
            // probed tells the two failures apart. An exception before it is set means the probing
            // select failed, which is taken to mean the script already ran. An exception after it
            // is set came from the script and is rethrown.
            var probed = false;
            try {
                st.executeQuery("select primarytelephonenumberid from account");
                probed = true;
                logger.debug(EXECUTING, scriptFile);

                executeSqlScriptOrFail(conn, scriptFile);
                logger.debug(FINISHED, scriptFile);
            } catch (SQLException e) {
                if (probed) {
                    throw e;
                }
                logger.debug("{} already executed (check error message: {}).", scriptFile, e.getMessage());
            }
        }
        // One key spec is built here and shared by the three encryption passes.
        var secretKeySpec = EncryptionUtils.createSecretKeySpec(logger);
        setEncryptedPasswordsOfUsers(conn, secretKeySpec);
        setEncryptedPasswordOfChatbots(conn, secretKeySpec);
        setEncryptedSetupPasswords(conn, secretKeySpec);
        replaceEncryptionSnomSetupEntry(conn);

        addColumnsToPhoneDefaultSip(conn);
        deleteUnassignedSoftphones(conn);
    }

    /**
     * The probe has the opposite sense to the one in convert: a successful select means the column
     * exists and the script is skipped, while a failing select runs the script. Each column is
     * checked on its own, so a run that stopped after the first script adds only the second one
     * next time.
     */
    private void addColumnsToPhoneDefaultSip(Connection conn) throws SQLException, IOException {
        try (var statement = conn.createStatement()) {
            // encryptioncapable
            var scriptFile = "v230_add_encryptioncapable_to_phonedefaultsip.sql";
            try {
                statement.executeQuery("select encryptioncapable from phonedefaultsip");
                logger.debug("{} already executed.", scriptFile);
            } catch (SQLException e) {
                logger.debug(EXECUTING, scriptFile);

                executeSqlScriptOrFail(conn, scriptFile);
                logger.debug(FINISHED, scriptFile);
            }

            // manufacturer
            scriptFile = "v230_add_manufacturer_to_phonedefaultsip.sql";
            try {
                statement.executeQuery("select manufacturer from phonedefaultsip");
                logger.debug("{} already executed.", scriptFile);
            } catch (SQLException e) {
                logger.debug(EXECUTING, scriptFile);
                executeSqlScriptOrFail(conn, scriptFile);
                logger.debug(FINISHED, scriptFile);
            }
        }
    }

    /**
     * Rows are keyed by module, so if several rows share a module the last one read wins and the
     * update writes that encrypted value to every row of the module. Null passwords are skipped;
     * SQL errors are logged and swallowed.
     */
    void setEncryptedPasswordOfChatbots(Connection connection, SecretKeySpec secretKeySpec) {
        var notEncryptedPasswordsByModule = new HashMap<String, String>();

        String selectSql = "SELECT module, login, name, password, encryptedpassword FROM modulechatbot;";
        String updateSql = "UPDATE modulechatbot SET password = ? WHERE module = ?;";

        try (PreparedStatement stmt = connection.prepareStatement(selectSql);
             ResultSet resultSet = stmt.executeQuery()) {

            while (resultSet.next()) {
                if (resultSet.getString(PASSWORD) != null && isNotEncrypted(resultSet.getString(PASSWORD))) {
                    notEncryptedPasswordsByModule.put(resultSet.getString("module"), resultSet.getString(PASSWORD));
                }
            }

            if (!notEncryptedPasswordsByModule.isEmpty()) {
                try (PreparedStatement updateStmt = connection.prepareStatement(updateSql)) {
                    for (var entry : notEncryptedPasswordsByModule.entrySet()) {
                        // Updates are batched and sent with one executeBatch after the select
                        // result set has been fully read.
                        updateStmt.setString(1, EncryptionUtils.encrypt(entry.getValue(), secretKeySpec, logger));
                        updateStmt.setString(2, entry.getKey());
                        updateStmt.addBatch();
                    }
                    updateStmt.executeBatch();
                }
            }
        } catch (SQLException e) {
            logger.error("setEncryptedPasswordOfChatbots", e);
        }
    }

    /**
     * Only accounts whose accounttypeid is 1 are considered; JDBC getInt returns 0 for SQL NULL,
     * so rows without a type are skipped as well. SQL errors are logged, and the finish message is
     * logged either way.
     */
    void setEncryptedPasswordsOfUsers(Connection connection, SecretKeySpec secretKeySpec) {
        logger.info("Starting encrypting passwords of users");
        String selectSql = "SELECT id, accounttypeid, password FROM account";
        String updateSql = "UPDATE account SET password = ? WHERE id = ?";
        Map<Integer, String> notEncryptedPasswordsById = new HashMap<>();

        try (PreparedStatement stmt = connection.prepareStatement(selectSql);
             ResultSet resultSet = stmt.executeQuery()) {

            while (resultSet.next()) {
                if (Integer.valueOf(1).equals(resultSet.getInt("accounttypeid"))
                        && resultSet.getString(PASSWORD) != null
                        && isNotEncrypted(resultSet.getString(PASSWORD))) {
                    notEncryptedPasswordsById.put(resultSet.getInt("id"), resultSet.getString(PASSWORD));
                }
            }

            if (!notEncryptedPasswordsById.isEmpty()) {
                try (PreparedStatement updateStmt = connection.prepareStatement(updateSql)) {
                    for (var entry : notEncryptedPasswordsById.entrySet()) {
                        updateStmt.setString(1, EncryptionUtils.encrypt(entry.getValue(), secretKeySpec, logger));
                        updateStmt.setInt(2, entry.getKey());
                        updateStmt.addBatch();
                    }
                    updateStmt.executeBatch();
                }
            }
        } catch (SQLException e) {
            logger.error("setEncryptedPasswordsOfUsers", e);
        }
        logger.info("Encrypting passwords of users finished");
    }

    /**
     * Only the row keyed smtp.extern.auth.password is examined, so the map holds at most one
     * entry; the pass follows the same collect-then-batch pattern as the others.
     */
    void setEncryptedSetupPasswords(Connection connection, SecretKeySpec secretKeySpec) {
        logger.info("Starting encrypting passwords of setup");
        String selectSql = "SELECT key, value FROM setup";
        String updateSql = "UPDATE setup SET value = ? WHERE key = ?";
        Map<String, String> notEncryptedPasswordsByKey = new HashMap<>();
        try (PreparedStatement stmt = connection.prepareStatement(selectSql);
             ResultSet resultSet = stmt.executeQuery()) {
            while (resultSet.next()) {
                if ("smtp.extern.auth.password".equals(resultSet.getString("key")) && isNotEncrypted(resultSet.getString(VALUE))) {
                    notEncryptedPasswordsByKey.put(resultSet.getString("key"), resultSet.getString(VALUE));
                }
            }

            if (!notEncryptedPasswordsByKey.isEmpty()) {
                try (PreparedStatement updateStmt = connection.prepareStatement(updateSql)) {
                    for (var entry : notEncryptedPasswordsByKey.entrySet()) {
                        updateStmt.setString(1, EncryptionUtils.encrypt(entry.getValue(), secretKeySpec, logger));
                        updateStmt.setString(2, entry.getKey());
                        updateStmt.addBatch();
                    }
                    updateStmt.executeBatch();
                }
            }
        } catch (SQLException e) {
            logger.error("setEncryptedSetupPasswords", e);
        }
    }

    /**
     * A value counts as plaintext when decrypting it returns the identical string; if decryption
     * yields something different, the value is treated as already encrypted and left unchanged,
     * which lets a rerun skip rows. A new key spec is built on every call.
     */
    private boolean isNotEncrypted(String value) {
        SecretKeySpec secretKeySpec = EncryptionUtils.createSecretKeySpec(logger);
        String decrypted = EncryptionUtils.decrypt(value, secretKeySpec, logger);
        return StringUtils.equals(value, decrypted);
    }

    /**
     * Inserts autoprov.security.snom.https and autoprov.security.snom.sips when missing, or
     * updates them, to the boolean stored under CALL_ENCRYPTION_SNOM, then deletes that key.
     * Example: old value "true" and neither new key present inserts both as "true" and removes the
     * old row; with no old key both are written as "false" unless both already exist. Errors
     * rethrown by the helpers are logged here.
     */
    void replaceEncryptionSnomSetupEntry(Connection connection) {
        logger.info("Starting replaceEncryptionSetupEntry");
        String selectSql = "SELECT key, value FROM setup";

        Map<String, String> setupValues = new HashMap<>();
        try (PreparedStatement stmt = connection.prepareStatement(selectSql);
             ResultSet resultSet = stmt.executeQuery()) {

            while (resultSet.next()) {
                // The whole setup table is loaded so the three lookups below run on memory.
                setupValues.put(resultSet.getString("key"), resultSet.getString("value"));
            }

            Pair<String, String> oldValueToDelete = findSetupValue(setupValues, CALL_ENCRYPTION_SNOM);
            Pair<String, String> oldAutoprovSecuritySnomHttps = findSetupValue(setupValues, "autoprov.security.snom.https");
            Pair<String, String> oldAutoprovSecuritySnomSips = findSetupValue(setupValues, "autoprov.security.snom.sips");

            // Old key gone and both new keys present means the step already ran; returning here
            // also skips the finish log line.
            if (oldValueToDelete == null && oldAutoprovSecuritySnomHttps != null && oldAutoprovSecuritySnomSips != null) {
                return;
            }
            Boolean active = Boolean.FALSE;
            if (oldValueToDelete != null) {
                // Boolean.parseBoolean is true only for "true" in any letter case, so any other
                // stored text, including null, becomes false.
                active = Boolean.parseBoolean(oldValueToDelete.getValue());
            }

            insertOrUpdateSetupValue(connection, "autoprov.security.snom.https", oldAutoprovSecuritySnomHttps, active);
            insertOrUpdateSetupValue(connection, "autoprov.security.snom.sips", oldAutoprovSecuritySnomSips, active);

            // Both new keys are written first; if either write fails the exception skips this
            // delete and the old key stays.
            deleteRecord(connection, oldValueToDelete);
        } catch (SQLException e) {
            logger.error("replaceEncryptionSnomSetupEntry", e);
        }
        logger.info("Finished replaceEncryptionSetupEntry");
    }

    /**
     * Example: telephone 7 named "SIP/1001" has no telephonenumber2telephone row, phoneconfig 3
     * has phoneid 108, and sipaccount 5 has username "1001" and phoneconfigid 3; then sipaccount
     * 5, phoneconfig 3 and telephone 7 are deleted. Select errors are thrown; delete errors are
     * logged inside deleteRecords.
     */
    public void deleteUnassignedSoftphones(Connection connection) throws SQLException {
        logger.info("Looking for abandoned softphone relations to remove \u2026");

        String telephoneSelectSql = "SELECT * FROM telephone";
        String phoneConfigSelectSql = "SELECT * FROM phoneconfig";
        String sipAccountSelectSql = "SELECT * FROM sipaccount";
        String t2tSelectAccount = "SELECT * FROM telephonenumber2telephone";

        // All four tables are read in full with their result sets open together; later steps below
        // filter by lists built in earlier ones.
        try (PreparedStatement telephoneStmt = connection.prepareStatement(telephoneSelectSql);
             PreparedStatement phoneConfigStmt = connection.prepareStatement(phoneConfigSelectSql);
             PreparedStatement sipAccountStmt = connection.prepareStatement(sipAccountSelectSql);
             PreparedStatement t2tStmt = connection.prepareStatement(t2tSelectAccount);
             ResultSet telephoneRs = telephoneStmt.executeQuery();
             ResultSet phoneConfigRs = phoneConfigStmt.executeQuery();
             ResultSet sipAccountRs = sipAccountStmt.executeQuery();
             ResultSet t2tRs = t2tStmt.executeQuery()) {

            // t2t to assignedPhonesIds
            var assignedPhonesIds = new ArrayList<Integer>();
            processT2ts(t2tRs, assignedPhonesIds);

            // telephone to telephoneNames
            var telephoneNames = new ArrayList<String>();
            var telephoneNameByIds = new HashMap<Integer, String>();
            processTelephones(telephoneRs, assignedPhonesIds, telephoneNames, telephoneNameByIds);

            // phoneconfigs to softPhoneConfigIds
            var softPhoneConfigIds = new ArrayList<Integer>();
            processPhoneConfigs(phoneConfigRs, softPhoneConfigIds);

            // sip accounts
            var sipAccountsToRemove = new ArrayList<Integer>();
            var sipPhoneConfigIds = new ArrayList<Integer>();
            var sipUsernames = new ArrayList<String>();
            processSipAccounts(sipAccountRs, telephoneNames, softPhoneConfigIds, sipAccountsToRemove, sipPhoneConfigIds, sipUsernames);

            // phone configs of abandoned sip accounts
            var phoneConfigsToRemove = new ArrayList<Integer>();
            // Every kept sip account's config is already a softphone config, so this keeps the
            // softphone config ids some kept account uses, listed once per entry of
            // softPhoneConfigIds however many accounts share it.
            for (var phoneConfigId : softPhoneConfigIds) {
                if (sipPhoneConfigIds.contains(phoneConfigId)) {
                    phoneConfigsToRemove.add(phoneConfigId);
                }
            }

            // telephone entries of abandoned sip accounts
            var telephonesToRemove = new ArrayList<Integer>();
            // Names are matched exactly against "SIP/" plus a kept username, so only unassigned
            // telephones named that way are removed.
            for (var entry : telephoneNameByIds.entrySet()) {
                if (sipUsernames.contains(entry.getValue())) {
                    telephonesToRemove.add(entry.getKey());
                }
            }

            logger.info("Found {} sipaccounts of abandoned softphones. {}", sipAccountsToRemove.size(), getRemoving(sipAccountsToRemove));
            // Deletes run in this order: sip accounts, phone configs, telephones; an empty list
            // issues no statement.
            deleteRecords(connection, "sipaccount", sipAccountsToRemove);

            logger.info("Found {} phoneconfigs of abandoned softphones. {}", phoneConfigsToRemove.size(), getRemoving(phoneConfigsToRemove));
            deleteRecords(connection, "phoneconfig", phoneConfigsToRemove);

            logger.info("Found {} telephone entries of abandoned softphones. {}", telephonesToRemove.size(), getRemoving(telephonesToRemove));
            deleteRecords(connection, TELEPHONE, telephonesToRemove);
        }
        logger.info("Finished abandoned softphone relations");
    }

    /**
     * An account is kept only when both hold: "SIP/" followed by its username names an unassigned
     * telephone, and its phoneconfigid is a softphone config. For each kept account its config id,
     * its id and its "SIP/" name are appended to the three output lists.
     */
    private void processSipAccounts(ResultSet sipAccountRs, List<String> telephoneNames, List<Integer> softPhoneConfigIds, List<Integer> sipAccountsToRemove, List<Integer> sipPhoneConfigIds, List<String> sipUsernames) throws SQLException {
        while (sipAccountRs.next()) {
            // abandoned softphone or sip account
            if (!(telephoneNames.contains("SIP/" + sipAccountRs.getString("username"))
                    && softPhoneConfigIds.contains(sipAccountRs.getInt("phoneconfigid")))) {
                continue;
            }

            sipPhoneConfigIds.add(sipAccountRs.getInt("phoneconfigid"));
            sipAccountsToRemove.add(sipAccountRs.getInt("id"));
            sipUsernames.add(String.format("%s%s", "SIP/", sipAccountRs.getString("username")));
        }
    }

    /**
     * Collects ids of phoneconfig rows whose phoneid StarfaceType recognises.
     */
    private void processPhoneConfigs(ResultSet phoneConfigRs, List<Integer> softPhoneConfigIds) throws SQLException {
        while (phoneConfigRs.next()) {
            // softphone phone configs with phoneid 108, 109, 132, 133, 152
            if (StarfaceType.isStarfaceType(phoneConfigRs.getInt("phoneid"))) {
                softPhoneConfigIds.add(phoneConfigRs.getInt("id"));
            }
        }
    }

    /**
     * A telephone is unassigned when its id never appears as telephoneid in
     * telephonenumber2telephone; its name goes into the list used for membership checks and into
     * the id-to-name map used to choose deletions.
     */
    private void processTelephones(ResultSet telephoneRs, List<Integer> assignedPhonesIds, List<String> telephoneNames, Map<Integer, String> telephoneNameByIds) throws SQLException {
        while (telephoneRs.next()) {
            if (!assignedPhonesIds.contains(telephoneRs.getInt("id"))) {
                // softphone telephone name
                telephoneNames.add(telephoneRs.getString(TELEPHONE));
                telephoneNameByIds.put(telephoneRs.getInt("id"), telephoneRs.getString(TELEPHONE));
            }
        }
    }

    /**
     * Every telephoneid is added, duplicates included; getInt reads SQL NULL as 0.
     */
    private void processT2ts(ResultSet t2tRs, List<Integer> assignedPhonesIds) throws SQLException {
        while (t2tRs.next()) {
            assignedPhonesIds.add(t2tRs.getInt("telephoneid"));
        }
    }

    /**
     * Gives the log line its suffix only when something will be deleted.
     */
    private String getRemoving(List<Integer> list) {
        if (list.isEmpty()) {
            return "";
        }
        return REMOVING;
    }

    /**
     * Returns a new MutablePair copy of the matching entry, or null when the key is absent.
     */
    private Pair<String, String> findSetupValue(Map<String, String> setupValues, String setupKey) {
        for (var setup : setupValues.entrySet()) {
            if (setupKey.equals(setup.getKey())) {
                return new MutablePair<>(setup.getKey(), setup.getValue());
            }
        }
        return null;
    }

    /**
     * With an existing pair the row is updated to active; without one a new row is inserted. SQL
     * errors are logged with the key and rethrown.
     */
    private void insertOrUpdateSetupValue(Connection connection, String setupKey, Pair<String, String> oldSetupValue, Boolean active) throws SQLException {
        String updateSql = "UPDATE setup SET value = ? WHERE key = ?;";
        String insertSql = "INSERT INTO setup (key, value) VALUES (?, ?);";

        if (oldSetupValue != null) {
            // setValue works because findSetupValue builds a MutablePair; an ImmutablePair would
            // throw UnsupportedOperationException here.
            oldSetupValue.setValue(active.toString());
            try (PreparedStatement updateStmt = connection.prepareStatement(updateSql)) {
                updateStmt.setString(1, oldSetupValue.getValue());
                updateStmt.setString(2, oldSetupValue.getKey());
                updateStmt.executeUpdate();
            } catch (SQLException e) {
                logger.error(REPLACE_ENCRYPTION_SETUP_ENTRY + " {} update", setupKey, e);
                throw e;
            }
        } else {
            try (PreparedStatement insertStmt = connection.prepareStatement(insertSql)) {
                insertStmt.setString(1, setupKey);
                insertStmt.setString(2, active.toString());
                insertStmt.executeUpdate();
            } catch (SQLException e) {
                logger.error(REPLACE_ENCRYPTION_SETUP_ENTRY + " {} insert", setupKey, e);
                throw e;
            }
        }
    }

    /**
     * Null means the old key never existed, so nothing is deleted; SQL errors are logged and
     * rethrown.
     */
    private void deleteRecord(Connection connection, Pair<String, String> setup) throws SQLException {
        if (setup == null) {
            return;
        }
        String deleteSql = "DELETE FROM setup WHERE key = ?;";

        try (PreparedStatement deleteStmt = connection.prepareStatement(deleteSql)) {
            deleteStmt.setString(1, setup.getKey());
            deleteStmt.executeUpdate();
        } catch (SQLException e) {
            logger.error(REPLACE_ENCRYPTION_SETUP_ENTRY + CALL_ENCRYPTION_SNOM + " delete", e);
            throw e;
        }
    }

    /**
     * Deletes all listed ids with one statement; SQL errors are logged and not rethrown, so the
     * cleanup continues with the next table.
     */
    void deleteRecords(Connection connection, String tableName, List<Integer> deleteIds) {
        if (Objects.isNull(deleteIds) || deleteIds.isEmpty()) {
            return;
        }

        // Example: sipaccount with ids [4, 9] gives "DELETE FROM sipaccount WHERE id IN (?,?)";
        // the table name goes in as text and only the ids are bound.
        String deleteSql = String.format("DELETE FROM %s WHERE id IN (%s)", tableName, deleteIds.stream().map(id -> "?").collect(Collectors.joining(",")));

        try (PreparedStatement deleteStmt = connection.prepareStatement(deleteSql)) {
            for (int i = 0; i < deleteIds.size(); i++) {
                // JDBC parameters are 1-based, hence i + 1.
                deleteStmt.setInt(i + 1, deleteIds.get(i));
            }
            deleteStmt.executeUpdate();
        } catch (SQLException e) {
            logger.error("Batch delete not working", e);
        }
    }
}
