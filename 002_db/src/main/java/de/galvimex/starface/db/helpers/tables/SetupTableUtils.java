package de.galvimex.starface.db.helpers.tables;

import de.galvimex.starface.db.helpers.EncryptionUtils;
import de.galvimex.starface.db.helpers.tables.records.SetupRecord;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.crypto.spec.SecretKeySpec;

import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

@Log4j2
@UtilityClass
public class SetupTableUtils {

    private final String SETUP_TABLE_NAME = "setup";
    private SecretKeySpec secretKeySpec;

    /**
     * Returns the SetupRecord with the specified key value.
     * If an exception was thrown, because the key wasn't found, return Optional.empty().
     */
    public Optional<SetupRecord> getRecordByKey(Connection connection, String setupKey) {
        // The column is named "key". The value is bound as a parameter.
        String sql = "SELECT key, value FROM " + SETUP_TABLE_NAME + " WHERE key = ?;";
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, setupKey);
            ResultSet resultSet = preparedStatement.executeQuery();
            // When no row matches, next() returns false and the getString call throws. The catch
            // turns that into Optional.empty(). Any other SQL error gives the same empty result
            // and warning. If several rows match, only the first is used.
            resultSet.next();
            String key = resultSet.getString(1);
            String value = resultSet.getString(2);
            return Optional.of(new SetupRecord(key, value));
        } catch (SQLException e) {
            log.warn("The setup key '{}' does not exist.", setupKey);
            return Optional.empty();
        }
    }

    /**
     * Returns a list of SetupRecords that match the passed list of setup keys.
     * If a record is not found for one saved key, it will be skipped.
     */
    public List<SetupRecord> getRecordsByKey(Connection connection, List<String> setupKeys) {
        ArrayList<SetupRecord> setupRecords = new ArrayList<>();
        // The results follow the input order. Missing keys are dropped, so the result can be
        // shorter than setupKeys.
        for (String secretKey : setupKeys) {
            Optional<SetupRecord> keyValuePair = getRecordByKey(connection, secretKey);
            keyValuePair.ifPresent(setupRecords::add);
        }
        return setupRecords;
    }

    /**
     * @return A list of all records in the setup table.
     * @throws FetchingFailedException If an exception occurred fetching the records.
     */
    public List<SetupRecord> getAllRecords(Connection connection) throws FetchingFailedException {
        ArrayList<SetupRecord> setupRecords = new ArrayList<>();
        String sql = "SELECT key, value FROM " + SETUP_TABLE_NAME;
        try (Statement statement = connection.createStatement()) {
            ResultSet resultSet = statement.executeQuery(sql);
            while (resultSet.next()) {
                String key = resultSet.getString("key");
                String value = resultSet.getString("value");
                setupRecords.add(new SetupRecord(key, value));
            }
        } catch (SQLException exception) {
            throw new FetchingFailedException(SETUP_TABLE_NAME);
        }
        return setupRecords;
    }

    /**
     * Saves a SetupRecord to the setup table.
     */
    public void updateRecord(Connection connection, SetupRecord setupRecord) throws UpdatingFailedException {
        // A key with no row updates nothing and raises no error.
        String sql = "UPDATE " + SETUP_TABLE_NAME + " SET value = ? WHERE key = ?;";
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, setupRecord.value());
            preparedStatement.setString(2, setupRecord.key());
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            throw new UpdatingFailedException(SETUP_TABLE_NAME, setupRecord.key());
        }
    }

    /**
     * Calls {@link SetupTableUtils#updateRecord(Connection, SetupRecord)} for each setupRecord.
     */
    public void updateRecords(Connection connection, List<SetupRecord> setupRecords) throws UpdatingFailedException {
        // Stops at the first failure. Records already updated are not undone here.
        for (SetupRecord setupRecord : setupRecords) {
            updateRecord(connection, setupRecord);
        }
    }

    /**
     * Encrypts the setupRecord value and saves the record to the database {@link SetupTableUtils#updateRecord(Connection, SetupRecord)}
     */
    public void encryptAndUpdateRecord(Connection connection, SetupRecord setupRecord) throws UpdatingFailedException {
        // Values already encrypted are skipped, so calling this again does not encrypt twice.
        if (!EncryptionUtils.valueIsEncrypted(setupRecord.value())) {
            String encryptedValue = EncryptionUtils.encrypt(setupRecord.value(), getSecretKeySpec(), log);
            SetupRecord setupRecordWithEncryptedValue = new SetupRecord(setupRecord.key(), encryptedValue);
            updateRecord(connection, setupRecordWithEncryptedValue);
        }
    }

    /**
     * Calls {@link SetupTableUtils#encryptAndUpdateRecord(Connection, SetupRecord)} for each setupRecord.
     */
    public void encryptAndUpdateRecords(Connection connection, List<SetupRecord> setupRecords) throws UpdatingFailedException {
        for (SetupRecord setupRecord : setupRecords) {
            encryptAndUpdateRecord(connection, setupRecord);
        }
    }

    private SecretKeySpec getSecretKeySpec() {
        if (secretKeySpec == null) {
            secretKeySpec = EncryptionUtils.createSecretKeySpec(log);
        }
        return secretKeySpec;
    }

}
