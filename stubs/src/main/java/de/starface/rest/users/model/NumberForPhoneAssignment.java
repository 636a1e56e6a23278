// Stand-in for the PBX core: a bean of the users and phones of the PBX's REST API, as JSON.
package de.starface.rest.users.model;

public class NumberForPhoneAssignment {

    private Integer phoneNumberId;
    private String phoneNumber;
    private Boolean active;

    public Integer getPhoneNumberId() {
        return phoneNumberId;
    }

    public void setPhoneNumberId(Integer phoneNumberId) {
        this.phoneNumberId = phoneNumberId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
