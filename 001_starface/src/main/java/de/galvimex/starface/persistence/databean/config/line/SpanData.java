/*
 * Carries the settings of one span of a digital interface card: slot, driver, group, connection
 * type, channel data and bus location. The constructor and the field initializers give every text
 * field an empty string except vendorid, and set groupnumber to -1. Everything else is a plain
 * getter and setter pair with no checks. There is no equals or hashCode override, so two instances
 * are equal only when they are the same object.
 */
package de.galvimex.starface.persistence.databean.config.line;

/**
 * Spandata für das digitale Interface.
 *
 */
public class SpanData {

    /*
     * wird vom Treiber vorgegeben
     */
    private int cardslot;

    // Resourcebus Gruppennummer
    private int groupnumber;

    // Position in der Auflistung
    private int listingPosition;

    // Treiber für die interne Verarbeitung
    private String carddriver;

    /*
     * -1 = Anlagenanschluss
     * 0 = port frei
     * 1= Mehgeräteanschluss
     */
    private int slotcount;

    /**
     * Set to an empty string by the constructor, like carddriver and zapataconf.
     */
    private String wirename;

    private String zapataconf;

    /**
     * The constructor sets 0 here; nothing in this class limits which values it may take.
     */
    private int connectiontype;

    private int lineconfigurationid;

    /*
     * nur für Anlagenanschlüsse
     */
    private String exten = "";

    /*
     * nur für Anlagenanschlüsse
     */
    private int channels;


    /**
     * The only text field that has no default, so getVendorid returns null until setVendorid is
     * called.
     */
    private String vendorid;

    /**
     * Unlike the fields filled by the constructor, these text fields get their empty-string
     * defaults from their initializers.
     */
    private String startmode = "";
    private int             order;
    private int echocancel;
    private boolean noscreening;
    private String numprefix = "";
    private String busSlot = "";
    /**
     * Defaults to DeviceBusType.PCI until another bus type is set.
     */
    private DeviceBusType busType = DeviceBusType.PCI;

    /**
     * @return the echocancel
     */
    public int getEchocancel() {
        return echocancel;
    }

    /**
     * @param _echocancel
     *          the echocancel to set
     */
    public void setEchocancel(final int _echocancel) {
        this.echocancel = _echocancel;
    }

    /**
     * @return the order
     */
    public final int getOrder() {
        return order;
    }

    /**
     * @param _order
     *          the order to set
     */
    public final void setOrder(final int _order) {
        this.order = _order;
    }

    public String getVendorid() {
        return vendorid;
    }

    public void setVendorid(String _vendorid) {
        this.vendorid = _vendorid;
    }

    /**
     * Sets the defaults not given at the declarations: groupnumber starts at -1 while the other
     * numbers start at 0, and carddriver, wirename and zapataconf become empty strings so their
     * getters do not return null before a setter runs.
     */
    public SpanData() {
        cardslot = 0;
        groupnumber      = -1;
        listingPosition = 0;
        carddriver = "";
        slotcount      = 0;
        wirename    = "";
        zapataconf = "";
        connectiontype = 0;
    }

    public String getCarddriver() {
        return carddriver;
    }

    public void setCarddriver(String carddriver) {
        this.carddriver = carddriver;
    }

    public int getCardslot() {
        return cardslot;
    }

    public void setCardslot(int cardslot) {
        this.cardslot = cardslot;
    }

    public int getConnectiontype() {
        return connectiontype;
    }

    public void setConnectiontype(int connectiontype) {
        this.connectiontype = connectiontype;
    }

    public int getGroupnumber() {
        return groupnumber;
    }

    public void setGroupnumber(int groupnumber) {
        this.groupnumber = groupnumber;
    }

    /**
     * The getter spells the property with a lower-case l, while the matching setter is
     * setListingPosition.
     */
    public int getlistingPosition() {
        return listingPosition;
    }

    public void setListingPosition(int listingPosition) {
        this.listingPosition = listingPosition;
    }

    public int getSlotcount() {
        return slotcount;
    }

    public void setSlotcount(int slotcount) {
        this.slotcount = slotcount;
    }

    public String getWirename() {
        return wirename;
    }

    public void setWirename(String wirename) {
        this.wirename = wirename;
    }

    public String getZapataconf() {
        return zapataconf;
    }

    public void setZapataconf(String zapataconf) {
        this.zapataconf = zapataconf;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public String getExten() {
        return exten;
    }

    public void setExten(String exten) {
        this.exten = exten;
    }

    public int getLineconfigurationid() {
        return lineconfigurationid;
    }

    public void setLineconfigurationid(int lineconfigurationid) {
        this.lineconfigurationid = lineconfigurationid;
    }

    /**
     * Declared final, like the order accessors, so subclasses cannot change how startmode is read
     * or written.
     */
    public final String getStartmode() {
        return startmode;
    }

    public final void setStartmode(String startmode) {
        this.startmode = startmode;
    }

    public boolean isNoscreening() {
        return noscreening;
    }

    public void setNoscreening(boolean noscreening) {
        this.noscreening = noscreening;
    }

    public String getNumprefix() {
        return numprefix;
    }

    public void setNumprefix(String numprefix) {
        this.numprefix = numprefix;
    }

    public String getBusSlot() {
        return busSlot;
    }

    public void setBusSlot(String busSlot) {
        this.busSlot = busSlot;
    }

    public DeviceBusType getBusType() {
        return busType;
    }

    public void setBusType(DeviceBusType busType) {
        this.busType = busType;
    }
}
