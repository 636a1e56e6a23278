/*
 * Serializable bean describing one call for a call list: its resolution, its start, ring and end
 * times, its duration, optional voicemail and fax ids, and the account, name and number of both
 * the caller and the callee. It has no logic beyond getters and setters, and it holds nothing
 * beyond what callers set.
 */
package de.galvimex.starface.persistence.connector.cdr;

import java.io.Serializable;

public class CallList implements Serializable {

    /**
     * Fixed version id, so serialized instances stay readable as long as the field layout remains
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive int, so an unset id reads as 0 rather than null.
     */
    private int id;
    private CallResolution resolution;
    private long startTime;
    private long ringTime;
    private long endTime;
    private int duration;
    /**
     * Integer wrappers, unlike the primitive id, allow null to mean "no voicemail" or "no fax".
     */
    private Integer voiceMailId;
    private Integer faxId;

    /**
     * The underscore field names carry through to the accessor names, so bean-based mappers see
     * properties such as caller_accountid.
     */
    private Integer caller_accountid;
    private String caller_name;
    private String caller_phonenumber;

    /**
     * Callee fields mirror the caller fields and are also nullable, since the account id is an
     * Integer.
     */
    private Integer callee_accountid;
    private String callee_name;
    private String callee_phonenumber;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public CallResolution getResolution() {
        return resolution;
    }

    public void setResolution(CallResolution resolution) {
        this.resolution = resolution;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getRingTime() {
        return ringTime;
    }

    public void setRingTime(long ringTime) {
        this.ringTime = ringTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Integer getVoiceMailId() {
        return voiceMailId;
    }

    public void setVoiceMailId(Integer voiceMailId) {
        this.voiceMailId = voiceMailId;
    }

    public Integer getFaxId() {
        return faxId;
    }

    public void setFaxId(Integer faxId) {
        this.faxId = faxId;
    }

    /**
     * Returns null when no caller account was set, so unboxing it into an int throws
     * NullPointerException.
     */
    public Integer getCaller_accountid() {
        return caller_accountid;
    }

    public void setCaller_accountid(Integer caller_accountid) {
        this.caller_accountid = caller_accountid;
    }

    public String getCaller_name() {
        return caller_name;
    }

    public void setCaller_name(String caller_name) {
        this.caller_name = caller_name;
    }

    public String getCaller_phonenumber() {
        return caller_phonenumber;
    }

    public void setCaller_phonenumber(String caller_phonenumber) {
        this.caller_phonenumber = caller_phonenumber;
    }

    public Integer getCallee_accountid() {
        return callee_accountid;
    }

    public void setCallee_accountid(Integer callee_accountid) {
        this.callee_accountid = callee_accountid;
    }

    public String getCallee_name() {
        return callee_name;
    }

    public void setCallee_name(String callee_name) {
        this.callee_name = callee_name;
    }

    public String getCallee_phonenumber() {
        return callee_phonenumber;
    }

    public void setCallee_phonenumber(String callee_phonenumber) {
        this.callee_phonenumber = callee_phonenumber;
    }
}
