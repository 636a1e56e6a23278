// Stand-in for the PBX core: the call handling, giving access to its configuration model.
package de.starface.callhandling;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import callhandling.dataservicelayer.postgresql.PbxDatabase;
import de.starface.callhandling.model.config.GlobalLineConfiguration;
import de.starface.ch.processing.model.data.config.GlobalRoutingConfiguration;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.config.ConfigComponent;

public class Callhandling {

    /**
     * The line configuration comes from the settings line.countryCode, line.countryCodeReplacement,
     * line.exitCode, line.exitAndCountryCodePrefix and line.localAreaCode (null when not set); the
     * phones from the PBX database.
     */
    public class ConfigurationModelApi {

        public GlobalRoutingConfiguration getGlobalRoutingConfiguration() {
            return globalRoutingConfiguration;
        }

        public GlobalLineConfiguration getGlobalLineConfiguration() {
            return new GlobalLineConfiguration(setting("line.countryCode"), setting("line.countryCodeReplacement"),
                    setting("line.exitCode"), setting("line.exitAndCountryCodePrefix"), setting("line.localAreaCode"));
        }

        /**
         * @return the names of the phones that are active for the account
         */
        public Set<String> getAllActivePhonesForAccount(int accountId) {
            String sql = "SELECT telephone, active FROM v_account2phonenumbertelephone WHERE accountid = ?";
            Set<String> phones = new HashSet<>();
            try (Connection con = PbxDatabase.getConnection();
                 PreparedStatement stmt = con.prepareStatement(sql)) {
                stmt.setInt(1, accountId);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        if (rs.getBoolean("active")) {
                            phones.add(rs.getString("telephone"));
                        }
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException("Reading the phones of account " + accountId + " failed", e);
            }
            return phones;
        }

        private String setting(String key) {
            return configComponent.getSetupValueForKey(key, null);
        }
    }

    @ComponentField
    private ConfigComponent configComponent;

    private final GlobalRoutingConfiguration globalRoutingConfiguration = new GlobalRoutingConfiguration();

    private final ConfigurationModelApi configurationModelApi = new ConfigurationModelApi();

    public ConfigurationModelApi getConfigurationModelApi() {
        return configurationModelApi;
    }
}
