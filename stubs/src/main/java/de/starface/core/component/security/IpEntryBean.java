// Stand-in for the PBX core: an address on the firewall whitelist.
package de.starface.core.component.security;

public class IpEntryBean {

    private final boolean neverExpired;

    public IpEntryBean(boolean neverExpired) {
        this.neverExpired = neverExpired;
    }

    public boolean isNeverExpired() {
        return neverExpired;
    }
}
