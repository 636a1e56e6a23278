// Stand-in for the PBX core: writes Asterisk's SIP configuration and reloads it; there is no Asterisk here, so nothing is written.
package de.starface.core.asterisk.config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SipConfWriter {

    private static final Logger log = LogManager.getLogger(SipConfWriter.class);

    public static void writeConfAndReload() {
        log.debug("No Asterisk: SIP configuration not written");
    }
}
