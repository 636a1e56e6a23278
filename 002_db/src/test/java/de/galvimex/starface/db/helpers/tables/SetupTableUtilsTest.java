package de.galvimex.starface.db.helpers.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.db.TestDatabase;
import de.galvimex.starface.db.helpers.EncryptionUtils;
import de.galvimex.starface.db.helpers.tables.records.SetupRecord;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;

class SetupTableUtilsTest {

    @Test
    void readsUpdatesAndEncryptsSetupRows() throws Exception {
        try (TestDatabase db = new TestDatabase(); Connection connection = db.connect()) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE setup (key VARCHAR PRIMARY KEY, value VARCHAR)");
                statement.execute("INSERT INTO setup VALUES ('smtp_password', 'secret'), ('lang', 'de')");
            }

            assertEquals(new SetupRecord("lang", "de"), SetupTableUtils.getRecordByKey(connection, "lang").orElseThrow());
            assertTrue(SetupTableUtils.getRecordByKey(connection, "missing").isEmpty());
            assertEquals(List.of(new SetupRecord("lang", "de")),
                    SetupTableUtils.getRecordsByKey(connection, List.of("missing", "lang")));

            SetupTableUtils.updateRecord(connection, new SetupRecord("lang", "en"));
            assertEquals("en", SetupTableUtils.getRecordByKey(connection, "lang").orElseThrow().value());

            SetupTableUtils.encryptAndUpdateRecord(connection, new SetupRecord("smtp_password", "secret"));
            String encrypted = SetupTableUtils.getRecordByKey(connection, "smtp_password").orElseThrow().value();
            assertNotEquals("secret", encrypted);
            assertTrue(EncryptionUtils.valueIsEncrypted(encrypted));

            // an encrypted value is not encrypted a second time
            SetupTableUtils.encryptAndUpdateRecord(connection, new SetupRecord("smtp_password", encrypted));
            assertEquals(encrypted, SetupTableUtils.getRecordByKey(connection, "smtp_password").orElseThrow().value());
        }
    }
}
