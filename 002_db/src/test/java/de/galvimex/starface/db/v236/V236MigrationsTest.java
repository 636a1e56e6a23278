package de.galvimex.starface.db.v236;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.galvimex.starface.db.HostFileSystem;

import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class V236MigrationsTest {

    @Test
    void movesCertificatesAndLinksIntoTheNewLayout() throws Exception {
        try (FileSystem fs = HostFileSystem.create()) {
            // a folder that is not a provider's keeps its files
            Path other = Files.createDirectories(fs.getPath(SiptrunkDirectoryStructureMigration.SIPTRUNK_OLD_DIR, "backup2"));
            Files.writeString(other.resolve("c.pem"), "C\n");
            // in the order of ConverterV232ToV236
            LdapModuleKeyStoreMigration.importTrustedCertificatesFromOldLdapModule(fs);
            SiptrunkDirectoryStructureMigration.migrate(fs);
            AsteriskOldSymlinkMigration.migrate(fs);
            ServerCertificateActivationMigration.migrate(fs);

            Path ldapCertificate = fs.getPath(LdapModuleKeyStoreMigration.CUSTOMER_CERTIFICATE_DIRECTORY, "LdapModule--my+ca.crt");
            assertTrue(Files.readString(ldapCertificate).startsWith("-----BEGIN CERTIFICATE-----"));
            assertFalse(Files.exists(fs.getPath(LdapModuleKeyStoreMigration.LDAP_TRUST_STORE_FILE)));
            assertTrue(Files.exists(fs.getPath(LdapModuleKeyStoreMigration.LDAP_TRUST_STORE_FILE + ".backup")));

            Path bundle = fs.getPath(SiptrunkDirectoryStructureMigration.SIPTRUNK_NEW_DIR, "SiptrunkProvider-17.crt");
            assertEquals(Set.of("A", "B"), Set.copyOf(Files.readAllLines(bundle)));
            assertFalse(Files.exists(fs.getPath(SiptrunkDirectoryStructureMigration.SIPTRUNK_OLD_DIR, "17")));
            assertTrue(Files.exists(other.resolve("c.pem")));

            try (Stream<Path> links = Files.list(fs.getPath(AsteriskOldSymlinkMigration.ASTERISK_TRUST_DIR))) {
                assertEquals(List.of("own.pem"), links.map(link -> link.getFileName().toString()).toList());
            }

            Path active = fs.getPath(ServerCertificateActivationMigration.ACTIVE_CERTIFICATE_LINK);
            assertEquals(fs.getPath(ServerCertificateActivationMigration.CERTIFICATE_DIRECTORY, "MigratedTomcatCertificate.crt"),
                    Files.readSymbolicLink(active));
            String pem = Files.readString(active);
            assertTrue(pem.startsWith("-----BEGIN RSA PRIVATE KEY-----") && pem.contains("-----BEGIN CERTIFICATE-----"), pem);
        }
    }
}
