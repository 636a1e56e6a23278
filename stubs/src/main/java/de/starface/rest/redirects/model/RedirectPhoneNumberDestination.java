// Stand-in for the PBX core: a bean of the redirections of the PBX's REST API, as JSON.
package de.starface.rest.redirects.model;

public class RedirectPhoneNumberDestination {

    private String phoneNumber;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
