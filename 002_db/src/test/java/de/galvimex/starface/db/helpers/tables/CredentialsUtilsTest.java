package de.galvimex.starface.db.helpers.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.db.TestDatabase;
import de.galvimex.starface.db.helpers.EncryptionUtils;
import de.galvimex.starface.db.helpers.tables.records.Credentials;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

class CredentialsUtilsTest {

    interface Getter {
        List<Credentials> get(Connection connection) throws FetchingFailedException;
    }

    interface Updater {
        void update(Connection connection, Credentials credentials) throws UpdatingFailedException;
    }

    @Test
    void readsAndStoresEncryptedCredentialsOfEachTable() throws Exception {
        try (TestDatabase db = new TestDatabase(); Connection connection = db.connect()) {
            assertThrows(FetchingFailedException.class, () -> CredentialsUtils.getQueueCredentials(connection));
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE backup_locations (id int, buser varchar, pass varchar);"
                        + "CREATE TABLE connector (id int, login varchar, password varchar);"
                        + "CREATE TABLE queue (id int, username varchar, password varchar);"
                        + "CREATE TABLE storage_locations (id int, username varchar, password varchar);"
                        + "INSERT INTO backup_locations VALUES (7, 'user', 'secret'); INSERT INTO connector VALUES (7, 'user', 'secret');"
                        + "INSERT INTO queue VALUES (7, 'user', 'secret'); INSERT INTO storage_locations VALUES (7, 'user', 'secret')");
            }
            List<Getter> getters = List.of(CredentialsUtils::getBackupLocationCredentials, CredentialsUtils::getConnectorCredentials,
                    CredentialsUtils::getQueueCredentials, CredentialsUtils::getStorageLocationCredentials);
            List<Updater> updaters = List.of(CredentialsUtils::updateBackupLocationCredentials, CredentialsUtils::updateConnectorCredentials,
                    CredentialsUtils::updateQueueCredentials, CredentialsUtils::updateStorageLocationCredentials);
            for (int i = 0; i < getters.size(); i++) {
                assertEquals(List.of(new Credentials(7, "user", "secret")), getters.get(i).get(connection));
                Credentials encrypted = CredentialsUtils.encryptCredentials(new Credentials(7, "user", "secret"));
                updaters.get(i).update(connection, encrypted);

                Credentials stored = getters.get(i).get(connection).getFirst();
                assertEquals(encrypted, stored);
                assertTrue(EncryptionUtils.valueIsEncrypted(stored.username()) && EncryptionUtils.valueIsEncrypted(stored.password()));
            }
        }
    }
}
