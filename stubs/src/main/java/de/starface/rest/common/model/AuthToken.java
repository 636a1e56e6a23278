// Stand-in for the PBX core: a bean of the REST login of the PBX, as JSON.
package de.starface.rest.common.model;

public class AuthToken {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
