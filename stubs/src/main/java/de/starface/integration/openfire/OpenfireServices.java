// Stand-in for the PBX core: facts about the PBX's chat server (Openfire).
package de.starface.integration.openfire;

import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.config.ConfigComponent;

public class OpenfireServices {

    @ComponentField
    private ConfigComponent configComponent;

    /**
     * @return the setting xmpp.domain, by default "localhost"
     */
    public String getXmppDomain() {
        return configComponent.getSetupValueForKey("xmpp.domain", "localhost");
    }
}
