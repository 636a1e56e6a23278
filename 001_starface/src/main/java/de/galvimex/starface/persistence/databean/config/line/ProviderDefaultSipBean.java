/*
 * Holds the default SIP line settings of a provider as a serializable bean that extends
 * ProviderDefaultBean with text fields, a few flags, an id and a revision. Values are set and read
 * through plain accessors, and ContactHeader.get turns the stored contactheader text into one of
 * four modes. equals, hashCode and toString each take in the parent's result first and then the
 * fields declared here, so equality and hashing stay in step. The verified flag is protected so
 * that subclasses can read it directly.
 */
package de.galvimex.starface.persistence.databean.config.line;

import com.google.common.base.Enums;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class ProviderDefaultSipBean extends ProviderDefaultBean {
    private static final long serialVersionUID = 1L;

    // Werte für contactheader
    public enum ContactHeader {
        FirstNumber,
        TrunkNumber,
        UserName,
        Text;

        /**
         * Trims the input, turning null into an empty string, then looks up a constant whose name
         * matches exactly, case included; any miss falls back to FirstNumber. For example " Text "
         * gives Text, while "text", "" and null all give FirstNumber, so callers never receive
         * null.
         */
        public static ContactHeader get(String contactheader) {
            return Enums.getIfPresent(ContactHeader.class, StringUtils.trimToEmpty(contactheader)).or(ContactHeader.FirstNumber);
        }
    }

    /**
     * Starts at -1 until setProviderDefaultSipId assigns a real id; it takes part in equals and
     * hashCode.
     */
    private int providerDefaultSipId = -1;
    /**
     * The string fields start as empty strings, so their getters return non-null values unless a
     * setter is handed null.
     */
    private String accountcode           = "";
    private String canreinvite           = "";
    private String dtmfmode           = "";
    private String echonumber           = "";
    private String encryption           = "";
    private String formatincoming = "";
    private String formatoutgoing = "";
    private String formatdialednumber = "";
    private String lineconf        = "";
    private String mask          = "";
    private String nat                  = "";
    private String outboundproxy         = "";
    private String phonenumbertype     = "";
    private String port                = "";
    private String progressinband            = "";
    private String rtpholdtimeout      = "";
    private String rtptimeout          = "";
    private String transport           = "";
    /**
     * Raw text for the contact header mode; the setter does not pass it through ContactHeader.get,
     * so any text can be stored here and mapping to a constant happens only when get is called.
     */
    private String contactheader = "";
    private String contactheadervalue = "";
    private boolean usecontactheaderonallmessages = false;
    /**
     * Defaults to true, unlike usecontactheaderonallmessages and multilinenumberparse, which start
     * as false.
     */
    private boolean writeresolvedhost = true;
    private boolean multilinenumberparse;
    /**
     * Protected so that SipProviderBean.isValidated can read it without the getter; defaults to
     * true.
     */
    protected boolean verified      = true;
    private int revision;

    public boolean isWriteresolvedhost() {
        return writeresolvedhost;
    }

    public void setWriteresolvedhost(boolean writeresolvedhost) {
        this.writeresolvedhost = writeresolvedhost;
    }

    public int getProviderDefaultSipId() {
        return providerDefaultSipId;
    }

    public void setProviderDefaultSipId(int providerDefaultSipId) {
        this.providerDefaultSipId = providerDefaultSipId;
    }

    public String getContactheader() {
        return contactheader;
    }

    public void setContactheader(String contactheader) {
        this.contactheader = contactheader;
    }

    public String getContactheadervalue() {
        return contactheadervalue;
    }

    public void setContactheadervalue(String contactheadervalue) {
        this.contactheadervalue = contactheadervalue;
    }

    /**
     * Boxes the primitive field, so the returned Boolean is never null.
     */
    public Boolean getUsecontactheaderonallmessages() {
        return usecontactheaderonallmessages;
    }

    /**
     * The argument is unboxed into a primitive field, so passing null throws a
     * NullPointerException.
     */
    public void setUsecontactheaderonallmessages(Boolean usecontactheaderonallmessages) {
        this.usecontactheaderonallmessages = usecontactheaderonallmessages;
    }

    public String getAccountcode() {
        return accountcode;
    }

    public void setAccountcode(String accountcode) {
        this.accountcode = accountcode;
    }

    public String getCanreinvite() {
        return canreinvite;
    }

    public void setCanreinvite(String canreinvite) {
        this.canreinvite = canreinvite;
    }

    public String getDtmfmode() {
        return dtmfmode;
    }

    public void setDtmfmode(String dtmfmode) {
        this.dtmfmode = dtmfmode;
    }

    public String getEchonumber() {
        return echonumber;
    }

    public void setEchonumber(String echonumber) {
        this.echonumber = echonumber;
    }

    public String getEncryption() {
        return encryption;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public String getFormatincoming() {
        return formatincoming;
    }

    public void setFormatincoming(String formatincoming) {
        this.formatincoming = formatincoming;
    }

    public String getFormatoutgoing() {
        return formatoutgoing;
    }

    public void setFormatoutgoing(String formatoutgoing) {
        this.formatoutgoing = formatoutgoing;
    }

    public String getLineconf() {
        return lineconf;
    }

    public void setLineconf(String lineconf) {
        this.lineconf = lineconf;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getNat() {
        return nat;
    }

    public void setNat(String nat) {
        this.nat = nat;
    }

    public String getOutboundproxy() {
        return outboundproxy;
    }

    public void setOutboundproxy(String outboundproxy) {
        this.outboundproxy = outboundproxy;
    }

    public String getPhonenumbertype() {
        return phonenumbertype;
    }

    public void setPhonenumbertype(String phonenumbertype) {
        this.phonenumbertype = phonenumbertype;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getProgressinband() {
        return progressinband;
    }

    public void setProgressinband(String progressinband) {
        this.progressinband = progressinband;
    }

    public String getRtpholdtimeout() {
        return rtpholdtimeout;
    }

    public void setRtpholdtimeout(String rtpholdtimeout) {
        this.rtpholdtimeout = rtpholdtimeout;
    }

    public String getRtptimeout() {
        return rtptimeout;
    }

    public void setRtptimeout(String rtptimeout) {
        this.rtptimeout = rtptimeout;
    }

    public String getTransport() {
        return transport;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public boolean isMultilinenumberparse() {
        return multilinenumberparse;
    }

    public void setMultilinenumberparse(boolean multilinenumberparse) {
        this.multilinenumberparse = multilinenumberparse;
    }

    public int getRevision() {
        return revision;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public String getFormatdialednumber() {
        return this.formatdialednumber;
    }

    /**
     * Stores the argument into formatdialednumber; the parameter name differs from the field it
     * sets.
     */
    public void setFormatdialednumber(String outgoingformatcall) {
        this.formatdialednumber = outgoingformatcall;
    }

    public boolean isVerified() {
        return this.verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    /**
     * The instanceof test rejects null and accepts any ProviderDefaultSipBean, subclasses
     * included. The parent's equals must also hold, and then every field declared here is
     * compared, strings by their equals method, so two beans with null in the same string field
     * still match on that field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ProviderDefaultSipBean)) {
            return false;
        }
        ProviderDefaultSipBean that = (ProviderDefaultSipBean) o;
        return new EqualsBuilder()
            .appendSuper(super.equals(o))
            .append(providerDefaultSipId, that.providerDefaultSipId)
            .append(multilinenumberparse, that.multilinenumberparse)
            .append(revision, that.revision)
            .append(accountcode, that.accountcode)
            .append(canreinvite, that.canreinvite)
            .append(dtmfmode, that.dtmfmode)
            .append(echonumber, that.echonumber)
            .append(encryption, that.encryption)
                .append(formatdialednumber, that.formatdialednumber)
            .append(formatincoming, that.formatincoming)
            .append(formatoutgoing, that.formatoutgoing)
            .append(lineconf, that.lineconf)
            .append(mask, that.mask)
            .append(nat, that.nat)
            .append(outboundproxy, that.outboundproxy)
            .append(phonenumbertype, that.phonenumbertype)
            .append(port, that.port)
            .append(progressinband, that.progressinband)
            .append(rtpholdtimeout, that.rtpholdtimeout)
            .append(rtptimeout, that.rtptimeout)
            .append(transport, that.transport)
            .append(contactheader, that.contactheader)
            .append(contactheadervalue, that.contactheadervalue)
            .append(usecontactheaderonallmessages, that.usecontactheaderonallmessages)
            .append(verified, that.verified)
            .append(writeresolvedhost, that.writeresolvedhost)
            .isEquals();
    }

    /**
     * Uses the same fields as equals, so equal beans produce equal hash codes; the builder starts
     * at 17 and multiplies by 37 before each appended value. A field added to equals has to be
     * appended here as well, or equal beans could hash differently.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
            .appendSuper(super.hashCode())
            .append(providerDefaultSipId)
            .append(accountcode)
            .append(canreinvite)
            .append(dtmfmode)
            .append(echonumber)
            .append(encryption)
            .append(formatdialednumber)
            .append(formatincoming)
            .append(formatoutgoing)
            .append(lineconf)
            .append(mask)
            .append(nat)
            .append(outboundproxy)
            .append(phonenumbertype)
            .append(port)
            .append(progressinband)
            .append(rtpholdtimeout)
            .append(rtptimeout)
            .append(transport)
            .append(multilinenumberparse)
            .append(revision)
            .append(contactheader)
            .append(contactheadervalue)
            .append(usecontactheaderonallmessages)
            .append(writeresolvedhost)
            .append(verified)
            .toHashCode();
    }

    /**
     * Starts with the parent's toString output and then lists the fields by name;
     * writeresolvedhost is appended without a name, so it appears as a bare value at the end.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .appendSuper(super.toString())
                .append("providerDefaultSipId", providerDefaultSipId)
                .append("accountcode", accountcode)
                .append("canreinvite", canreinvite)
                .append("dtmfmode", dtmfmode)
                .append("echonumber", echonumber)
                .append("encryption", encryption)
                .append("formatincoming", formatincoming)
                .append("formatoutgoing", formatoutgoing)
                .append("lineconf", lineconf)
                .append("mask", mask)
                .append("nat", nat)
                .append("outboundproxy", outboundproxy)
                .append("phonenumbertype", phonenumbertype)
                .append("port", port)
                .append("progressinband", progressinband)
                .append("rtpholdtimeout", rtpholdtimeout)
                .append("rtptimeout", rtptimeout)
                .append("transport", transport)
                .append("multilinenumberparse", multilinenumberparse)
                .append("revision", revision)
                .append("verified", verified)
                .append("contactheader", contactheader)
                .append("contactheadervalue", contactheadervalue)
                .append("usecontactheaderonallmessages", usecontactheaderonallmessages)
                .append(writeresolvedhost)
                .toString();
    }
}
