/*
 * Groups a card driver name and vendor id with the list of DriverConfEntry objects that make up
 * its port mapping.
 */
package de.galvimex.starface.persistence.databean.config.line;

import java.util.ArrayList;

public class JumperConfig {

    String carddriver = "";

    String vendorid = "";

    /**
     * These fields are package-private, so classes in this package can read them without getters.
     * getPortmapping returns this list itself, so callers that add or remove entries change the
     * stored mapping. setPortmapping swaps in the caller's list by reference.
     */
    ArrayList<DriverConfEntry> portmapping = new ArrayList<DriverConfEntry>();

    public String getCarddriver() {
        return carddriver;
    }

    public void setCarddriver(String carddriver) {
        this.carddriver = carddriver;
    }

    public ArrayList<DriverConfEntry> getPortmapping() {
        return portmapping;
    }

    public void setPortmapping(ArrayList<DriverConfEntry> portmapping) {
        this.portmapping = portmapping;
    }

    public String getVendorid() {
        return vendorid;
    }

    public void setVendorid(String vendorid) {
        this.vendorid = vendorid;
    }

}
