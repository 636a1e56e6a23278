/*
 * Produces an active server certificate from the Tomcat key store when none exists yet. migrate
 * returns early when the active certificate link exists. Otherwise it requires the Tomcat key
 * store, loads it as JKS with the default password, tries every alias with "tomcat" first, and
 * writes the first usable private key and X.509 chain as PEM to MigratedTomcatCertificate.crt
 * before pointing the link at that file. Each alias attempt is captured as a KeyEntryOrError, so a
 * broken alias does not abort the search. An exception listing every alias's error is thrown only
 * when no alias works.
 */
package de.galvimex.starface.db.v236;

import static java.nio.file.Files.createDirectories;
import static java.nio.file.Files.createSymbolicLink;
import static java.nio.file.Files.deleteIfExists;
import static java.nio.file.Files.exists;
import static java.nio.file.Files.newInputStream;
import static java.nio.file.Files.newOutputStream;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.file.FileSystem;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 * Copies the private key and certificate chain of the Tomcat key store into a PEM file
 * and activates it through a symlink, unless an active certificate already exists.
 */
public class ServerCertificateActivationMigration {

    // Key store with default password.
    public static final char[] DEFAULT_PASSWORD = "changeit".toCharArray();

    public static final String ACTIVE_CERTIFICATE_LINK = "/var/starface/security/keystore/active-certificate.crt";

    public static final String OPT_TOMCAT_KEYSTORE_PATH = "/opt/tomcat/ssl/tomcat.keystore";

    public static final String CERTIFICATE_DIRECTORY = "/var/starface/security/keystore/certificates";

    public static void migrate(FileSystem fileSystem) throws Exception {
        Path activeCertSymlink = fileSystem.getPath(ACTIVE_CERTIFICATE_LINK);

        // Files.exists follows links, so a dangling link counts as absent and the migration
        // proceeds; it is then removed by deleteIfExists before the new link is created.
        if (exists(activeCertSymlink)) {
            return;
        }

        Path optTomcatKeyStore = fileSystem.getPath(OPT_TOMCAT_KEYSTORE_PATH);

        if (!exists(optTomcatKeyStore)) {
            // Unlike a missing active link, a missing key store is fatal and stops convert.
            throw new IllegalStateException("No keystore found for activation at " + OPT_TOMCAT_KEYSTORE_PATH);
        }

        Path certificatePath = fileSystem.getPath(CERTIFICATE_DIRECTORY)
                .resolve("MigratedTomcatCertificate.crt");

        copyTomcatCertificateWithKeyAndActivateIt(optTomcatKeyStore, certificatePath, activeCertSymlink);
    }

    private static void copyTomcatCertificateWithKeyAndActivateIt(
            Path keyStoreFile,
            Path certificatePath,
            Path activeCertSymlink) throws Exception {
        // Creates the certificate directory first because the output stream does not create parent
        // directories.
        createDirectories(certificatePath.getParent());

        copyTomcatCertificateWithKeyToTargetFile(keyStoreFile, certificatePath);

        // createSymbolicLink fails if anything already sits at the link path, so an old or
        // dangling link is deleted first.
        deleteIfExists(activeCertSymlink);
        createSymbolicLink(activeCertSymlink, certificatePath);
    }

    private static void copyTomcatCertificateWithKeyToTargetFile(Path keyStoreFile, Path certificateTargetPath)
            throws Exception {
        KeyStore keyStore = loadTomcatKeyStore(keyStoreFile);

        // LinkedHashSet keeps insertion order and drops duplicates, e.g. key store aliases [web,
        // tomcat] give the order [tomcat, web]. The set is never empty, because "tomcat" is always
        // tried even when the store lacks it.
        LinkedHashSet<String> aliases = new LinkedHashSet<>(List.of("tomcat"));
        aliases.addAll(Collections.list(keyStore.aliases()));

        // toList runs every attempt up front, so the failure message can report all aliases and
        // not just the first.
        List<KeyEntryOrError> entries = aliases.stream()
                .map(alias -> tryToGetKeyEntry(keyStore, alias))
                .toList();

        // Takes the first successful alias in the order above.
        KeyEntryOrError keyEntry = entries.stream()
                .filter(entry -> entry.error == null)
                .findFirst()
                .orElseThrow(() -> createNoKeyEntryFoundException(entries));

        writeAsPemToFile(keyEntry.privateKey, keyEntry.chain, certificateTargetPath);
    }

