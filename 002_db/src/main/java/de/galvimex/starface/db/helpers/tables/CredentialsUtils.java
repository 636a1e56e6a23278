/*
 * Reads and rewrites id, user and password triples in four tables. Each public pair fixes the
 * table name and its column names in SQL, then hands off to the shared getCredentials and
 * updateCredentials, which bind by column position. encryptCredentials encrypts both text fields
 * with a key built on first use and kept in a static field (the class is a Lombok utility class),
 * so every later call reuses it.
 */
package de.galvimex.starface.db.helpers.tables;

import de.galvimex.starface.db.helpers.EncryptionUtils;
import de.galvimex.starface.db.helpers.tables.records.Credentials;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

@Log4j2
@UtilityClass
public class CredentialsUtils {

    private SecretKeySpec secretKeySpec;

    public List<Credentials> getBackupLocationCredentials(Connection connection) throws FetchingFailedException {
        String tableName = "backup_locations";
        // The column order matters: getCredentials reads positions 1, 2 and 3 as id, username and
        // password, so buser and pass fill the record's username and password.
        String sql = "SELECT id, buser, pass FROM " + tableName + ";";
        return getCredentials(connection, sql, tableName);
    }

    public void updateBackupLocationCredentials(Connection connection, Credentials credentials) throws UpdatingFailedException {
        String tableName = "backup_locations";
        // The placeholder order username, password, id must match the binding in
        // updateCredentials.
        String sql = "UPDATE " + tableName + " SET buser = ?, pass = ? WHERE id = ?";
        updateCredentials(connection, sql, tableName, credentials);
    }


    public List<Credentials> getConnectorCredentials(Connection connection) throws FetchingFailedException {
        String tableName = "connector";
        String sql = "SELECT id, login, password FROM " + tableName + ";";
        return getCredentials(connection, sql, tableName);
    }

    public void updateConnectorCredentials(Connection connection, Credentials credentials) throws UpdatingFailedException {
        String tableName = "connector";
        String sql = "UPDATE " + tableName + " SET login = ?, password = ? WHERE id = ?";
        updateCredentials(connection, sql, tableName, credentials);
    }


    public List<Credentials> getQueueCredentials(Connection connection) throws FetchingFailedException {
        String tableName = "queue";
        String sql = "SELECT id, username, password FROM " + tableName + ";";
        return getCredentials(connection, sql, tableName);
    }

    public void updateQueueCredentials(Connection connection, Credentials credentials) throws UpdatingFailedException {
        String tableName = "queue";
        String sql = "UPDATE " + tableName + " SET username = ?, password = ? WHERE id = ?";
        updateCredentials(connection, sql, tableName, credentials);
    }

    public List<Credentials> getStorageLocationCredentials(Connection connection) throws FetchingFailedException {
        String tableName = "storage_locations";
        String sql = "SELECT id, username, password FROM " + tableName + ";";
        return getCredentials(connection, sql, tableName);
    }

    public void updateStorageLocationCredentials(Connection connection, Credentials credentials) throws UpdatingFailedException {
        String tableName = "storage_locations";
        String sql = "UPDATE " + tableName + " SET username = ?, password = ? WHERE id = ?";
        updateCredentials(connection, sql, tableName, credentials);
    }

    public Credentials encryptCredentials(Credentials credentials) {
        String encryptedUsername = EncryptionUtils.encrypt(credentials.username(), getSecretKeySpec(), log);
        String encryptedPassword = EncryptionUtils.encrypt(credentials.password(), getSecretKeySpec(), log);
        // The id is copied over unchanged; only the two text fields are replaced.
        return credentials.toBuilder().username(encryptedUsername).password(encryptedPassword).build();
    }

    private List<Credentials> getCredentials(Connection connection, String sql, String tableName) throws FetchingFailedException {
        // A table with no rows yields an empty list.
        ArrayList<Credentials> credentials = new ArrayList<>();
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            // The result set is closed together with the statement by try-with-resources.
            ResultSet resultSet = preparedStatement.executeQuery();
            while (resultSet.next()) {
                int id = resultSet.getInt(1);
                String username = resultSet.getString(2);
                String password = resultSet.getString(3);
                credentials.add(new Credentials(id, username, password));
            }
        } catch (SQLException e) {
            // The message names only the table; the SQLException is not attached.
            throw new FetchingFailedException(tableName);
        }
        return credentials;
    }

    private void updateCredentials(Connection connection, String sql, String tableName, Credentials credentials) throws UpdatingFailedException {
        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, credentials.username());
            preparedStatement.setString(2, credentials.password());
            preparedStatement.setInt(3, credentials.id());
            // The update count is not checked, so an id that matches no row changes nothing and
            // raises no exception.
            preparedStatement.executeUpdate();
        } catch (SQLException e) {
            // The id is turned into text because the exception also serves string keys from the
            // setup table.
            throw new UpdatingFailedException(tableName, String.valueOf(credentials.id()));
        }
    }

    private SecretKeySpec getSecretKeySpec() {
        // Built on the first encryption and then kept for all later ones.
        if (secretKeySpec == null) {
            secretKeySpec = EncryptionUtils.createSecretKeySpec(log);
        }
        return secretKeySpec;
    }
}
