// Stand-in for the PBX core: a bean of the users and phones of the PBX's REST API, as JSON.
package de.starface.rest.users.model;

public class PhoneAssignment {

    private Integer userId;
    private Integer phoneId;
    private Boolean active;
    private String phoneName;
    private Boolean isIFMC;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(Integer phoneId) {
        this.phoneId = phoneId;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getPhoneName() {
        return phoneName;
    }

    public void setPhoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public Boolean getIsIFMC() {
        return isIFMC;
    }

    public void setIsIFMC(Boolean isIFMC) {
        this.isIFMC = isIFMC;
    }
}
