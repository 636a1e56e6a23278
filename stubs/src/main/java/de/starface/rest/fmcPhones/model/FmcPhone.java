// Stand-in for the PBX core: a bean of the iFMC phones of the PBX's REST API, as JSON.
package de.starface.rest.fmcPhones.model;

import java.util.List;

public class FmcPhone {

    private String id;
    private Integer telephoneId;
    private String number;
    private Integer delay;
    private Boolean active;
    private Boolean confirm;
    private List<TimeFrame> fmcSchedule;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getTelephoneId() {
        return telephoneId;
    }

    public void setTelephoneId(Integer telephoneId) {
        this.telephoneId = telephoneId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Integer getDelay() {
        return delay;
    }

    public void setDelay(Integer delay) {
        this.delay = delay;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Boolean getConfirm() {
        return confirm;
    }

    public void setConfirm(Boolean confirm) {
        this.confirm = confirm;
    }

    public List<TimeFrame> getFmcSchedule() {
        return fmcSchedule;
    }

    public void setFmcSchedule(List<TimeFrame> fmcSchedule) {
        this.fmcSchedule = fmcSchedule;
    }
}
