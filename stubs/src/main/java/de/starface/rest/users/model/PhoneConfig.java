// Stand-in for the PBX core: a bean of the users and phones of the PBX's REST API, as JSON.
package de.starface.rest.users.model;

public class PhoneConfig {

    private Integer primaryPhoneId;
    private Integer displayNumberId;
    private Boolean callWaiting;
    private Boolean doNotDisturb;

    public Integer getPrimaryPhoneId() {
        return primaryPhoneId;
    }

    public void setPrimaryPhoneId(Integer primaryPhoneId) {
        this.primaryPhoneId = primaryPhoneId;
    }

    public Integer getDisplayNumberId() {
        return displayNumberId;
    }

    public void setDisplayNumberId(Integer displayNumberId) {
        this.displayNumberId = displayNumberId;
    }

    public Boolean getCallWaiting() {
        return callWaiting;
    }

    public void setCallWaiting(Boolean callWaiting) {
        this.callWaiting = callWaiting;
    }

    public Boolean getDoNotDisturb() {
        return doNotDisturb;
    }

    public void setDoNotDisturb(Boolean doNotDisturb) {
        this.doNotDisturb = doNotDisturb;
    }
}
