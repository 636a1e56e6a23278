package de.galvimex.starface.db.v236;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.Files.createDirectories;
import static java.nio.file.Files.exists;
import static java.nio.file.Files.move;
import static java.nio.file.Files.newBufferedWriter;
import static java.nio.file.Files.newInputStream;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
import static java.util.Collections.list;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 * The LDAP module used a key store to manage customer certificates.
 * Its certificates are extracted into PEM encoded files in the customer
 * certificate directory and the old key store is backed up.
 */
public class LdapModuleKeyStoreMigration {

    // Key store with default password.
    public static final char[] DEFAULT_PASSWORD = "changeit".toCharArray();

    public static final String KEYSTORE_TYPE = "jks";

    public static final String LDAP_MODULE_FILE_PREFIX = "LdapModule-";

    public static final String LDAP_TRUST_STORE_FILE = "/var/starface/trustedcas/custom/ldaps/truststore.jks";

    public static final String CUSTOMER_CERTIFICATE_DIRECTORY = "/var/starface/security/trust/customer";

    /**
     * This runs only while the old truststore exists. On success the truststore is renamed to
     * truststore.jks.backup, so a second run returns at once.
     */
    public static void importTrustedCertificatesFromOldLdapModule(FileSystem fileSystem) throws Exception {
        Path ldapKeyStorePath = fileSystem.getPath(LDAP_TRUST_STORE_FILE);

        if (!exists(ldapKeyStorePath)) {
            return;
        }

        Path customerCertificateDirectory = fileSystem.getPath(CUSTOMER_CERTIFICATE_DIRECTORY);
        createDirectories(customerCertificateDirectory);

        extractCertificatesFromKeyStoreToPemFiles(ldapKeyStorePath, customerCertificateDirectory);

        // The backup happens last. If extraction fails, the truststore stays in place and the step
        // can run again.
        backupOldTrustStore(ldapKeyStorePath);
    }

    /**
     * Read certificates from key store and save them as PEM file in destination directory
     * with file name "LdapModule--<alias>.crt" whereby the alias is encoded as URL.
     *
     * @param keyStorePath         trust store of LdapModule plugin
     * @param destinationDirectory directory with trusted certificates
     * @throws Exception on any error, the migration step should be stopped
     */
    private static void extractCertificatesFromKeyStoreToPemFiles(
            Path keyStorePath,
            Path destinationDirectory
    ) throws Exception {
        createDirectories(destinationDirectory);

        KeyStore keystore = loadKeyStore(keyStorePath);

        // Collections.list copies the alias enumeration into a list before iterating.
        for (String alias : list(keystore.aliases())) {
            importCertificateFromKeyStore(keystore, alias, destinationDirectory);
        }
    }

    private static KeyStore loadKeyStore(Path keyStorePath) throws Exception {
        KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);
        try (InputStream keyStoreStream = newInputStream(keyStorePath)) {
            keystore.load(keyStoreStream, DEFAULT_PASSWORD);
        }
        return keystore;
    }

    private static void importCertificateFromKeyStore(KeyStore keystore, String alias, Path destinationDirectory)
            throws Exception {
        // Only import certificates.
        if (!keystore.isCertificateEntry(alias)) {
            return;
        }
        Certificate certificate = keystore.getCertificate(alias);

        // Escape alias so it can be used as file name.
        String escapedAlias = URLEncoder.encode(alias, UTF_8);
        // URL encoding turns "/" into "%2F", so an alias cannot reach outside the directory.
        // Example: alias "my ca" becomes "LdapModule--my+ca.crt", with two dashes because the
        // prefix already ends in "-".
        Path destinationPath = destinationDirectory.resolve(LDAP_MODULE_FILE_PREFIX + "-" + escapedAlias + ".crt");

        writeCertificateAsPemToFile(certificate, destinationPath);
    }

    private static void writeCertificateAsPemToFile(Certificate certificate, Path destinationPath) throws IOException {
        // A file left by an earlier run under the same name is overwritten.
        try (BufferedWriter fileWriter = newBufferedWriter(destinationPath, CREATE, TRUNCATE_EXISTING);
             JcaPEMWriter writer = new JcaPEMWriter(fileWriter)) {
            writer.writeObject(certificate);
        }
    }

    /**
     * Files.move without options throws FileAlreadyExistsException if truststore.jks.backup
     * already exists. By that point the PEM files have already been written.
     */
    private static void backupOldTrustStore(Path ldapTrustStoreFile) throws IOException {
        String backupName = ldapTrustStoreFile.getFileName().toString() + ".backup";
        Path backupPath = ldapTrustStoreFile.getParent().resolve(backupName);

        move(ldapTrustStoreFile, backupPath);
    }
}
