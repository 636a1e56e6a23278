package de.galvimex.starface.persistence.connector;
import de.starface.core.asterisk.config.WireconSystemUtils;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.security.SecurityComponent;
import de.galvimex.starface.beans.NGNAccountSettingsBean;
import de.galvimex.starface.config.wire.forms.ConnectionType;
import de.galvimex.starface.config.wire.forms.EchoCancelation;
import de.galvimex.starface.config.wire.forms.LineType;
import de.galvimex.starface.config.wire.forms.WireUnitBean;
import de.galvimex.starface.helpers.network.NetworkConfigurationComponent;
import de.galvimex.starface.persistence.databean.config.line.AllocationBean;
import de.galvimex.starface.persistence.databean.config.line.DeviceBusType;
import de.galvimex.starface.persistence.databean.config.line.DeviceConfigBean;
import de.galvimex.starface.persistence.databean.config.line.ProviderBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WireSettingsHandler extends DatabaseHandlerAbstract {

    @ComponentField
    WireconSystemUtils wireconSystemUtils;

    @ComponentField
    NetworkConfigurationComponent networkConfigurationComponent;
    @ComponentField
    SecurityComponent securityComponent;

    /**
     * Entries from this handler are logged under the NetworkConfigurationComponent logger name.
     */
    static final Logger log = LogManager.getLogger(NetworkConfigurationComponent.class);

    /**
     * Each provider kind maps to the line type used for it. The constant name is what the
     * providertype column holds.
     */
    public enum ProviderType {
        STANDARD(LineType.PROVIDER),
        FEDERATION(LineType.FEDERATION),
        NGN(LineType.NGNPROVIDER);

        final LineType connectionType;

        ProviderType(LineType connectionType) {
            this.connectionType = connectionType;
        }

        public LineType getConnectionType() { return connectionType; }
    }


    public List<WireUnitBean> getFederationProviderList() {
        List<WireUnitBean> wunits = new ArrayList<>();

        String sql = "SELECT pc.providerid, pc.username, pc.password, sa.encryption, sa.transport, sa.auth, " +
                       "pc.sipaccountid, sipprovider.editable, pc.lineconfigurationid, lc.wirename, " +
                       "lc.zapataconf, lc.connectiontype, pc.providertype, lc.conf, lc.startmode, lc.incomingnumberformat, ws.amt, ws.lineprefix, " +
                       "ws.deposit, ws.numprefix, ws.noscreening, ws.echocancel, ws.maxconnections, ws.localschema, ws.numberformat, " +
                       "pc.customoutboundproxy1, pc.customoutboundproxy2 " +
                     "FROM providerconfig AS pc " +
                     "LEFT JOIN lineconfiguration AS lc ON " +
                     "pc.lineconfigurationid = lc.id " +
                     "LEFT JOIN sipprovider ON " +
                      "pc.providerid=sipprovider.id " +
                     "LEFT JOIN sipaccount AS sa ON " +
                       "pc.sipaccountid=sa.id " +
                      "JOIN wiresettings AS ws ON " +
                       "lc.id=ws.id " +
                    "WHERE providertype=?";

        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            // The enum's toString gives the constant name, "FEDERATION", which is matched against
            // providertype.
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
                    // The connection type is derived from the zapataconf string just loaded, so
                    // that value must be set first.
                    wunit.setConType(wunit.getZapataconf());
                    wunit.setLineconfOverride(rs.getString("conf"));

                    // A null startmode becomes an empty string.
                    wunit.setStartmode(StringUtils.trimToEmpty(rs.getString("startmode")));
                    wunit.setIncomingCallNumberFormat(rs.getString("incomingnumberformat"));

                    wunit.setPrefix(rs.getString("amt"));
                    wunit.setLineprefix(rs.getString("lineprefix"));
                    wunit.setDeposit(rs.getString("deposit"));

                    // canDeposit is only switched on here. A blank deposit leaves the fresh bean's
                    // default.
                    if (StringUtils.isNotBlank(wunit.getDeposit())) {
                        wunit.setCanDeposit(true);
                    }


                    wunit.setNumberPrefix(rs.getString("numprefix"));
                    wunit.setNoscreening(rs.getBoolean("noscreening"));
                    // The echo cancellation lookup reuses the open connection while this result
                    // set is still being read.
                    EchoCancelation echocancel = getEchoCancelationSettingForId(rs.getInt("echocancel"), con);
                    wunit.setEchocancelImpl(echocancel);
                    wunit.setMaxConnections(rs.getInt("maxconnections"));
                    // Any positive localschema selects the non-default ISDN provider profile; 0 or
                    // negative selects "default".
                    wunit.setIsdnProvider(rs.getInt("localschema") > 0 ? "swisscom" : "default");
                    wunit.setNumberformat(rs.getString("numberformat"));
                    // Authentication counts as required exactly when a user name is stored.
                    wunit.getProviderBean().setAuthRequired(!wunit.getProviderBean().getUserName().isEmpty());
                    // An override of one character or less is treated as no override.
                    if (wunit.getLineconfOverride().length() > 1) {
                        wunit.setUseLineconfOverrride(true);
                    }
                    // getNumberBlocks returns the bean to keep, so its result replaces the local
                    // reference.
                    wunit = getNumberBlocks(wunit); //load number blocks
                    wunits.add(wunit);
                }
            }
        } catch (SQLException e) {
            // On a database error the caller gets an empty list, and no provider status detection
            // runs.
            log.error("getFederationProviderList" + e);
            return new ArrayList<>();
        }

        ArrayList<ProviderBean> pbeans = new ArrayList<>();
        for (WireUnitBean wunit : wunits) {
            pbeans.add(wunit.getProviderBean());
        }
        // Status detection runs on all collected provider beans at once, after the connection is
        // closed.
        wireconSystemUtils.detectProviderStatus(pbeans);
        return wunits;
    }

    public List<DeviceConfigBean> getDeviceVendors() {
        List<DeviceConfigBean> ret = new ArrayList<>();
        String sql = "SELECT id, vendorcardid, vendorname, cardname, slots, carddriver, defaultconfig, cardsignature,"+
           " hardjumpered, channels, signaling, sortorder, compabilitygroupid, hardwareec, softwareec, bustype"+
           " FROM devicevendor ORDER BY compabilitygroupid";


        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            while (rs.next()) {
                DeviceConfigBean cbean = new DeviceConfigBean();
                cbean.setId(rs.getInt("id"));
                cbean.setVendorcardid(rs.getString("vendorcardid"));
                cbean.setVendorname(rs.getString("vendorname"));
                cbean.setCardname(rs.getString("cardname"));
                cbean.setSlotNumber(rs.getInt("slots"));
                cbean.setCarddriver(rs.getString("carddriver"));
                cbean.setDevicevendorid(rs.getInt("id"));
                cbean.setCardsignature(rs.getString("cardsignature"));
                cbean.setHardjumpered(rs.getBoolean("hardjumpered"));
                cbean.setCardType(rs.getString("signaling"));
                cbean.setChannelCount(rs.getInt("channels"));
                cbean.setOrder(rs.getString("sortorder"));
                cbean.setDefaultconfig(rs.getString("defaultconfig"));
                cbean.setCompabilitygroupid(rs.getInt("compabilitygroupid"));
                cbean.setHardwareEC(rs.getBoolean("hardwareec"));
                cbean.setSoftwareEC(rs.getBoolean("softwareec"));
                // An unknown or null bustype makes valueOf throw. That exception is not caught by
                // the SQLException handler below.
                cbean.setBusType(DeviceBusType.valueOf(rs.getString("bustype")));
                ret.add(cbean);
            }
        } catch (SQLException e) {
            // On a database error, the rows read so far are returned.
            log.error("getDeviceVendors", e);
        }
        return ret;
    }

    private int getNewGroupnumber(Connection con) throws SQLException {
        int groupnumber = 0;
        String sql = "SELECT id FROM lineconfiguration WHERE groupnumber = ?";
        // Every free number from 1 to 31 overwrites the previous one, so this returns the highest
        // unused group number, not the lowest. It returns 0 when all 31 are taken.
        for (int i = 1; i<=31; i++) {
            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                stmt.setInt(1, i);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (!rs.next()) {
                        groupnumber = i;
                    }
                }
            }
        }
        return groupnumber;
    }

    public void saveWireUnit(WireUnitBean wunit) {
        try (Connection con = getConnection()) {
            // Auto-commit is off so the whole save can be rolled back. saveWireUnitImpl still
            // commits part of the work itself.
            con.setAutoCommit(false);

            try {
                saveWireUnitImpl(wunit, con);
                con.commit();
            } catch (Exception e) {
                rollback(con, e);
            }

        } catch (SQLException e) {
            log.error(e);
            return;
        }

        // nftables is reconfigured after any save, even one that was rolled back. It is skipped
        // only when the connection itself failed.
        securityComponent.getNfTablesComponent().configNfTables();
    }

    public void saveWireUnitImpl(WireUnitBean wunit, Connection con) {
        try {
            int maxGroup = getNewGroupnumber(con);
            // When 1 to 31 are all used, the number continues past the current maximum. For
            // example, a max(groupnumber) of 31 gives 32.
            if (maxGroup == 0) {
                String sql = "SELECT max(groupnumber) FROM lineconfiguration";
                try (PreparedStatement stmt = con.prepareStatement(sql);
                        ResultSet rs = stmt.executeQuery()) {

                    while (rs.next()) {
                        // With an empty table max() yields NULL, which getInt reads as 0, giving
                        // 1.
                        maxGroup = rs.getInt(1) + 1;
                    }
                }
            }
            String lineConfig = "";
            // The line config override is stored only when enabled. Otherwise conf is cleared to
            // an empty string.
            if (wunit.isUseLineconfOverrride()) {
                lineConfig = wunit.getLineconfOverride();
            }
            String sql = "SELECT id FROM lineconfiguration WHERE id = ?";
            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                stmt.setInt(1, wunit.getLineconfigurationid());
                ResultSet rs = stmt.executeQuery();
                // An existing id is updated. Otherwise a row is inserted with the id taken from
                // the bean.
                if (rs.next()) {

                    sql = "UPDATE lineconfiguration SET wirename = ?, zapataconf = ?, "
                            + "connectiontype = ?, groupnumber = ?, conf = ?, startmode = ?, incomingnumberformat = ? WHERE id = ?";
                    try (PreparedStatement stmt2 = con.prepareStatement(sql)) {
                        stmt2.setString(1, wunit.getWireName());
                        stmt2.setString(2, wunit.getZapataconf());
                        stmt2.setInt(3, wunit.getCtrType());
                        // Provider and NGN provider lines always get group number -1. Only other
                        // lines receive the computed group number.
                        stmt2.setInt(4, (wunit.isProviderType() || wunit.isNGNProviderType()) ? -1 : maxGroup);
                        stmt2.setString(5, lineConfig);
                        stmt2.setString(6, wunit.resolveStartmode());
                        // The incoming number format is stored only for point-to-point and
                        // point-to-multipoint connections. All other connection types store an
                        // empty string.
                        if (wunit.getConnectionType() != null && (wunit.getConnectionType() == ConnectionType.POINT_TO_MULTIPOINT || wunit.getConnectionType() == ConnectionType.POINT_TO_POINT)) {
                            stmt2.setString(7, wunit.getIncomingISDNCallNumberFormat().name());
                        } else {
                            stmt2.setString(7, "");
                        }
                        stmt2.setInt(8, wunit.getLineconfigurationid());
                        stmt2.executeUpdate();
                    }

                } else {
                    // This uses the same -1 rule as the update branch. The insert does not set
                    // incomingnumberformat, so a new row keeps that column's default.
                    int groupnumber = (wunit.isProviderType() || wunit.isNGNProviderType()) ? -1 : maxGroup;
                    sql = "INSERT INTO lineconfiguration "
                            +
                            "(id, wirename, zapataconf, connectiontype, groupnumber, conf, startmode) " +
                            "VALUES (?,?,?,?,?,?,?)";
                    try (PreparedStatement stmt2 = con.prepareStatement(sql)) {
                        stmt2.setInt(1, wunit.getLineconfigurationid());
                        stmt2.setString(2, wunit.getWireName());
                        stmt2.setString(3, wunit.getZapataconf());
                        stmt2.setInt(4, wunit.getCtrType());
                        stmt2.setInt(5, groupnumber);
                        stmt2.setString(6, lineConfig);
                        stmt2.setString(7, wunit.resolveStartmode());
                        stmt2.executeUpdate();
                    }
                }
            }

            // This commit makes the lineconfiguration row permanent before the provider, NGN or
            // card allocation writes run. A rollback in saveWireUnit cannot undo it.
            con.commit();

            if (wunit.isProviderType()) {
                updateProviderConfigReturningNgnSettingsChanged(wunit, con);
            } else if  (wunit.isNGNProviderType()) {
                // The provider config is written first. Its boolean result decides whether the NGN
                // interface is restarted.
                saveNGNSpecificSettings(wunit, con, updateProviderConfigReturningNgnSettingsChanged(wunit, con));
            } else {

                // save card allocation if a zapataconf is set
                if (StringUtils.isNotBlank(wunit.getZapataconf())) {
                    saveCardAllocation(wunit, con);
                }
            }
            con.commit();
            // Advanced settings are saved after the second commit and are not committed inside
            // this method.
            saveAdvancedSettings(wunit, con);
        } catch (Exception e) {
            // Exceptions are logged here and not rethrown. saveWireUnit therefore commits whatever
            // was written before the failure and still reconfigures nftables.
            log.error("saveWireUnit", e);
        }

    }

    //updates settings, restarts NGN Connection only if a setting relevant for the route changes
    private void saveNGNSpecificSettings(WireUnitBean wunit, Connection con, boolean ngnRouteChanged) throws SQLException {

        NGNAccountSettingsBean account = wunit.getProviderBean().getNgnAccountSettings();
        account.setSipAccountId(wunit.getProviderBean().getSipaccountId());
        updateNGNAccountSettings(account, con);
        if (ngnRouteChanged) {
            log.info("NGN settings changed ... restarting ngn interface");
            // The interface is reconfigured and restarted with the stored Ethernet port and route.
            // This is skipped when no route-relevant setting changed.
            networkConfigurationComponent.configNGNInterface(account.getEthernetPort(), true, account.getNGNRoute());
        } else {
            log.info("NGN settings not changed ... not restarting ngn interface");
        }
    }

    public void updateWireUnit(WireUnitBean wunit) {
        try (Connection con = getConnection()) {
            // All writes share one transaction, and this path does not commit in between except
            // inside saveCardAllocation.
            con.setAutoCommit(false);

            try {
                updateWireUnitImpl(wunit, con);
                con.commit();
            } catch (Exception e) {
                rollback(con, e);
            }
        } catch (SQLException e) {
            log.error(e);
            return;
        }
        securityComponent.getNfTablesComponent().configNfTables();
    }

    private void updateWireUnitImpl(WireUnitBean wunit, Connection con) throws SQLException {
        String lineConfig = "";
        if (wunit.isUseLineconfOverrride()) {
            lineConfig = wunit.getLineconfOverride();
        }
        // This update does not touch groupnumber, so an existing line keeps its group.
        String sql = "UPDATE lineconfiguration SET wirename = ?, connectiontype = ?, zapataconf = ?, conf = ?, startmode = ?, incomingnumberformat = ? WHERE id = ?";
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, wunit.getWireName());
            stmt.setInt(2, wunit.getCtrType());
            stmt.setString(3, wunit.getZapataconf());
            stmt.setString(4, lineConfig);
            stmt.setString(5, wunit.resolveStartmode());
            if (wunit.getConnectionType() != null && (wunit.getConnectionType() == ConnectionType.POINT_TO_MULTIPOINT || wunit.getConnectionType() == ConnectionType.POINT_TO_POINT)) {
                // Unlike saveWireUnitImpl, this stores the plain string from
                // getIncomingCallNumberFormat, not the enum name.
                stmt.setString(6, wunit.getIncomingCallNumberFormat());
            } else {
                stmt.setString(6, "");
            }
            stmt.setInt(7, wunit.getLineconfigurationid());

            stmt.executeUpdate();
            if (wunit.isProviderType()) {
                updateProviderConfigReturningNgnSettingsChanged(wunit, con);
            } else if (wunit.isNGNProviderType()) {
                saveNGNSpecificSettings(wunit, con, updateProviderConfigReturningNgnSettingsChanged(wunit, con));
            } else {

                // save card allocation if a zapataconf is set
                if (StringUtils.isNotBlank(wunit.getZapataconf())) {
                    saveCardAllocation(wunit, con);
                }
            }
            saveAdvancedSettings(wunit, con);
        }
    }

    private void saveCardAllocation(WireUnitBean wunit, Connection con) throws SQLException {
        // All slots of this line are removed first, so any slot no longer allocated to it in the
        // bean ends up with no row at all.
        String sql = "DELETE FROM deviceconfig WHERE lineconfigurationid = ?";
        try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, wunit.getLineconfigurationid());
            pstmt.executeUpdate();

            for (int i = 0; i < wunit.getCards().size(); i++) {
                DeviceConfigBean card = wunit.getCards().get(i);
                for (int j = 0; j < card.getAllocation().size(); j++) {
                    AllocationBean alloc = card.getAllocation().get(j);
                    // Only allocations pointing at this line are written. Slots owned by other
                    // lines in the same card list are left alone.
                    if (alloc.getLineconfigurationid() == wunit.getLineconfigurationid()) {
                        //usedslot
                        sql = "SELECT id FROM deviceconfig WHERE devicebuildinid = ? AND slot = ?";
                        log.debug("Saving slot " + alloc.getId() + " of device " + card.getDevicebuildinId()
                                + "  for line " + wunit.getLineconfigurationid());
                        try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
                            pstmt2.setInt(1, card.getDevicebuildinId());
                            pstmt2.setInt(2, alloc.getId());
                            ResultSet rs = pstmt2.executeQuery();
                            // A row keyed by (devicebuildinid, slot) may still exist for another
                            // line. It is reassigned to this line rather than duplicated.
                            if (rs.next()) {
                                sql = "UPDATE deviceconfig SET  lineconfigurationid = ? WHERE devicebuildinid = ? AND slot = ?";
                            } else {
                                sql = "INSERT INTO deviceconfig (lineconfigurationid, devicebuildinid, slot) VALUES (?,?,?)";
                            }
                            try (PreparedStatement pstmt3 = con.prepareStatement(sql)) {
                                pstmt3.setInt(1, wunit.getLineconfigurationid());
                                pstmt3.setInt(2, card.getDevicebuildinId());
                                pstmt3.setInt(3, alloc.getId());
                                pstmt3.executeUpdate();
                            }
                        }
                    }
                }
            }
            // This commits on the caller's connection, so a later rollback in saveWireUnit or
            // updateWireUnit does not undo the allocation.
            con.commit();
        }
    }

    /**
     * Slots whose allocation is marked -1 are stored with a NULL lineconfigurationid. A row is
     * updated or inserted per (devicebuildinid, slot).
     */
    public void saveEmptyAllocation(List<DeviceConfigBean> cbeans) { //NOSONAR java:S3776 TODO reduce cognitive complexity
        log.info("Saving empty Cardslots");
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            try {
                for (DeviceConfigBean card : cbeans) {
                    for (AllocationBean alloc : card.getAllocation()) {
                        if (alloc.getLineconfigurationid() == -1) {
                            String sql = "SELECT id FROM deviceconfig WHERE devicebuildinid = ? AND slot = ?";
                            try (PreparedStatement pstmt = con.prepareStatement(sql)) {
                                pstmt.setInt(1, card.getDevicebuildinId());
                                pstmt.setInt(2, alloc.getId());
                                ResultSet rs = pstmt.executeQuery();
                                if (rs.next()) {
                                    sql = "UPDATE deviceconfig SET  lineconfigurationid = ? WHERE devicebuildinid = ? AND slot = ?";
                                } else {
                                    sql = "INSERT INTO deviceconfig (lineconfigurationid, devicebuildinid, slot) VALUES (?,?,?)";
                                }
                            }
                            try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
                                // SQL type 0 is java.sql.Types.NULL, so the slot is written as
                                // unassigned.
                                pstmt2.setNull(1, 0);
                                pstmt2.setInt(2, card.getDevicebuildinId());
                                pstmt2.setInt(3, alloc.getId());
                                pstmt2.executeUpdate();
                            }
                        }
                    }
                }
                con.commit();
            } catch (Exception e) {
                rollback(con, e);
            }
        } catch (SQLException e) {
            log.error(e);
        }
    }
}
