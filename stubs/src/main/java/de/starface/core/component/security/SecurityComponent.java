// Stand-in for the PBX core: password policies, the firewall whitelist (in memory) and the firewall rules (not applied here).
package de.starface.core.component.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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

    private final Map<String, IpEntryBean> whitelist = new ConcurrentHashMap<>();

    public IPasswordPolicy getPasswordPolicy(PasswordPolicyCategory category) {
        int minimumLength = configComponent.getSetupValueAsInt(
                "password.policy." + category.name().toLowerCase() + ".minimum.length", DEFAULT_MINIMUM_LENGTH);
        return () -> minimumLength;
    }

    /**
     * @return the whitelist entry of the address, or null
     */
    public IpEntryBean getWhiteListEntryByIP(String ip) {
        return whitelist.get(ip);
    }

    public void removeFromWhitelist(String ip) {
        whitelist.remove(ip);
    }

    public NfTablesComponent getNfTablesComponent() {
        return nfTablesComponent;
    }
}
