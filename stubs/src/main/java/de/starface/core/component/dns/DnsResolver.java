// Stand-in for the PBX core: resolves the DNS host and proxy of a SIP provider line; no resolution is done here.
package de.starface.core.component.dns;

import org.apache.commons.lang3.tuple.Pair;

public class DnsResolver {

    /**
     * The arguments are the line and the SIP provider beans of the caller.
     *
     * @return null: nothing was resolved
     */
    public Pair<String, String> createDnsHost(Object wireUnit, Object sipProvider) {
        return null;
    }
}
