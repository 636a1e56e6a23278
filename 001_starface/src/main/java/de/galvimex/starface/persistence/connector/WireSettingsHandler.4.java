package de.galvimex.starface.persistence.connector;
import de.starface.ch.processing.model.data.CountryInformation;
import de.starface.core.asterisk.config.WireconSystemUtils;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.security.SecurityComponent;
import de.galvimex.starface.beans.NGNAccountSettingsBean;
import de.galvimex.starface.beans.NGNProviderSettingsBean;
import de.galvimex.starface.config.wire.forms.EchoCancelation;
import de.galvimex.starface.config.wire.forms.LineType;
import de.galvimex.starface.config.wire.forms.WireUnitBean;
import de.galvimex.starface.helpers.network.NetworkConfigurationComponent;
import de.galvimex.starface.persistence.databean.config.line.AllocationBean;
import de.galvimex.starface.persistence.databean.config.line.DeviceConfigBean;
import de.galvimex.starface.persistence.databean.config.line.ProviderBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WireSettingsHandler extends DatabaseHandlerAbstract {

    @ComponentField
    CATConnectorPGSQL catConnectorPGSQL;

    @ComponentField
    WireconSystemUtils wireconSystemUtils;

    @ComponentField
    NetworkConfigurationComponent networkConfigurationComponent;

    @ComponentField
    SecurityComponent securityComponent;

    static final Logger log = LogManager.getLogger(NetworkConfigurationComponent.class);
    /**
     * The constant names are what providerconfig.providertype stores. Each maps to the line type
     * used for the unit's connection type.
     */
    public enum ProviderType {
        STANDARD(LineType.PROVIDER), FEDERATION(LineType.FEDERATION), NGN(LineType.NGNPROVIDER);

        final LineType connectionType;

        ProviderType(LineType connectionType) {
            this.connectionType = connectionType;
        }

        public LineType getConnectionType() {
            return connectionType;
        }
    }

    /**
     * Persons are processed before groups, and the group flag selects how each account's numbers
     * are looked up.
     */
    public void setNextPrimaryExternalPhoneNumberId4Accounts() {

        PersonAndAccountHandler personAndAccountHandler = getComponentProvider().fetch(PersonAndAccountHandler.class);
        setNextPrimaryExternalPhoneNumberId4Accounts(personAndAccountHandler.getAccountIdsByAccountType(PersonAndAccountHandler.AccountType.PERSON), false);
        setNextPrimaryExternalPhoneNumberId4Accounts(personAndAccountHandler.getAccountIdsByAccountType(PersonAndAccountHandler.AccountType.GROUP), true);
    }

    private void setNextPrimaryExternalPhoneNumberId4Accounts(Set<Integer> accountIds, boolean isGroup) {
        // A null id set is skipped rather than treated as an error.
        if(accountIds != null) {
            for (Integer accountId : accountIds) {
                setNextPrimaryExternalPhoneNumberId4Account(accountId, isGroup);
            }
        }
    }

    private void setNextPrimaryExternalPhoneNumberId4Account(int accountId, boolean isGroup) {
        // 0 means no primary number is stored. The first external number in the returned order
        // becomes primary. An account without external numbers keeps 0.
        if(catConnectorPGSQL.getPrimaryExternPhoneNumberId4Account(accountId) == 0) {
            // set the first external number as primary if no primary number is found
            Optional<PhoneNumberBean> pnb = catConnectorPGSQL.getNumberList4AccountId(accountId, CATConnectorPGSQL.TelephoneNumberType.EXTERNAL, isGroup, false).stream().findFirst();
            pnb.ifPresent(phoneNumberBean -> {
                catConnectorPGSQL.savePrimaryExternPhoneNumberId4Account(accountId, phoneNumberBean.getId());
            });
        }
    }

    /**
     * Matches each deviceconfig row of this line configuration to the built-in cards by
     * devicebuildinid. Matching allocations get this unit's line configuration id, and the card is
     * attached to the unit. This changes the passed-in cards as well as the unit. An SQL error is
     * logged and leaves the unit with whatever was attached so far.
     */
    private void toggleDeviceAllocation(WireUnitBean wunit, List<DeviceConfigBean> buildinCards) {
        String sql = "SELECT slot, devicebuildinid FROM deviceconfig WHERE lineconfigurationid = ?";
        try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, wunit.getLineconfigurationid());
            ResultSet rs = pstmt.executeQuery();


            // Holds build-in ids already seen without a matching card, so several slots on the
            // same unknown card add only one placeholder.
            ArrayList<Integer> notFound = new ArrayList<>();
            while (rs.next()) {
                boolean found = false;
                int slot = rs.getInt("slot");
                int buildinId = rs.getInt("devicebuildinid");
                // There is no break, so every card sharing this devicebuildinid is handled, not
                // just the first.
                for (DeviceConfigBean buildinCard : buildinCards) {
                    DeviceConfigBean card = buildinCard;
                    if (card.getDevicebuildinId() == buildinId) {
                        for (int j = 0; j < card.getAllocation().size(); j++) {
                            AllocationBean alloc = card.getAllocation().get(j);
                            // The slot column is compared with the allocation id, not with its
                            // list position.
                            if (alloc.getId() == slot) {
                                alloc.setLineconfigurationid(wunit.getLineconfigurationid());
                            }
                        }

                        // Several slots of one card can belong to this line. The equals-based
                        // check keeps the card in the unit's list once.
                        if (!wunit.getCards().contains(card)) {
                            wunit.getCards().add(card);
                        }
                        found = true;
                    }
                }
                if (!found) {
                    if (!notFound.contains(buildinId)) {
                        // The placeholder only carries active=false; no build-in id or allocations
                        // are set on it.
                        DeviceConfigBean card = new DeviceConfigBean();
                        card.setActive(false);
                        notFound.add(buildinId);

                        wunit.getCards().add(card);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("toggleDeviceAllocation", e);
        }

    }

    /**
     * Loads every line configuration with wire settings except those whose zapataconf is SIP, NGN,
     * GSM or empty. On an SQL error the units read up to that point are returned, not an empty
     * list.
     */
    public List<WireUnitBean> getDeviceConnections(List<DeviceConfigBean> buildinCards) {
        List<WireUnitBean> wunits = new ArrayList<>();

        CountryInformation countryInf = getSystemCountry();

        String sql = "SELECT lc.id, lc.wirename, lc.zapataconf, lc.connectiontype, lc.conf, lc.startmode, "
                + "lc.incomingnumberformat, ws.amt, ws.lineprefix, ws.deposit, ws.numprefix, "
                + "ws.noscreening, ws.echocancel, ws.maxconnections, ws.localschema, ws.numberformat "
                + "FROM lineconfiguration lc JOIN wiresettings ws ON lc.id=ws.id WHERE zapataconf NOT IN ('SIP','NGN','GSM','')";
        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery();) {

            while (rs.next()) {
                WireUnitBean wunit = new WireUnitBean();

                wunit.setLineconfigurationid(rs.getInt("id"));
                wunit.setWireName(rs.getString("wirename"));
                wunit.setZapataconf(rs.getString("zapataconf"));
                wunit.setCtrType(rs.getInt("connectiontype"));

                // Here the connection type comes from the zapataconf string. The provider queries
                // derive it from providertype instead.
                wunit.setConType(wunit.getZapataconf());

                wunit.setLineconfOverride(rs.getString("conf"));
                wunit.setStartmode(StringUtils.trimToEmpty(rs.getString("startmode")));

                wunit.setIncomingCallNumberFormat(rs.getString("incomingnumberformat"));
                wunit.setPrefix(rs.getString("amt"));
                wunit.setLineprefix(rs.getString("lineprefix"));
                wunit.setDeposit(rs.getString("deposit"));

                // The flag is only ever switched on here, so a blank deposit keeps the bean's
                // default.
                if (StringUtils.isNotBlank(wunit.getDeposit())) {
                    wunit.setCanDeposit(true);
                }

                wunit.setNumberPrefix(rs.getString("numprefix"));
                wunit.setNoscreening(rs.getBoolean("noscreening"));

                // Uses the connection that is already open instead of fetching another one per
                // row.
                EchoCancelation echocancel = getEchoCancelationSettingForId(rs.getInt("echocancel"), con);
                wunit.setEchocancelImpl(echocancel);
                wunit.setMaxConnections(rs.getInt("maxconnections"));
                // Any localschema above 0 picks the alternate ISDN provider. 0, negative values
                // and SQL NULL (read as 0 by getInt) give "default".
                wunit.setIsdnProvider(rs.getInt("localschema") > 0 ? "swisscom" : "default");
                wunit.setNumberformat(rs.getString("numberformat"));
                wunit.setCountryInf(countryInf);

                setIncomingDefaultISDNNumberFormats(wunit);

                // The override only counts as in use when it is longer than one character. Null,
                // empty or a single character leave the flag unset.
                if (StringUtils.length(wunit.getLineconfOverride()) > 1) {
                    wunit.setUseLineconfOverrride(true);
                }

                toggleDeviceAllocation(wunit, buildinCards);

                // The instance returned by getNumberBlocks is the one stored, not necessarily the
                // one built above.
                wunit = getNumberBlocks(wunit);
                wunits.add(wunit);
            }
        } catch (SQLException e) {
            log.error("getISDNConnections " + e);
        }
        return wunits;
    }

    /**
     * Returns null only after an SQL error. Otherwise a bean always comes back, with a null route
     * when no settings row exists.
     */
    public NGNProviderSettingsBean getNGNProviderSetting(int providerId) {
        try (Connection con = getConnection();) {
            return getNGNProviderSetting(providerId, con);

        } catch (SQLException e) {
            log.error("Error while fetching ngnprovidersettings for provider " + providerId + ": \n", e);
        }
        return null;
    }

    /**
     * Only the first matching row is read. The bean always carries the given provider id.
     */
    private NGNProviderSettingsBean getNGNProviderSetting(int sipProviderId, Connection con) throws SQLException {

        String sql = "select ngnroute from ngnprovidersettings where providerid = ?";

        NGNProviderSettingsBean bean = new NGNProviderSettingsBean();
        bean.setSipProviderId(sipProviderId);
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setInt(1, sipProviderId);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                bean.setNGNRoute(rs.getString("ngnroute"));
            }
        }
        return bean;
    }

    /**
     * Always returns a bean with the account id set. Route and ethernet port stay unset when no
     * row matches.
     */
    private NGNAccountSettingsBean getNGNAccountSetting(int sipaccountid, Connection con) throws SQLException {

        String sql = "select sipaccountid, ngnroute, ethernetport from ngnaccountsettings where sipaccountid = ?";
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            NGNAccountSettingsBean bean = new NGNAccountSettingsBean();
            bean.setSipAccountId(sipaccountid);
            ps.setInt(1, sipaccountid);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                bean.setNGNRoute(rs.getString("ngnroute"));
                bean.setEthernetPort(rs.getString("ethernetport"));
            }

            return bean;
        }
    }

    /**
     * On an SQL error the rows read so far are returned.
     */
    public List<NGNAccountSettingsBean> getNGNAccountSettings() {
        String sql = "select sipaccountid, ngnroute, ethernetport from ngnaccountsettings\n";

        List<NGNAccountSettingsBean> beans = new LinkedList();

        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery();) {

            while (rs.next()) {
                NGNAccountSettingsBean bean = new NGNAccountSettingsBean();

                bean.setNGNRoute(rs.getString("ngnroute"));
                bean.setSipAccountId(rs.getInt("sipaccountid"));
                bean.setEthernetPort(rs.getString("ethernetport"));

                beans.add(bean);

            }

        } catch (SQLException e) {
            log.error("Error while fetching ngnAccountSettings:\n ", e);
        }

        return beans;
    }

    /**
     * Inserts whenever the update count is not exactly 1. Zero rows leads to a fresh row, and so
     * does a count above 1. Both statements run separately on the caller's connection, so any
     * transaction is up to the caller.
     */
    private void updateNGNAccountSettings(NGNAccountSettingsBean bean, Connection con) throws SQLException {
        String update = "UPDATE ngnaccountsettings set ngnroute=?, ethernetport=? where sipaccountid=?";
        String insert = "INSERT INTO ngnaccountsettings (ngnroute, ethernetport, sipaccountid) VALUES(?,?,?)";

        try (PreparedStatement psUpdate = con.prepareStatement(update);) {
            psUpdate.setString(1, bean.getNGNRoute());
            psUpdate.setString(2, bean.getEthernetPort());
            psUpdate.setInt(3, bean.getSipAccountId());

            // if no update was performed insert new data
            if (psUpdate.executeUpdate() != 1) {
                try (PreparedStatement psInsert = con.prepareStatement(insert)) {
                    psInsert.setString(1, bean.getNGNRoute());
                    psInsert.setString(2, bean.getEthernetPort());
                    psInsert.setInt(3, bean.getSipAccountId());

                    psInsert.execute();
                }
            }
        }
    }

    /**
     * Deletes by sipaccountid alone; ethernetPort is only used afterwards to reconfigure the
     * interface. That reconfiguration and the nftables rebuild run even when the delete failed,
     * since the SQL error is caught first.
     */
    public void deleteNGNAccountSettings(int sipaccountid, String ethernetPort) {
        String sql = "delete from ngnaccountsettings where sipaccountid = ?";

        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql);) {

            ps.setInt(1, sipaccountid);

            ps.execute();

        } catch (SQLException e) {
            log.error("Error while deleting ngnsettings for sipaccount " + sipaccountid + ":\n", e);
        }

        // The interface is reconfigured before the nftables configuration is rebuilt.
        networkConfigurationComponent.configNGNInterface(ethernetPort, false, "");
        securityComponent.getNfTablesComponent().configNfTables();
    }

    /**
     * Names come back distinct and sorted. An SQL error yields the names read so far.
     */
    public List<String> getProviderSignallingNames() {
        List<String> providerSignallingNames = new ArrayList<>();

        String sql = "SELECT DISTINCT signallingname FROM providersignalling ORDER BY signallingname";

        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery();) {

            while (rs.next()) {
                providerSignallingNames.add(rs.getString("signallingname"));
            }
        } catch (SQLException e) {
            log.error("getProviderSignallingNames", e);
        }
        return providerSignallingNames;
    }

    /**
     * Returns only non-custom, non-federation providers with the given providerdefaultsipid,
     * ordered by providerconfig id. The inner join on wiresettings drops configs without a line
     * configuration. The WHERE on sp columns drops configs without a provider or with a NULL
     * custom flag. Any exception, including an unknown providertype, yields an empty list and
     * skips the status check.
     */
    public Collection<WireUnitBean> getProviderConnectionsForProviderDefaultsipIdWithoutCustomProfiles(int providerdefaultsipid) {
        Collection<WireUnitBean> wunits = new ArrayList<>();
        String sql = "SELECT pc.providerid, pc.username, pc.password, sp.encryption, sp.transport,"
                + "sp.auth as sp_auth, sa.auth as sa_auth, pc.sipaccountid, sp.editable, pc.lineconfigurationid, "
                + "lc.wirename, lc.zapataconf, lc.connectiontype, pc.providertype, lc.conf, lc.startmode, lc.incomingnumberformat, "
                + "ws.amt, ws.lineprefix, ws.deposit, ws.numprefix, ws.noscreening, ws.echocancel, ws.maxconnections, "
                + "ws.localschema, ws.numberformat, pc.customoutboundproxy1, pc.customoutboundproxy2 "
                + "FROM providerconfig AS pc LEFT JOIN lineconfiguration AS lc ON pc.lineconfigurationid = lc.id "
                + "LEFT JOIN sipaccount AS sa ON pc.sipaccountid=sa.id "
                + "LEFT JOIN sipprovider AS sp ON pc.providerid=sp.id JOIN wiresettings AS ws ON lc.id=ws.id WHERE sp.providerdefaultsipid = ? AND NOT providertype=? AND NOT sp.custom ORDER BY pc.id";

        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {

            stmt.setInt(1, providerdefaultsipid);
            // providertype holds the enum constant name, so the comparison uses toString() of
            // FEDERATION.
            stmt.setString(2, ProviderType.FEDERATION.toString());

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    WireUnitBean wunit = new WireUnitBean();
                    ProviderBean providerBean = wunit.getProviderBean();
                    providerBean.setProviderId(rs.getInt("providerid"));
                    providerBean.setUserName(rs.getString("username"));
                    providerBean.setUserPassword(rs.getString("password"));
                    providerBean.setEncryption(rs.getString("encryption"));
                    providerBean.setTransport(rs.getString("transport"));
                    // Both tables have an auth column. The aliases keep them apart: the account's
                    // auth becomes the custom user auth, the provider's becomes the auth type.
                    providerBean.setCustomSipUserAuth(rs.getString("sa_auth"));
                    providerBean.setSipAccountAuthType(rs.getString("sp_auth"));
                    providerBean.setCustomOutboundProxy1(rs.getString("customoutboundproxy1"));
                    providerBean.setCustomOutboundProxy2(rs.getString("customoutboundproxy2"));
                    providerBean.setSipaccountId(rs.getInt("sipaccountid"));
                    providerBean.setEditable(rs.getBoolean("editable"));

                    wunit.setLineconfigurationid(rs.getInt("lineconfigurationid"));
                    wunit.setWireName(rs.getString("wirename"));
                    wunit.setZapataconf(rs.getString("zapataconf"));
                    wunit.setCtrType(rs.getInt("connectiontype"));

                    // valueOf fails on a null or unknown providertype. Here that falls into the
                    // catch of Exception.
                    wunit.setConType(ProviderType.valueOf(rs.getString("providertype")).getConnectionType());

                    wunit.setLineconfOverride(rs.getString("conf"));
                    wunit.setStartmode(StringUtils.trimToEmpty(rs.getString("startmode")));

                    wunit.setIncomingCallNumberFormat(rs.getString("incomingnumberformat"));
                    wunit.setPrefix(rs.getString("amt"));
                    wunit.setLineprefix(rs.getString("lineprefix"));
                    wunit.setDeposit(rs.getString("deposit"));

                    if (StringUtils.isNotBlank(wunit.getDeposit())) {
                        wunit.setCanDeposit(true);
                    }

                    wunit.setNumberPrefix(rs.getString("numprefix"));
                    wunit.setNoscreening(rs.getBoolean("noscreening"));

                    EchoCancelation echocancel = getEchoCancelationSettingForId(rs.getInt("echocancel"), con);
                    wunit.setEchocancelImpl(echocancel);

                    wunit.setMaxConnections(rs.getInt("maxconnections"));
                    wunit.setIsdnProvider(rs.getInt("localschema") > 0 ? "swisscom" : "default");
                    wunit.setNumberformat(rs.getString("numberformat"));

                    // Authentication counts as required exactly when a username is present.
                    providerBean.setAuthRequired(StringUtils.isNotEmpty(providerBean.getUserName()));
                    providerBean.setNgnProviderSettings(getNGNProviderSetting(providerBean.getProviderId(), con));
                    providerBean.setNgnAccountSettings(getNGNAccountSetting(providerBean.getSipaccountId(), con));
                    // A blank account route falls back to the provider's route. Both beans are
                    // always non-null at this point.
                    if (StringUtils.isBlank(providerBean.getNgnAccountSettings().getNGNRoute())) {
                        providerBean.getNgnAccountSettings().setNGNRoute(providerBean.getNgnProviderSettings().getNGNRoute());
                    }
                    if (StringUtils.length(wunit.getLineconfOverride()) > 1) {
                        wunit.setUseLineconfOverrride(true);
                    }

                    wunit = getNumberBlocks(wunit, con);
                    wunits.add(wunit);
                }
            }
        } catch (Exception e) {
            log.error("getProviderConnectionsForProviderDefaultsipId", e);
            return Collections.emptyList();
        }

        // check provider status
        ArrayList<ProviderBean> pbeans = new ArrayList<>();
        for (WireUnitBean wunit : wunits) {
            pbeans.add(wunit.getProviderBean());
        }
        wireconSystemUtils.detectProviderStatus(pbeans);

        return wunits;
    }

    /**
     * Returns every non-federation provider. Encryption, transport and auth come from the SIP
     * account here, not the provider, and the account auth type is never set. Rows without line
     * configuration and wire settings are dropped by the inner join. Only SQLException is caught,
     * so an unknown providertype propagates to the caller.
     */
    public Collection<WireUnitBean> getProviderConnections() {
        Collection<WireUnitBean> wunits = new ArrayList<>();
        String sql = "SELECT pc.providerid, pc.username, pc.password, sa.encryption, sa.transport, sa.auth, pc.sipaccountid, "
                + "sipprovider.editable, pc.lineconfigurationid, lc.wirename, lc.zapataconf, lc.connectiontype, pc.providertype, lc.conf, lc.startmode, lc.incomingnumberformat, "
                + "ws.amt, ws.lineprefix, ws.deposit, ws.numprefix, ws.noscreening, ws.echocancel, ws.maxconnections, "
                + "ws.localschema, ws.numberformat, pc.customoutboundproxy1, pc.customoutboundproxy2 "
                + "FROM providerconfig AS pc LEFT JOIN lineconfiguration AS lc ON pc.lineconfigurationid = lc.id "
                + "LEFT JOIN sipprovider ON pc.providerid=sipprovider.id "
                + "LEFT JOIN sipaccount AS sa ON pc.sipaccountid=sa.id JOIN wiresettings AS ws ON lc.id=ws.id WHERE NOT providertype=? ORDER BY pc.id";

        // default provider connections
        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {

            stmt.setString(1, ProviderType.FEDERATION.toString());

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {

                    WireUnitBean wunit = new WireUnitBean();
                    ProviderBean providerBean = wunit.getProviderBean();

                    providerBean.setProviderId(rs.getInt("providerid"));
                    providerBean.setUserName(rs.getString("username"));
                    providerBean.setUserPassword(rs.getString("password"));
                    providerBean.setEncryption(rs.getString("encryption"));
                    providerBean.setTransport(rs.getString("transport"));
                    providerBean.setCustomSipUserAuth(rs.getString("auth"));
                    providerBean.setCustomOutboundProxy1(rs.getString("customoutboundproxy1"));
                    providerBean.setCustomOutboundProxy2(rs.getString("customoutboundproxy2"));
                    providerBean.setSipaccountId(rs.getInt("sipaccountid"));
                    providerBean.setEditable(rs.getBoolean("editable"));

                    wunit.setLineconfigurationid(rs.getInt("lineconfigurationid"));
                    wunit.setWireName(rs.getString("wirename"));
                    wunit.setZapataconf(rs.getString("zapataconf"));
                    wunit.setCtrType(rs.getInt("connectiontype"));

                    // Throws for a null or unknown providertype. That is not caught below and ends
                    // the whole call.
                    wunit.setConType(ProviderType.valueOf(rs.getString("providertype")).getConnectionType());

                    wunit.setLineconfOverride(rs.getString("conf"));
                    wunit.setStartmode(StringUtils.trimToEmpty(rs.getString("startmode")));

                    wunit.setIncomingCallNumberFormat(rs.getString("incomingnumberformat"));
                    wunit.setPrefix(rs.getString("amt"));
                    wunit.setLineprefix(rs.getString("lineprefix"));
                    wunit.setDeposit(rs.getString("deposit"));

                    if (StringUtils.isNotBlank(wunit.getDeposit())) {
                        wunit.setCanDeposit(true);
                    }

                    wunit.setNumberPrefix(rs.getString("numprefix"));
                    wunit.setNoscreening(rs.getBoolean("noscreening"));

                    EchoCancelation echocancel = getEchoCancelationSettingForId(rs.getInt("echocancel"), con);
                    wunit.setEchocancelImpl(echocancel);

                    wunit.setMaxConnections(rs.getInt("maxconnections"));
                    wunit.setIsdnProvider(rs.getInt("localschema") > 0 ? "swisscom" : "default");
                    wunit.setNumberformat(rs.getString("numberformat"));

                    providerBean.setAuthRequired(StringUtils.isNotEmpty(providerBean.getUserName()));
                    providerBean.setNgnProviderSettings(getNGNProviderSetting(providerBean.getProviderId(), con));
                    providerBean.setNgnAccountSettings(getNGNAccountSetting(providerBean.getSipaccountId(), con));
                    if (StringUtils.isBlank(providerBean.getNgnAccountSettings().getNGNRoute())) {
                        providerBean.getNgnAccountSettings().setNGNRoute(providerBean.getNgnProviderSettings().getNGNRoute());
                    }
                    if (StringUtils.length(wunit.getLineconfOverride()) > 1) {
                        wunit.setUseLineconfOverrride(true);
                    }

                    wunit = getNumberBlocks(wunit, con);
                    wunits.add(wunit);
                }
            }
        } catch (SQLException e) {
            log.error("getProviderConnections", e);
            return Collections.emptyList();
        }

        // check provider status
        ArrayList<ProviderBean> pbeans = new ArrayList<>();
        for (WireUnitBean wunit : wunits) {
            pbeans.add(wunit.getProviderBean());
        }
        wireconSystemUtils.detectProviderStatus(pbeans);

        return wunits;
    }
}
