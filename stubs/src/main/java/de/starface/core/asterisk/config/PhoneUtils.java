// Stand-in for the PBX core: helpers for the SIP phones; resyncing phones needs Asterisk, which is not here.
package de.starface.core.asterisk.config;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PhoneUtils {

    private static final Logger log = LogManager.getLogger(PhoneUtils.class);

    /**
     * A SIP account encrypts calls when TLS is among its transports (e.g. "tls,udp") and its
     * encryption is "yes".
     */
    public boolean isCallEncryptedBySipAccount(String transport, String encryption) {
        return StringUtils.containsIgnoreCase(transport, "tls") && "yes".equalsIgnoreCase(encryption);
    }

    /**
     * Would tell the phones (the project's phone list beans) to fetch their configuration again.
     */
    public void resyncPhones(List<?> phones, boolean reboot) {
        log.debug("No Asterisk: {} phones not resynced", phones.size());
    }
}
