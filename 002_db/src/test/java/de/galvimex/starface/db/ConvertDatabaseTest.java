/*
 * Runs the converter chain of ConvertDatabase on a TestDatabase loaded from the v220.sql fixture,
 * then checks the result query by query. A second test checks that main refuses to start when the
 * server has a database named kamailio but no URL was given for it. Process execution is swapped
 * for executors that report exit code 0, so the script that version 236 calls is recorded or
 * ignored, never run. The kamailio connection is another connection to the same test database.
 */
package de.galvimex.starface.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.db.helpers.runtime.DefaultProcessExecutor;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.apache.commons.exec.CommandLine;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Test;

/**
 * ENCRYPTED is a regex match appended to a column. It accepts two runs of at least 16 base64
 * characters joined by a colon, so it checks only the form of a value, not whether it decrypts.
 * Each CHECKS pair compares the query's first column, read as text, with the expected string.
 * PostgreSQL booleans therefore read as "t" or "f", and string_agg with ORDER BY gives a stable
 * order.
 */
class ConvertDatabaseTest {

    /** The form of a value that EncryptionUtils encrypted. */
    private static final String ENCRYPTED = " ~ '^[A-Za-z0-9+/=]{16,}:[A-Za-z0-9+/=]{16,}$'";

    /** Each check: the text that the query gives after the conversion, and the query. */
    private static final String[][] CHECKS = {
            // 230
            {"10", "SELECT primaryinternalnumberid FROM account WHERE id = 1"},
            {"t", "SELECT bool_and(password" + ENCRYPTED + ") FROM account WHERE accounttypeid = 1"},
            {"team-secret", "SELECT password FROM account WHERE id = 3"},
            {"t", "SELECT password" + ENCRYPTED + " FROM modulechatbot"},
            {"SNOM false", "SELECT manufacturer || ' ' || encryptioncapable FROM phonedefaultsip WHERE id = 12"},
            {"0", "SELECT count(*) FROM sipaccount s, phoneconfig p, telephone t WHERE 3 IN (s.id, p.id, t.id)"},
            // 230, 231, 232, 251
            {"autoprov.security.snom.https=false,autoprov.security.snom.sips=false",
                    "SELECT string_agg(key || '=' || value, ',' ORDER BY key) FROM setup WHERE key ~ 'security[.](call|snom)'"},
            {"t", "SELECT bool_and(value" + ENCRYPTED + ") FROM setup WHERE key LIKE 'smtp.extern.auth.%' OR key LIKE 'active.directory.user.%'"},
            {"udp no", "SELECT transport || ' ' || encryption FROM sipaccount WHERE id = 1"},
            // 236
            {"adminmailperm=keep,displaynumber=true",
                    "SELECT string_agg(permission || '=' || active, ',' ORDER BY permission) FROM usertemplatetopermission"},
            {"t", "SELECT to_regclass('providerdefaultsip2certificate') IS NULL"},
            {"/var/starface/security/trust/truststore.jks", "SELECT propvalue FROM ofproperty"},
            {"alice:s1new,alicewin:s2",
                    "SELECT string_agg(username || ':' || secret, ',' ORDER BY username) FROM asterisk_chan_sip_peers_kamailio"},
            // 236, 246
            {"snom/12/ /firmwareserver", "SELECT path || ' ' || (SELECT value FROM setup WHERE key = 'firmwareserver.url')"
                    + " FROM firmwareserver WHERE phonedefaultsipid = 12"},
            // 237 to 242
            {"CALLERID(pres)", "SELECT key FROM providersignalling"},
            {"alaw", "SELECT allow FROM sipaccount WHERE id = 2"},
            // 245
            {"snom.m900.ipui", "SELECT string_agg(key, ',') FROM autoprovisioningproperties"},
            {"PHONENUMBER_2", "SELECT name FROM datadefault WHERE id = 36"},
            {"PRIMARY KEY", "SELECT constraint_type FROM information_schema.table_constraints WHERE table_name = 'ntpserver'"},
            {"f", "SELECT emergency FROM specialratenumber"},
            {"new 1", "SELECT string_agg(firmware, ',') || ' ' || (SELECT count(*) FROM pg_constraint WHERE conname = 'phoneupdatesetting_phonetypeid_key')"
                    + " FROM phoneupdatesetting"},
            {"3", "SELECT count(to_regclass(t)) FROM unnest(ARRAY['schedules', 'storage_locations', 'oauthtoken']) t"},
            {"google,microsoft", "SELECT string_agg(name, ',' ORDER BY name) FROM oauthconfig WHERE builtin AND identityprovider"},
            {"1=true,2=false", "SELECT string_agg(id || '=' || allowmultiuserlogin, ',' ORDER BY id) FROM phoneconfig"},
            {"t", "SELECT bool_and(pin ~ '^[0-9]{4}$') FROM phoneconfig"},
            {"5", "SELECT count(*) FROM information_schema.columns WHERE (table_name, column_name) IN (('telephone', 'description'),"
                    + " ('telephonenumber2telephone', 'id'), ('telephonenumber2telephone', 'groupaccountid'),"
                    + " ('account', 'identityproviderid'), ('providerconfig', 'customoutboundproxy2'))"},
            {"no", "SELECT hidecallerid FROM countrydefaultisdn"},
            // the setup keys of 238 to 254
            {"16", "SELECT count(*) FROM setup WHERE key IN ('autoprov.snom.d8.web.username', 'autoprov.snom.d8.web.password',"
                    + " 'autoprov.gigaset.nseries.web.password', 'autoprov.snom.dect.web.admin.username',"
                    + " 'autoprov.snom.dect.web.user.username', 'autoprov.snom.dect.web.user.password',"
                    + " 'firmwareserver.update.notification', 'autoprov.mitel.web.username', 'autoprov.mitel.web.password',"
                    + " 'autoprov.mitel.encryption', 'phone.security.enabled', 'log.level.csta', 'phone.pin.active',"
                    + " 'autoprov.snom.dect.web.credentials.dialog', 'autoprov.gigaset.p.web.username', 'autoprov.gigaset.p.web.password')"},
            {"0", "SELECT count(*) FROM setup WHERE key IN ('autoprov.gigaset.n510.web.password', 'autoprov.snom.dect.web.username',"
                    + " 'mailbranding.schedule') OR value = 'admin' AND key LIKE '%password'"},
            // 248 to 256
            {"000413000001,000413000002 1", "SELECT string_agg(mac, ',' ORDER BY mac) || ' ' || (SELECT count(*) FROM information_schema.columns"
                    + " WHERE table_name = 'autoprovauthmacs') FROM autoprovauthmacs"},
            {"1,2", "SELECT string_agg(personid::text, ',' ORDER BY personid) FROM persondata WHERE datadefaultid = 58 AND value ~ '^[0-9]{4}$'"},
            {"proxy.provider.example", "SELECT customoutboundproxy1 FROM providerconfig"},
            {"own-choice", "SELECT value FROM setup WHERE key = 'autoprov.grandstream.web.user.password'"},
            {"t", "SELECT bool_and(v" + ENCRYPTED + ") FROM (SELECT buser FROM backup_locations UNION ALL SELECT pass FROM backup_locations"
                    + " UNION ALL SELECT login FROM connector UNION ALL SELECT password FROM connector"
                    + " UNION ALL SELECT username FROM queue UNION ALL SELECT password FROM queue) c(v)"},
    };

