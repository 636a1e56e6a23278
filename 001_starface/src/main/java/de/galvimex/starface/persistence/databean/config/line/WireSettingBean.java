/*
 * Holds the dialing settings of one line: prefixes, an exit code, a number format, screening and
 * routing flags, and a few numeric limits. Every field starts with a default, strings as empty
 * strings and id as -1, and each has a getter and setter that performs no checks. There is no
 * equals or hashCode override, so instances compare by identity.
 */
package de.galvimex.starface.persistence.databean.config.line;

public class WireSettingBean {
    /**
     * Starts at -1 until setId assigns an id.
     */
    private int    id                    = -1;
    private String nationalprefix      = "";
    /**
     * Has no initializer; the constructor sets it to an empty string, so it starts out non-null
     * like the other text fields.
     */
    private String exitCode;
    private String localprefix           = "";
    private String amt          = "";
    private String lineprefix         = "";
    private String deposit          = "";
    private boolean noscreening        = false;
    private String numberformat         = "";
    private boolean ignorelcr        = false;
    private String numprefix      = "";
    /**
     * The numeric settings start at 0, and no setter checks their range.
     */
    private int    maxconnections = 0;
    private int    localschema = 0;
    private int    echocancel = 0;

    /**
     * The explicit super call reaches Object's constructor; the only real work here is giving
     * exitCode its empty default.
     */
    public WireSettingBean() {
        super();
        this.exitCode = "";
    }
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNationalprefix() {
        return nationalprefix;
    }

    public void setNationalprefix(String nationalprefix) {
        this.nationalprefix = nationalprefix;
    }

    public String getLocalprefix() {
        return localprefix;
    }

    public void setLocalprefix(String localprefix) {
        this.localprefix = localprefix;
    }

    public String getAmt() {
        return amt;
    }

    public void setAmt(String amt) {
        this.amt = amt;
    }

    public String getLineprefix() {
        return lineprefix;
    }

    public void setLineprefix(String lineprefix) {
        this.lineprefix = lineprefix;
    }

    public String getDeposit() {
        return deposit;
    }

    public void setDeposit(String deposit) {
        this.deposit = deposit;
    }

    public boolean isNoscreening() {
        return noscreening;
    }

    public void setNoscreening(boolean noscreening) {
        this.noscreening = noscreening;
    }

    public String getNumberformat() {
        return numberformat;
    }

    public void setNumberformat(String numberformat) {
        this.numberformat = numberformat;
    }

    public boolean isIgnorelcr() {
        return ignorelcr;
    }

    public void setIgnorelcr(boolean ignorelcr) {
        this.ignorelcr = ignorelcr;
    }

    public String getNumprefix() {
        return numprefix;
    }

    public void setNumprefix(String numprefix) {
        this.numprefix = numprefix;
    }

    public int getMaxconnections() {
        return maxconnections;
    }

    public void setMaxconnections(int maxconnections) {
        this.maxconnections = maxconnections;
    }

    public int getLocalschema() {
        return localschema;
    }

    public void setLocalschema(int localschema) {
        this.localschema = localschema;
    }

    public int getEchocancel() {
        return echocancel;
    }

    public void setEchocancel(int echocancel) {
        this.echocancel = echocancel;
    }

    public String getExitCode() {
        return exitCode;
    }

    public void setExitCode(String exitCode) {
        this.exitCode = exitCode;
    }


}
