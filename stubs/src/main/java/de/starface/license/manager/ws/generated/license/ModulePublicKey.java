// Stand-in for the PBX core: a module vendor's public key as the licence server sends it.
package de.starface.license.manager.ws.generated.license;

/**
 * publicKey is the path of a file that holds the Base64 of the X.509 encoded key.
 */
public class ModulePublicKey {

    private final long id;
    private final String publicKey;
    private final String algorithm;
    private final boolean revoked;
    private final long lastModified;

    public ModulePublicKey(long id, String publicKey, String algorithm, boolean revoked, long lastModified) {
        this.id = id;
        this.publicKey = publicKey;
        this.algorithm = algorithm;
        this.revoked = revoked;
        this.lastModified = lastModified;
    }

    public long getId() {
        return id;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public boolean isRevoked() {
        return revoked;
    }

    public long getLastModified() {
        return lastModified;
    }
}