    @Test
    void bringsAVersion220DatabaseTo256() throws Exception {
        List<String> commands = new ArrayList<>();
        // Only the four-argument executeCommand is overridden: it stores the command line as text
        // and returns 0, so the run goes on as if the command succeeded.
        DefaultProcessExecutor processExecutor = new DefaultProcessExecutor() {
            @Override
            public int executeCommand(CommandLine command, Logger log, Level level, long timeoutMillis) {
                commands.add(command.toString());
                return 0;
            }
        };
        try (TestDatabase db = new TestDatabase(); Connection conn = db.connect(); FileSystem fs = HostFileSystem.create();
             InputStream fixture = getClass().getResourceAsStream("v220.sql");
             Statement statement = conn.createStatement()) {
            // The whole fixture goes in as one SQL string through a single execute.
            statement.execute(new String(fixture.readAllBytes(), StandardCharsets.UTF_8));
            // called only where the server has a database named kamailio
            Supplier<Connection> kamailio = () -> {
                // Each call opens a new connection and creates watchers there. A second call would
                // fail because the table already exists, and it would surface as an
                // IllegalStateException. The lambda does not close the connection; that is left to
                // its caller.
                try {
                    Connection kamailioConn = db.connect();
                    kamailioConn.createStatement().execute("CREATE TABLE watchers (inserted_time integer, status integer)");
                    return kamailioConn;
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            };

            // Starting at 220, every converter runs, and the returned version is the last target,
            // 256.
            assertEquals(256, ConvertDatabase.convert(conn, 220, ConvertDatabase.converters(fs, processExecutor, kamailio), System.out));
            // The command list is also the failure message, so a miss shows what was run instead.
            assertTrue(commands.toString().contains("migration-v232tov236-fix-directory-permissions.sh"), commands.toString());

            // The secret is changed after the conversion. The check on
            // asterisk_chan_sip_peers_kamailio expects the new value, so that relation reflects
            // later changes to sipaccount.
            statement.execute("UPDATE sipaccount SET secret = 's1new' WHERE id = 1");
            for (String[] check : CHECKS) {
                try (ResultSet rs = statement.executeQuery(check[1])) {
                    // The return value of next is not checked. A query with no row makes getString
                    // throw, and a null result, for example bool_and over no rows, fails the
                    // comparison. The query text is the failure message.
                    rs.next();
                    assertEquals(check[0], rs.getString(1), check[1]);
                }
            }
        }
    }

    @Test
    void aMissingKamailioUrlStopsTheRunBeforeItsFirstConverter() throws Exception {
        // Connects to the server's postgres database at a fixed local address, as user postgres
        // with an empty password. This connection is needed to create and drop the kamailio
        // database.
        try (Connection admin = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement server = admin.createStatement(); TestDatabase db = new TestDatabase(); Connection conn = db.connect();
             InputStream fixture = getClass().getResourceAsStream("v220.sql"); Statement statement = conn.createStatement();
             FileSystem fs = HostFileSystem.create()) {
            statement.execute(new String(fixture.readAllBytes(), StandardCharsets.UTF_8));
            DefaultProcessExecutor processExecutor = new DefaultProcessExecutor() {
                @Override
                public int executeCommand(CommandLine command, Logger log, Level level, long timeoutMillis) {
                    return 0;
                }
            };
            // Brings the fixture to 242 using only converters up to that target. The null supplier
            // is never called, because the converter for 245 is filtered out.
            ConvertDatabase.convert(conn, 220, ConvertDatabase.converters(fs, processExecutor, null).stream()
                    .filter(converter -> converter.getTargetDBVersion() <= 242).toList(), System.out);
            // made is true only when this test creates the kamailio database, so a database that
            // already existed is never dropped below.
            boolean made = !server.executeQuery("SELECT 1 FROM pg_database WHERE datname = 'kamailio'").next();
            if (made) {
                server.execute("CREATE DATABASE kamailio");
            }
            try {
                // With two arguments and version 242, which is below 245, main finds the kamailio
                // database and throws before it calls convert. The exception leaves through the
                // try-with-resources block instead of System.exit.
                IllegalStateException e = assertThrows(IllegalStateException.class,
                        () -> ConvertDatabase.main(new String[] {db.getUrl() + "?user=postgres", "242"}));
                assertTrue(e.getMessage().contains("third argument"), e.getMessage());
                // no step of version 245 ran
                try (ResultSet rs = statement.executeQuery("SELECT count(*) FROM information_schema.columns"
                        + " WHERE table_name = 'specialratenumber' AND column_name = 'emergency'")) {
                    rs.next();
                    // specialratenumber.emergency is among the checks for 245 in the other test. A
                    // count of zero means the database is still as the 242 run left it.
                    assertEquals(0, rs.getInt(1));
                }
            } finally {
                if (made) {
                    // WITH (FORCE) makes PostgreSQL end any session still connected to the
                    // database before it drops it.
                    server.execute("DROP DATABASE kamailio WITH (FORCE)");
                }
            }
        }
    }
}
