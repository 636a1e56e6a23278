// Stand-in for the PBX core: the host name of the licence server, from the setting license.server.
package de.starface;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.config.ConfigComponent;

public final class LicenseServerConfiguration {

    private LicenseServerConfiguration() {
    }

    public static String getLicenseServer() {
        return StarfaceComponentProvider.getInstance().fetch(ConfigComponent.class).getSetupValueForKey("license.server", "");
    }
}
