/*
 * Describes one configured line: its id, wire name, connection type, zapata configuration, card
 * driver and channel, group, user name, domain, provider and display position. equals and hashCode
 * both use all twelve of these fields, so beans compare by value. getKey exposes the id for
 * KeyList filtering. isInternalLine classifies the line from its zapataConf text alone.
 */
package de.galvimex.starface.persistence.databean.config.line;

import de.galvimex.starface.helpers.KeyList;
import de.galvimex.starface.util.Positionable;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class LineConfigurationBean implements Serializable, Positionable, KeyList.KeyFilter<Integer> {

    private static final long serialVersionUID = 1L;

    private int connectionType;

    /**
     * Holds -1 until setId assigns a value, and getKey returns this same number.
     */
    private int id = -1;

    private String wireName = "";

    private String zapataConf = "";

    /**
     * Also starts at -1, unlike the other int fields, which start at 0.
     */
    private int groupNumber = -1;

    private String carddriver = "";

    private int channel;

    private String username = "";

    private int xid;

    private int position;

    private String fromdomain = "";

    private int providerid;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LineConfigurationBean)) {
            return false;
        }
        LineConfigurationBean lb = (LineConfigurationBean) obj;
        return this.id == lb.id
                && StringUtils.equals(this.wireName, lb.wireName)
                && StringUtils.equals(this.zapataConf, lb.zapataConf)
                && this.connectionType == lb.connectionType
                && this.groupNumber == lb.groupNumber
                && StringUtils.equals(this.carddriver, lb.carddriver)
                && this.channel == lb.channel
                && StringUtils.equals(this.username, lb.username)
                && this.xid == lb.xid
                && this.position == lb.position
                && StringUtils.equals(this.fromdomain, lb.fromdomain)
                && this.providerid == lb.providerid;
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                this.id,
                this.wireName,
                this.zapataConf,
                this.connectionType,
                this.groupNumber,
                this.carddriver,
                this.channel,
                this.username,
                this.xid,
                this.position,
                this.fromdomain,
                this.providerid);
    }

    /**
     * Matches zapataConf case-insensitively against "FXO" and "NT". For example, "fxo" or "Nt"
     * yield true, while any other text or null yields false.
     */
    public boolean isInternalLine() {
        return StringUtils.equalsIgnoreCase("FXO", this.zapataConf)
                || StringUtils.equalsIgnoreCase("NT", this.zapataConf);
    }

    public final int getPosition() {
        return position;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public int getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(int groupNumber) {
        this.groupNumber = groupNumber;
    }

    /**
     * @return the id
     */
    public int getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the wireName
     */
    public String getWireName() {
        return wireName;
    }

    /**
     * @param wireName
     *            the wireName to set
     */
    public void setWireName(String wireName) {
        this.wireName = wireName;
    }

    /**
     * @return the zapataConf
     */
    public String getZapataConf() {
        return zapataConf;
    }

    /**
     * @param zapataConf
     *            the zapataConf to set
     */
    public void setZapataConf(String zapataConf) {
        this.zapataConf = zapataConf;
    }

    public final int getXid() {
        return xid;
    }

    public final void setXid(int xid) {
        this.xid = xid;
    }

    public final String getCarddriver() {
        return carddriver;
    }

    public final void setCarddriver(String carddriver) {
        this.carddriver = carddriver;
    }

    public final int getChannel() {
        return channel;
    }

    public final void setChannel(int channel) {
        this.channel = channel;
    }

    public final String getUsername() {
        return username;
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    public String getFromdomain() {
        return fromdomain;
    }

    public void setFromdomain(String fromdomain) {
        this.fromdomain = fromdomain;
    }

    public int getProviderid() {
        return providerid;
    }

    public void setProviderid(int providerid) {
        this.providerid = providerid;
    }

    @Override
    public Integer getKey() {
        return this.id;
    }

}
