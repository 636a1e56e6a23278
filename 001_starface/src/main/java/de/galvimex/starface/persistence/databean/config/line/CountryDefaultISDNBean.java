package de.galvimex.starface.persistence.databean.config.line;

import java.io.Serializable;

/**
 * Per-country default values for ISDN and line settings, kept as a serializable bean. Most values
 * are held as strings, even those that look numeric or boolean, and are passed through unchanged.
 */
public class CountryDefaultISDNBean implements Serializable {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = -1250162017459965418L;

    /**
     * A fresh bean has id 0 until one is set.
     */
    private int               id                                    = 0;
    /**
     * Every string field below starts as "" except the two replacement fields. A freshly built
     * bean therefore returns non-null strings from those getters. The plain setters store whatever
     * they are given, null included, so that only lasts until a setter is called with null.
     */
    private String            nationalcode                          = "";
    private String            countrycode                           = "";
    private String            opermode                              = "";
    private String            isdnstandard                          = "";

    private String            loadzone                              = "";
    private String            defaultzone                           = "";
    private String            indication                            = "";
    private String            sirrixnumbertype                      = "";
    private String            sirrixadditionalparams                = "";
    private String            dahdipridialplan                      = "";
    private String            dahdiprilocaldialplan                 = "";
    private String            dahdiadditionalparams                 = "";
    private String            lineconf                              = "";
    /**
     * These two fields start as null, not "". Callers must handle null here, even on a freshly
     * built bean.
     */
    private String            countrycodereplacement                = null;
    private String            areacodereplacement                   = null;
    /**
     * This flag and opendialingplan both start as true. Every other boolean in the bean starts as
     * false.
     */
    private boolean           noscreeningallowed                    = true;
    private String            formatoutgoing                        = "";
    private String            formatincoming                        = "";
    private boolean           opendialingplan                       = true;
    private String            areacoderegex                         = "";
    private String            usedistinctiveringdetection           = "";
    private String            distinctiveringaftercid               = "";
    private String            usecallerid                           = "";
    private String            cidsignalling                         = "";
    private String            cidstart                              = "";
    private String            hidecallerid                          = "";
    private String            callwaiting                           = "";
    private String            rxgain                                = "";
    private String            txgain                                = "";
    private String            busydetect                            = "";
    private String            busycount                             = "";
    private String            busypattern                           = "";
    private String            answeronpolarityswitch                = "";
    private String            hanguponpolarityswitch                = "";
    private String            ringtimeout                           = "";
    private String            pulsedial                             = "";
    private String            nationalprefix                        = "";
    private String            internationalprefix                   = "";
    private String            pointtopointnumberformat              = "";
    private String            pointtomultipointnumberformat         = "";
    /**
     * The setter turns null into "", so the only way to clear this value is to store an empty
     * pattern.
     */
    private String            npRegex                               = "";
    /**
     * Starts as false and is only changed through setOpTc.
     */
    private boolean           opTc                                  = false;

