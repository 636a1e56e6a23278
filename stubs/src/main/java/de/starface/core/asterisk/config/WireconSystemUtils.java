// Stand-in for the PBX core: the state of the lines' hardware and SIP registrations, which come from Asterisk and the telephony cards; neither is here.
package de.starface.core.asterisk.config;

import java.util.ArrayList;
import java.util.List;

public class WireconSystemUtils {

    /**
     * Would set the registration state on the providers (the project's provider beans); without
     * Asterisk they keep their state.
     */
    public void detectProviderStatus(List<?> providers) {
    }

    /**
     * @return the telephony cards found with their link state (the project's device beans): none
     *         without telephony hardware
     */
    public <T> List<T> getDevicesWithLinkStatus() {
        return new ArrayList<>();
    }
}
