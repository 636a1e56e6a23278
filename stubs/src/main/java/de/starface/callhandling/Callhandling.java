// Stand-in for the PBX core: the call handling, giving access to its configuration model.
package de.starface.callhandling;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import callhandling.dataservicelayer.postgresql.PbxDatabase;
import callhandling.dataservicelayer.postgresql.gateway.NumberPostgreSqlGateway;
import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.callhandling.model.config.GlobalLineConfiguration;
import de.starface.ch.processing.bo.api.pojo.data.PojoCall;
import de.starface.ch.processing.bo.api.pojo.data.PojoParticipant;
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

        /**
         * @return the account as the call model knows it, or null
         */
        public PojoParticipant getPojoAccountByAccountId(int accountId, boolean includeRemote) {
            return moduleBusinessObject.getPojoParticipantByAccountId(accountId);
        }

        /**
         * @param localIp the address of this PBX, under which its numbers are dialed too
         * @return whether the extension is an internal number of this PBX
         */
        public boolean isInternalExtension(String extension, String localIp) {
            return numberGateway.isInternalPhoneNumber(StringUtils.removeEnd(extension, "@" + localIp));
        }

        private String setting(String key) {
            return configComponent.getSetupValueForKey(key, null);
        }
    }

    /**
     * The types of the calls in the in-memory call model.
     */
    public class CallModelApi {

        /**
         * Does nothing if no call has a leg on the channel.
         */
        public void setTypeOfCall(String channelName, Class<?> callType) {
            PojoCall call = moduleBusinessObject.getPojoCallByChannelName(channelName);
            if (call != null) {
                call.setCallType(callType);
            }
        }
    }

    @ComponentField
    private ConfigComponent configComponent;

    @ComponentField
    private ModuleBusinessObject moduleBusinessObject;

    @ComponentField
    private NumberPostgreSqlGateway numberGateway;

    private final CallModelApi callModelApi = new CallModelApi();

    private final GlobalRoutingConfiguration globalRoutingConfiguration = new GlobalRoutingConfiguration();

    private final ConfigurationModelApi configurationModelApi = new ConfigurationModelApi();

    public ConfigurationModelApi getConfigurationModelApi() {
        return configurationModelApi;
    }

    public CallModelApi getCallModelApi() {
        return callModelApi;
    }
}
