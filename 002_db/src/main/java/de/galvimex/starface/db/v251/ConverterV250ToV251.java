/*
 * Encrypts credentials already stored in the database as the step to version 251. convert runs
 * five passes in a fixed order over one shared connection: first the two SMTP auth entries in the
 * setup table, then backup location, connector, queue and storage location credentials. Each
 * credential pass fetches its rows, hands each one to CredentialsUtils.encryptCredentials and
 * writes back only records for which a different object came back. Nothing is caught here, so an
 * exception in one pass skips every later pass.
 */
package de.galvimex.starface.db.v251;

import de.galvimex.starface.db.SqlConverter;
import de.galvimex.starface.db.helpers.tables.CredentialsUtils;
import de.galvimex.starface.db.helpers.tables.FetchingFailedException;
import de.galvimex.starface.db.helpers.tables.SetupTableUtils;
import de.galvimex.starface.db.helpers.tables.UpdatingFailedException;
import de.galvimex.starface.db.helpers.tables.records.Credentials;
import de.galvimex.starface.db.helpers.tables.records.SetupRecord;

import java.sql.Connection;
import java.util.List;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class ConverterV250ToV251  implements SqlConverter {

    @Override
    public int getTargetDBVersion() {
        return 251;
    }

    @Override
    public void convert(Connection connection) throws Exception {
        log.info(() -> getClass().getSimpleName() + " is here.");
        encryptExistingSetupCredentials(connection);
        encryptExistingBackupLocationCredentials(connection);
        encryptExistingConnectorCredentials(connection);
        encryptExistingQueueCredentials(connection);
        encryptExistingStorageLocationCredentials(connection);
    }

    /**
     * Looks up the SMTP username and password by setup key and passes whatever records come back
     * to one bulk encrypt-and-update call. Unlike the other passes, this method does no per-record
     * identity check.
     */
    void encryptExistingSetupCredentials(Connection connection) throws UpdatingFailedException {
        List<String> secretKeys = List.of("smtp.extern.auth.password", "smtp.extern.auth.username");
        List<SetupRecord> existingSecrets = SetupTableUtils.getRecordsByKey(connection, secretKeys);
        SetupTableUtils.encryptAndUpdateRecords(connection, existingSecrets);
    }

    void encryptExistingBackupLocationCredentials(Connection connection) throws FetchingFailedException, UpdatingFailedException {
        List<Credentials> backupLocationCredentials = CredentialsUtils.getBackupLocationCredentials(connection);
        for (Credentials credentials : backupLocationCredentials) {
            Credentials encryptedCredentials = CredentialsUtils.encryptCredentials(credentials);
            // This is a reference comparison, not equals. A row is written back only when
            // encryptCredentials returned a new instance; if the same object comes back, nothing
            // is updated for that row.
            if (credentials != encryptedCredentials) {
                CredentialsUtils.updateBackupLocationCredentials(connection, encryptedCredentials);
            }
        }
    }

    /**
     * Follows the same fetch, encrypt and conditional write pattern as the backup pass, but reads
     * and updates connector credentials.
     */
    void encryptExistingConnectorCredentials(Connection connection) throws UpdatingFailedException, FetchingFailedException {
        List<Credentials> connectorCredentials = CredentialsUtils.getConnectorCredentials(connection);
        for (Credentials credentials : connectorCredentials) {
            Credentials encryptedCredentials = CredentialsUtils.encryptCredentials(credentials);
            if (credentials != encryptedCredentials) {
                CredentialsUtils.updateConnectorCredentials(connection, encryptedCredentials);
            }
        }
    }

    void encryptExistingQueueCredentials(Connection connection) throws UpdatingFailedException, FetchingFailedException {
        List<Credentials> queueCredentials = CredentialsUtils.getQueueCredentials(connection);
        for (Credentials credentials : queueCredentials) {
            Credentials encryptedCredentials = CredentialsUtils.encryptCredentials(credentials);
            if (credentials != encryptedCredentials)  {
                CredentialsUtils.updateQueueCredentials(connection, encryptedCredentials);
            }
        }
    }

    /**
     * This is the last pass and runs only if all four earlier passes returned without throwing.
     */
    void encryptExistingStorageLocationCredentials(Connection connection) throws FetchingFailedException, UpdatingFailedException {
        List<Credentials> storageLocationCredentials = CredentialsUtils.getStorageLocationCredentials(connection);
        for (Credentials credentials : storageLocationCredentials) {
            Credentials encryptedCredentials = CredentialsUtils.encryptCredentials(credentials);
            if (credentials != encryptedCredentials) {
                CredentialsUtils.updateStorageLocationCredentials(connection, encryptedCredentials);
            }
        }
    }

}
