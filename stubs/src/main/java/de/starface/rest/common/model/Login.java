// Stand-in for the PBX core: a bean of the REST login of the PBX, as JSON.
package de.starface.rest.common.model;

public class Login {

    private String nonce;
    private String secret;

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
