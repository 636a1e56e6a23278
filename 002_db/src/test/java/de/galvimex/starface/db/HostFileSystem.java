package de.galvimex.starface.db;

import de.galvimex.starface.db.v236.AsteriskOldSymlinkMigration;
import de.galvimex.starface.db.v236.LdapModuleKeyStoreMigration;
import de.galvimex.starface.db.v236.ServerCertificateActivationMigration;
import de.galvimex.starface.db.v236.SiptrunkDirectoryStructureMigration;

import com.google.common.jimfs.Configuration;
import com.google.common.jimfs.Jimfs;

import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * An in-memory unix file system with what the version 236 migrations find on a PBX: the trust store
 * of the old LDAP module with the certificate "my ca", the certificates of siptrunk provider 17,
 * two links among Asterisk's trusted CAs (one into /var/starface/trustedcas) and Tomcat's key store.
 */
public final class HostFileSystem {

    private HostFileSystem() {
    }

    public static FileSystem create() throws Exception {
        FileSystem fs = Jimfs.newFileSystem(Configuration.unix());
        KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        X500Name name = new X500Name("CN=pbx");
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));

        KeyStore trustStore = KeyStore.getInstance("jks");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("my ca", certificate);
        store(trustStore, fs.getPath(LdapModuleKeyStoreMigration.LDAP_TRUST_STORE_FILE));
        KeyStore keyStore = KeyStore.getInstance("jks");
        keyStore.load(null, null);
        keyStore.setKeyEntry("tomcat", keyPair.getPrivate(), "changeit".toCharArray(), new Certificate[] {certificate});
        store(keyStore, fs.getPath(ServerCertificateActivationMigration.OPT_TOMCAT_KEYSTORE_PATH));

        Path provider = Files.createDirectories(fs.getPath(SiptrunkDirectoryStructureMigration.SIPTRUNK_OLD_DIR, "17"));
        Files.writeString(provider.resolve("a.pem"), "A\n");
        Files.writeString(provider.resolve("b.pem"), "B\n");
        Path asteriskTrust = Files.createDirectories(fs.getPath(AsteriskOldSymlinkMigration.ASTERISK_TRUST_DIR));
        Files.createSymbolicLink(asteriskTrust.resolve("old.pem"), fs.getPath("/var/starface/trustedcas/old.pem"));
        Files.createSymbolicLink(asteriskTrust.resolve("own.pem"), fs.getPath("/etc/ssl/own.pem"));
        return fs;
    }

    private static void store(KeyStore keyStore, Path path) throws Exception {
        Files.createDirectories(path.getParent());
        try (OutputStream out = Files.newOutputStream(path)) {
            keyStore.store(out, "changeit".toCharArray());
        }
    }
}
