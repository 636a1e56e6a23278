/*
 * Holds the settings for one driver configuration entry. These are card number and type, port,
 * group number and name, echo cancellation, number prefix, screening and country data, plus the id
 * of the line configuration the entry belongs to. Values are only stored and returned, and no
 * setter validates or converts them. JumperConfig collects these entries in its portmapping list.
 */
package de.galvimex.starface.persistence.databean.config.line;

import de.starface.ch.processing.model.data.CountryInformation;

public class DriverConfEntry {

    /**
     * Stays null until setCountryInf is called, so readers must handle a missing country.
     */
    private CountryInformation countryInf;

    private boolean noScreening;

    /**
     * Starts as an empty string rather than null, but a setter call with null replaces that.
     */
    private String numPrefix = "";

    private String groupName = "";

    private boolean mode;

    private int cardNumber;

    private int lineConfigId;

    private int echocancel;

    private int groupNumber;

    private boolean ptp;

    private int port;

    /**
     * Empty string by default, like numPrefix and groupName.
     */
    private String cardtype = "";

    /**
     * The group, card, echo-cancel, group-name, mode, port and ptp accessors are final, so
     * subclasses cannot change how these values are read or written; the cardtype, country,
     * screening, prefix and line-config accessors can be overridden.
     */
    public final int getGroupNumber() {
        return groupNumber;
    }

    public final void setGroupNumber(int number) {
        groupNumber = number;
    }

    public final int getCardNumber() {
        return cardNumber;
    }

    public final void setCardNumber(int number) {
        cardNumber = number;
    }

    public final int getEchocancel() {
        return echocancel;
    }

    public final void setEchocancel(int echocancel) {
        this.echocancel = echocancel;
    }

    public final String getGroupName() {
        return groupName;
    }

    public final void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public final boolean isMode() {
        return mode;
    }

    public final void setMode(boolean mode) {
        this.mode = mode;
    }

    public final int getPort() {
        return port;
    }

    public final void setPort(int port) {
        this.port = port;
    }

    public final boolean isPtp() {
        return ptp;
    }

    public final void setPtp(boolean ptp) {
        this.ptp = ptp;
    }

    public String getCardtype() {
        return cardtype;
    }

    public void setCardtype(String cardtype) {
        this.cardtype = cardtype;
    }

    public CountryInformation getCountryInf() {
        return countryInf;
    }

    public void setCountryInf(CountryInformation countryInf) {
        this.countryInf = countryInf;
    }

    public boolean isNoScreening() {
        return noScreening;
    }

    public void setNoScreening(boolean noScreening) {
        this.noScreening = noScreening;
    }

    public String getNumPrefix() {
        return numPrefix;
    }

    public void setNumPrefix(String numPrefix) {
        this.numPrefix = numPrefix;
    }

    public int getLineConfigId() {
        return lineConfigId;
    }

    public void setLineConfigId(int lineConfigId) {
        this.lineConfigId = lineConfigId;
    }

}
