/*
 * Tracks one changed flag for each of five database tables. Every flag starts false, and each has
 * its own getter and setter. After filling the flags in, a caller can ask once whether any of them
 * was set.
 */
package de.galvimex.starface.persistence.connector.changescontainer;

public class FederationUpdateDBChangesContainer {

    /**
     * The setters take a value, so a flag can be cleared again by passing false.
     */
    private boolean siteTblChanged = false;
    private boolean numberblocksTblChanged = false;
    private boolean telephoneTblChanged = false;
    private boolean sipaccountTblChanged = false;
    private boolean linconfigurationTblChanged = false;

    public boolean isSiteTblChanged() {
        return siteTblChanged;
    }

    public void setSiteTblChanged(boolean siteTblChanged) {
        this.siteTblChanged = siteTblChanged;
    }

    public boolean isNumberblocksTblChanged() {
        return numberblocksTblChanged;
    }

    public void setNumberblocksTblChanged(boolean numberblocksTblChanged) {
        this.numberblocksTblChanged = numberblocksTblChanged;
    }

    public boolean isTelephoneTblChanged() {
        return telephoneTblChanged;
    }

    public void setTelephoneTblChanged(boolean telephoneTblChanged) {
        this.telephoneTblChanged = telephoneTblChanged;
    }

    public boolean isSipaccountTblChanged() {
        return sipaccountTblChanged;
    }

    public void setSipaccountTblChanged(boolean sipaccountTblChanged) {
        this.sipaccountTblChanged = sipaccountTblChanged;
    }

    public boolean isLinconfigurationTblChanged() {
        return linconfigurationTblChanged;
    }

    public void setLinconfigurationTblChanged(boolean linconfigurationTblChanged) {
        this.linconfigurationTblChanged = linconfigurationTblChanged;
    }

    /**
     * Returns true as soon as any one of the five flags is true. On a fresh instance, or when all
     * flags are false, it returns false.
     */
    public boolean hasSomethingChanged() {
        return siteTblChanged || numberblocksTblChanged || telephoneTblChanged || sipaccountTblChanged
                || linconfigurationTblChanged;
    }

}
