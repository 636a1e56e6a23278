// Stand-in for the PBX core: writes Asterisk's hint configuration and reloads it; there is no Asterisk here, so nothing is written.
package de.starface.core.asterisk.config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HintConfWriter {

    private static final Logger log = LogManager.getLogger(HintConfWriter.class);

    public static void writeConfigAndReload() {
        log.debug("No Asterisk: hint configuration not written");
    }
}