    /**
     * @return the id
     */
    public int getId() {
        return this.id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * @return the nationalcode
     */
    public String getNationalcode() {
        return this.nationalcode;
    }

    /**
     * @param nationalcode the nationalcode to set
     */
    public void setNationalcode(String nationalcode) {
        this.nationalcode = nationalcode;
    }

    /**
     * @return the countrycode
     */
    public String getCountrycode() {
        return this.countrycode;
    }

    /**
     * @param countrycode the countrycode to set
     */
    public void setCountrycode(String countrycode) {
        this.countrycode = countrycode;
    }

    /**
     * @return the opermode
     */
    public String getOpermode() {
        return this.opermode;
    }

    /**
     * @param opermode the opermode to set
     */
    public void setOpermode(String opermode) {
        this.opermode = opermode;
    }

    /**
     * @return the isdnstandard
     */
    public String getIsdnstandard() {
        return this.isdnstandard;
    }

    /**
     * @param isdnstandard the isdnstandard to set
     */
    public void setIsdnstandard(String isdnstandard) {
        this.isdnstandard = isdnstandard;
    }

    /**
     * @return the loadzone
     */
    public String getLoadzone() {
        return this.loadzone;
    }

    /**
     * @param loadzone the loadzone to set
     */
    public void setLoadzone(String loadzone) {
        this.loadzone = loadzone;
    }

    /**
     * @return the defaultzone
     */
    public String getDefaultzone() {
        return this.defaultzone;
    }

    /**
     * @param defaultzone the defaultzone to set
     */
    public void setDefaultzone(String defaultzone) {
        this.defaultzone = defaultzone;
    }

    /**
     * @return the indication
     */
    public String getIndication() {
        return this.indication;
    }

    /**
     * @param indication the indication to set
     */
    public void setIndication(String indication) {
        this.indication = indication;
    }

    /**
     * @return the sirrixnumbertype
     */
    public String getSirrixnumbertype() {
        return this.sirrixnumbertype;
    }

    /**
     * @param sirrixnumbertype the sirrixnumbertype to set
     */
    public void setSirrixnumbertype(String sirrixnumbertype) {
        this.sirrixnumbertype = sirrixnumbertype;
    }

    /**
     * @return the sirrixadditionalparams
     */
    public String getSirrixadditionalparams() {
        return this.sirrixadditionalparams;
    }

    /**
     * @param sirrixadditionalparams the sirrixadditionalparams to set
     */
    public void setSirrixadditionalparams(String sirrixadditionalparams) {
        this.sirrixadditionalparams = sirrixadditionalparams;
    }

    /**
     * @return the dahdipridialplan
     */
    public String getDahdipridialplan() {
        return this.dahdipridialplan;
    }

    /**
     * @param dahdipridialplan the dahdipridialplan to set
     */
    public void setDahdipridialplan(String dahdipridialplan) {
        this.dahdipridialplan = dahdipridialplan;
    }

    /**
     * @return the dahdiprilocaldialplan
     */
    public String getDahdiprilocaldialplan() {
        return this.dahdiprilocaldialplan;
    }

    /**
     * @param dahdiprilocaldialplan the dahdiprilocaldialplan to set
     */
    public void setDahdiprilocaldialplan(String dahdiprilocaldialplan) {
        this.dahdiprilocaldialplan = dahdiprilocaldialplan;
    }

    /**
     * @return the dahdiadditionalparams
     */
    public String getDahdiadditionalparams() {
        return this.dahdiadditionalparams;
    }

    /**
     * @param dahdiadditionalparams the dahdiadditionalparams to set
     */
    public void setDahdiadditionalparams(String dahdiadditionalparams) {
        this.dahdiadditionalparams = dahdiadditionalparams;
    }

    /**
     * @return the lineconf
     */
    public String getLineconf() {
        return this.lineconf;
    }

    /**
     * @param lineconf the lineconf to set
     */
    public void setLineconf(String lineconf) {
        this.lineconf = lineconf;
    }

    /**
     * @return the countrycodereplacement
     */
    public String getCountrycodereplacement() {
        return this.countrycodereplacement;
    }

    /**
     * @param countrycodereplacement the countrycodereplacement to set
     */
    public void setCountrycodereplacement(String countrycodereplacement) {
        this.countrycodereplacement = countrycodereplacement;
    }

    /**
     * @return the areacodereplacement
     */
    public String getAreacodereplacement() {
        return this.areacodereplacement;
    }

    /**
     * @param areacodereplacement the areacodereplacement to set
     */
    public void setAreacodereplacement(String areacodereplacement) {
        this.areacodereplacement = areacodereplacement;
    }

    /**
     * @return the noscreeningallowed
     */
    public boolean isNoscreeningallowed() {
        return this.noscreeningallowed;
    }

    /**
     * @param noscreeningallowed the noscreeningallowed to set
     */
    public void setNoscreeningallowed(boolean noscreeningallowed) {
        this.noscreeningallowed = noscreeningallowed;
    }

    /**
     * @return the formatoutgoing
     */
    public String getFormatoutgoing() {
        return this.formatoutgoing;
    }

    /**
     * @param formatoutgoing the formatoutgoing to set
     */
    public void setFormatoutgoing(String formatoutgoing) {
        this.formatoutgoing = formatoutgoing;
    }

    /**
     * @return the formatincoming
     */
    public String getFormatincoming() {
        return this.formatincoming;
    }

    /**
     * @param formatincoming the formatincoming to set
     */
    public void setFormatincoming(String formatincoming) {
        this.formatincoming = formatincoming;
    }

    /**
     * @return the opendialingplan
     */
    public boolean isOpendialingplan() {
        return this.opendialingplan;
    }

    /**
     * @param opendialingplan the opendialingplan to set
     */
    public void setOpendialingplan(boolean opendialingplan) {
        this.opendialingplan = opendialingplan;
    }

    /**
     * @return the areacoderegex
     */
    public String getAreacoderegex() {
        return this.areacoderegex;
    }

    /**
     * @param areacoderegex the areacoderegex to set
     */
    public void setAreacoderegex(String areacoderegex) {
        this.areacoderegex = areacoderegex;
    }

    /**
     * @return the usedistinctiveringdetection
     */
    public String getUsedistinctiveringdetection() {
        return this.usedistinctiveringdetection;
    }

    /**
     * @param usedistinctiveringdetection the usedistinctiveringdetection to set
     */
    public void setUsedistinctiveringdetection(String usedistinctiveringdetection) {
        this.usedistinctiveringdetection = usedistinctiveringdetection;
    }

    /**
     * @return the distinctiveringaftercid
     */
    public String getDistinctiveringaftercid() {
        return this.distinctiveringaftercid;
    }

    /**
     * @param distinctiveringaftercid the distinctiveringaftercid to set
     */
    public void setDistinctiveringaftercid(String distinctiveringaftercid) {
        this.distinctiveringaftercid = distinctiveringaftercid;
    }

    /**
     * @return the usecallerid
     */
    public String getUsecallerid() {
        return this.usecallerid;
    }

    /**
     * @param usecallerid the usecallerid to set
     */
    public void setUsecallerid(String usecallerid) {
        this.usecallerid = usecallerid;
    }

    /**
     * @return the cidsignalling
     */
    public String getCidsignalling() {
        return this.cidsignalling;
    }

    /**
     * @param cidsignalling the cidsignalling to set
     */
    public void setCidsignalling(String cidsignalling) {
        this.cidsignalling = cidsignalling;
    }

    /**
     * @return the cidstart
     */
    public String getCidstart() {
        return this.cidstart;
    }

    /**
     * @param cidstart the cidstart to set
     */
    public void setCidstart(String cidstart) {
        this.cidstart = cidstart;
    }

    /**
     * @return the hidecallerid
     */
    public String getHidecallerid() {
        return this.hidecallerid;
    }

    /**
     * @param hidecallerid the hidecallerid to set
     */
    public void setHidecallerid(String hidecallerid) {
        this.hidecallerid = hidecallerid;
    }

    /**
     * @return the callwaiting
     */
    public String getCallwaiting() {
        return this.callwaiting;
    }

    /**
     * @param callwaiting the callwaiting to set
     */
    public void setCallwaiting(String callwaiting) {
        this.callwaiting = callwaiting;
    }

    /**
     * @return the rxgain
     */
    public String getRxgain() {
        return this.rxgain;
    }

    /**
     * @param rxgain the rxgain to set
     */
    public void setRxgain(String rxgain) {
        this.rxgain = rxgain;
    }

    /**
     * @return the txgain
     */
    public String getTxgain() {
        return this.txgain;
    }

    /**
     * @param txgain the txgain to set
     */
    public void setTxgain(String txgain) {
        this.txgain = txgain;
    }

    /**
     * @return the busydetect
     */
    public String getBusydetect() {
        return this.busydetect;
    }

    /**
     * @param busydetect the busydetect to set
     */
    public void setBusydetect(String busydetect) {
        this.busydetect = busydetect;
    }

    /**
     * @return the busycount
     */
    public String getBusycount() {
        return this.busycount;
    }

    /**
     * @param busycount the busycount to set
     */
    public void setBusycount(String busycount) {
        this.busycount = busycount;
    }

    /**
     * @return the busypattern
     */
    public String getBusypattern() {
        return this.busypattern;
    }

    /**
     * @param busypattern the busypattern to set
     */
    public void setBusypattern(String busypattern) {
        this.busypattern = busypattern;
    }

    /**
     * @return the answeronpolarityswitch
     */
    public String getAnsweronpolarityswitch() {
        return this.answeronpolarityswitch;
    }

    /**
     * @param answeronpolarityswitch the answeronpolarityswitch to set
     */
    public void setAnsweronpolarityswitch(String answeronpolarityswitch) {
        this.answeronpolarityswitch = answeronpolarityswitch;
    }

    /**
     * @return the hanguponpolarityswitch
     */
    public String getHanguponpolarityswitch() {
        return this.hanguponpolarityswitch;
    }

    /**
     * @param hanguponpolarityswitch the hanguponpolarityswitch to set
     */
    public void setHanguponpolarityswitch(String hanguponpolarityswitch) {
        this.hanguponpolarityswitch = hanguponpolarityswitch;
    }

    /**
     * @return the ringtimeout
     */
    public String getRingtimeout() {
        return this.ringtimeout;
    }

    /**
     * @param ringtimeout the ringtimeout to set
     */
    public void setRingtimeout(String ringtimeout) {
        this.ringtimeout = ringtimeout;
    }

    /**
     * @return the pulsedial
     */
    public String getPulsedial() {
        return this.pulsedial;
    }

    /**
     * @param pulsedial the pulsedial to set
     */
    public void setPulsedial(String pulsedial) {
        this.pulsedial = pulsedial;
    }

    /**
     * @return the nationalprefix
     */
    public String getNationalprefix() {
        return this.nationalprefix;
    }

    /**
     * @param nationalprefix the nationalprefix to set
     */
    public void setNationalprefix(String nationalprefix) {
        this.nationalprefix = nationalprefix;
    }

    /**
     * @return the internationalprefix
     */
    public String getInternationalprefix() {
        return this.internationalprefix;
    }

    /**
     * @param internationalprefix the internationalprefix to set
     */
    public void setInternationalprefix(String internationalprefix) {
        // A null argument keeps the current prefix instead of clearing it. "00" is filled in only
        // when the stored prefix is itself null. On a fresh bean the stored value is "", so
        // setInternationalprefix(null) leaves "" in place.
        if (internationalprefix == null) {
            if (this.internationalprefix == null) {
                this.internationalprefix = "00";
            }
        } else {
            // Any non-null value, including "", replaces the stored prefix as given.
            this.internationalprefix = internationalprefix;
        }
    }

    /**
     * @return the pointtomultipointnumberformat
     */
    public String getPointtomultipointnumberformat() {
        return this.pointtomultipointnumberformat;
    }

    /**
     * @param pointtomultipointnumberformat the pointtomultipointnumberformat to set
     */
    public void setPointtomultipointnumberformat(String pointtomultipointnumberformat) {
        this.pointtomultipointnumberformat = pointtomultipointnumberformat;
    }

    /**
     * @return the pointtopointnumberformat
     */
    public String getPointtopointnumberformat() {
        return this.pointtopointnumberformat;
    }

    /**
     * @param pointtopointnumberformat the pointtopointnumberformat to set
     */
    public void setPointtopointnumberformat(String pointtopointnumberformat) {
        this.pointtopointnumberformat = pointtopointnumberformat;
    }

    /**
     * Returns "" rather than null whenever the value was last set through setNpRegex(null).
     */
    public String getNpRegex() {
        return this.npRegex;
    }

    public void setNpRegex(String npRegex) {
        // Null is normalised to "", so this setter never stores null.
        if (npRegex == null) {
            this.npRegex = "";
        } else {
            this.npRegex = npRegex;
        }
    }

    public boolean isOpTc() {
        return this.opTc;
    }

    public void setOpTc(boolean opTc) {
        this.opTc = opTc;
    }

    @Override
    public String toString() {
        // Lists every field in declaration order. The two replacement fields print as "null" while
        // unset. opTc is written without the space after "=" that the other entries have.
        return "CountryDefaultISDNBean=[ id= " + this.id + ", nationalcode= " + this.nationalcode + ", countrycode= "
                + this.countrycode + ", opermode= " + this.opermode + ", isdnstandard= " + this.isdnstandard + ", loadzone= "
                + this.loadzone + ", defaultzone= " + this.defaultzone + ", indication= " + this.indication + ", sirrixnumbertype= "
                + this.sirrixnumbertype + ", sirrixadditionalparams= " + this.sirrixadditionalparams + ", dahdipridialplan= "
                + this.dahdipridialplan + ", dahdiprilocaldialplan= " + this.dahdiprilocaldialplan + ", dahdiadditionalparams= "
                + this.dahdiadditionalparams + ", lineconf= " + this.lineconf + ", countrycodereplacement= " + this.countrycodereplacement
                + ", areacodereplacement= " + this.areacodereplacement + ", noscreeningallowed= " + this.noscreeningallowed
                + ", formatoutgoing= " + this.formatoutgoing + ", formatincoming= " + this.formatincoming + ", opendialingplan= "
                + this.opendialingplan + ", areacoderegex= " + this.areacoderegex + ", usedistinctiveringdetection= "
                + this.usedistinctiveringdetection + ", distinctiveringaftercid= " + this.distinctiveringaftercid + ", usecallerid= "
                + this.usecallerid + ", cidsignalling= " + this.cidsignalling + ", cidstart= " + this.cidstart + ", hidecallerid= "
                + this.hidecallerid + ", callwaiting= " + this.callwaiting + ", rxgain= " + this.rxgain + ", txgain= " + this.txgain
                + ", busydetect= " + this.busydetect + ", busycount= " + this.busycount + ", busypattern= " + this.busypattern
                + ", answeronpolarityswitch= " + this.answeronpolarityswitch + ", hanguponpolarityswitch= " + this.hanguponpolarityswitch
                + ", ringtimeout= " + this.ringtimeout + ", pulsedial= " + this.pulsedial + ", nationalprefix= " + this.nationalprefix
                + ", internationalprefix= " + this.internationalprefix + ", pointtopointnumberformat= " + this.pointtopointnumberformat
                + ", pointtomultipointnumberformat= " + this.pointtomultipointnumberformat + ", npRegex= " + this.npRegex
                + ", opTc=" + this.opTc + "]";
    }

}
