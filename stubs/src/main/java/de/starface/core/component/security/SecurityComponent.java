// Stand-in for the PBX core: password policies, the firewall whitelist (empty here) and the firewall rules (not applied here).
package de.starface.core.component.security;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.config.ConfigComponent;

/**
 * The minimum length of a policy comes from the setting password.policy.&lt;category&gt;.minimum.length
 * (category in lower case), default 12.
 */
public class SecurityComponent {

    private static final Logger log = LogManager.getLogger(SecurityComponent.class);

    private static final int DEFAULT_MINIMUM_LENGTH = 12;

    /**
     * Writes the firewall (nftables) rules of the system; this stand-in leaves the firewall alone.
     */
    public static class NfTablesComponent {

        public void configNfTables() {
            log.debug("Firewall rules not applied by this stand-in");
        }
    }

    @ComponentField
    private ConfigComponent configComponent;

    private final NfTablesComponent nfTablesComponent = new NfTablesComponent();

    public IPasswordPolicy getPasswordPolicy(PasswordPolicyCategory category) {
        int minimumLength = configComponent.getSetupValueAsInt(
                "password.policy." + category.name().toLowerCase() + ".minimum.length", DEFAULT_MINIMUM_LENGTH);
        return () -> minimumLength;
    }

    /**
     * @return the whitelist entry of the address: null, as the PBX holds no whitelist here
     */
    public IpEntryBean getWhiteListEntryByIP(String ip) {
        return null;
    }

    public void removeFromWhitelist(String ip) {
    }

    public NfTablesComponent getNfTablesComponent() {
        return nfTablesComponent;
    }
}