    private static KeyStore loadTomcatKeyStore(Path keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(LdapModuleKeyStoreMigration.KEYSTORE_TYPE);

        try (InputStream inputStream = newInputStream(keyStoreFile)) {
            keyStore.load(inputStream, DEFAULT_PASSWORD);
            return keyStore;
        }
    }

    private static KeyEntryOrError tryToGetKeyEntry(KeyStore keyStore, String alias) {
        try {
            PrivateKey key = getPrivateKey(keyStore, alias);
            List<X509Certificate> certificates = getCertificates(keyStore, alias);
            return new KeyEntryOrError(alias, key, certificates, null);
        } catch (Exception exception) {
            return new KeyEntryOrError(alias, null, null, exception);
        }
    }

    private static PrivateKey getPrivateKey(KeyStore keyStore, String alias) throws Exception {
        // The entry is read with the same default password as the store; KeyStore.getKey returns
        // null for an unknown alias, which fails the instanceof check below.
        Key key = keyStore.getKey(alias, DEFAULT_PASSWORD);
        if (!(key instanceof PrivateKey)) {
            throw new IllegalStateException("Tomcat keystore does not contain a private key for alias " + alias);
        }
        return (PrivateKey) key;
    }

    private static List<X509Certificate> getCertificates(KeyStore keyStore, String alias) throws KeyStoreException {
        Certificate[] certificates = keyStore.getCertificateChain(alias);
        // getCertificateChain returns null when the alias is not a key entry, so such aliases are
        // rejected here.
        if (certificates == null || certificates.length <= 0) {
            throw new IllegalStateException("Tomcat keystore does not contain certificates for alias " + alias);
        }
        // A single non-X.509 certificate anywhere in the chain rejects the whole alias.
        if (Arrays.stream(certificates).anyMatch(cert -> !(cert instanceof X509Certificate))) {
            throw new IllegalStateException("All tomcat certificate must be x509 certificates. " +
                    "But found: " + Arrays.asList(certificates));
        }

        return Arrays.stream(certificates)
                .map(X509Certificate.class::cast)
                .toList();
    }

    private static RuntimeException createNoKeyEntryFoundException(List<KeyEntryOrError> entries) {
        // Only called when every entry failed, so each entry has an error. Each becomes a line
        // such as alias 'tomcat' -> 'Tomcat keystore does not contain a private key for alias
        // tomcat'.
        String aliasErrors = entries.stream()
                .map(entry -> "alias '%s' -> '%s'".formatted(entry.alias(), entry.error().getMessage()))
                .collect(Collectors.joining("\n"));

        return new IllegalStateException(
                "Cannot find any valid key entry in the Tomcat keystore file.\n" + aliasErrors);
    }

    /**
     * Overwrites an existing file, writing the private key first and then the certificates in the
     * order the key store returned the chain.
     */
    private static void writeAsPemToFile(PrivateKey key, List<X509Certificate> certificates, Path destination) throws IOException {
        try (OutputStreamWriter writer = new OutputStreamWriter(newOutputStream(destination, CREATE, TRUNCATE_EXISTING));
             JcaPEMWriter jcaWriter = new JcaPEMWriter(writer)
        ) {
            jcaWriter.writeObject(key);

            for (Certificate certificate : certificates) {
                jcaWriter.writeObject(certificate);
            }
        }
    }

    /**
     * For a successful alias, privateKey and chain are set and error is null; for a failed one,
     * only alias and error are set.
     */
    private record KeyEntryOrError(
            String alias,
            PrivateKey privateKey,
            List<X509Certificate> chain,
            Exception error
    ) {
    }
}
