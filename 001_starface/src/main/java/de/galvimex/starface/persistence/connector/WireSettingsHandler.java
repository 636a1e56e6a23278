/*
 * Reads and writes the telephone line configuration kept in PostgreSQL through plain JDBC:
 * hardware cards and their spans and slots, SIP provider lines and the sipaccount rows behind
 * them, number blocks and phone numbers, provider default profiles and emergency number
 * assignments. Most public methods open their own connection with getConnection, log an
 * SQLException and return an empty, zero or null result. Private or *Impl variants take the
 * caller's Connection so that several steps share one transaction. Save and delete paths turn off
 * auto-commit, call an Impl, commit, and pass any failure to rollback. Afterwards they publish
 * reload or change events, or rebuild the firewall rules.
 */
package de.galvimex.starface.persistence.connector;

import callhandling.dataservicelayer.postgresql.gateway.GlobalLinePostgreSqlGateway;
import callhandling.dataservicelayer.postgresql.gateway.SipLineDevicePostgreSqlGateway;
import de.starface.bo.AsteriskBusinessObject;
import de.starface.core.asterisk.config.WireconSystemUtils;
import de.starface.core.asterisk.config.helpers.IncomingCallNumberFormat;
import de.starface.core.asterisk.config.sipconf.SipProxyCache;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.config.ConfigComponent;
import de.starface.core.component.dns.DnsResolver;
import de.starface.core.component.security.SecurityComponent;
import de.starface.db.api.persistors.telephonenumber.TelephonenumbersignallingPersistor;
import de.galvimex.starface.db.helpers.Defaults;
import de.galvimex.starface.config.wire.forms.LineType;
import de.galvimex.starface.config.wire.forms.WireUnitBean;
import de.galvimex.starface.helpers.network.NetworkConfigurationComponent;
import de.galvimex.starface.persistence.connector.federation.FederationHandler;
import de.galvimex.starface.persistence.databean.config.line.CountryDefaultISDNBean;
import de.galvimex.starface.persistence.databean.config.line.DeviceBusType;
import de.galvimex.starface.persistence.databean.config.line.DeviceConfigBean;
import de.galvimex.starface.persistence.databean.config.line.SpanData;
import de.galvimex.starface.persistence.databean.core.NumberBlockBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.galvimex.starface.persistence.hibernate.HibernateConnector;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import de.starface.ch.processing.bo.api.pojo.data.PojoLine;
import de.starface.ch.processing.model.enums.NumberFormat;
import de.starface.ch.utils.CountryCodeList;
import de.starface.ch.utils.ExternalNumberUtils;
import de.starface.domainobjects.mutables.AsteriskChanSipPeerBean;
import de.galvimex.starface.beans.NGNAccountSettingsBean;
import de.galvimex.starface.persistence.databean.config.ConfWriterData;
import de.galvimex.starface.persistence.databean.config.line.ProviderBean;
import de.galvimex.starface.persistence.databean.config.line.ProviderDefaultSipBean;
import de.galvimex.starface.persistence.databean.config.line.SipProviderBean;
import java.util.Map;
import org.apache.commons.lang3.tuple.Pair;
import callhandling.dataaccesslayer.events.LineConfigurationRemovedEvent;
import de.starface.bo.callhandling.updater.events.EmergencyConfigChangeEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import org.jconfig.Configuration;
import org.jetbrains.annotations.NotNull;
import de.starface.ch.processing.model.data.CountryInformation;
import de.galvimex.starface.beans.NGNProviderSettingsBean;
import de.galvimex.starface.config.wire.forms.EchoCancelation;
import de.galvimex.starface.persistence.databean.config.line.AllocationBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBean;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Optional;
import de.galvimex.starface.config.wire.forms.ConnectionType;
import de.galvimex.starface.helpers.CallHandlingUtils;
import de.galvimex.starface.persistence.databean.config.line.SppmsProviderConfigBean;
import java.sql.Statement;
import java.sql.Types;
import de.starface.bo.callhandling.updater.events.UserAdminUpdatedEvent;
import de.starface.domainobjects.Telephonenumbersignalling;
import de.starface.ch.processing.model.data.numbers.EmergencyNumber;
import de.starface.ch.processing.model.data.numbers.NumberFunction;
import de.starface.ch.routing.service.CallServiceId;
import de.galvimex.starface.beans.emergency.backend.EmergencyLineBackendBean;
import de.galvimex.starface.beans.emergency.backend.EmergencyLocationBackendBean;
import de.galvimex.starface.beans.emergency.backend.EmergencyUnitBackendBean;
import de.galvimex.starface.beans.emergency.configwriter.EmergencyLine;
import de.galvimex.starface.beans.emergency.configwriter.EmergencyLocation;
import de.galvimex.starface.beans.emergency.configwriter.EmergencyNumbersMapping;
import de.galvimex.starface.beans.emergency.gui.EmergencyUnit;
import de.galvimex.starface.config.wire.forms.EmergencyNumbersForm;
import de.galvimex.starface.persistence.hibernate.line.ETCLocationBean;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;
import de.starface.ch.processing.model.data.numbers.ExternalNumber;
import java.util.regex.Pattern;
// Database access code for wire settings: reading line, span and phone number data, and writing
// channel mappings.

public class WireSettingsHandler extends DatabaseHandlerAbstract {

    @ComponentField
    CATConnectorPGSQL catConnectorPGSQL;

    @ComponentField
    ConfigComponent configComponent;

    @ComponentField
    WireconSystemUtils wireconSystemUtils;

    @ComponentField
    HibernateConnector hibernateConnector;

    @ComponentField
    NetworkConfigurationComponent networkConfigurationComponent;

    @ComponentField
    SecurityComponent securityComponent;

    @ComponentField
    FederationHandler federationHandler;

    @ComponentField
    protected GlobalLinePostgreSqlGateway globalLinePostgreSqlGateway;

    /**
     * Receives the line DNS resolution event at the end of
     * updateProviderConfigReturningNgnSettingsChanged, together with the old and the new
     * sipaccount id.
     */
    @ComponentField
    private SipLineDevicePostgreSqlGateway sipLineDevicePostgreSqlGateway;

    /**
     * Computes the host and proxy pair for a provider line before its sipaccount row is deleted
     * and recreated. The pair is then passed along with the DNS event.
     */
    @ComponentField
    private DnsResolver dnsResolver;

    /**
     * removePhoneNumberSignalling scans every signalling entry through this persistor to drop the
     * entries of deleted phone numbers.
     */
    @ComponentField
    private TelephonenumbersignallingPersistor telephonenumbersignallingPersistor;

    /**
     * Looks up and deletes the peers belonging to a provider username before the sipaccount row of
     * that line is replaced.
     */
    @ComponentField
    private AsteriskBusinessObject asteriskBusinessObject;

    /**
     * May be absent. saveProviderSipAccount checks it for null before clearing the cache entry for
     * the provider username.
     */
    @ComponentField
    private SipProxyCache sipProxyCache;

    /**
     * The logger is created for NetworkConfigurationComponent.class, so this handler's messages
     * appear under that logger name and not under WireSettingsHandler.
     */
    static final Logger log = LogManager.getLogger(NetworkConfigurationComponent.class);

    /**
     * These package-private setters replace injected collaborators from code in the same package.
     * Other fields have no setter here.
     */
    void setDnsResolver(DnsResolver dnsResolver) {
        this.dnsResolver = dnsResolver;
    }

    void setAsteriskBusinessObject(AsteriskBusinessObject asteriskBusinessObject) {
        this.asteriskBusinessObject = asteriskBusinessObject;
    }

    void setSipLineDevicePostgreSqlGateway(SipLineDevicePostgreSqlGateway sipLineDevicePostgreSqlGateway) {
        this.sipLineDevicePostgreSqlGateway = sipLineDevicePostgreSqlGateway;
    }

    void setTelephonenumbersignallingPersistor(TelephonenumbersignallingPersistor telephonenumbersignallingPersistor) {
        this.telephonenumbersignallingPersistor = telephonenumbersignallingPersistor;
    }

    /**
     * Maps the text stored in providerconfig.providertype to a LineType. The reader methods call
     * ProviderType.valueOf on that column, so a stored value must equal one of these constant
     * names. updateProviderConfigReturningNgnSettingsChanged writes "NGN" for NGN lines, so that
     * value matches the NGN constant.
     */
    public enum ProviderType {
        STANDARD(LineType.PROVIDER),
        FEDERATION(LineType.FEDERATION),
        NGN(LineType.NGNPROVIDER);

        final LineType connectionType;

        ProviderType(LineType connectionType) {
            this.connectionType = connectionType;
        }

        public LineType getConnectionType() {
            return connectionType;
        }
    }

    public static Integer lid = 0;

    /**
     * The same literal that getSystemCountry compares the configured ISDN standard with, in order
     * to decide whether to use the configured country code.
     */
    public static final String ISDN_STANDARD_CUSTOM = "E1_custom";

    /**
     * Builds the full line list in a fixed order: provider lines first, then hardware device lines
     * matched against the cards reported with link status, then, when requested, federation lines.
     * Each group comes from its own query and connection.
     */
    public List<WireUnitBean> getLineConfigs(boolean withFederation) {
        List<WireUnitBean> wireUnits = new ArrayList<>(getProviderConnections());
        List<DeviceConfigBean> devices = wireconSystemUtils.getDevicesWithLinkStatus();
        wireUnits.addAll(getDeviceConnections(devices));
        if (withFederation) {
            wireUnits.addAll(getFederationProviderList());
        }
        return wireUnits;
    }

    /**
     * Counts the providerconfig rows that use the given sipprovider id. Any count above zero means
     * in use. A database error is logged and reported as false, that is, not in use.
     */
    public boolean isProviderInUse(int providerId) {
        String sql = "SELECT count(*) FROM providerconfig p WHERE p.providerid=?";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, providerId);
            try (ResultSet rs = stmt.executeQuery()) {
                // count(*) always returns exactly one row, so next() is not checked.
                rs.next();
                return rs.getInt(1) > 0;
            }
        } catch (SQLException e) {
            log.error(e, e);
        }
        return false;
    }

    /**
     * Reading maximum line configuration id from database
     * @return maximum line configuration id, 0 if none was read
     */
    public Integer getMaxLID() {
        // max(id) over an empty table yields SQL NULL, and getInt turns that into 0. The result is
        // therefore also 0 when no line exists.
        String sql = "SELECT max(id) FROM lineconfiguration";
        int maxlid = 0;
        try (
                Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(sql);
                ResultSet rs = stmt.executeQuery()) {
            // The aggregate returns one row; the loop keeps the last value read.
            while (rs.next()) {
                maxlid = rs.getInt(1);
            }
        } catch (SQLException e) {
            log.error("getMaxLID", e);
        }
        return maxlid;
    }

    /**
     * @return the line id that should be used for next new line
     */
    public int getNextLineconfigurationId() {
        // Each call advances the lineconfiguration sequence, even if the caller never uses the id.
        // 0 is returned on a database error, so callers must treat 0 as no id.
        String sql = "SELECT nextval('lineconfiguration_id_seq')";
        int id = 0;
        try (
                Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(sql);
                ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                id = rs.getInt(1);
            }
        } catch (SQLException e) {
            log.error("getNextLineconfigurationId", e);
        }
        return id;
    }

    /**
     * Looks up the ISDN country defaults for the line's country code and copies the stored
     * point-to-multipoint and point-to-point formats onto the line. The stored strings must be
     * IncomingCallNumberFormat constant names, because valueOf throws IllegalArgumentException on
     * any other text.
     */
    public void setIncomingDefaultISDNNumberFormats(WireUnitBean line) {
        CountryDefaultISDNBean defaults = getCountryDefaultISDNBeanForCountrycode(line.getCountryInf().getCountryCode());
        line.setDefaultPTMPincomingCallNumberFormat(IncomingCallNumberFormat.valueOf(defaults.getPointtomultipointnumberformat()));
        line.setDefaultPTPincomingCallNumberFormat(IncomingCallNumberFormat.valueOf(defaults.getPointtopointnumberformat()));
    }

    /**
     * @param sequence Name of the sequence to get next id from
     * @return next value of the sequence
     */
    public int getNextId(String sequence) {
        // The sequence name goes in as a bind parameter, which PostgreSQL's nextval accepts as
        // text. persistEmergencyTelephoneCodes uses this for the telephone number and assignment
        // sequences. The call opens its own connection, so the sequence advances outside any
        // caller transaction.
        int id = 0;
        String sql = "SELECT nextval(?)";
        try(
                Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, sequence);
            try (ResultSet rs = stmt.executeQuery()) {
                while(rs.next()) {
                    id = rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            log.error("getNextId", e);
        }
        return id;
    }

    /**
     * Returns the distinct drivers of active built-in devices whose vendor has more than 30
     * channels. The list is then filtered through Defaults.Wire.isDahdiDriver. Because the WHERE
     * clause tests vendor columns, devices without a vendor row drop out despite the LEFT JOIN.
     */
    public ArrayList<String> loadPrimaryMultiplexDrivers() {
        ArrayList<String> driverlist = new ArrayList<>();
        // static sql part
        String sql = "SELECT DISTINCT(pv.carddriver) FROM devicebuildin AS pb "
                + "LEFT JOIN devicevendor AS pv ON pv.id = pb.devicevendorid "
                + "WHERE pv.channels > 30 AND pb.active = true";
        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery();) {
            while (rs.next()) {
                // Only drivers accepted by this check are added; other multi-channel drivers are
                // skipped silently.
                if (Defaults.Wire.isDahdiDriver(rs.getString(1))) {
                    driverlist.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            log.error("loadPrimaryMultiplexDrivers", e);
        }
        return driverlist;
    }

    /**
     * Returns the number of available slots on a device.
     * @param devicebuildinid device in question
     * @return number of slots
     */
    private int countSlots(int devicebuildinid) {
        // Reads the vendor's slot count for one built-in device row. If several rows match, the
        // last row read wins. If none matches, 0 is returned, and 0 is also returned on error.
        String sql = "SELECT pc.devicevendorid, pv.slots "
                + "FROM devicebuildin AS pc "
                + "LEFT JOIN devicevendor AS pv ON pv.id = pc.devicevendorid "
                + "WHERE pc.id = ?";
        int slots = 0;
        try (Connection con  = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, devicebuildinid);
            ResultSet rs = pstmt.executeQuery();
            while(rs.next()) {
                slots = rs.getInt("slots");
            }
        } catch(SQLException e) {
            log.error("countSlots", e);
        }
        return slots;
    }

    /*Data collection for the Dahdi span configuration*/

    /**
     * collect the span configuration information for one card driver
     * @param driver the driver name
     * @param sdList list the span data of the driver is added to
     */
    private void getSpansForDriver(String driver, ArrayList<SpanData> sdList) {

        // Each deviceconfig slot of every active device using the driver becomes one span row,
        // joined with its line, device, vendor and wiresettings. The ORDER BY (listing position,
        // then device id, then slot) fixes the span order that callers rely on.
        String sql = "SELECT pc.slot, pc.lineconfigurationid, lc.zapataconf, "
                + "lc.wirename, lc.connectiontype, lc.groupnumber, pv.channels, lc.startmode, pb.busslot, pb.listingposition, pv.vendorcardid, ws.echocancel, ws.noscreening, ws.numprefix "
                + "FROM deviceconfig AS pc "
                + "LEFT JOIN lineconfiguration AS lc ON lc.id = pc.lineconfigurationid "
                + "LEFT JOIN devicebuildin AS pb ON pb.id = pc.devicebuildinid "
                + "LEFT JOIN devicevendor AS pv ON pv.id = pb.devicevendorid "
                + "LEFT JOIN wiresettings AS ws ON ws.id = pc.lineconfigurationid "
                + "WHERE pv.carddriver = ? "
                + "AND pb.active = true "
                + "ORDER BY pb.listingposition, pb.id, pc.slot ASC";
        try (Connection con  = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setString(1, driver);
            ResultSet rs = pstmt.executeQuery();
            // Slots with no line still produce a row through the LEFT JOINs. Their line columns
            // read as null strings, and getInt turns their numeric columns into 0.
            while (rs.next()) {
                SpanData sd = new SpanData();
                sd.setCarddriver(driver);
                sd.setWirename(rs.getString("wirename"));
                sd.setCardslot(rs.getInt("slot"));
                sd.setGroupnumber(rs.getInt("groupnumber"));
                sd.setChannels(rs.getInt("channels"));
                sd.setZapataconf(rs.getString("zapataconf"));
                sd.setConnectiontype(rs.getInt("connectiontype"));
                sd.setLineconfigurationid(rs.getInt("lineconfigurationid"));
                sd.setVendorid(rs.getString("vendorcardid")); // Need the real vendorid for mapping.
                sd.setEchocancel(rs.getInt("echocancel"));
                sd.setListingPosition(rs.getInt("listingposition"));
                sd.setNoscreening(rs.getBoolean("noscreening"));
                sd.setNumprefix(rs.getString("numprefix"));
                sd.setBusSlot(rs.getString("busslot"));

                // A blank startmode leaves whatever default SpanData carries, instead of storing
                // an empty string.
                if (StringUtils.isNotBlank(rs.getString("startmode"))) {
                    sd.setStartmode(rs.getString("startmode"));
                }

                // Only lines whose zapataconf is exactly "GSM" get an extension. It comes from
                // getExtensionForLine, which opens a further connection for each such row.
                if (null != sd.getZapataconf() && sd.getZapataconf().equals("GSM")) {
                    sd.setExten(getExtensionForLine(rs.getInt("lineconfigurationid")));
                }
                sdList.add(sd);
            }
        } catch (SQLException e) {
            log.warn("getSpansForDriver", e);
        }
    }

    /**
     * Read info for spans limiting through included or excluded drivers
     * @param include drivers to include
     * @param exclude drivers to exclude
     * @return spans
     */
    private List<SpanData> readForDrivers(List<String> include, List<String> exclude) {
        // Lists the distinct drivers of active devices, narrowed by the exclude and include lists,
        // and appends the span rows of each driver to one result list. Errors are logged at warn
        // level, and the spans gathered so far are returned.
        ArrayList<SpanData> sd = new ArrayList<>();
        log.info("Reading span status, including: " + include + " - excluding: " + exclude);
        // dynamic sql part
        StringBuilder s = new StringBuilder();
        // One "!= ?" placeholder is appended per excluded driver. The binding loop below must
        // follow the same order: excluded drivers first, then included ones.
        if (!exclude.isEmpty()) {
            exclude.forEach(driver -> s.append(" AND pv.carddriver != ?"));
        }
        // One "= ?" placeholder is appended per included driver. getSpansWithModuleOrder passes
        // exactly one included driver and no excluded one.
        if (!include.isEmpty()) {
            include.forEach(driver -> s.append(" AND pv.carddriver = ?"));
        }
        // static sql part
        String sql = "SELECT DISTINCT pv.carddriver FROM devicebuildin AS pb "
                + "LEFT JOIN devicevendor AS pv ON pv.id = pb.devicevendorid "
                + "WHERE pb.active = true" + s
                + " ORDER BY carddriver";

        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {

            // Parameter positions start at 1 and follow the append order above. Example: exclude
            // ["a"] and include ["b"] bind "a" at 1 and "b" at 2.
            int parameterIndex = 1;

            if (!exclude.isEmpty()) {
                for (String driver : exclude) {
                    stmt.setString(parameterIndex++, driver);
                }
            }
            if (!include.isEmpty()) {
                for (String driver : include) {
                    stmt.setString(parameterIndex++, driver);
                }
            }

            // The drivers arrive in carddriver order. getSpansForDriver runs a further query on
            // its own connection for each one.
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    getSpansForDriver(rs.getString("carddriver"), sd);
                }
            }
        } catch (SQLException e) {
            log.warn("readSpans", e);
        }
        return sd;
    }

    /**
     * Returns every distinct carddriver of devicevendor that is not in the given list. The list
     * goes to PostgreSQL as a text array. "!= ALL" over an empty array is true, so an empty input
     * returns every driver.
     */
    public ArrayList<String> getAllCarddriversNotIn(ArrayList<String> carddrivers) {
        ArrayList<String> ret = new ArrayList<>();
        String[] notInList = carddrivers.toArray(String[]::new);
        String sql = "SELECT DISTINCT carddriver FROM devicevendor "
                + "WHERE carddriver != ALL (?)";
        try (Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(sql)){
            // createArrayOf("text", ...) makes a PostgreSQL text[] for the single placeholder, so
            // the list can have any length without building the SQL dynamically.
            stmt.setArray(1, con.createArrayOf("text", notInList));
            try (ResultSet rs = stmt.executeQuery();) {
                while(rs.next()) {
                    ret.add(rs.getString("carddriver"));
                }
            }
        } catch (SQLException e) {
            log.warn("getAllCarddriversNotIn", e);
        }
        return ret;

    }

    /**
     * Read span info for given drivers in given order
     * @param moduleOrder order of drivers
     * @return spans
     */
    public ArrayList<SpanData> getSpansWithModuleOrder(ArrayList<String> moduleOrder) {
        // Reads spans driver by driver in the given order, so the result groups spans by driver in
        // that order. Example: ["b","a"] yields all spans of b, then all spans of a. The
        // one-element array is reused each round; readForDrivers reads the list before the next
        // assignment.
        ArrayList<SpanData> sd = new ArrayList<>();
        String[] include = {""};
        for (String driverModule : moduleOrder) {
            include[0] = driverModule;
            sd.addAll(readForDrivers(Arrays.asList(include), new ArrayList<>()));
        }
        return sd;
    }

    /**
     * Clean all table channelmapping
     */
    public void clearChannelMappings() {
        // Removes every channel mapping row of every line. This runs in auto-commit, so the table
        // stays empty until writeChannelMapping rows are added again.
        String sql = "DELETE FROM channelmapping";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("clearChannelMappings", e);
        }
    }

    /**
     * Write one entry into channelmapping table
     * @param type        channel type
     * @param lineconfigurationid     line id (foreign key for lineconfiguration table)
     * @param span        span value
     * @param channel     channel value
     */
    public void writeChannelMapping(String type, int lineconfigurationid, int span, int channel) {
        // Inserts one row in auto-commit on its own connection. A failure is only logged, so the
        // remaining rows of a range are still attempted.
        String sql = "INSERT INTO channelmapping (type, lineconfigurationid, span, channel) VALUES (?,?,?,?)";

        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setString(1, type);
            pstmt.setInt(2, lineconfigurationid);
            pstmt.setInt(3, span);
            pstmt.setInt(4, channel);
            pstmt.executeUpdate();
        } catch (SQLException e) {
            log.error("writeChannelMapping", e);
        }
    }

    /**
     * Write several entries into channelmapping table
     * @param type         channel type
     * @param lineconfigurationid      line id (foreign key for lineconfiguration table)
     * @param span         span value
     * @param startchannel start channel (inclusive)
     * @param endchannel   end channel (inclusive)
     */
    public void writeChannelMapping(String type, int lineconfigurationid, int span, int startchannel, int endchannel) {
        // Both ends are inclusive. Start 1 and end 3 write channels 1, 2 and 3 with three
        // connections. A start greater than the end writes nothing.
        for (int i = startchannel; i <= endchannel; i++) {
            writeChannelMapping(type, lineconfigurationid, span, i);
        }
    }

    /**
     * Sets up a SpanData object for each slot of the given device and adds it to spans.
     * @param includeall whether slots without a line configuration are included
     */
    private void createSpanConfig(int devicebuildinid, ArrayList<SpanData> spans, String carddriver, String vendorid, int channels, int listingPosition, String busSlot, DeviceBusType busType, boolean includeall) {
        // Reads the deviceconfig slots of one built-in device and turns each one into a SpanData.
        // The card-level values (driver, vendor id, channels, bus data) are passed in, and only
        // the slot and line values come from the row.
        String sql;
        // With includeall, slots of every kind are listed. Otherwise "lineconfigurationid != 0"
        // keeps only slots bound to a line; rows with a NULL line id also fail that test.
        if (includeall) {
            sql = "SELECT pc.slot, lc.wirename, lc.zapataconf, lc.connectiontype, lc.groupnumber, lc.id, lc.startmode "
                    + "FROM deviceconfig AS pc "
                    + "LEFT JOIN lineconfiguration AS lc ON lc.id = pc.lineconfigurationid "
                    + "WHERE pc.devicebuildinid = ? "
                    + "ORDER BY pc.slot";
        } else {
            sql = "SELECT pc.slot, lc.wirename, lc.zapataconf, lc.connectiontype, lc.groupnumber, lc.id, lc.startmode "
                    + "FROM deviceconfig AS pc "
                    + "LEFT JOIN lineconfiguration AS lc ON lc.id = pc.lineconfigurationid "
                    + "WHERE pc.devicebuildinid = ? "
                    + "AND pc.lineconfigurationid != 0 "
                    + "ORDER BY pc.slot";
        }
        // The ResultSet is not in its own try block; it is closed when the statement closes.
        try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, devicebuildinid);
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                SpanData sd = new SpanData();
                sd.setCardslot(rs.getInt("slot"));
                sd.setGroupnumber(rs.getInt("groupnumber"));
                sd.setZapataconf(rs.getString("zapataconf"));
                sd.setWirename(rs.getString("wirename"));
                sd.setConnectiontype(rs.getInt("connectiontype"));
                sd.setVendorid(vendorid);
                sd.setCarddriver(carddriver);
                sd.setChannels(channels);
                sd.setBusType(busType);
                sd.setListingPosition(listingPosition);
                sd.setBusSlot(busSlot);
                sd.setLineconfigurationid(rs.getInt("id"));
                // A missing startmode becomes "" rather than null.
                sd.setStartmode(StringUtils.trimToEmpty(rs.getString("startmode")));
                // The slot count is read again for every slot row, each time on a new connection,
                // although it is the same for all slots of a device.
                sd.setSlotcount(countSlots(devicebuildinid));
                spans.add(sd);
                log.info("Creating spaninfo for card " + vendorid);
            }
        } catch (SQLException e) {
            log.error("createSpanConfig", e);
        }
    }

    /**
     * Get span info for all active installed cards.
     * @param carddriver carddriver to include. If it is blank all active
     * drivers are returned
     * @return list of spans with carddriver settings
     */
    public ArrayList<SpanData> getSpanList(String carddriver) {
        // Lists the active built-in devices, optionally restricted to one driver, and collects the
        // span data of their slots through createSpanConfig. The result is logged before it is
        // returned.
        ArrayList<SpanData> spans = new ArrayList<>();
        String sql;
        // A blank driver selects all active devices; otherwise the driver is bound as the single
        // parameter.
        if (StringUtils.isBlank(carddriver)) {
            sql = "SELECT DISTINCT(pb.id), pv.slots, pv.carddriver, pb.listingposition, pv.vendorcardid, pv.channels, pv.bustype, pb.busslot "
                    + "FROM devicebuildin AS pb "
                    + "LEFT JOIN devicevendor AS pv ON pv.id = pb.devicevendorid "
                    + "WHERE pb.active = true "
                    + "ORDER BY pb.id ASC";
        } else {
            sql = "SELECT DISTINCT(pb.id), pv.slots, pv.carddriver, pb.listingposition, pv.vendorcardid, pv.channels, pv.bustype, pb.busslot "
                    + "FROM devicebuildin AS pb "
                    + "LEFT JOIN devicevendor AS pv ON pv.id = pb.devicevendorid "
                    + "WHERE pb.active = true AND pv.carddriver = ? "
                    + "ORDER BY pb.id ASC";
            log.info("Spaninfo for specific driver requested:" + sql);
        }
        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)) {
            if (!StringUtils.isBlank(carddriver)) {
                pstmt.setString(1, carddriver);
            }
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    // This flag decides createSpanConfig's includeall. With no driver, every slot
                    // is included. When a driver is named, only slots bound to a line are
                    // included.
                    boolean noCardDriver = null == carddriver || carddriver.equals("");
                    // DeviceBusType.valueOf requires the bustype column to hold a constant name.
                    // Any other value throws IllegalArgumentException, which is not caught here.
                    this.createSpanConfig(rs.getInt("id"), spans, rs.getString("carddriver"), rs.getString("vendorcardid"), rs.getInt("channels"), rs.getInt("listingposition"), rs.getString("busslot"), DeviceBusType.valueOf(rs.getString("bustype")), noCardDriver);
                }
            }
        } catch (SQLException e) {
            log.error("getSpanList", e);
        }
        log.info("Found the following spans: " + spans);
        return spans;
    }

    /**
     * Gets a list of internal numberblocks
     * @return internal number blocks with a known type, ordered by id
     */
    public List<NumberBlockBean> getInternalNumbers() {
        // Reads the internal number blocks, marked by lid = 0, in id order, and sets the line id
        // of each bean to 0 to match.
        List<NumberBlockBean> blocks = new ArrayList<>();
        String sql = "SELECT id, exitcode, countrycode, localareacode, trunknumber, startvalue, endvalue, type FROM numberblocks WHERE lid = 0 ORDER BY id ASC";
        try (Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(sql);
                ResultSet rs = stmt.executeQuery()){
            while (rs.next()) {
                NumberBlockBean numberblock = new NumberBlockBean(rs.getInt("id"));
                numberblock.setLineConfigurationId(0);
                numberblock.setExitcode(rs.getString("exitcode"));
                numberblock.setCountrycode(rs.getString("countrycode"));
                numberblock.setLocalareacode(rs.getString("localareacode"));
                int typeId = rs.getInt("type");
                // Rows whose type id NumberblockType does not know are dropped entirely.
                if(NumberBlockBean.NumberblockType.getTypeForId(typeId) != null){
                    numberblock.setNumberBlockTypeId(typeId);
                    // Block types take the start and end values of their range. Every other known
                    // type is stored as SINGLE_NUMBER with the trunk number, whatever its original
                    // type id.
                    if(numberblock.isBlockNumberType()){
                        numberblock.setNumbersFrom(rs.getString("startvalue"));
                        numberblock.setNumbersTo(rs.getString("endvalue"));
                    }else{
                        numberblock.setNumberBlockType(NumberBlockBean.NumberblockType.SINGLE_NUMBER);
                        numberblock.setTrunkNumber(rs.getString("trunknumber"));
                    }
                    blocks.add(numberblock);
                }
            }
        } catch (SQLException e) {
            log.error("getInternalNumbers", e);
        }
        return blocks;
    }

    /**
     * Builds one PhoneNumberBeanLite for each given extension, using the caller's connection. The
     * exit, country and area codes come from the parameters and not from the row.
     */
    ArrayList<PhoneNumberBeanLite> getPhoneNumberBeansForExtentionsImpl(String exitCode, String countryCode, String localAreaCode, Collection<String> extentions, Connection con) throws SQLException {
        // LIKE is used with the extension as the whole pattern, so "%" or "_" inside an extension
        // act as wildcards, and only the first matching row is read.
        String sql = "SELECT tn.id, tn.extention, tn.telephonenumbertypeid, tn.name FROM telephonenumber AS tn WHERE extention LIKE ?";
        ArrayList<PhoneNumberBeanLite> phoneNumberBeans = new ArrayList<>();
        // A new statement is prepared for each extension. When nothing matches, an empty bean is
        // still added, so the output always has one bean per input extension.
        for(String extention : extentions) {
            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                stmt.setString(1, extention);
                PhoneNumberBeanLite p = new PhoneNumberBeanLite();
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    p.setId(rs.getInt("id"));
                    p.setExitCode(exitCode);
                    p.setNationalPrefix(countryCode);
                    p.setLocalPrefix(localAreaCode);
                    p.setPhoneNumber(rs.getString("extention"));
                    // TelephoneNumberType.getByDbId maps the stored type id to the enum.
                    // setDefaultNationalAndLocalPrefixIfUnset then acts only on EXTERNAL numbers.
                    p.setType(CATConnectorPGSQL.TelephoneNumberType.getByDbId(rs.getInt("telephonenumbertypeid")));
                    // This call reads the global defaults through getConfigValues on another
                    // connection, not on con.
                    this.setDefaultNationalAndLocalPrefixIfUnset(p);
                    p.setName(rs.getString("name"));
                }
                phoneNumberBeans.add(p);
            }
        }
        return phoneNumberBeans;
    }

    /**
     * Loads one number together with the codes of its block. An unknown id gives a bean with no
     * fields set, and null is returned only after an SQLException.
     */
    public PhoneNumberBeanLite getPhoneNumberForId(int id) {
        String sql = "SELECT tn.extention, tn.telephonenumbertypeid, tn.name, nb.exitcode, nb.countrycode, nb.localareacode "
                + "FROM telephonenumber AS tn "
                + "LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id "
                + "WHERE tn.id = ?";
        try (
                Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(sql)){

            stmt.setInt(1, id);
            PhoneNumberBeanLite p = new PhoneNumberBeanLite();
            // A LEFT JOIN is used, so a number without a block still loads, with null codes that
            // the default prefixes may then fill.
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                p.setId(id);
                p.setExitCode(rs.getString("exitcode"));
                p.setNationalPrefix(rs.getString("countrycode"));
                p.setLocalPrefix(rs.getString("localareacode"));
                p.setPhoneNumber(rs.getString("extention"));
                p.setType(CATConnectorPGSQL.TelephoneNumberType.getByDbId(rs.getInt("telephonenumbertypeid")));
                this.setDefaultNationalAndLocalPrefixIfUnset(p);
                p.setName(rs.getString("name"));
            }
            return p;
        } catch (SQLException e) {
            log.error("getPhoneNumberForId", e);
        }
        return null;
    }

    /**
     * Exact match on the extension. The first row's id is returned, and 0 means either not found
     * or an error.
     */
    public int getPhoneNumberIdForExtention(String extention) {
        String sql = "SELECT id FROM telephonenumber WHERE extention = ?";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, extention);
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getInt("id");
            }

        } catch (SQLException e) {
            log.error("getPhoneNumberForId", e);
        }
        return 0;
    }

    /**
     * Marks every built-in device inactive. updateBuildInCards sets active back to true for the
     * rows it matches, so a card that is not passed there afterwards stays inactive.
     */
    public void setCardsInactive() {
        String sql = "UPDATE devicebuildin SET active = false";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("setCardsInactive", e);
        }
    }

    public DeviceConfigBean updateBuildInCards(DeviceConfigBean card) {
        // Registers a detected card in devicebuildin, or reactivates its row, and returns the same
        // bean with devicebuildinId filled in.
        int seqnr = 0;
        try (Connection con = getConnection()) {
            // The sequence value is drawn before it is known whether an insert is needed. When the
            // row already exists, that id is consumed and not used.
            String sql = "SELECT nextval('devicebuildin_id_seq')";
            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    seqnr = rs.getInt(1);
                }
            }
            sql = "SELECT id, devicevendorid, active, listingposition FROM devicebuildin WHERE devicevendorid = ?";
            // USB cards are matched by vendor id alone. Other bus types must also match the
            // listing position, so two identical non-USB cards in different positions get separate
            // rows.
            if (card.getBusType() != DeviceBusType.USB) {
                sql += " AND listingposition = ?";
            }

            try (PreparedStatement pstmt = con.prepareStatement(sql);) {
                pstmt.setInt(1, card.getDevicevendorid());
                if (card.getBusType() != DeviceBusType.USB) {
                    pstmt.setInt(2, card.getListingPosition());
                }

                try (ResultSet rs = pstmt.executeQuery()) {
                    // No row found: the card is inserted under the new sequence id, and the bean
                    // is flagged as a new device.
                    if (!rs.next()) {
                        card.setDevicebuildinId(seqnr);
                        sql = "INSERT INTO devicebuildin (id, devicevendorid, active, listingposition, ip, serialid, modulidoncard, busslot) VALUES (?,?,?,?,?,?,?,?)";
                        try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
                            pstmt2.setInt(1, card.getDevicebuildinId());
                            pstmt2.setInt(2, card.getDevicevendorid());
                            pstmt2.setBoolean(3, true);
                            pstmt2.setInt(4, card.getListingPosition());

                            pstmt2.setString(5, card.getIp());
                            pstmt2.setString(6, card.getSerialid());
                            pstmt2.setInt(7, card.getModulidoncard());
                            pstmt2.setString(8, card.getBusslot());

                            card.setNewdevice(true);
                            pstmt2.executeUpdate();
                        }
                    } else {
                        // The existing id is kept. The update sets active and busslot on every row
                        // matching the same vendor (and, for non-USB cards, the same position),
                        // not only the row just read.
                        card.setDevicebuildinId(rs.getInt("id"));
                        sql = "UPDATE devicebuildin SET active = true, busslot = ? WHERE devicevendorid = ?";
                        if (card.getBusType() != DeviceBusType.USB) {
                            sql += " AND listingposition = ?";
                        }
                        try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
                            pstmt2.setString(1, card.getBusslot());
                            pstmt2.setInt(2, card.getDevicevendorid());
                            if (card.getBusType() != DeviceBusType.USB) {
                                pstmt2.setInt(3, card.getListingPosition());
                            }
                            pstmt2.executeUpdate();
                        }
                    }
                }
            }
        } catch (SQLException e) {
            log.error("updateBuildinCard", e);
        }
        return card;
    }

    /**
     * Returns the host of the sipprovider row. It is "" when there is no row or an error, and null
     * when the column itself is NULL.
     */
    public String getHostForSipProvider(int sipProviderId) {
        String host = "";
        String sql = "SELECT host FROM sipprovider WHERE id = ?";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, sipProviderId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    host = rs.getString("host");
                }
            }
        } catch (SQLException e) {
            log.error("getHostForSipProvider", e);
        }
        return host;
    }

    /**
     * Writes the wiresettings row of a line; its id equals the lineconfiguration id. A generated
     * line gets an INSERT and other lines an UPDATE. Both statements take the same 13 values in
     * the same order, with the id last, so one binding block serves both.
     */
    private void saveAdvancedSettings(WireUnitBean wunit, Connection con) throws SQLException {
        String sql;
        if (!wunit.isGenerated()) {
            sql = "UPDATE wiresettings SET nationalprefix = ?, localprefix = ?, amt = ?, lineprefix = ?, deposit = ?, noscreening = ?, numprefix = ?, localschema = ?, maxconnections = ?, numberformat = ?, echocancel = ?, exitcode = ? WHERE id = ?";
        } else {
            sql = "INSERT INTO wiresettings (nationalprefix, localprefix, amt, lineprefix, deposit, noscreening, numprefix, localschema, maxconnections, numberformat, echocancel,  exitcode, id) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
        }
        try (PreparedStatement stmt = con.prepareStatement(sql);) {
            String exitCode;
            String countryCode;
            String localAreaCode;
            // The country, area and exit codes come from the first number block of the line if it
            // has one, otherwise from the global wireconfig values.
            if (wunit.getNumbers() != null && !wunit.getNumbers().isEmpty()) {
                NumberBlockBean nbb = wunit.getNumbers().get(0);
                exitCode = nbb.getExitcode();
                countryCode = nbb.getCountrycode();
                localAreaCode = nbb.getLocalareacode();
            } else {
                // Each of these three getters opens its own connection to read one wireconfig key.
                exitCode = getExitCode();
                countryCode = getCountryCode();
                localAreaCode = getLocalAreaCode();
            }
            stmt.setString(1, StringUtils.trimToEmpty(countryCode));
            stmt.setString(2, StringUtils.trimToEmpty(localAreaCode));
            stmt.setString(3, StringUtils.trimToEmpty(wunit.getPrefix()));
            stmt.setString(4, StringUtils.trimToEmpty(wunit.getLineprefix()));
            stmt.setString(5, StringUtils.trimToEmpty(wunit.getDeposit()));
            stmt.setBoolean(6, wunit.isNoscreening());
            stmt.setString(7, StringUtils.trimToEmpty(wunit.getNumberPrefix()));
            // localschema becomes 1 only for the one special ISDN provider value and 0 otherwise.
            // The reader methods reverse this with "localschema > 0". getIsdnProvider must not be
            // null here, because trim() is called on it.
            if (StringUtils.equals(wunit.getIsdnProvider().trim(), "swisscom")) {
                stmt.setInt(8, 1);
            } else {
                stmt.setInt(8, 0);
            }
            // The prefix fields above pass through trimToEmpty. The connection count, number
            // format and echo cancel id are stored as given.
            stmt.setInt(9, wunit.getMaxConnections());
            stmt.setString(10, wunit.getNumberformat());
            stmt.setInt(11, wunit.getEchocancel());
            stmt.setString(12, StringUtils.trimToEmpty(exitCode));
            stmt.setInt(13, wunit.getLineconfigurationid());
            stmt.executeUpdate();

        }
    }


    /**
     * Returns one "register=<value>" line for each providerconfig row with a non-blank register
     * column. Blank registers are skipped, and any exception yields the lines gathered so far.
     */
    public List<String> getRegisterForProviderLines() {
        String sql = "SELECT register from providerconfig";
        List<String> data = new ArrayList<>();
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery();
        ) {
            while (rs.next()) {
                String register = rs.getString("register");
                if (StringUtils.isNotBlank(register)) {
                    data.add("register=" + register);
                }
            }
        } catch (Exception e) {
            log.error("Could not load Register for Providerconfigurations", e);
        }
        return data;
    }

    /**
     * Returns the auth value of the providerconfig rows for one sip account id, given as a decimal
     * string. A non-numeric id throws NumberFormatException, which the catch turns into "".
     */
    public String getAuthForProviderLine(String sipAccountId) {
        String sql = "SELECT auth from providerconfig where sipaccountid = ?";
        String auth = "";
        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql);) {
            stmt.setInt(1, Integer.parseInt(sipAccountId));
            try (ResultSet rs = stmt.executeQuery()) {
                // the first non-blank auth wins, otherwise the last one read
                while (rs.next()) {
                    auth = rs.getString("auth");
                    if (StringUtils.isNotBlank(auth)) {
                        return auth;
                    }
                }
                return auth;
            }
        } catch (Exception e) {
            log.error("Could not load Register for Providerconfigurations", e);
            return "";
        }
    }

    /**
     * True as soon as one providerconfig row for the account has providertype exactly
     * "FEDERATION". Errors, including a non-numeric id, give false.
     */
    public boolean isFederationLine(String sipAccountId) {
        String sql = "SELECT providertype from providerconfig where sipaccountid = ?";
        try (Connection con = getConnection();) {
            try (PreparedStatement stmt = con.prepareStatement(sql);) {
                stmt.setInt(1, Integer.parseInt(sipAccountId));
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        String type = rs.getString("providertype");
                        if (StringUtils.equals(type, "FEDERATION")) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Could not load Register for Providerconfigurations", e);
        }
        return false;
    }

    /**
     * Builds the register line for a provider line from its SIP profile, its host and its contact
     * header value.
     */
    public String createRegisterLine(WireUnitBean wunit, ProviderBean provider, SipProviderBean sipProviderBean, String fromuser, String fromdomain, String outboundProxy, String host) {
        // A blank contact header setting is replaced on the bean itself by FirstNumber with
        // NOPREFIX formatting, so the default sticks to the object the caller passed in.
        if (StringUtils.isBlank(sipProviderBean.getContactheader())) {
            sipProviderBean.setContactheader(ProviderDefaultSipBean.ContactHeader.FirstNumber.name());
            sipProviderBean.setContactheadervalue(NumberFormat.NOPREFIX.name());
        }
        String contactHeader = createContactHeaderValue(wunit, sipProviderBean);
        String providerSection;
        // Without an outbound proxy, the section is the trimmed host. With a proxy, it is the
        // provider username, or else the wire name with spaces turned to underscores plus
        // "-incoming". Example: no username and wire "Main Line" give "Main_Line-incoming".
        if(StringUtils.isBlank(outboundProxy)) {
            providerSection = host.trim();
        } else {
            providerSection = StringUtils.trimToEmpty(wunit.getProviderBean().getUserName());
            if (StringUtils.isEmpty(providerSection)) {
                providerSection = StringUtils.replace(StringUtils.trimToEmpty(wunit.getWireName()), " ", "_");
                providerSection += "-incoming";
            }
        }
        // The port is passed as stored. createRegisterForSipProvider adds the ':' only when it is
        // not blank.
        String port = sipProviderBean.getPort();

        return createRegisterForSipProvider(provider, host, port, fromuser, fromdomain, contactHeader, providerSection, outboundProxy);
    }


    /**
     * Replaces the SIP account of a provider or NGN line and writes its providerconfig row.
     * Everything runs on the caller's connection and is not committed here. Returns whether the
     * NGN route or Ethernet port differs from what was stored.
     */
    protected boolean updateProviderConfigReturningNgnSettingsChanged(WireUnitBean wunit, Connection con) throws SQLException {
        boolean ngnaccountSettingsChanged = false;
        String host = "";
        String fromuser = "";
        String fromdomain = "";
        String outboundProxy = "";
        // Host, fromuser, fromdomain and outbound proxy come from the sipprovider row of the
        // chosen provider. If the row is missing, they stay "".
        String sql = "SELECT host,fromuser,fromdomain,outboundproxy FROM sipprovider WHERE id = ?";
        try (PreparedStatement pstmt1 = con.prepareStatement(sql)) {
            pstmt1.setInt(1, wunit.getProviderBean().getProviderId());
            ResultSet rs = pstmt1.executeQuery();
            // If several rows came back, the last one would win; the id is a key, so normally
            // there is one.
            while (rs.next()) {
                host = rs.getString("host");
                fromuser = rs.getString("fromuser");
                fromdomain = rs.getString("fromdomain");
                outboundProxy = rs.getString("outboundproxy");
            }
        }
        ProviderBean provider = wunit.getProviderBean();
        // The full SIP profile is loaded on the same connection. It supplies the contact header
        // settings and the port for the register line.
        SipProviderBean sipProviderBean = getSipProviderImpl(provider.getProviderId(), con);

        // Resolved before the old account row is deleted. The pair is only used at the end, for
        // the DNS change event.
        Pair<String, String> dnsHostAndProxy = dnsResolver.createDnsHost(wunit, sipProviderBean);

        // Built while the credentials are still on the bean. createRegisterForSipProvider returns
        // "" anyway when auth is not required.
        String register = createRegisterLine(wunit, provider, sipProviderBean, fromuser, fromdomain, outboundProxy, host);
        // The static helper builds the auth string; it is cleared just below when the line needs
        // no authentication.
        String auth = WireSettingsHandler.createAuthForSipProvider(provider);

        // When no authentication is required, username and password are blanked on the bean
        // itself. The new sipaccount row and the providerconfig row then store empty credentials.
        if (!provider.isAuthRequired()) {
            provider.setUserName("");
            provider.setUserPassword("");
            auth = "";
        }
        // Loads the current sipaccount id of the line into the bean, replacing any id it carried.
        // A new line has no row, so the bean's own id is kept.
        sql = "SELECT sipaccountid FROM providerconfig WHERE lineconfigurationid = ?";
        try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
            pstmt2.setInt(1, wunit.getLineconfigurationid());
            ResultSet rs = pstmt2.executeQuery();
            while (rs.next()) {
                provider.setSipaccountId(rs.getInt(1));
            }
        }
        // Captured before the account is recreated. It is used both to compare the stored NGN
        // settings and as the old id in the DNS event.
        final int oldSipAccountId = provider.getSipaccountId();
        NGNAccountSettingsBean nGNAccountSettingsBean = wunit.getProviderBean().getNgnAccountSettings();
        // For NGN lines, a change is assumed at first. The flag is cleared only when a stored row
        // has both the same route and the same Ethernet port, so a missing row counts as changed.
        if (wunit.isNGNProviderType() && nGNAccountSettingsBean != null) {
            ngnaccountSettingsChanged = true;
            final String newEthernetPort = nGNAccountSettingsBean.getEthernetPort();
            final String newRoute = nGNAccountSettingsBean.getNGNRoute();
            sql = "SELECT ngnroute, ethernetport FROM ngnaccountsettings WHERE sipaccountid=?";
            try (PreparedStatement pstmtngnaccountsettings = con.prepareStatement(sql)) {
                pstmtngnaccountsettings.setInt(1, oldSipAccountId);
                ResultSet rsngnaccountsettings = pstmtngnaccountsettings.executeQuery();
                while (rsngnaccountsettings.next()) {
                    String ngnRoute = rsngnaccountsettings.getString("ngnroute");
                    String ethernetport = rsngnaccountsettings.getString("ethernetport");
                    if (StringUtils.equals(newRoute, ngnRoute) && StringUtils.equals(newEthernetPort, ethernetport)) {
                        ngnaccountSettingsChanged = false;
                    }
                }
            }
        }

        // The peers registered under each username of the old account are collected and deleted
        // before the row is removed. The query skips accounts whose host is "localhost".
        Collection<AsteriskChanSipPeerBean> asteriskChanSipPeersToDelete = new ArrayList<>();
        String getNameForProvider = "select sa.* from providerconfig pc join sipaccount sa on sa.id=pc.sipaccountid WHERE host!='localhost' and sa.id=?";
        ConfWriterData confWriterData = catConnectorPGSQL.getConfWriterData(getNameForProvider, provider.getSipaccountId());
        for (Map<String, String> providerConfWriter : confWriterData.getRows()) {
            asteriskChanSipPeersToDelete.addAll(asteriskBusinessObject.getAsteriskChanSipPeersByProviderUsername(providerConfWriter.get("username")));
        }
        asteriskBusinessObject.deleteAsteriskChanSipPeers(asteriskChanSipPeersToDelete);

        // The old sipaccount row is always deleted and a new one inserted, so the account id of a
        // provider line changes on every save.
        sql = "DELETE FROM sipaccount WHERE id = ?";
        try (PreparedStatement pstmt3 = con.prepareStatement(sql)) {
            pstmt3.setInt(1, provider.getSipaccountId());
            pstmt3.executeUpdate();
        }
        // The account context is the wire name plus "-incoming". saveProviderSipAccount also uses
        // it as the username when the provider has none.
        int sipAccountId = saveProviderSipAccount(provider, wunit.getWireName() + "-incoming", wunit.isNGNProviderType(), outboundProxy, con);

        provider.setSipaccountId(sipAccountId);
        // Backslashes are doubled for the providerconfig copy of the password. Example: a\b is
        // stored as a\\b. The reader methods undo this with StringUtils.replace.
        String password = provider.getUserPassword();
        if (password.contains("\\")) {
            password = provider.getUserPassword().replace("\\", "\\\\");
        }

        // The stored type is the provider bean's enum name, except that NGN lines store "NGN".
        // That value matches ProviderType.NGN when read back.
        String providertype = provider.getProviderType().name();
        if (wunit.isNGNProviderType()) {
            providertype = "NGN";
        }

        // A generated line inserts its providerconfig row. An existing line updates the row found
        // by lineconfigurationid, including the new sipaccount id.
        if (wunit.isGenerated()) {
            sql = "INSERT INTO providerconfig (providerid, username, password, lineconfigurationid, sipaccountid, providertype, register, auth,customoutboundproxy1,customoutboundproxy2) VALUES (?,?,?,?,?,?,?,?,?,?)";
            try (PreparedStatement pstmt4 = con.prepareStatement(sql)) {
                pstmt4.setInt(1, provider.getProviderId());
                pstmt4.setString(2, provider.getUserName());
                pstmt4.setString(3, password);
                pstmt4.setInt(4, wunit.getLineconfigurationid());
                pstmt4.setInt(5, provider.getSipaccountId());
                pstmt4.setString(6, providertype);
                pstmt4.setString(7, register);
                pstmt4.setString(8, auth);
                pstmt4.setString(9, provider.getCustomOutboundProxy1());
                pstmt4.setString(10, provider.getCustomOutboundProxy2());
                pstmt4.executeUpdate();
            }
        } else {
            sql = "UPDATE providerconfig SET providerid = ?, username = ?, password = ?, sipaccountid = ?, providertype = ?, register = ?, auth = ?, customoutboundproxy1 = ?, customoutboundproxy2 = ? WHERE lineconfigurationid = ?";
            try (PreparedStatement pstmt4 = con.prepareStatement(sql)) {
                pstmt4.setInt(1, provider.getProviderId());
                pstmt4.setString(2, provider.getUserName());
                pstmt4.setString(3, password);
                pstmt4.setInt(4, provider.getSipaccountId());
                pstmt4.setString(5, providertype);
                pstmt4.setString(6, register);
                pstmt4.setString(7, auth);
                pstmt4.setString(8, provider.getCustomOutboundProxy1());
                pstmt4.setString(9, provider.getCustomOutboundProxy2());
                pstmt4.setInt(10, wunit.getLineconfigurationid());
                pstmt4.executeUpdate();
            }
        }

        // Published after the rows are written but before the caller commits, with both account
        // ids so listeners can move DNS state from the old id to the new one.
        sipLineDevicePostgreSqlGateway.publishLineDnsResolutionChangedEvent(oldSipAccountId, sipAccountId, dnsHostAndProxy);
        return ngnaccountSettingsChanged;
    }

    /**
     * Builds the contact header for a provider profile and a line given only by their ids. Any
     * failure, including a missing line, is logged and yields "".
     */
    public String createContactHeaderFromIds(int sipProviderId, int lineConfigId) {
        try {
            SipProviderBean sipProvider = getSipProvider(sipProviderId);
            // Loads every line without federation lines, which also runs provider status
            // detection, then picks the line by id. A missing id throws IllegalArgumentException,
            // which the catch turns into "".
            WireUnitBean wBeanForLine = getLineConfigs(false)
                    .stream()
                    .filter(wUnit -> wUnit.getLineconfigurationid() == lineConfigId)
                    .findFirst()
                    .orElseThrow(IllegalArgumentException::new);
            return createContactHeaderValue(wBeanForLine, sipProvider);
        } catch (Exception e) {
            log.error("Could not generate ContactHeader!", e);
            return "";
        }
    }

    /**
     * Works out the contact header user part for a line. FirstNumber and TrunkNumber produce a
     * dialable number in the profile's format, UserName produces the provider username, and Text
     * produces the configured value. Missing data falls back to the first fully qualified
     * extension.
     */
    public String createContactHeaderValue(WireUnitBean wunit, SipProviderBean sipProviderBean) {
        String contactHeaderSetting = sipProviderBean.getContactheader();
        String contactHeaderSettingFormat = sipProviderBean.getContactheadervalue();
        String extension;
        try {
            // Each missing input throws IllegalArgumentException whose message names the field.
            // The catch below logs that name and uses the fallback.
            if (StringUtils.isEmpty(contactHeaderSetting)) {
                throw new IllegalArgumentException("contactHeader");
            }
            // ContactHeader.get maps the stored setting to the enum. A result that is none of the
            // four handled constants reaches the warning after the try block.
            final ProviderDefaultSipBean.ContactHeader contactHeader = ProviderDefaultSipBean.ContactHeader.get(contactHeaderSetting);

            // Both number-based kinds need a format value and at least one number block. The first
            // block provides the codes for the mock line.
            if (contactHeader == ProviderDefaultSipBean.ContactHeader.FirstNumber || contactHeader == ProviderDefaultSipBean.ContactHeader.TrunkNumber) {
                if (StringUtils.isEmpty(contactHeaderSettingFormat)) {
                    throw new IllegalArgumentException("contactheadervalue");
                }
                if (wunit.getNumbers().isEmpty()) {
                    throw new IllegalArgumentException("numbers");
                }
                // A national preselection replaces the line's country information. A line with no
                // country information gets the system country, and the wunit passed in keeps the
                // change.
                if (StringUtils.isNotEmpty(wunit.getNatPreselection())) {
                    wunit.setCountryInf(CountryCodeList.getCountryInformationForCountrycode(wunit.getNatPreselection()));
                }

                // getSystemCountry reads wireconfig and countrydefaultisdn on new connections. If
                // it yields null as well, the "country" fallback is taken.
                if (null == wunit.getCountryInf()) {
                    wunit.setCountryInf(getSystemCountry());
                }
                if (null == wunit.getCountryInf()) {
                    throw new IllegalArgumentException("country");
                }

                // The mock line is built from the first number block and the format name. An
                // unknown format name makes NumberFormat.valueOf throw IllegalArgumentException,
                // which leads to the fallback, logged with that exception's message.
                final PojoLine pojoline = mockPojoLineFromWireUnitBean(wunit, sipProviderBean.getContactheadervalue());
                // FirstNumber appends the start of the block range; TrunkNumber stops at the trunk
                // number.
                if (contactHeader == ProviderDefaultSipBean.ContactHeader.FirstNumber) {
                    extension = getFirstFullQualifiedExtension(wunit);
                } else {
                    extension = getFullQualifiedTrunknumber(wunit);
                }
                // The full number is converted into the form the mock line would dial, according
                // to its codes and outgoing format.
                return ExternalNumberUtils.convertExtensionByLineForDialing(extension, pojoline);
            } else if (contactHeader == ProviderDefaultSipBean.ContactHeader.UserName) {
                // The username may be null or empty; it is returned unchanged.
                return wunit.getProviderBean().getUserName();
            } else if (contactHeader == ProviderDefaultSipBean.ContactHeader.Text) {
                // Text returns the configured value literally, and fails over to the fallback only
                // when that value is empty.
                if (StringUtils.isEmpty(contactHeaderSettingFormat)) {
                    throw new IllegalArgumentException("contactheadervalue");
                }
                return contactHeaderSettingFormat;
            }
        } catch (IllegalArgumentException e) {
            // The fallback is the first fully qualified extension of the line, and it is "" when
            // the line has no number blocks.
            log.warn("The field " + e.getMessage() + " of Provider \"" + sipProviderBean.getProvidername() + "\" was empty while creating the register-line for '" + wunit.getWireName() + "'.\n Using fallback, which is likely to be wrong.");
            return getFirstFullQualifiedExtension(wunit);
        }
        // Reached only when the setting names none of the handled contact header kinds.
        log.warn("contactHeader was not as expected (contactHeaderSetting: " + contactHeaderSetting
                + ", contactHeaderValue: " + contactHeaderSettingFormat + ") for Provider \"" + sipProviderBean.getProvidername() + "\" while creating the register-line for '" + wunit.getWireName() + "'.\n Using fallback, which is likely to be wrong.");
        return getFirstFullQualifiedExtension(wunit);
    }

    /**
     * Joins exit code, country code, area code and trunk number of the first block. Example: "00",
     * "49", "30", "1234" give "0049301234". get(0) requires a non-empty list, which the caller has
     * checked.
     */
    private String getFullQualifiedTrunknumber(WireUnitBean wunit) {
        final NumberBlockBean numberBlockBean = wunit.getNumbers().get(0);
        // Guards only a null element; an empty list would already fail in get(0).
        if (numberBlockBean == null) {
            return "";
        }
        // Java string concatenation turns a null part into the text "null".
        return numberBlockBean.getExitcode()
                + numberBlockBean.getCountrycode()
                + numberBlockBean.getLocalareacode()
                + numberBlockBean.getTrunkNumber();
    }

    /**
     * Like getFullQualifiedTrunknumber, but also appends the start of the block range. Example:
     * "00", "49", "30", "1234" and a range start of "100" give "0049301234100". An empty number
     * list or a null first block returns "".
     */
    private String getFirstFullQualifiedExtension(WireUnitBean wunit) {
        if (wunit.getNumbers().isEmpty()) {
            return "";
        }
        final NumberBlockBean numberBlockBean = wunit.getNumbers().get(0);
        if (numberBlockBean == null) {
            return "";
        }
        String numberRangeStart;
        // A single-number block has no range start, so nothing is appended for it.
        if(null != numberBlockBean.getNumbersFrom()) {
            numberRangeStart = numberBlockBean.getNumbersFrom();
        } else {
            numberRangeStart = "";
        }
        // Null codes still concatenate as "null"; only the range start is guarded.
        return numberBlockBean.getExitcode()
                + numberBlockBean.getCountrycode()
                + numberBlockBean.getLocalareacode()
                + numberBlockBean.getTrunkNumber()
                + numberRangeStart;
    }

    /**
     * build a line pojo from the first number block of the given wireunit
     */
    private PojoLine mockPojoLineFromWireUnitBean(WireUnitBean wunit, String numberFormat) {
        // Builds a throwaway PojoLine so that ExternalNumberUtils can format a number as this line
        // would dial it. The number list must be non-empty and the line's country information must
        // be set.
        PojoLine mockup = new PojoLine();
        mockup.setCountryCode(wunit.getNumbers().get(0).getCountrycode());
        mockup.setExitCode(wunit.getNumbers().get(0).getExitcode());
        // The trunk code comes from the line's country information, which createContactHeaderValue
        // fills before calling this.
        mockup.setTrunkCode(wunit.getCountryInf().getTrunkCode());
        mockup.setNumberPrefix(wunit.getNumberPrefix());
        // The local area code is the line's local preselection, not the area code of the number
        // block.
        mockup.setLocalAreaCode(wunit.getLocPreselection());
        mockup.setNoScreening(false);
        // The same format applies to the called number and to the caller id. valueOf throws
        // IllegalArgumentException for a name that is not a NumberFormat constant.
        mockup.setOutgoingFormatCall(NumberFormat.valueOf(numberFormat));
        mockup.setOutgoingFormatCID(NumberFormat.valueOf(numberFormat));
        return mockup;
    }

    /**
     * For two phone number types (by value), prefixes the extension with "+", the country code
     * without a leading "00", and the area code of the first block. Example: "0049", "30" and
     * "100" give "+4930100". Other types return the extension unchanged.
     */
    private String extendToE164NumberFormat(WireUnitBean wunit, String extention, SipProviderBean sipProviderBean) {
        if (StringUtils.equals(sipProviderBean.getPhonenumbertype(), "sipconnect") || StringUtils.equals(sipProviderBean.getPhonenumbertype(), "qscconnect")) {
            String lac = wunit.getNumbers().get(0).getLocalareacode();
            String cc = wunit.getNumbers().get(0).getCountrycode();
            // Only a literal leading "00" is removed. A code stored as "49" is used as it is.
            if (StringUtils.startsWith(cc, "00")) {
                cc = StringUtils.substringAfter(cc, "00");
            }
            String prefix = "+" + cc + lac;
            extention = prefix + extention;
        }
        return extention;
    }

    /**
     * create Auth Line for SIP Provider (None,Default,Custom + Name)
     */
    public static String createAuthForSipProvider(final ProviderBean provider) {
        // Builds "user:password@host" from the provider's auth type. CUSTOM uses the custom auth
        // user, USER uses the account username, and every other type gives "". Example: USER with
        // "u", "p" and "h" gives "u:p@h".
        String auth;
        // getSipAccountUserAuth must not return null; switching on a null enum throws
        // NullPointerException.
        switch (provider.getSipAccountUserAuth()) {
            case CUSTOM: {
                auth = provider.getCustomSipUserAuth() + ":" + provider.getUserPassword() + "@" + provider.getHost();
                break;
            }
            case USER: {
                auth = provider.getUserName() + ":" + provider.getUserPassword() + "@" + provider.getHost();
                break;
            }
            default: {
                auth = "";
                break;
            }
        }
        return auth;
    }

    /**
     * Builds the register value for one SIP account. The result starts with ">", then the
     * transport scheme, credentials, registrar and the contact user part after "/". The caller
     * stores it in providerconfig.register.
     */
    public static String createRegisterForSipProvider(final ProviderBean provider, String host, String port, String fromuser, String fromdomain, String extention, String providerSection, String outboundProxy) {
        String register;
        String transport;
        // A host of "dynamic" registers nothing. Neither does a provider without authentication,
        // checked next.
        if (StringUtils.equals(host, "dynamic")) {
            return "";
        }
        if (!provider.isAuthRequired()) {
            return "";
        }
        // The transport becomes a URI scheme prefix, or "" for the default transport.
        transport = getTransport(provider);
        // A non-blank fromdomain is attached to the username as "@domain"; otherwise nothing is
        // added.
        fromdomain = StringUtils.isNotBlank(fromdomain) ? "@" + fromdomain : "";
        // The connect variant uses the username both before "?" and as the user at the host,
        // followed by the extension.
        if (provider.isStarfaceConnect()) {
            register = ">" + provider.getUserName() + "?" + transport + provider.getUserName() + "@" + host.trim() + "/" + extention;
        } else if (StringUtils.equals(host.trim(), "a1.net")) {
            // A few hard-coded provider hosts get fixed layouts, some of which end with the
            // username instead of the extension. They are tested in this order, so the first
            // matching host wins.
            register = ">" + transport + provider.getUserName() + ":\"" + provider.getUserPassword() + "\"@" + provider.getUserName() + "/" + extention;
        } else if (StringUtils.equals(host.trim(), "sip.solcon.nl")) {
            register = ">" + transport + fromuser + ":\"" + provider.getUserPassword() + "\":" + provider.getUserName() + "@" + host.trim() + "/" + extention;
        } else if (StringUtils.equals(host.trim(), "owp.supertel.dk")) {
            register = ">" + transport + provider.getUserName() + ":\"" + provider.getUserPassword() + "\":" + provider.getCustomSipUserAuth() + "@" + host.trim() + "/" + provider.getUserName();
        } else if (StringUtils.equals(host.trim(), "sip.1und1.de")) {
            register = ">" + transport + provider.getUserName() + ":\"" + provider.getUserPassword() + "\"@" + host.trim() + "/" + provider.getUserName();
        } else {
            // General case. The port is added as ":port" only when it is not blank, and the
            // section from createRegisterLine stands in for the registrar host.
            if (StringUtils.isNotBlank(port)) {
                port = ":" + port;
            }
            switch (provider.getSipAccountUserAuth()) {
                case CUSTOM:
                    register = ">" + transport + provider.getUserName() + fromdomain + ":\"" + provider.getUserPassword() + "\":" + provider.getCustomSipUserAuth() + "@" + providerSection + port + "/" + extention;
                    break;
                case USER:
                    register = ">" + transport + provider.getUserName() + fromdomain + ":\"" + provider.getUserPassword() + "\":" + provider.getUserName() + "@" + providerSection + port + "/" + extention;
                    break;
                default:
                    register = ">" + transport + provider.getUserName() + fromdomain + ":\"" + provider.getUserPassword() + "\"@" + providerSection + port + "/" + extention;
                    break;
            }
        }
        return register;
    }

    private static String getTransport(final ProviderBean provider) {
        String transport;
        transport = provider.getTransport();
        if (StringUtils.equals(transport, "tls")) {
            transport = "tls://";
        } else if (StringUtils.equals(transport, "tcp")) {
            transport = "tcp://";
        } else {
            transport = "";
        }
        return transport;
    }

    /**
     * Stores one wireconfig value: it checks whether the key exists, then updates or inserts. Both
     * statements take the value first and the key second, so one binding serves both. It runs in
     * auto-commit, and errors are only logged.
     */
    public void setConfigValue(final WireConfig config, final String value) {
        String key = config.key;
        String sql = "SELECT key FROM wireconfig WHERE key = ?";
        try (Connection con = this.getConnection()) {
            try (PreparedStatement pstmt = con.prepareStatement(sql)) {
                pstmt.setString(1, key);
                ResultSet rs = pstmt.executeQuery();
                if (rs.next()) {
                    sql = "UPDATE wireconfig SET value = ? WHERE key = ?";
                } else {
                    sql = "INSERT INTO wireconfig (value, key) VALUES (?,?)";
                }
                try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
                    pstmt2.setString(1, value);
                    pstmt2.setString(2, key);
                    pstmt2.executeUpdate();
                }
            }
        } catch (SQLException e) {
            log.error("setConfigValue", e);
        }
    }

    /**
     * Returns null when the key has no row or the read failed.
     */
    public String getConfigValue(final WireConfig cv) {
        return (this.getConfigValues(cv).get(cv));
    }

    /**
     * Reads several wireconfig keys in one query and returns a map from key to value. Missing keys
     * are simply absent. No keys returns an empty map without touching the database.
     */
    public Map<WireConfig, String> getConfigValues(WireConfig... keys) {
        HashMap<WireConfig, String> result = new HashMap<>();
        if (keys.length == 0) {
            return result;
        }
        // The first key uses the base clause and each further key adds " OR key=?". Example: three
        // keys give "key=? OR key=? OR key=?".
        StringBuilder queryBuilder = new StringBuilder("SELECT key,value FROM wireconfig WHERE key=?");

        for (int i = 1; i < keys.length; i++) {
            queryBuilder.append(" OR key=?");
        }

        try (Connection con = this.getConnection()) {
            try (PreparedStatement pstmt = con.prepareStatement(queryBuilder.toString())) {

                for (int i = 0; i < keys.length; i++) {
                    pstmt.setString(i + 1, keys[i].key);
                }

                try (ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        String key = rs.getString(1);
                        String value = rs.getString(2);
                        // WireConfig.get maps the stored key text back to its constant. Rows come
                        // only for the requested keys, so every stored key is one of them.
                        result.put(WireConfig.get(key), value);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("getConfigValues", e);
        }
        return result;
    }

    /**
     * These three getters each read one key on a new connection. Code that needs several of them
     * can save connections with getConfigValues.
     */
    public String getExitCode() {
        return this.getConfigValue(WireConfig.EXIT_CODE);
    }

    public String getCountryCode() {
        return this.getConfigValue(WireConfig.COUNTRY_AREA_CODE);
    }

    public String getLocalAreaCode() {
        return this.getConfigValue(WireConfig.LOCAL_AREA_CODE);
    }

    public boolean isNumberNormalizationDeactivated() {
        // A missing key gives null, which Boolean.parseBoolean reads as false. Only the text
        // "true", in any case, enables this.
        return Boolean.parseBoolean(getConfigValue(WireConfig.DEACTIVATE_NUMBER_NORMALIZATION));
    }

    /**
     * Reads one configgeneral value. It is "" when the key is missing or on error, and the last
     * row wins if several match.
     */
    public String getConfigGeneralValue(final GeneralConfig gc) {
        String value = "";
        String sql = "SELECT value FROM configgeneral WHERE key = ?";
        try (Connection con = this.getConnection()) {
            try (PreparedStatement pstmt = con.prepareStatement(sql)) {
                pstmt.setString(1, gc.key);
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    value = rs.getString(1);
                }
            }
        } catch (SQLException e) {
            log.error("getConfigGeneralValue", e);
        }
        return value;
    }

    /**
     * Lists the numbers whose numberblockid is the given block, with the codes of that block.
     * External numbers with empty codes get the global defaults filled in.
     */
    public ArrayList<PhoneNumberBeanLite> getPhoneNumbersForNumberBlock(int numberBlockId) {
        ArrayList<PhoneNumberBeanLite> numbers = new ArrayList<>();
        String sql = "SELECT tn.id, nb.exitcode, nb.countrycode, nb.localareacode, extention, name, numberblockid, telephonenumbertypeid FROM telephonenumber AS tn LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id WHERE numberblockid = ?";
        try (Connection con = this.getConnection()) {
            try (PreparedStatement pstmt = con.prepareStatement(sql)) {
                pstmt.setInt(1, numberBlockId);
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    PhoneNumberBeanLite number = new PhoneNumberBeanLite(rs.getInt("id"));
                    number.setExitCode(rs.getString("exitcode"));
                    number.setNationalPrefix(rs.getString("countrycode"));
                    number.setLocalPrefix(rs.getString("localareacode"));
                    number.setPhoneNumber(rs.getString("extention"));
                    number.setName(rs.getString("name"));
                    number.setNumberblockid(rs.getInt("numberblockid"));
                    number.setType(CATConnectorPGSQL.TelephoneNumberType.getByDbId(rs.getInt("telephonenumbertypeid")));
                    // Each call reads the three global defaults again on another connection, so a
                    // large block makes one extra query per number.
                    setDefaultNationalAndLocalPrefixIfUnset(number);
                    numbers.add(number);
                }
            }
        } catch (SQLException e) {
            log.error("getPhoneNumbersForNumberBlock", e);
        }
        return numbers;
    }

    /**
     * Returns the extension of a number bound to the line. If several numbers match, the last row
     * read wins. It is "" when there is none or on error.
     */
    public String getExtensionForLine(int lineconfigurationid) {
        String extension = "";
        String sql = "SELECT extention FROM telephonenumber WHERE lineconfigurationid = ?";
        try (Connection con = this.getConnection()) {
            try (PreparedStatement pstmt = con.prepareStatement(sql)) {
                pstmt.setInt(1, lineconfigurationid);
                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    extension = rs.getString("extention");
                }
            }
        } catch (SQLException e) {
            log.warn("getExtensionForLine", e);
        }
        return extension;
    }

    /**
     * Fills the placeholders in a config template with the global codes, the managed conference
     * web address and four general dial and timeout options. Missing values are replaced with "".
     */
    public String prepareConfig(String fileContents) {
        String exitCode = this.getExitCode();
        String countryCode = this.getCountryCode();
        String localAreaCode = this.getLocalAreaCode();
        // replaceAll treats the placeholder as a regex and the value as a Matcher replacement, so
        // a "$" or "\" inside a value is read as a group reference or an escape.
        fileContents = fileContents.replaceAll("#EXITCODE#", null != exitCode ? exitCode : "");
        fileContents = fileContents.replaceAll("#COUNTRYCODE#", null != countryCode ? countryCode : "");
        fileContents = fileContents.replaceAll("#LOCALAREACODE#", null != localAreaCode ? localAreaCode : "");

        // The web address comes from the application configuration property, not from the
        // database.
        Configuration config = configComponent.getConfiguration();
        String WebServerURL = config.getProperty("conference.managed.webserver.address");
        fileContents = fileContents.replaceAll("#WEBURL#", null != WebServerURL ? WebServerURL : "");

        String stdDialin = this.getConfigGeneralValue(GeneralConfig.STANDARD_DIAL_IN_OPTIONS);
        String stdDialout = this.getConfigGeneralValue(GeneralConfig.STANDARD_DIAL_OUT_OPTIONS);
        String stdTimeoutIncoming = this.getConfigGeneralValue(GeneralConfig.STANDARD_TIMEOUT_INCOMING);
        String stdTimeoutOutgoing = this.getConfigGeneralValue(GeneralConfig.STANDARD_TIMEOUT_OUTGOING);
        fileContents = fileContents.replaceAll("#STDDIALIN#", null != stdDialin ? stdDialin : "");
        fileContents = fileContents.replaceAll("#STDDIALOUT#", null != stdDialout ? stdDialout : "");
        fileContents = fileContents.replaceAll("#STDTOINC#", null != stdTimeoutIncoming ? stdTimeoutIncoming : "");
        fileContents = fileContents.replaceAll("#STDTOOUT#", null != stdTimeoutOutgoing ? stdTimeoutOutgoing : "");
        return fileContents;
    }

    /**
     * Counts the phone numbers pointing to the block. It is 0 on error, so a failed read cannot be
     * told apart from an empty block.
     */
    public int getNumberblockSize(int numberBlockId) {
        int size = 0;
        String sql = "select count(id) as blocksize from telephonenumber where numberblockid = ?";

        try (Connection con = this.getConnection()) {
            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                stmt.setInt(1, numberBlockId);
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    size = rs.getInt("blocksize");
                }
            }
        } catch (SQLException e) {
            log.error("getNumberblockSize" + e);
        }
        return size;
    }

    /**
     * Adds the line's number blocks to the given bean on a new connection and returns that same
     * bean. It returns null on error, which callers that store the result pass on.
     */
    public WireUnitBean getNumberBlocks(WireUnitBean wunit) {
        try (Connection con = this.getConnection()) {
            return getNumberBlocks(wunit, con);
        } catch (SQLException e) {
            log.error("getNumberBlocks" + e);
            return null;
        }
    }

    /**
     * Lists the number blocks of every line configured with the given sipprovider, by joining the
     * block's lid to providerconfig.
     */
    public List<NumberBlockBean> getNumberBlocksByProviderId(Integer providerId) {
        List<NumberBlockBean> numberblocks = new ArrayList<>();
        String sql = "SELECT nb.id, exitcode, countrycode, localareacode, trunknumber, startvalue, endvalue, type FROM numberblocks nb JOIN providerconfig pc ON nb.lid=pc.lineconfigurationid WHERE pc.providerid = ?";

        try (Connection con = this.getConnection()) {
            try (PreparedStatement pstmt = con.prepareStatement(sql)) {
                pstmt.setInt(1, providerId);

                ResultSet rs = pstmt.executeQuery();
                while (rs.next()) {
                    NumberBlockBean nbb = new NumberBlockBean(rs.getInt("id"));
                    nbb.setExitcode(rs.getString("exitcode"));
                    nbb.setNumbersFrom(rs.getString("startvalue"));
                    nbb.setNumbersTo(rs.getString("endvalue"));
                    nbb.setTrunkNumber(rs.getString("trunknumber"));
                    nbb.setCountrycode(rs.getString("countrycode"));
                    nbb.setLocalareacode(rs.getString("localareacode"));
                    // getTypeForId returns null for an unknown type id. Here such a block is kept
                    // with no type, unlike getInternalNumbers, which skips it.
                    nbb.setNumberBlockType(NumberBlockBean.NumberblockType.getTypeForId(rs.getInt("type")));
                    numberblocks.add(nbb);
                }
            }
        } catch (SQLException sqle) {
            log.error("getNumberBlocksByProviderId", sqle);
        }

        return numberblocks;
    }

    /**
     * retrieve the numberblocks for a given wireunit
     *
     * @param wunit
     * @param con
     */
    private WireUnitBean getNumberBlocks(WireUnitBean wunit, Connection con) throws SQLException {
        // Reads the blocks whose lid is the line's id and appends them to the bean through
        // addNumber. Blocks already on the bean stay, so calling this twice on one bean adds each
        // block twice.
        String sql = "SELECT id, exitcode, countrycode, localareacode, trunknumber, startvalue, endvalue, type FROM numberblocks WHERE lid = ?";
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, wunit.getLineconfigurationid());
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                NumberBlockBean tBean = new NumberBlockBean(rs.getInt("id"));
                tBean.setExitcode(rs.getString("exitcode"));
                tBean.setNumbersFrom(rs.getString("startvalue"));
                tBean.setNumbersTo(rs.getString("endvalue"));
                tBean.setTrunkNumber(rs.getString("trunknumber"));
                tBean.setCountrycode(rs.getString("countrycode"));
                tBean.setLocalareacode(rs.getString("localareacode"));
                tBean.setNumberBlockType(NumberBlockBean.NumberblockType.getTypeForId(rs.getInt("type")));
                wunit.addNumber(tBean);
            }
        }
        return wunit;
    }

    /**
     * Delete the connection in all other tables that has this id by its own connection
     *
     * @param lineconfigurationId
     */
    public Set<Integer> deleteLine(final int lineconfigurationId, final LineType connectionType) {
        // Opens its own connection for a delete transaction. The overload below commits or rolls
        // back. Null means the delete failed.
        try (Connection connection = getConnection()) {
            connection.setAutoCommit(false);
            // PostgreSQL runs READ UNCOMMITTED as READ COMMITTED, so this level behaves as the
            // default one there.
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

            return deleteLine(lineconfigurationId, connectionType, connection);

        } catch (SQLException e) {
            log.error(e);
        }
        return null;
    }

    /**
     * Delete the connection in all other tables that has this id using the given connection
     *
     * @param lineconfigurationId
     */
    public Set<Integer> deleteLine(final int lineconfigurationId, final @NotNull LineType connectionType, final @NotNull Connection connection) {
        // Removes a line and everything bound to it in a fixed order: its numbers, the emergency
        // numbers used only by it, the emergency assignments, its provider or device rows, the
        // settings, blocks, channel mappings and the line itself. It commits, then publishes
        // events. It returns the affected account ids, or null after a rollback.
        String sql;

        // Accounts mapped to the deleted numbers are collected so that callers can refresh them.
        Set<Integer> affectedAccountIds = new HashSet<>();
        // These ids are used after the commit to remove the signalling entries of the deleted
        // numbers.
        Set<Integer> deletedPhoneNumberIds = new HashSet<>();

        try {
            // delete all telephone number rows with this check lineconfigurationid
            sql = "SELECT id FROM telephonenumber WHERE lineconfigurationid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setInt(1, lineconfigurationId);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        int telephoneNumberId = rs.getInt("id");
                        // deletePhoneNumberByIdImpl may first move an analog port to another
                        // number of the same block, then deletes the number.
                        affectedAccountIds.addAll(deletePhoneNumberByIdImpl(telephoneNumberId, connection));
                        deletedPhoneNumberIds.add(telephoneNumberId); // add the numbers that we delete because they depend directly on the line
                    }
                }
            }

            // Loesche die Nummer, falls diese keine andere Zuordnung zu einer Leitung mehr besitzt
            HashMap<Integer, HashSet<Integer>> emergencyIds = new HashMap<>();
            // Builds a map from each emergency number id to every line it is assigned to, across
            // all lines and not only this one.
            sql = "select numberid,lineconfigurationid from etcassignment";
            try (PreparedStatement pstmt = connection.prepareStatement(sql); ResultSet emergencyNumbers = pstmt.executeQuery()) {
                while (emergencyNumbers != null && emergencyNumbers.next()) {
                    int numberid = emergencyNumbers.getInt(1);
                    int lineconfigurationid = emergencyNumbers.getInt(2);

                    HashSet<Integer> lineconfigurations = emergencyIds.get(numberid);
                    if (lineconfigurations == null) {
                        lineconfigurations = new HashSet<>();
                        emergencyIds.put(numberid, lineconfigurations);
                    }
                    lineconfigurations.add(lineconfigurationid);
                }
            }
            // A number is marked only when every assignment row of it points to this line; a
            // single assignment to another line keeps it.
            ArrayList<Integer> numberIdsToDelete = new ArrayList<>();
            for (Integer numberid : emergencyIds.keySet()) {
                boolean foundAnotherLine = false;
                for (Integer emergencyLineconfigId : emergencyIds.get(numberid)) {
                    if (emergencyLineconfigId == null) {
                        continue;
                    } else {
                        // The Integer id is compared with equals against the boxed int, so the
                        // values are compared and not the references.
                        var lineconfEquals = emergencyLineconfigId.equals(lineconfigurationId);

                        if (!lineconfEquals) {
                            foundAnotherLine = true;
                        }

                    }
                }
                if (!foundAnotherLine) {
                    numberIdsToDelete.add(numberid);
                }


            }

            // wenn es die nummer nach dem löschen nicht mehr gibt, dann muss diese gelöscht werden
            for (Integer numberId : numberIdsToDelete) {
                // Restoring can convert a number back into an ordinary number whose line is the
                // line of its block. The second pass below then catches restored numbers that
                // belong to this line.
                restoreOrDeleteTelephoneNumber(numberId, connection);
            }

            // The second pass deletes numbers that now point to this line after the restore step.
            // Their accounts are not added to the affected set.
            sql = "SELECT id FROM telephonenumber WHERE lineconfigurationid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setInt(1, lineconfigurationId);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        int telephoneNumberId = rs.getInt("id");
                        deletePhoneNumberByIdImpl(telephoneNumberId, connection);
                        deletedPhoneNumberIds.add(telephoneNumberId); // add the numbers that we delete because they depend
                        // directly on the line
                    }
                }
            }

            // delete all emergency numbers with this check lineconfigurationid
            sql = "DELETE FROM etcassignment WHERE lineconfigurationid = ?";
            // The assignments are removed after the restore step, because the map above was built
            // from them.
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setInt(1, lineconfigurationId);
                pstmt.executeUpdate();
            }

            // Provider and NGN lines own a sipaccount and a providerconfig row. Every other type
            // owns deviceconfig slots.
            if ((connectionType == LineType.PROVIDER) || (connectionType == LineType.NGNPROVIDER)) {
                // get id for sipaccount

                int sipaccountId;

                sql = "SELECT sipaccountid FROM providerconfig WHERE lineconfigurationid = ?";
                try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                    pstmt.setInt(1, lineconfigurationId);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        // Starts at 0, so without a providerconfig row the delete below targets
                        // sipaccount id 0.
                        sipaccountId = 0;
                        while (rs.next()) {
                            sipaccountId = rs.getInt(1);
                        }
                    }
                }

                // delete all sipaccount rows
                sql = "DELETE FROM sipaccount WHERE id = ?";
                try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                    pstmt.setInt(1, sipaccountId);
                    pstmt.executeUpdate();
                }

                // delete all sipprovider rows with this check lineconfigurationid
                sql = "DELETE FROM providerconfig WHERE lineconfigurationid = ?";
                try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                    pstmt.setInt(1, lineconfigurationId);
                    pstmt.executeUpdate();
                }
            } else {
                // delete all device configs with this check lineconfigurationid
                sql = "DELETE FROM deviceconfig WHERE lineconfigurationid = ?";
                try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                    pstmt.setInt(1, lineconfigurationId);
                    pstmt.executeUpdate();
                }
            }

            // delete all wiresettings rows with this check lineconfigurationid
            sql = "DELETE FROM wiresettings WHERE id = ?";
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setInt(1, lineconfigurationId);
                pstmt.executeUpdate();
            }

            // delete all numberblocks rows with this check lineconfigurationid
            sql = "DELETE FROM numberblocks WHERE lid = ?";
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setInt(1, lineconfigurationId);
                pstmt.executeUpdate();
            }

            // delete all channelmapping rows with this check lineconfigurationid
            sql = "DELETE FROM channelmapping WHERE lineconfigurationid = ?";
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setInt(1, lineconfigurationId);
                pstmt.executeUpdate();
            }

            // delete all lines with check with this check lineconfigurationid
            sql = "DELETE FROM lineconfiguration WHERE id = ?";
            // The lineconfiguration row goes last, after every table that refers to it by id.
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setInt(1, lineconfigurationId);
                pstmt.executeUpdate();
            }

            // The commit makes the delete durable before the signalling entries are removed. An
            // exception in that removal still reaches the catch, which rolls back nothing further
            // and returns null.
            connection.commit();
            removePhoneNumberSignallings(deletedPhoneNumberIds);

        } catch (Exception e) {
            // rollback receives the exception, and null tells the caller that nothing was deleted.
            // The events below are then skipped.
            rollback(connection, e);
            return null;
        }
        // Listeners learn the line id synchronously. The emergency change event is sent
        // asynchronously.
        eventService.publish(new LineConfigurationRemovedEvent(lineconfigurationId), log);
        eventService.publishAsync(new EmergencyConfigChangeEvent(), log);

        // set site internal and external numbers locally
        federationHandler.updateLocalSiteInternalAndExternalNumbers();

        // Tells call handling to reload the lines once the local site numbers are refreshed.
        sendReloadLines();
        return affectedAccountIds;
    }

    /**
     * Gives every person account and every group account without a primary external number its
     * first external number as primary.
     */
    public void setNextPrimaryExternalPhoneNumberId4Accounts() {

        // The account handler is fetched from the component provider on each call, not injected.
        PersonAndAccountHandler personAndAccountHandler = getComponentProvider().fetch(PersonAndAccountHandler.class);
        setNextPrimaryExternalPhoneNumberId4Accounts(personAndAccountHandler.getAccountIdsByAccountType(PersonAndAccountHandler.AccountType.PERSON), false);
        setNextPrimaryExternalPhoneNumberId4Accounts(personAndAccountHandler.getAccountIdsByAccountType(PersonAndAccountHandler.AccountType.GROUP), true);
    }

    /**
     * A null set of ids is skipped; otherwise each account is checked on its own.
     */
    private void setNextPrimaryExternalPhoneNumberId4Accounts(Set<Integer> accountIds, boolean isGroup) {
        if(accountIds != null) {
            for (Integer accountId : accountIds) {
                setNextPrimaryExternalPhoneNumberId4Account(accountId, isGroup);
            }
        }
    }

    private void setNextPrimaryExternalPhoneNumberId4Account(int accountId, boolean isGroup) {
        // A stored primary id of 0 means none. Only then is the first external number from
        // getNumberList4AccountId chosen, and an account with no external number is left as it is.
        if(catConnectorPGSQL.getPrimaryExternPhoneNumberId4Account(accountId) == 0) {
            // set the first external number as primary if no primary number is found
            Optional<PhoneNumberBean> pnb = catConnectorPGSQL.getNumberList4AccountId(accountId, CATConnectorPGSQL.TelephoneNumberType.EXTERNAL, isGroup, false).stream().findFirst();
            pnb.ifPresent(phoneNumberBean -> {
                catConnectorPGSQL.savePrimaryExternPhoneNumberId4Account(accountId, phoneNumberBean.getId());
            });
        }
    }

    /**
     * Reads the slots that deviceconfig assigns to the line and marks the matching allocations on
     * the cards in memory with the line id. Each matching card is attached to the line once.
     */
    private void toggleDeviceAllocation(WireUnitBean wunit, List<DeviceConfigBean> buildinCards) {
        String sql = "SELECT slot, devicebuildinid FROM deviceconfig WHERE lineconfigurationid = ?";
        try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, wunit.getLineconfigurationid());
            ResultSet rs = pstmt.executeQuery();


            // Built-in ids already seen without a card in memory. Each one adds one inactive
            // placeholder card, so a missing device is shown only once.
            ArrayList<Integer> notFound = new ArrayList<>();
            while (rs.next()) {
                boolean found = false;
                int slot = rs.getInt("slot");
                int buildinId = rs.getInt("devicebuildinid");
                for (DeviceConfigBean buildinCard : buildinCards) {
                    DeviceConfigBean card = buildinCard;
                    // Cards are matched by built-in id, then allocations by slot id. A card with
                    // several slots of the line gets each of them marked.
                    if (card.getDevicebuildinId() == buildinId) {
                        for (int j = 0; j < card.getAllocation().size(); j++) {
                            AllocationBean alloc = card.getAllocation().get(j);
                            if (alloc.getId() == slot) {
                                alloc.setLineconfigurationid(wunit.getLineconfigurationid());
                            }
                        }

                        // contains uses DeviceConfigBean.equals, so duplicates are judged by that
                        // method.
                        if (!wunit.getCards().contains(card)) {
                            wunit.getCards().add(card);
                        }
                        found = true;
                    }
                }
                if (!found) {
                    if (!notFound.contains(buildinId)) {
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
     * Builds the line beans of hardware lines: every line whose zapataconf is not SIP, NGN, GSM or
     * empty, joined with its wiresettings. The slot allocation and number blocks of each line are
     * added.
     */
    public List<WireUnitBean> getDeviceConnections(List<DeviceConfigBean> buildinCards) {
        List<WireUnitBean> wunits = new ArrayList<>();

        // Read once and shared by every line bean built below.
        CountryInformation countryInf = getSystemCountry();

        // The inner JOIN leaves out lines without a wiresettings row, and a NULL zapataconf does
        // not pass NOT IN either.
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

                // For hardware lines, the connection type is taken from the zapataconf value.
                wunit.setConType(wunit.getZapataconf());

                wunit.setLineconfOverride(rs.getString("conf"));
                wunit.setStartmode(StringUtils.trimToEmpty(rs.getString("startmode")));

                wunit.setIncomingCallNumberFormat(rs.getString("incomingnumberformat"));
                wunit.setPrefix(rs.getString("amt"));
                wunit.setLineprefix(rs.getString("lineprefix"));
                wunit.setDeposit(rs.getString("deposit"));

                // A non-blank deposit also sets the canDeposit flag; a blank one leaves it at its
                // default.
                if (StringUtils.isNotBlank(wunit.getDeposit())) {
                    wunit.setCanDeposit(true);
                }

                wunit.setNumberPrefix(rs.getString("numprefix"));
                wunit.setNoscreening(rs.getBoolean("noscreening"));

                // A built-in default is used for known type ids; otherwise the echocancellertype
                // row is read on the same connection.
                EchoCancelation echocancel = getEchoCancelationSettingForId(rs.getInt("echocancel"), con);
                wunit.setEchocancelImpl(echocancel);
                wunit.setMaxConnections(rs.getInt("maxconnections"));
                // Reverses the localschema encoding of saveAdvancedSettings: any positive value
                // becomes the special provider name, and everything else becomes "default".
                wunit.setIsdnProvider(rs.getInt("localschema") > 0 ? "swisscom" : "default");
                wunit.setNumberformat(rs.getString("numberformat"));
                wunit.setCountryInf(countryInf);

                // Reads the ISDN defaults for the country on another connection. The country
                // information was set just before.
                setIncomingDefaultISDNNumberFormats(wunit);

                // A stored override counts only if it is longer than one character.
                // StringUtils.length gives 0 for null.
                if (StringUtils.length(wunit.getLineconfOverride()) > 1) {
                    wunit.setUseLineconfOverrride(true);
                }

                // Marks slot allocations on the cards passed in, so the same card objects are
                // changed for every line that uses them.
                toggleDeviceAllocation(wunit, buildinCards);

                // The public overload opens another connection. On error it returns null, and that
                // null is then added to the list.
                wunit = getNumberBlocks(wunit);
                wunits.add(wunit);
            }
        } catch (SQLException e) {
            log.error("getISDNConnections " + e);
        }
        return wunits;
    }

    /**
     * Loads the NGN route stored for a sipprovider. It returns null only on an SQLException; a
     * provider without a row gets a bean with just the id.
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
     * The bean always carries the id. The route stays unset when no ngnprovidersettings row
     * exists, and only the first row is read.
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
     * Loads the NGN route and Ethernet port of one sip account into a bean. Without a row, only
     * the account id is set.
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
     * Returns all stored NGN account settings. On error it returns the beans read so far.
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
     * Upserts the NGN settings of one account. The update runs first, and any row count other than
     * 1 leads to an insert. Example: 0 updated rows insert a new row.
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
     * Deletes the NGN settings of an account and then switches the given Ethernet port's NGN
     * interface off and rebuilds the nftables rules. These two steps also run when the delete
     * failed.
     */
    public void deleteNGNAccountSettings(int sipaccountid, String ethernetPort) {
        String sql = "delete from ngnaccountsettings where sipaccountid = ?";

        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql);) {

            ps.setInt(1, sipaccountid);

            ps.execute();

        } catch (SQLException e) {
            log.error("Error while deleting ngnsettings for sipaccount " + sipaccountid + ":\n", e);
        }

        networkConfigurationComponent.configNGNInterface(ethernetPort, false, "");
        securityComponent.getNfTablesComponent().configNfTables();
    }

    /**
     * Returns the distinct signalling names in alphabetical order; on error, the names read so
     * far.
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
     * Builds the line beans of every non-federation line using a non-custom sipprovider derived
     * from the given provider default profile. The rows are in providerconfig order, and each gets
     * NGN settings and number blocks, then provider status detection.
     */
    public Collection<WireUnitBean> getProviderConnectionsForProviderDefaultsipIdWithoutCustomProfiles(int providerdefaultsipid) {
        Collection<WireUnitBean> wunits = new ArrayList<>();
        // Encryption and transport come from the sipprovider profile here, while
        // getProviderConnections takes them from the sipaccount. Both auth columns are read under
        // aliases.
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
            // The federation type is excluded by its enum name; custom profiles are excluded in
            // the SQL.
            stmt.setString(2, ProviderType.FEDERATION.toString());

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    WireUnitBean wunit = new WireUnitBean();
                    ProviderBean providerBean = wunit.getProviderBean();
                    providerBean.setProviderId(rs.getInt("providerid"));
                    providerBean.setUserName(rs.getString("username"));
                    // Undoes the doubling done when storing: two backslashes become one. Example:
                    // stored a\\b gives a\b.
                    providerBean.setUserPassword(StringUtils.replace(rs.getString("password"), "\\\\", "\\"));
                    providerBean.setEncryption(rs.getString("encryption"));
                    providerBean.setTransport(rs.getString("transport"));
                    // The account's auth user becomes the custom auth user, and the profile's auth
                    // becomes the auth type.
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

                    // valueOf throws IllegalArgumentException for an unknown providertype. In this
                    // method, the broad catch turns that into an empty list.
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

                    // Authentication counts as required exactly when a username is stored.
                    providerBean.setAuthRequired(StringUtils.isNotEmpty(providerBean.getUserName()));
                    providerBean.setNgnProviderSettings(getNGNProviderSetting(providerBean.getProviderId(), con));
                    providerBean.setNgnAccountSettings(getNGNAccountSetting(providerBean.getSipaccountId(), con));
                    // A blank account route takes the route of the provider profile, so the bean
                    // shows the effective route.
                    if (StringUtils.isBlank(providerBean.getNgnAccountSettings().getNGNRoute())) {
                        providerBean.getNgnAccountSettings().setNGNRoute(providerBean.getNgnProviderSettings().getNGNRoute());
                    }
                    if (StringUtils.length(wunit.getLineconfOverride()) > 1) {
                        wunit.setUseLineconfOverrride(true);
                    }

                    // Number blocks are read on the same connection, unlike getDeviceConnections.
                    wunit = getNumberBlocks(wunit, con);
                    wunits.add(wunit);
                }
            }
        } catch (Exception e) {
            // Any exception returns an empty list, even after some rows were read.
            log.error("getProviderConnectionsForProviderDefaultsipId", e);
            return Collections.emptyList();
        }

        // check provider status
        ArrayList<ProviderBean> pbeans = new ArrayList<>();
        for (WireUnitBean wunit : wunits) {
            pbeans.add(wunit.getProviderBean());
        }
        // Status is detected after the connection is closed, for all provider beans in one call.
        wireconSystemUtils.detectProviderStatus(pbeans);

        return wunits;
    }

    /**
     * Builds the line beans of every non-federation provider line, in providerconfig order, with
     * NGN settings and number blocks, then runs provider status detection. It returns an empty
     * list on an SQLException.
     */
    public Collection<WireUnitBean> getProviderConnections() {
        Collection<WireUnitBean> wunits = new ArrayList<>();
        // Encryption, transport and auth come from the line's sipaccount row here, not from the
        // sipprovider profile.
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
                    providerBean.setUserPassword(StringUtils.replace(rs.getString("password"), "\\\\", "\\"));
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

                    // Only SQLException is caught here, so an unknown providertype's
                    // IllegalArgumentException leaves the method.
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


    /**
     * Builds the line beans of the federation lines with their number blocks and runs provider
     * status detection. It returns an empty list on an SQLException.
     */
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
            stmt.setString(1, ProviderType.FEDERATION.toString());

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    WireUnitBean wunit = new WireUnitBean();
                    ProviderBean providerBean = wunit.getProviderBean();
                    providerBean.setProviderId(rs.getInt("providerid"));
                    providerBean.setUserName(rs.getString("username"));
                    providerBean.setUserPassword(StringUtils.replace(rs.getString("password"), "\\\\", "\\"));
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
                    // Federation lines take their connection type from zapataconf, like hardware
                    // lines, rather than from providertype.
                    wunit.setConType(wunit.getZapataconf());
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
                    // The username and conf columns are dereferenced directly here, so these lines
                    // need non-null values.
                    wunit.getProviderBean().setAuthRequired(!wunit.getProviderBean().getUserName().isEmpty());
                    if (wunit.getLineconfOverride().length() > 1) {
                        wunit.setUseLineconfOverrride(true);
                    }
                    // The public overload opens one more connection for each federation line.
                    wunit = getNumberBlocks(wunit); //load number blocks
                    wunits.add(wunit);
                }
            }
        } catch (SQLException e) {
            log.error("getFederationProviderList" + e);
            return new ArrayList<>();
        }

        ArrayList<ProviderBean> pbeans = new ArrayList<>();
        for (WireUnitBean wunit : wunits) {
            pbeans.add(wunit.getProviderBean());
        }
        wireconSystemUtils.detectProviderStatus(pbeans);
        return wunits;
    }

    /**
     * Lists every device vendor, ordered by compatibility group. The row id fills both id and
     * devicevendorid on the bean.
     */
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
                // The bustype column must hold a DeviceBusType constant name; valueOf throws
                // otherwise, and that is not caught here.
                cbean.setBusType(DeviceBusType.valueOf(rs.getString("bustype")));
                ret.add(cbean);
            }
        } catch (SQLException e) {
            log.error("getDeviceVendors", e);
        }
        return ret;
    }

    /**
     * Tries group numbers 1 to 31 and returns the last one no line uses. That is the highest free
     * number, and 0 when all 31 are taken. Example: used {1, 2, 31} give 30.
     */
    private int getNewGroupnumber(Connection con) throws SQLException {
        int groupnumber = 0;
        String sql = "SELECT id FROM lineconfiguration WHERE groupnumber = ?";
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

    /**
     * Saves a line in one connection without auto-commit and then rebuilds the nftables rules.
     * saveWireUnitImpl commits partway through, so a rollback here undoes only the work after its
     * last commit. The rules are rebuilt after a rollback too.
     */
    public void saveWireUnit(WireUnitBean wunit) {
        try (Connection con = getConnection()) {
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

        securityComponent.getNfTablesComponent().configNfTables();
    }

    /**
     * Writes a line's lineconfiguration row, its provider, NGN or card data, and its wiresettings.
     * Failures are wrapped in IllegalStateException so the caller rolls back.
     */
    public void saveWireUnitImpl(WireUnitBean wunit, Connection con) {
        try {
            // When no number from 1 to 31 is free, the group becomes the highest stored group plus
            // one. Example: a maximum of 31 gives 32.
            int maxGroup = getNewGroupnumber(con);
            if (maxGroup == 0) {
                String sql = "SELECT max(groupnumber) FROM lineconfiguration";
                try (PreparedStatement stmt = con.prepareStatement(sql);
                        ResultSet rs = stmt.executeQuery()) {

                    while (rs.next()) {
                        maxGroup = rs.getInt(1) + 1;
                    }
                }
            }
            // The override text is stored only while its use flag is set; otherwise an empty conf
            // is written.
            String lineConfig = "";
            if (wunit.isUseLineconfOverrride()) {
                lineConfig = wunit.getLineconfOverride();
            }
            String sql = "SELECT id FROM lineconfiguration WHERE id = ?";
            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                stmt.setInt(1, wunit.getLineconfigurationid());
                ResultSet rs = stmt.executeQuery();
                // An existing row is updated, including the incoming number format. The INSERT
                // branch leaves that column out.
                if (rs.next()) {

                    sql = "UPDATE lineconfiguration SET wirename = ?, zapataconf = ?, "
                            + "connectiontype = ?, groupnumber = ?, conf = ?, startmode = ?, incomingnumberformat = ? WHERE id = ?";
                    try (PreparedStatement stmt2 = con.prepareStatement(sql)) {
                        stmt2.setString(1, wunit.getWireName());
                        stmt2.setString(2, wunit.getZapataconf());
                        stmt2.setInt(3, wunit.getCtrType());
                        // Provider and NGN lines store group -1; hardware lines get the group
                        // worked out above.
                        stmt2.setInt(4, (wunit.isProviderType() || wunit.isNGNProviderType()) ? -1 : maxGroup);
                        stmt2.setString(5, lineConfig);
                        stmt2.setString(6, wunit.resolveStartmode());
                        // The incoming ISDN format is written only for point-to-point and
                        // point-to-multipoint lines; every other line stores "".
                        if (wunit.getConnectionType() != null && (wunit.getConnectionType() == ConnectionType.POINT_TO_MULTIPOINT || wunit.getConnectionType() == ConnectionType.POINT_TO_POINT)) {
                            stmt2.setString(7, wunit.getIncomingISDNCallNumberFormat().name());
                        } else {
                            stmt2.setString(7, "");
                        }
                        stmt2.setInt(8, wunit.getLineconfigurationid());
                        stmt2.executeUpdate();
                    }

                } else {
                    // The insert takes its id from the bean, so the caller must have drawn it, for
                    // example with getNextLineconfigurationId.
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

            // Commits the lineconfiguration row before the provider or card rows refer to it.
            // Later failures cannot roll it back.
            con.commit();

            // Provider lines only update their provider config. NGN lines also store NGN settings,
            // passing on whether the route changed. Other lines save their card slots when a
            // zapataconf is set.
            if (wunit.isProviderType()) {
                updateProviderConfigReturningNgnSettingsChanged(wunit, con);
            } else if  (wunit.isNGNProviderType()) {
                saveNGNSpecificSettings(wunit, con, updateProviderConfigReturningNgnSettingsChanged(wunit, con));
            } else {

                // save card allocation if a zapataconf is set
                if (StringUtils.isNotBlank(wunit.getZapataconf())) {
                    saveCardAllocation(wunit, con);
                }
            }
            // A second commit makes the provider or card rows durable. The wiresettings written
            // next are committed by saveWireUnit.
            con.commit();
            // wiresettings is written last. Whether it is inserted or updated follows the bean's
            // generated flag, not whether a row exists.
            saveAdvancedSettings(wunit, con);
        } catch (Exception e) {
            // Exceptions are logged here and rethrown, so saveWireUnit rolls back whatever was not
            // yet committed.
            log.error("saveWireUnit", e);
            throw new IllegalStateException(e);
        }

    }

    //updates settings, restarts NGN Connection only if a setting relevant for the route changes
    private void saveNGNSpecificSettings(WireUnitBean wunit, Connection con, boolean ngnRouteChanged) throws SQLException {

        // Stores the NGN account settings under the sip account id just recreated, and restarts
        // the NGN interface on the Ethernet port only when the route or port changed.
        NGNAccountSettingsBean account = wunit.getProviderBean().getNgnAccountSettings();
        // The provider bean already carries the new account id, set by
        // updateProviderConfigReturningNgnSettingsChanged.
        account.setSipAccountId(wunit.getProviderBean().getSipaccountId());
        updateNGNAccountSettings(account, con);
        if (ngnRouteChanged) {
            log.info("NGN settings changed ... restarting ngn interface");
            networkConfigurationComponent.configNGNInterface(account.getEthernetPort(), true, account.getNGNRoute());
        } else {
            log.info("NGN settings not changed ... not restarting ngn interface");
        }
    }

    /**
     * Updates an existing line in one transaction, then rebuilds the nftables rules, also after a
     * rollback. A connection failure returns before the rebuild.
     */
    public void updateWireUnit(WireUnitBean wunit) {
        try (Connection con = getConnection()) {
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

    /**
     * Updates the lineconfiguration row of an existing line and then the same dependent data as
     * saveWireUnitImpl, on the caller's connection without committing in between. The group number
     * is left unchanged.
     */
    private void updateWireUnitImpl(WireUnitBean wunit, Connection con) throws SQLException {
        String lineConfig = "";
        if (wunit.isUseLineconfOverrride()) {
            lineConfig = wunit.getLineconfOverride();
        }
        String sql = "UPDATE lineconfiguration SET wirename = ?, connectiontype = ?, zapataconf = ?, conf = ?, startmode = ?, incomingnumberformat = ? WHERE id = ?";
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, wunit.getWireName());
            stmt.setInt(2, wunit.getCtrType());
            stmt.setString(3, wunit.getZapataconf());
            stmt.setString(4, lineConfig);
            stmt.setString(5, wunit.resolveStartmode());
            // Unlike saveWireUnitImpl, this writes the incoming format from the bean's string
            // getter rather than the enum name of getIncomingISDNCallNumberFormat.
            if (wunit.getConnectionType() != null && (wunit.getConnectionType() == ConnectionType.POINT_TO_MULTIPOINT || wunit.getConnectionType() == ConnectionType.POINT_TO_POINT)) {
                stmt.setString(6, wunit.getIncomingCallNumberFormat());
            } else {
                stmt.setString(6, "");
            }
            stmt.setInt(7, wunit.getLineconfigurationid());

            stmt.executeUpdate();
            // The provider branch runs after the line update on the same uncommitted transaction;
            // saveCardAllocation is the step that commits.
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

    /**
     * Replaces the slot allocation of a line. It first deletes every deviceconfig row of the line,
     * then writes each allocation in the line's cards that carries the line id, and commits.
     */
    private void saveCardAllocation(WireUnitBean wunit, Connection con) throws SQLException {
        String sql = "DELETE FROM deviceconfig WHERE lineconfigurationid = ?";
        try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, wunit.getLineconfigurationid());
            pstmt.executeUpdate();

            // Cards are walked by index; wunit.getCards() must be non-null.
            for (int i = 0; i < wunit.getCards().size(); i++) {
                DeviceConfigBean card = wunit.getCards().get(i);
                for (int j = 0; j < card.getAllocation().size(); j++) {
                    AllocationBean alloc = card.getAllocation().get(j);
                    // Only allocations marked with this line's id are written;
                    // toggleDeviceAllocation sets those marks when lines are read.
                    if (alloc.getLineconfigurationid() == wunit.getLineconfigurationid()) {
                        //usedslot
                        sql = "SELECT id FROM deviceconfig WHERE devicebuildinid = ? AND slot = ?";
                        log.debug("Saving slot " + alloc.getId() + " of device " + card.getDevicebuildinId()
                                + "  for line " + wunit.getLineconfigurationid());
                        try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
                            pstmt2.setInt(1, card.getDevicebuildinId());
                            pstmt2.setInt(2, alloc.getId());
                            ResultSet rs = pstmt2.executeQuery();
                            // A slot row that still exists belongs to another line or to none, and
                            // is reassigned to this line. A missing row is inserted.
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
            // Commits on the caller's connection, which also commits the lineconfiguration changes
            // written before it.
            con.commit();
        }
    }

    /**
     * Writes every slot allocation marked -1 (empty) as a deviceconfig row with a NULL line id,
     * updating or inserting each slot. Everything runs in one transaction.
     */
    public void saveEmptyAllocation(List<DeviceConfigBean> cbeans) { //NOSONAR java:S3776 TODO reduce cognitive complexity
        log.info("Saving empty Cardslots");
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            try {
                for (DeviceConfigBean card : cbeans) {
                    for (AllocationBean alloc : card.getAllocation()) {
                        // -1 marks a slot the user set free; other allocations are not touched
                        // here.
                        if (alloc.getLineconfigurationid() == -1) {
                            String sql = "SELECT id FROM deviceconfig WHERE devicebuildinid = ? AND slot = ?";
                            try (PreparedStatement pstmt = con.prepareStatement(sql)) {
                                pstmt.setInt(1, card.getDevicebuildinId());
                                pstmt.setInt(2, alloc.getId());
                                ResultSet rs = pstmt.executeQuery();
                                // The UPDATE and the INSERT take the same three values in the same
                                // order, so one binding block serves both.
                                if (rs.next()) {
                                    sql = "UPDATE deviceconfig SET  lineconfigurationid = ? WHERE devicebuildinid = ? AND slot = ?";
                                } else {
                                    sql = "INSERT INTO deviceconfig (lineconfigurationid, devicebuildinid, slot) VALUES (?,?,?)";
                                }
                            }
                            try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
                                // Type code 0 is java.sql.Types.NULL; it binds SQL NULL as the
                                // line id.
                                pstmt2.setNull(1, 0);
                                pstmt2.setInt(2, card.getDevicebuildinId());
                                pstmt2.setInt(3, alloc.getId());
                                pstmt2.executeUpdate();
                            }
                        }
                    }
                }
                // Only one commit at the end, so a failure on any slot rolls back all slots.
                con.commit();
            } catch (Exception e) {
                rollback(con, e);
            }
        } catch (SQLException e) {
            log.error(e);
        }
    }

	// *****************************************
	//     SIP Provider
	// *****************************************

	public List<SipProviderBean> getSipProviders()
	{
		// Lists all non-backup sipprovider profiles with the verified flag of their default and
		// the id of a backup copy. Errors are logged, and the profiles read so far are returned.
		List<SipProviderBean> sipProviders = new ArrayList<>();

		// The self-join finds a backup row sharing the default id, for non-custom profiles only.
		// Without a backup, getInt gives 0. Several backups for one default produce one row each,
		// so such a profile appears several times.
		String sql = "SELECT sipprovider.*, backup.id AS previousVersionSipProviderId, pd.verified "
				+ "FROM sipprovider "
				+ "LEFT JOIN providerdefaultsip AS pd ON sipprovider.providerdefaultsipid = pd.id "
				+ "LEFT JOIN sipprovider AS backup"
                + "\tON sipprovider.providerDefaultSipId = backup.providerDefaultSipId "
                + "\tAND sipprovider.providerDefaultSipId IS NOT NULL "
                + "\tAND backup.systembackup = true "
                + "\tAND sipprovider.systembackup = false "
                + "\tAND sipprovider.custom = false "
                + "WHERE sipprovider.systembackup = false";

		try (Connection con = getConnection();
			 PreparedStatement stmt = con.prepareStatement(sql);
			 ResultSet  rs = stmt.executeQuery())
		{
			while (rs.next())
			{
				SipProviderBean sipProviderBean = new SipProviderBean();

				sipProviderBean.setSipProviderId(rs.getInt("id"));
				sipProviderBean.setPreviousVersionSipProviderId(rs.getInt("previousVersionSipProviderId"));
				sipProviderBean.setUpdateTimestamp(rs.getLong("updatetimestamp"));
				sipProviderBean.setProviderDefaultSipId(rs.getInt("providerDefaultSipId"));
				sipProviderBean.setComment(rs.getString("comment"));
				sipProviderBean.setBaserevision(rs.getInt("baserevision"));
				sipProviderBean.setRevision(rs.getInt("revision"));
				sipProviderBean.setSystembackup(rs.getBoolean("systembackup"));
				sipProviderBean.setCustom(rs.getBoolean("custom"));
				sipProviderBean.setProvidername(rs.getString("providername"));
				sipProviderBean.setType(rs.getString("type"));
				sipProviderBean.setHost(rs.getString("host"));
				sipProviderBean.setDtmfmode(rs.getString("dtmfmode"));
				sipProviderBean.setCallerid(rs.getString("callerid"));
				sipProviderBean.setCallgroup(rs.getString("callgroup"));
				sipProviderBean.setPickupgroup(rs.getString("pickupgroup"));
				sipProviderBean.setLanguage(rs.getString("language"));
				sipProviderBean.setPermit(rs.getString("permit"));
				sipProviderBean.setDeny(rs.getString("deny"));
				sipProviderBean.setAuthmode(rs.getString("authmode"));
				sipProviderBean.setAuth(rs.getString("auth"));
				sipProviderBean.setMd5secret(rs.getString("md5secret"));
				sipProviderBean.setCanreinvite(rs.getString("canreinvite"));
				sipProviderBean.setNat(rs.getString("nat"));
				sipProviderBean.setDisallow(rs.getString("disallow"));
				sipProviderBean.setAllow(rs.getString("allow"));
				sipProviderBean.setInsecure(rs.getString("insecure"));
				sipProviderBean.setTrustrpid(rs.getString("trustrpid"));
				sipProviderBean.setProgressinband(rs.getString("progressinband"));
				sipProviderBean.setAccountcode(rs.getString("accountcode"));
				sipProviderBean.setMailbox(rs.getString("mailbox"));
				sipProviderBean.setFromdomain(rs.getString("fromdomain"));
				sipProviderBean.setFromuser(rs.getString("fromuser"));
				sipProviderBean.setMask(rs.getString("mask"));
				sipProviderBean.setPort(rs.getString("port"));
				sipProviderBean.setQualify(rs.getString("qualify"));
				sipProviderBean.setDefaultip(rs.getString("defaultip"));
				sipProviderBean.setRtptimeout(rs.getString("rtptimeout"));
				sipProviderBean.setRtpholdtimeout(rs.getString("rtpholdtimeout"));
				sipProviderBean.setPhonenumbertype(rs.getString("phonenumbertype"));
				sipProviderBean.setFormatoutgoing(rs.getString("formatoutgoing"));
				sipProviderBean.setFormatincoming(rs.getString("formatincoming"));
				sipProviderBean.setFormatdialednumber(rs.getString("formatdialednumber"));
				sipProviderBean.setEditable(rs.getBoolean("editable"));
				sipProviderBean.setEchonumber(rs.getString("echonumber"));
				sipProviderBean.setOutboundproxy(rs.getString("outboundproxy"));
				sipProviderBean.setMultilinenumberparse(rs.getBoolean("multilinenumberparse"));
				sipProviderBean.setLineconf(rs.getString("lineconf"));
				sipProviderBean.setTransport(rs.getString("transport"));
				sipProviderBean.setEncryption(rs.getString("encryption"));
				sipProviderBean.setContactheader(rs.getString("contactheader"));
				sipProviderBean.setContactheadervalue(rs.getString("contactheadervalue"));
				sipProviderBean.setUsecontactheaderonallmessages(rs.getBoolean("usecontactheaderonallmessages"));
				sipProviderBean.setVerified(rs.getBoolean("verified"));
				sipProviderBean.setWriteresolvedhost(rs.getBoolean("writeresolvedhost"));

				sipProviders.add(sipProviderBean);
			}
		}
		catch (SQLException e)
		{
			log.error("getSipProviders", e);
		}

		return sipProviders;
	}


	/**
	 * Deletes a profile on a new connection in auto-commit mode. False means the connection could
	 * not be opened or the delete threw.
	 */
	public boolean deleteSipProvider(int providerid)
	{
		try (Connection con = getConnection())
		{
			return deleteSipProvider(providerid, con);
		}
		catch (SQLException e)
		{
			log.error(e);
			return false;
		}
	}

	/**
	 * Returns true when the statement ran, even if no row had that id.
	 */
	public boolean deleteSipProvider(int providerid, Connection con)
	{
		String sql = "DELETE FROM sipprovider WHERE id=?";

		try (PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1,  providerid);

			stmt.executeUpdate();

			return true;
		}
		catch (SQLException e)
		{
			log.error("deleteSipProvider", e);

			return false;
		}
	}


	/**
	 * Reports success when the stored id is positive and not smaller than the bean's id before the
	 * call. Example: updating id 5 returns 5 and true. A new profile with id 0 gets its generated
	 * id, which is larger, so true. A failure returns -1 and false.
	 */
	public boolean updateSipProvider(SipProviderBean sipProviderBean)
	{
		int updatedId = updateSipProviderAndGetId(sipProviderBean);

		return (updatedId > 0) && (updatedId >= sipProviderBean.getSipProviderId());
	}


	/**
	 * Stores a profile in its own transaction and returns its id, or -1 on failure. Lines are told
	 * to reload afterwards, on success and on failure alike.
	 */
	public int updateSipProviderAndGetId(SipProviderBean sipProviderBean)
	{
		int sipProviderId;

		try (Connection con = getConnection())
		{
			con.setAutoCommit(false);
			try
			{
				// The revision is raised on the bean before the write and stays raised even if the
				// transaction rolls back.
				int nextRevision = sipProviderBean.getRevision() + 1;
				sipProviderBean.setRevision(nextRevision);

				// The returned id is written back to the bean: the same id for an update, the
				// generated one for an insert.
				sipProviderId = updateSipProviderImpl(sipProviderBean, con);
				sipProviderBean.setSipProviderId(sipProviderId);

				con.commit();
			}
			catch (Exception e)
			{
				// After rollback, -1 is the failure signal that updateSipProvider checks.
				rollback(con, e);
				sipProviderId = -1;
			}
		}
		catch (SQLException e)
		{
			log.error(e);
			sipProviderId = -1;
		}

		CallHandlingUtils.updateLines(getEventService());

		return sipProviderId;
	}

	/**
	 * Updates the sipprovider row with the bean's id, or inserts a new one when no such row
	 * exists. It returns the row id, runs on the caller's connection and does not commit.
	 */
	public int updateSipProviderImpl(SipProviderBean sipProviderBean, Connection con) throws SQLException
	{
		String sql = "SELECT id FROM sipprovider WHERE id = ?";

		int sipProviderId = sipProviderBean.getSipProviderId();
		boolean providerExists = false;

		try (PreparedStatement pstmt = con.prepareStatement(sql))
		{
			pstmt.setInt(1, sipProviderId);

			ResultSet rs = pstmt.executeQuery();
			// Only existence is checked; the bean's revision is not compared with the stored one.
			providerExists = rs.next();
		}

		if (providerExists)
		{
			sql = "UPDATE sipprovider SET "
					+ "providerdefaultsipid=?, "
					+ "comment=?, "
					+ "baserevision=?, "
					+ "revision=?, "
					+ "systembackup=?, "
					+ "custom=?, "
					+ "providername=?, "
					+ "type=?, "
					+ "host=?, "
					+ "dtmfmode=?, "
					+ "callerid=?, "
					+ "callgroup=?, "
					+ "pickupgroup=?, "
					+ "language=?, "
					+ "permit=?, "
					+ "deny=?, "
					+ "authmode=?, "
					+ "auth=?, "
					+ "md5secret=?, "
					+ "canreinvite=?, "
					+ "nat=?, "
					+ "disallow=?, "
					+ "allow=?, "
					+ "insecure=?, "
					+ "trustrpid=?, "
					+ "progressinband=?, "
					+ "accountcode=?, "
					+ "mailbox=?, "
					+ "fromdomain=?, "
					+ "fromuser=?, "
					+ "mask=?, "
					+ "port=?, "
					+ "\"qualify\"=?, "
					+ "defaultip=?, "
					+ "rtptimeout=?, "
					+ "rtpholdtimeout=?, "
					+ "phonenumbertype=?, "
					+ "formatoutgoing=?, "
					+ "formatincoming=?, "
					+ "editable=?, "
					+ "echonumber=?, "
					+ "outboundproxy=?, "
					+ "multilinenumberparse=?, "
					+ "lineconf=?, "
					+ "transport=?, "
					+ "encryption=?, "
					+ "formatdialednumber=?, "
					+ "contactheader=?, "
					+ "contactheadervalue=?,"
					+ "writeresolvedhost=?,"
					+ "usecontactheaderonallmessages=? "
					+ "WHERE id=?";

			try (PreparedStatement pstmt = con.prepareStatement(sql))
			{
				int providerDefaultSipId = sipProviderBean.getProviderDefaultSipId();

				// A default id of 0 or less is stored as NULL, so custom profiles carry no default
				// reference.
				if(providerDefaultSipId <= 0)
					pstmt.setNull(1, Types.INTEGER);
				else
					pstmt.setInt(1, providerDefaultSipId);

				pstmt.setString(2, sipProviderBean.getComment());
				pstmt.setInt(3, sipProviderBean.getBaserevision());
				pstmt.setInt(4, sipProviderBean.getRevision());
				pstmt.setBoolean(5, sipProviderBean.isSystembackup());
				pstmt.setBoolean(6, sipProviderBean.isCustom());
				pstmt.setString(7, sipProviderBean.getProvidername());
				pstmt.setString(8, sipProviderBean.getType());
				pstmt.setString(9, sipProviderBean.getHost());
				pstmt.setString(10, sipProviderBean.getDtmfmode());
				pstmt.setString(11, sipProviderBean.getCallerid());
				pstmt.setString(12, sipProviderBean.getCallgroup());
				pstmt.setString(13, sipProviderBean.getPickupgroup());
				pstmt.setString(14, sipProviderBean.getLanguage());
				pstmt.setString(15, sipProviderBean.getPermit());
				pstmt.setString(16, sipProviderBean.getDeny());
				pstmt.setString(17, sipProviderBean.getAuthmode());
				pstmt.setString(18, sipProviderBean.getAuth());
				pstmt.setString(19, sipProviderBean.getMd5secret());
				pstmt.setString(20, sipProviderBean.getCanreinvite());
				pstmt.setString(21, sipProviderBean.getNat());
				pstmt.setString(22, sipProviderBean.getDisallow());
				pstmt.setString(23, sipProviderBean.getAllow());
				pstmt.setString(24, sipProviderBean.getInsecure());
				pstmt.setString(25, sipProviderBean.getTrustrpid());
				pstmt.setString(26, sipProviderBean.getProgressinband());
				pstmt.setString(27, sipProviderBean.getAccountcode());
				pstmt.setString(28, sipProviderBean.getMailbox());
				pstmt.setString(29, sipProviderBean.getFromdomain());
				pstmt.setString(30, sipProviderBean.getFromuser());
				pstmt.setString(31, sipProviderBean.getMask());
				pstmt.setString(32, sipProviderBean.getPort());
				pstmt.setString(33, sipProviderBean.getQualify());
				pstmt.setString(34, sipProviderBean.getDefaultip());
				pstmt.setString(35, sipProviderBean.getRtptimeout());
				pstmt.setString(36, sipProviderBean.getRtpholdtimeout());
				pstmt.setString(37, sipProviderBean.getPhonenumbertype());
				pstmt.setString(38, sipProviderBean.getFormatoutgoing());
				pstmt.setString(39, sipProviderBean.getFormatincoming());
				pstmt.setBoolean(40, sipProviderBean.getEditable());
				pstmt.setString(41, sipProviderBean.getEchonumber());
				pstmt.setString(42, sipProviderBean.getOutboundproxy());
				pstmt.setBoolean(43, sipProviderBean.isMultilinenumberparse());
				pstmt.setString(44, sipProviderBean.getLineconf());
				pstmt.setString(45, sipProviderBean.getTransport());
				pstmt.setString(46, sipProviderBean.getEncryption());
				pstmt.setString(47, sipProviderBean.getFormatdialednumber());
				pstmt.setString(48, sipProviderBean.getContactheader());
				pstmt.setString(49, sipProviderBean.getContactheadervalue());
				pstmt.setBoolean(50, sipProviderBean.isWriteresolvedhost());
				pstmt.setBoolean(51, sipProviderBean.getUsecontactheaderonallmessages());
				pstmt.setInt(52, sipProviderId);

				pstmt.executeUpdate();
			}

			// The update branch signals a line reload itself when an event service is present; the
			// insert branch does not.
			if(this.eventService != null)
			{
				CallHandlingUtils.updateLines(this.eventService);
			}

			return sipProviderId;
		}
		else
		{
			// The insert leaves out id and updatetimestamp, so the database assigns the id, and it
			// lists 51 columns matching the 51 bindings below.
			sql = "INSERT INTO sipprovider (providerdefaultsipid, comment, baserevision, revision, systembackup, custom, providername, type, host, "
					+ "dtmfmode, callerid, callgroup, pickupgroup, language, permit, deny, authmode, auth, md5secret, canreinvite, "
					+ "nat, disallow, allow, insecure, trustrpid, progressinband, accountcode, mailbox, fromdomain, fromuser, "
					+ "mask, port, \"qualify\", defaultip, rtptimeout, rtpholdtimeout, phonenumbertype, formatoutgoing, formatincoming, editable, "
					+ "echonumber, outboundproxy, multilinenumberparse, lineconf, transport, encryption, formatdialednumber, contactheader, contactheadervalue, writeresolvedhost, usecontactheaderonallmessages) "
					+ "VALUES "
					+ "(?,?,?,?,?,?,?,?,?,?, "
					+ "?,?,?,?,?,?,?,?,?,?, "
					+ "?,?,?,?,?,?,?,?,?,?, "
					+ "?,?,?,?,?,?,?,?,?,?, "
					+ "?,?,?,?,?,?,?,?,?,?,?) ";

			// RETURN_GENERATED_KEYS lets the new id be read back without a second query.
			try (PreparedStatement pstmt = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
			{
				int providerDefaultSipId = sipProviderBean.getProviderDefaultSipId();

				if(providerDefaultSipId <= 0)
					pstmt.setNull(1, Types.INTEGER);
				else
					pstmt.setInt(1, providerDefaultSipId);

				pstmt.setString(2, sipProviderBean.getComment());
				pstmt.setInt(3, sipProviderBean.getBaserevision());
				pstmt.setInt(4, sipProviderBean.getRevision());
				pstmt.setBoolean(5, sipProviderBean.isSystembackup());
				pstmt.setBoolean(6, sipProviderBean.isCustom());
				pstmt.setString(7, sipProviderBean.getProvidername());
				pstmt.setString(8, sipProviderBean.getType());
				pstmt.setString(9, sipProviderBean.getHost());
				pstmt.setString(10, sipProviderBean.getDtmfmode());
				pstmt.setString(11, sipProviderBean.getCallerid());
				pstmt.setString(12, sipProviderBean.getCallgroup());
				pstmt.setString(13, sipProviderBean.getPickupgroup());
				pstmt.setString(14, sipProviderBean.getLanguage());
				pstmt.setString(15, sipProviderBean.getPermit());
				pstmt.setString(16, sipProviderBean.getDeny());
				pstmt.setString(17, sipProviderBean.getAuthmode());
				pstmt.setString(18, sipProviderBean.getAuth());
				pstmt.setString(19, sipProviderBean.getMd5secret());
				pstmt.setString(20, sipProviderBean.getCanreinvite());
				pstmt.setString(21, sipProviderBean.getNat());
				pstmt.setString(22, sipProviderBean.getDisallow());
				pstmt.setString(23, sipProviderBean.getAllow());
				pstmt.setString(24, sipProviderBean.getInsecure());
				pstmt.setString(25, sipProviderBean.getTrustrpid());
				pstmt.setString(26, sipProviderBean.getProgressinband());
				pstmt.setString(27, sipProviderBean.getAccountcode());
				pstmt.setString(28, sipProviderBean.getMailbox());
				pstmt.setString(29, sipProviderBean.getFromdomain());
				pstmt.setString(30, sipProviderBean.getFromuser());
				pstmt.setString(31, sipProviderBean.getMask());
				pstmt.setString(32, sipProviderBean.getPort());
				pstmt.setString(33, sipProviderBean.getQualify());
				pstmt.setString(34, sipProviderBean.getDefaultip());
				pstmt.setString(35, sipProviderBean.getRtptimeout());
				pstmt.setString(36, sipProviderBean.getRtpholdtimeout());
				pstmt.setString(37, sipProviderBean.getPhonenumbertype());
				pstmt.setString(38, sipProviderBean.getFormatoutgoing());
				pstmt.setString(39, sipProviderBean.getFormatincoming());
				pstmt.setBoolean(40, sipProviderBean.getEditable());
				pstmt.setString(41, sipProviderBean.getEchonumber());
				pstmt.setString(42, sipProviderBean.getOutboundproxy());
				pstmt.setBoolean(43, sipProviderBean.isMultilinenumberparse());
				pstmt.setString(44, sipProviderBean.getLineconf());
				pstmt.setString(45, sipProviderBean.getTransport());
				pstmt.setString(46, sipProviderBean.getEncryption());
				pstmt.setString(47, sipProviderBean.getFormatdialednumber());
				pstmt.setString(48, sipProviderBean.getContactheader());
				pstmt.setString(49, sipProviderBean.getContactheadervalue());
				pstmt.setBoolean(50, sipProviderBean.isWriteresolvedhost());
				pstmt.setBoolean(51, sipProviderBean.getUsecontactheaderonallmessages());
				// An insert that reports no row, or returns no key, throws SQLException, so the
				// caller rolls back.
				int affectedRows = pstmt.executeUpdate();
				if (affectedRows == 0)
					throw new SQLException("Creating sipprovider failed, no rows affected.");

				ResultSet returnedIdResultSet = pstmt.getGeneratedKeys();
				if (returnedIdResultSet.next())
					return returnedIdResultSet.getInt(1);

				throw new SQLException("Creating sipprovider failed, no ID returned.");
			}
		}
	}

	/**
	 * Sets updatetimestamp to the current time on the non-custom, non-backup profile of each given
	 * default. A null or empty collection does nothing. It runs in auto-commit, so earlier updates
	 * stay when a later one fails.
	 */
	public void setSipProviderUpdateTimestamp(Collection<SppmsProviderConfigBean> sppmsProviderConfigBeans)
	{
		if(sppmsProviderConfigBeans == null || sppmsProviderConfigBeans.isEmpty())
			return;

		try (Connection con = getConnection())
		{
			String sql = "UPDATE sipprovider SET updatetimestamp = ? WHERE providerdefaultsipid = ? AND custom = false AND systembackup = false";

			try (PreparedStatement preparedStatement = con.prepareStatement(sql))
			{
				for(SppmsProviderConfigBean sppmsProviderConfigBean : sppmsProviderConfigBeans)
				{
					// getTimestamp is read for each row, so the profiles can get slightly
					// different times.
					preparedStatement.setLong(1, getTimestamp());
					preparedStatement.setInt(2, sppmsProviderConfigBean.getProviderDefaultSipId());

					preparedStatement.execute();
				}
			}
		}
		catch(Exception e)
		{
			log.error("setSipProviderUpdateTimestamp", e);
		}
	}

	/**
	 * Applies provider configs from the given list to the database in one transaction. For each
	 * config it replaces the signalling rows, upserts the default profile, refreshes the derived
	 * sipprovider and stores the NGN route. After the commit, every line using the profile is
	 * saved again.
	 */
	public boolean updateSipProvidersFromSppmsProviderConfig(List<SppmsProviderConfigBean> sppmsProviderConfigs)
	{
		try (Connection con = getConnection())
		{
			try
			{
				con.setAutoCommit(false);

				// The order matters: the NGN route step looks up the sipprovider row, which the
				// step before it creates when missing.
				for (SppmsProviderConfigBean sppmsProviderConfigBean : sppmsProviderConfigs)
				{
					this.updateProviderSignallingFromSppmsProviderConfigBean(sppmsProviderConfigBean, con);
					this.updateProviderDefaultSipImpl(sppmsProviderConfigBean, con);
					this.updateSipProviderFromProviderDefaultSipImpl(sppmsProviderConfigBean, con);
					this.updateNgnRouteFromSppmsProviderConfigBean(sppmsProviderConfigBean, con);
				}

				con.commit();

				// The lines are re-saved after the commit, each in its own transaction through
				// updateWireUnit. A failure there is not rolled back with the profiles.
				for (SppmsProviderConfigBean sppmsProviderConfigBean : sppmsProviderConfigs)
				{
					this.updateAllWireUnitsForProviderDefault(sppmsProviderConfigBean.getProviderDefaultSipId());
				}

				return true;
			}
			catch (Exception e)
			{
				rollback(con, e);
				return false;
			}
		}
		catch (SQLException e)
		{
			log.error(e);
			return false;
		}
	}

	/**
	 * Copies a default profile onto the non-custom, non-backup sipprovider rows derived from it.
	 * Before each overwrite, the current row is saved as a system backup. When no such row exists,
	 * a new one is inserted from the default.
	 */
	void updateSipProviderFromProviderDefaultSipImpl(ProviderDefaultSipBean providerDefaultSipBean, Connection con) throws SQLException {
		String sql;
		PreparedStatement pstmt;
		// Custom copies and backups are excluded, so only the row that tracks the default is
		// overwritten.
		sql = "SELECT id, providerdefaultsipid FROM sipprovider "
			+ "WHERE providerdefaultsipid = ? AND custom = false AND systembackup = false";
		try (PreparedStatement pstmt1 = con.prepareStatement(sql)) {
			pstmt = pstmt1;
			int defaultId = providerDefaultSipBean.getProviderDefaultSipId();
			pstmt.setInt(1, defaultId);

			ResultSet rs = pstmt.executeQuery();

			// Counts matching rows. More than one only logs a warning, and every matching row is
			// then processed.
			int count = 0;
			while(rs.next()) {
				count++;
				if (count > 1) {
					log.warn("updateSipProviderFromProviderDefaultSipImpl: found multiple sipprovider (non-custom, non-systembackup) entries for providerdefaultsip with id " + defaultId);
				}
				int sipProviderId = rs.getInt("id");
				int providerdefaultsipId = rs.getInt("providerdefaultsipid");

				// The query already filters on this id, so the check only logs when the two
				// disagree.
				if (providerdefaultsipId != defaultId) {
					log.error("updateSipProviderFromProviderDefaultSipImpl: updating a sipprovider (non-custom, non-systembackup)"
						+ " that's sipprovider.providerdefaultsipid (=" + providerdefaultsipId + ") does not match it's providerdefaultsipid"
						+ " (=" + defaultId+ ")."
						+ " This indicateds that there are misconfigured sipprovider entries in the database.");
				}

				// drop and recreate existing backup of same provider default
				sql = "DELETE FROM sipprovider WHERE providerdefaultsipid = ? AND systembackup = true AND custom = false";
				// Any earlier backup for the default is dropped first, so one backup remains per
				// default. With several matching rows, the last one processed provides it.
				try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
					pstmt2.setInt(1, defaultId);
					pstmt2.executeUpdate();
				}

				final String fields = "providerdefaultsipid, baserevision, revision, providername, type, host, dtmfmode, callerid, callgroup, pickupgroup,"
						+ " language, permit, deny, authmode, auth, md5secret, canreinvite, nat, disallow, allow, insecure, trustrpid,"
						+ " progressinband, accountcode, mailbox, fromdomain, fromuser, mask, port, \"qualify\", defaultip, rtptimeout,"
						+ " rtpholdtimeout, phonenumbertype, formatoutgoing, formatincoming, editable, echonumber, outboundproxy,"
						+ " multilinenumberparse, lineconf, transport, encryption, contactheader, contactheadervalue, writeresolvedhost, usecontactheaderonallmessages";

				// The INSERT ... SELECT copies the row's fields as a non-custom system backup,
				// with a comment carrying the backup time in milliseconds.
				sql = "INSERT INTO sipprovider (" + fields + ", custom, systembackup, comment)"
						  + " SELECT " + fields + ", false AS custom, true AS systembackup,"
						  + " 'backup timestamp " + getTimestamp() + "' AS comment FROM sipprovider WHERE id = ?";

				try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
					pstmt2.setInt(1, sipProviderId);
					pstmt2.executeUpdate();
				}

				sql = "UPDATE sipprovider SET providername=?, type=?, host=?, dtmfmode=?, callerid=?, callgroup=?, pickupgroup=?,"
					+ " language=?, permit=?, deny=?, authmode=?, auth=?, md5secret=?, canreinvite=?, nat=?, disallow=?, allow=?,"
					+ " insecure=?, trustrpid=?, progressinband=?, accountcode=?, mailbox=?, fromdomain=?, fromuser=?, mask=?, port=?,"
					+ " \"qualify\"=?, defaultip=?, rtptimeout=?, rtpholdtimeout=?, phonenumbertype=?, formatoutgoing=?, formatincoming=?,"
					+ " editable=?, echonumber=?, outboundproxy=?, multilinenumberparse=?, lineconf=?, transport=?,"
					+ " encryption=?, revision=?, baserevision=?, formatdialednumber=?, updatetimestamp=?, contactheader=?, contactheadervalue=?,writeresolvedhost=?,usecontactheaderonallmessages=? WHERE id=?";

				try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
					pstmt2.setString(1, providerDefaultSipBean.getProvidername());
					pstmt2.setString(2, providerDefaultSipBean.getType());
					pstmt2.setString(3, providerDefaultSipBean.getHost());
					pstmt2.setString(4, providerDefaultSipBean.getDtmfmode());
					pstmt2.setString(5, providerDefaultSipBean.getCallerid());
					pstmt2.setString(6, providerDefaultSipBean.getCallgroup());
					pstmt2.setString(7, providerDefaultSipBean.getPickupgroup());
					pstmt2.setString(8, providerDefaultSipBean.getLanguage());
					pstmt2.setString(9, providerDefaultSipBean.getPermit());
					pstmt2.setString(10, providerDefaultSipBean.getDeny());
					pstmt2.setString(11, providerDefaultSipBean.getAuthmode());
					pstmt2.setString(12, providerDefaultSipBean.getAuth());
					pstmt2.setString(13, providerDefaultSipBean.getMd5secret());
					pstmt2.setString(14, providerDefaultSipBean.getCanreinvite());
					pstmt2.setString(15, providerDefaultSipBean.getNat());
					pstmt2.setString(16, providerDefaultSipBean.getDisallow());
					pstmt2.setString(17, providerDefaultSipBean.getAllow());
					pstmt2.setString(18, providerDefaultSipBean.getInsecure());
					pstmt2.setString(19, providerDefaultSipBean.getTrustrpid());
					pstmt2.setString(20, providerDefaultSipBean.getProgressinband());
					pstmt2.setString(21, providerDefaultSipBean.getAccountcode());
					pstmt2.setString(22, providerDefaultSipBean.getMailbox());
					pstmt2.setString(23, providerDefaultSipBean.getFromdomain());
					pstmt2.setString(24, providerDefaultSipBean.getFromuser());
					pstmt2.setString(25, providerDefaultSipBean.getMask());
					pstmt2.setString(26, providerDefaultSipBean.getPort());
					pstmt2.setString(27, providerDefaultSipBean.getQualify());
					pstmt2.setString(28, providerDefaultSipBean.getDefaultip());
					pstmt2.setString(29, providerDefaultSipBean.getRtptimeout());
					pstmt2.setString(30, providerDefaultSipBean.getRtpholdtimeout());
					pstmt2.setString(31, providerDefaultSipBean.getPhonenumbertype());
					pstmt2.setString(32, providerDefaultSipBean.getFormatoutgoing());
					pstmt2.setString(33, providerDefaultSipBean.getFormatincoming());
					pstmt2.setBoolean(34, providerDefaultSipBean.getEditable());
					pstmt2.setString(35, providerDefaultSipBean.getEchonumber());
					pstmt2.setString(36, providerDefaultSipBean.getOutboundproxy());
					pstmt2.setBoolean(37, providerDefaultSipBean.isMultilinenumberparse());
					pstmt2.setString(38, providerDefaultSipBean.getLineconf());
					pstmt2.setString(39, providerDefaultSipBean.getTransport());
					pstmt2.setString(40, providerDefaultSipBean.getEncryption());
					// Revision and base revision are both set to the default's revision, marking
					// the row as unmodified relative to it.
					pstmt2.setInt(41, providerDefaultSipBean.getRevision());
					pstmt2.setInt(42, providerDefaultSipBean.getRevision());
					pstmt2.setString(43, providerDefaultSipBean.getFormatdialednumber());
					// The update time is the same getTimestamp value used for the backup comment
					// only when both reads fall in the same millisecond.
					pstmt2.setLong(44, getTimestamp());
					pstmt2.setString(45, providerDefaultSipBean.getContactheader());
					pstmt2.setString(46, providerDefaultSipBean.getContactheadervalue());
					pstmt2.setBoolean(47, providerDefaultSipBean.isWriteresolvedhost());
					pstmt2.setBoolean(48, providerDefaultSipBean.getUsecontactheaderonallmessages());
					pstmt2.setInt(49, sipProviderId);
					pstmt2.executeUpdate();
				}
			}

			// When no derived row exists, one is inserted as a fresh non-custom, non-backup
			// profile.
			if (count == 0) {
				sql = "INSERT INTO sipprovider (providerdefaultsipid, comment, baserevision, revision, systembackup, custom, providername,"
					  + " type, host, dtmfmode, callerid, callgroup, pickupgroup, language, permit, deny, authmode, auth, md5secret,"
					  + " canreinvite, nat, disallow, allow, insecure, trustrpid, progressinband, accountcode, mailbox, fromdomain,"
					  + " fromuser, mask, port, \"qualify\", defaultip, rtptimeout, rtpholdtimeout, phonenumbertype, formatoutgoing,"
					  + " formatincoming, editable, echonumber, outboundproxy, multilinenumberparse, lineconf, transport, encryption, formatdialednumber,"
					  + " updatetimestamp, contactheader, contactheadervalue, writeresolvedhost, usecontactheaderonallmessages) VALUES"
					  + " (?,?,?,?,?,?,?,?,?,?,"
					  + " ?,?,?,?,?,?,?,?,?,?,"
					  + " ?,?,?,?,?,?,?,?,?,?,"
					  + " ?,?,?,?,?,?,?,?,?,?,"
					  + " ?,?,?,?,?,?,?,?,?,?,?,?) ";

				try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
					// The new row refers to the default by id, and its comment is "".
					pstmt2.setInt(1, defaultId);
					pstmt2.setString(2, "");
					// Revision is at least 1. Example: a default with revision 0 gives 1 for
					// revision and base revision.
					int revision = Math.max(providerDefaultSipBean.getRevision(), 1);
					pstmt2.setInt(3, revision);
					pstmt2.setInt(4, revision);
					pstmt2.setBoolean(5, false);
					pstmt2.setBoolean(6, false);
					pstmt2.setString(7, providerDefaultSipBean.getProvidername());
					pstmt2.setString(8, providerDefaultSipBean.getType());
					pstmt2.setString(9, providerDefaultSipBean.getHost());
					pstmt2.setString(10, providerDefaultSipBean.getDtmfmode());
					pstmt2.setString(11, providerDefaultSipBean.getCallerid());
					pstmt2.setString(12, providerDefaultSipBean.getCallgroup());
					pstmt2.setString(13, providerDefaultSipBean.getPickupgroup());
					pstmt2.setString(14, providerDefaultSipBean.getLanguage());
					pstmt2.setString(15, providerDefaultSipBean.getPermit());
					pstmt2.setString(16, providerDefaultSipBean.getDeny());
					pstmt2.setString(17, providerDefaultSipBean.getAuthmode());
					pstmt2.setString(18, providerDefaultSipBean.getAuth());
					pstmt2.setString(19, providerDefaultSipBean.getMd5secret());
					pstmt2.setString(20, providerDefaultSipBean.getCanreinvite());
					pstmt2.setString(21, providerDefaultSipBean.getNat());
					pstmt2.setString(22, providerDefaultSipBean.getDisallow());
					pstmt2.setString(23, providerDefaultSipBean.getAllow());
					pstmt2.setString(24, providerDefaultSipBean.getInsecure());
					pstmt2.setString(25, providerDefaultSipBean.getTrustrpid());
					pstmt2.setString(26, providerDefaultSipBean.getProgressinband());
					pstmt2.setString(27, providerDefaultSipBean.getAccountcode());
					pstmt2.setString(28, providerDefaultSipBean.getMailbox());
					pstmt2.setString(29, providerDefaultSipBean.getFromdomain());
					pstmt2.setString(30, providerDefaultSipBean.getFromuser());
					pstmt2.setString(31, providerDefaultSipBean.getMask());
					pstmt2.setString(32, providerDefaultSipBean.getPort());
					pstmt2.setString(33, providerDefaultSipBean.getQualify());
					pstmt2.setString(34, providerDefaultSipBean.getDefaultip());
					pstmt2.setString(35, providerDefaultSipBean.getRtptimeout());
					pstmt2.setString(36, providerDefaultSipBean.getRtpholdtimeout());
					pstmt2.setString(37, providerDefaultSipBean.getPhonenumbertype());
					pstmt2.setString(38, providerDefaultSipBean.getFormatoutgoing());
					pstmt2.setString(39, providerDefaultSipBean.getFormatincoming());
					pstmt2.setBoolean(40, providerDefaultSipBean.getEditable());
					pstmt2.setString(41, providerDefaultSipBean.getEchonumber());
					pstmt2.setString(42, providerDefaultSipBean.getOutboundproxy());
					pstmt2.setBoolean(43, providerDefaultSipBean.isMultilinenumberparse());
					pstmt2.setString(44, providerDefaultSipBean.getLineconf());
					pstmt2.setString(45, providerDefaultSipBean.getTransport());
					pstmt2.setString(46, providerDefaultSipBean.getEncryption());
					pstmt2.setString(47, providerDefaultSipBean.getFormatdialednumber());
					pstmt2.setLong(48, getTimestamp());
					pstmt2.setString(49, providerDefaultSipBean.getContactheader());
					pstmt2.setString(50, providerDefaultSipBean.getContactheadervalue());
					pstmt2.setBoolean(51, providerDefaultSipBean.isWriteresolvedhost());
					pstmt2.setBoolean(52, providerDefaultSipBean.getUsecontactheaderonallmessages());
					pstmt2.executeUpdate();
				}
			}

		}
	}

	/**
	 * Current time in milliseconds. It is protected so that a subclass can supply fixed times.
	 */
	protected long getTimestamp() {
		return System.currentTimeMillis();
	}

	/**
	 * Maps each sipprovider id to its stored NGN route. It returns an unmodifiable empty map on
	 * error.
	 */
	public Map<Integer, String> getNgnRoutes() {
		final String sql = "SELECT providerid,ngnroute FROM ngnprovidersettings";
		try (Connection con = getConnection(); PreparedStatement preparedStatement = con.prepareStatement(sql);
			 ResultSet resultSet = preparedStatement.executeQuery();) {
			Map<Integer, String> ret = new HashMap<>();
			while (resultSet.next()) {
				ret.put(resultSet.getInt("providerid"), resultSet.getString("ngnroute"));
			}
			return ret;
		} catch (SQLException e) {
			log.error("getNgnRoutes", e);
			return Collections.emptyMap();
		}
	}

	/**
	 * Groups all provider signalling rows by signalling name, keeping the query's row order inside
	 * each list. It returns an empty map on error.
	 */
	public Map<String, List<SppmsProviderConfigBean.Signalling>> getProviderSignallings() {
		final String sql = "SELECT signallingname,key,value,signalling,anonymous,calldeflection FROM providersignalling";
		try (Connection con = getConnection(); PreparedStatement preparedStatement = con.prepareStatement(sql);
			 ResultSet resultSet = preparedStatement.executeQuery();) {
			Map<String, List<SppmsProviderConfigBean.Signalling>> ret = new HashMap<>();
			while (resultSet.next()) {
				String signallingname = resultSet.getString("signallingname");
				// The first row of a name creates its list; later rows append to it.
				if (!ret.containsKey(signallingname)) {
					ret.put(signallingname, new ArrayList<>());
				}
				List<SppmsProviderConfigBean.Signalling> currentList = ret.get(signallingname);
				SppmsProviderConfigBean.Signalling signalling = new SppmsProviderConfigBean.Signalling();
				signalling.setKey(resultSet.getString("key"));
				signalling.setValue(resultSet.getString("value"));
				signalling.setSignaling(resultSet.getString("signalling"));
				signalling.setAnonymous(resultSet.getBoolean("anonymous"));
				signalling.setCall_deflection(resultSet.getBoolean("calldeflection"));
				currentList.add(signalling);
			}
			return ret;
		} catch (SQLException e) {
			log.error("getProviderSignallings", e);
			return Collections.emptyMap();
		}
	}

	/**
	 * Saves again every line whose provider is this sipprovider. Each goes through updateWireUnit,
	 * which recreates the line's sip account and rebuilds the nftables rules once per line.
	 */
	public void updateAllWireUnitsForSipProvider(int sipProviderId) {
		for (WireUnitBean wireUnitBean : getLineConfigs(false)) {
			if (wireUnitBean.getProviderBean().getProviderId() == sipProviderId) {
				updateWireUnit(wireUnitBean);
			}
		}
	}

	/**
	 * Saves again every non-federation line that uses the non-custom profile of this default,
	 * through updateWireUnit.
	 */
	public void updateAllWireUnitsForProviderDefault(int providerDefaultSipId) {
		for (WireUnitBean wireUnitBean : getProviderConnectionsForProviderDefaultsipIdWithoutCustomProfiles(providerDefaultSipId)) {
			updateWireUnit(wireUnitBean);
		}
	}

	/**
	 * Upserts each default on one auto-commit connection. The first SQLException stops the rest
	 * and is only logged.
	 */
	public void updateProvidersDefaultSip(Collection<ProviderDefaultSipBean> providerDefaultSipBeans) {
		try (Connection con = getConnection()) {
			for (ProviderDefaultSipBean providerDefaultSipBean : providerDefaultSipBeans) {
				updateProviderDefaultSipImpl(providerDefaultSipBean, con);
			}
		} catch (SQLException e) {
			log.error("updateProvidersDefaultSip", e);
		}
	}

	/**
	 * Updates the providerdefault from this bean, or inserts it if no entry with its id exists
	 */
	void updateProviderDefaultSipImpl(ProviderDefaultSipBean providerDefaultSipBean, Connection con) throws SQLException {
		//check if entry exists
		String sql = "SELECT id FROM providerdefaultsip WHERE id = ?";
		// Upserts a provider default profile keyed by its own id. The insert keeps that id instead
		// of drawing one from a sequence.
		try (PreparedStatement pstmt = con.prepareStatement(sql)) {
			int providerDefaultSipId = providerDefaultSipBean.getProviderDefaultSipId();
			pstmt.setInt(1, providerDefaultSipId);
			ResultSet rs = pstmt.executeQuery();
			// The UPDATE does not change the id. The INSERT binds the id at position 42, between
			// revision and formatdialednumber, matching its column list.
			if (rs.next()) {
				sql = "UPDATE providerdefaultsip SET providername=?, "
						+ "type=?, "
						+ "host=?, "
						+ "dtmfmode=?, "
						+ "callerid=?, "
						+ "callgroup=?, "
						+ "pickupgroup=?, "
						+ "language=?, "
						+ "permit=?, "
						+ "deny=?, "
						+ "authmode=?, "
						+ "auth=?, "
						+ "md5secret=?, "
						+ "canreinvite=?, "
						+ "nat=?, "
						+ "disallow=?, "
						+ "allow=?, "
						+ "insecure=?, "
						+ "trustrpid=?, "
						+ "progressinband=?, "
						+ "accountcode=?, "
						+ "mailbox=?, "
						+ "fromdomain=?, "
						+ "fromuser=?, "
						+ "mask=?, "
						+ "port=?, "
						+ "\"qualify\"=?, "
						+ "defaultip=?, "
						+ "rtptimeout=?, "
						+ "rtpholdtimeout=?, "
						+ "phonenumbertype=?, "
						+ "formatoutgoing=?, "
						+ "formatincoming=?, "
						+ "editable=?, "
						+ "echonumber=?, "
						+ "outboundproxy=?, "
						+ "multilinenumberparse=?, "
						+ "lineconf=?, "
						+ "transport=?, "
						+ "encryption=?, "
						+ "revision=?, "
						+ "formatdialednumber=?, "
						+ "contactheader=?, "
						+ "contactheadervalue=?, "
						+ "verified=?, "
						+ "writeresolvedhost=?, "
						+ "usecontactheaderonallmessages=? "
						+ "WHERE id=?";
				try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
					pstmt2.setString(1, providerDefaultSipBean.getProvidername());
					pstmt2.setString(2, providerDefaultSipBean.getType());
					pstmt2.setString(3, providerDefaultSipBean.getHost());
					pstmt2.setString(4, providerDefaultSipBean.getDtmfmode());
					pstmt2.setString(5, providerDefaultSipBean.getCallerid());
					pstmt2.setString(6, providerDefaultSipBean.getCallgroup());
					pstmt2.setString(7, providerDefaultSipBean.getPickupgroup());
					pstmt2.setString(8, providerDefaultSipBean.getLanguage());
					pstmt2.setString(9, providerDefaultSipBean.getPermit());
					pstmt2.setString(10, providerDefaultSipBean.getDeny());
					pstmt2.setString(11, providerDefaultSipBean.getAuthmode());
					pstmt2.setString(12, providerDefaultSipBean.getAuth());
					pstmt2.setString(13, providerDefaultSipBean.getMd5secret());
					pstmt2.setString(14, providerDefaultSipBean.getCanreinvite());
					pstmt2.setString(15, providerDefaultSipBean.getNat());
					pstmt2.setString(16, providerDefaultSipBean.getDisallow());
					pstmt2.setString(17, providerDefaultSipBean.getAllow());
					pstmt2.setString(18, providerDefaultSipBean.getInsecure());
					pstmt2.setString(19, providerDefaultSipBean.getTrustrpid());
					pstmt2.setString(20, providerDefaultSipBean.getProgressinband());
					pstmt2.setString(21, providerDefaultSipBean.getAccountcode());
					pstmt2.setString(22, providerDefaultSipBean.getMailbox());
					pstmt2.setString(23, providerDefaultSipBean.getFromdomain());
					pstmt2.setString(24, providerDefaultSipBean.getFromuser());
					pstmt2.setString(25, providerDefaultSipBean.getMask());
					pstmt2.setString(26, providerDefaultSipBean.getPort());
					pstmt2.setString(27, providerDefaultSipBean.getQualify());
					pstmt2.setString(28, providerDefaultSipBean.getDefaultip());
					pstmt2.setString(29, providerDefaultSipBean.getRtptimeout());
					pstmt2.setString(30, providerDefaultSipBean.getRtpholdtimeout());
					pstmt2.setString(31, providerDefaultSipBean.getPhonenumbertype());
					pstmt2.setString(32, providerDefaultSipBean.getFormatoutgoing());
					pstmt2.setString(33, providerDefaultSipBean.getFormatincoming());
					pstmt2.setBoolean(34, providerDefaultSipBean.getEditable());
					pstmt2.setString(35, providerDefaultSipBean.getEchonumber());
					pstmt2.setString(36, providerDefaultSipBean.getOutboundproxy());
					pstmt2.setBoolean(37, providerDefaultSipBean.isMultilinenumberparse());
					pstmt2.setString(38, providerDefaultSipBean.getLineconf());
					pstmt2.setString(39, providerDefaultSipBean.getTransport());
					pstmt2.setString(40, providerDefaultSipBean.getEncryption());
					pstmt2.setInt(41, providerDefaultSipBean.getRevision());
					pstmt2.setString(42, providerDefaultSipBean.getFormatdialednumber());
					pstmt2.setString(43, providerDefaultSipBean.getContactheader());
					pstmt2.setString(44, providerDefaultSipBean.getContactheadervalue());
					pstmt2.setBoolean(45, providerDefaultSipBean.isVerified());
					pstmt2.setBoolean(46, providerDefaultSipBean.isWriteresolvedhost());
					pstmt2.setBoolean(47, providerDefaultSipBean.getUsecontactheaderonallmessages());

					pstmt2.setInt(48, providerDefaultSipBean.getProviderDefaultSipId());
					pstmt2.executeUpdate();
				}
			} else {
				sql = "INSERT INTO providerdefaultsip (providername, "
						+ "type, "
						+ "host, "
						+ "dtmfmode, "
						+ "callerid, "
						+ "callgroup, "
						+ "pickupgroup, "
						+ "language, "
						+ "permit, "
						+ "deny, "
						+ "authmode, "
						+ "auth, "
						+ "md5secret, "
						+ "canreinvite, "
						+ "nat, "
						+ "disallow, "
						+ "allow, "
						+ "insecure, "
						+ "trustrpid, "
						+ "progressinband, "
						+ "accountcode, "
						+ "mailbox, "
						+ "fromdomain, "
						+ "fromuser, "
						+ "mask, "
						+ "port, "
						+ "\"qualify\", "
						+ "defaultip, "
						+ "rtptimeout, "
						+ "rtpholdtimeout, "
						+ "phonenumbertype, "
						+ "formatoutgoing, "
						+ "formatincoming, "
						+ "editable, "
						+ "echonumber, "
						+ "outboundproxy, "
						+ "multilinenumberparse, "
						+ "lineconf, "
						+ "transport, "
						+ "encryption, "
						+ "revision, "
						+ "id, "
						+ "formatdialednumber, "
						+ "contactheader, "
						+ "contactheadervalue, "
						+ "verified, "
						+ "writeresolvedhost, "
						+ "usecontactheaderonallmessages) VALUES (?,?,?,?,?,?,?,?,?,?, "
						+ "?,?,?,?,?,?,?,?,?,?, "
						+ "?,?,?,?,?,?,?,?,?,?, "
						+ "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";

				try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
					pstmt2.setString(1, providerDefaultSipBean.getProvidername());
					pstmt2.setString(2, providerDefaultSipBean.getType());
					pstmt2.setString(3, providerDefaultSipBean.getHost());
					pstmt2.setString(4, providerDefaultSipBean.getDtmfmode());
					pstmt2.setString(5, providerDefaultSipBean.getCallerid());
					pstmt2.setString(6, providerDefaultSipBean.getCallgroup());
					pstmt2.setString(7, providerDefaultSipBean.getPickupgroup());
					pstmt2.setString(8, providerDefaultSipBean.getLanguage());
					pstmt2.setString(9, providerDefaultSipBean.getPermit());
					pstmt2.setString(10, providerDefaultSipBean.getDeny());
					pstmt2.setString(11, providerDefaultSipBean.getAuthmode());
					pstmt2.setString(12, providerDefaultSipBean.getAuth());
					pstmt2.setString(13, providerDefaultSipBean.getMd5secret());
					pstmt2.setString(14, providerDefaultSipBean.getCanreinvite());
					pstmt2.setString(15, providerDefaultSipBean.getNat());
					pstmt2.setString(16, providerDefaultSipBean.getDisallow());
					pstmt2.setString(17, providerDefaultSipBean.getAllow());
					pstmt2.setString(18, providerDefaultSipBean.getInsecure());
					pstmt2.setString(19, providerDefaultSipBean.getTrustrpid());
					pstmt2.setString(20, providerDefaultSipBean.getProgressinband());
					pstmt2.setString(21, providerDefaultSipBean.getAccountcode());
					pstmt2.setString(22, providerDefaultSipBean.getMailbox());
					pstmt2.setString(23, providerDefaultSipBean.getFromdomain());
					pstmt2.setString(24, providerDefaultSipBean.getFromuser());
					pstmt2.setString(25, providerDefaultSipBean.getMask());
					pstmt2.setString(26, providerDefaultSipBean.getPort());
					pstmt2.setString(27, providerDefaultSipBean.getQualify());
					pstmt2.setString(28, providerDefaultSipBean.getDefaultip());
					pstmt2.setString(29, providerDefaultSipBean.getRtptimeout());
					pstmt2.setString(30, providerDefaultSipBean.getRtpholdtimeout());
					pstmt2.setString(31, providerDefaultSipBean.getPhonenumbertype());
					pstmt2.setString(32, providerDefaultSipBean.getFormatoutgoing());
					pstmt2.setString(33, providerDefaultSipBean.getFormatincoming());
					pstmt2.setBoolean(34, providerDefaultSipBean.getEditable());
					pstmt2.setString(35, providerDefaultSipBean.getEchonumber());
					pstmt2.setString(36, providerDefaultSipBean.getOutboundproxy());
					pstmt2.setBoolean(37, providerDefaultSipBean.isMultilinenumberparse());
					pstmt2.setString(38, providerDefaultSipBean.getLineconf());
					pstmt2.setString(39, providerDefaultSipBean.getTransport());
					pstmt2.setString(40, providerDefaultSipBean.getEncryption());
					pstmt2.setInt(41, providerDefaultSipBean.getRevision());
					pstmt2.setInt(42, providerDefaultSipBean.getProviderDefaultSipId());
					pstmt2.setString(43, providerDefaultSipBean.getFormatdialednumber());
					pstmt2.setString(44, providerDefaultSipBean.getContactheader());
					pstmt2.setString(45, providerDefaultSipBean.getContactheadervalue());
					pstmt2.setBoolean(46, providerDefaultSipBean.isVerified());
					pstmt2.setBoolean(47, providerDefaultSipBean.isWriteresolvedhost());
					pstmt2.setBoolean(48, providerDefaultSipBean.getUsecontactheaderonallmessages());
					pstmt2.executeUpdate();
				}
			}
		}

	}

	/**
	 * Returns the ProviderDefaults in the database
	 */
	public List<ProviderDefaultSipBean> getProviderDefaults() {
		// Loads every provider default profile with all of its SIP fields. On error, the profiles
		// read so far are returned.
		List<ProviderDefaultSipBean> providerDefaults = new ArrayList<>();
		String sql = "SELECT "
				+ " id, "
				+ "providername, "
				+ "type, "
				+ "host, "
				+ "dtmfmode, "
				+ "callerid, "
				+ "callgroup, "
				+ "pickupgroup, "
				+ "language, "
				+ "permit, "
				+ "deny, "
				+ "authmode, "
				+ "auth, "
				+ "md5secret, "
				+ "canreinvite, "
				+ "nat, "
				+ "disallow, "
				+ "allow, "
				+ "insecure, "
				+ "trustrpid, "
				+ "progressinband, "
				+ "accountcode, "
				+ "mailbox, "
				+ "fromdomain, "
				+ "fromuser, "
				+ "mask, "
				+ "port, "
				+ "\"qualify\", "
				+ "defaultip, "
				+ "rtptimeout, "
				+ "rtpholdtimeout, "
				+ "phonenumbertype, "
				+ "formatoutgoing, "
				+ "formatincoming, "
				+ "editable, "
				+ "echonumber, "
				+ "outboundproxy, "
				+ "multilinenumberparse, "
				+ "lineconf, "
				+ "transport, "
				+ "encryption, "
				+ "revision, "
				+ "formatdialednumber, "
				+ "contactheader, "
				+ "contactheadervalue, "
				+ "verified, "
				+ "writeresolvedhost, "
				+ "usecontactheaderonallmessages "
				+ "FROM providerdefaultsip";
		try (
				Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
			while (rs.next()) {
				ProviderDefaultSipBean pdb = new ProviderDefaultSipBean();
				pdb.setProviderDefaultSipId(rs.getInt("id"));
				pdb.setRevision(rs.getInt("revision"));
				pdb.setProvidername(rs.getString("providername"));
				pdb.setType(rs.getString("type"));
				pdb.setHost(rs.getString("host"));
				pdb.setDtmfmode(rs.getString("dtmfmode"));
				pdb.setCallerid(rs.getString("callerid"));
				pdb.setCallgroup(rs.getString("callgroup"));
				pdb.setPickupgroup(rs.getString("pickupgroup"));
				pdb.setLanguage(rs.getString("language"));
				pdb.setPermit(rs.getString("permit"));
				pdb.setDeny(rs.getString("deny"));
				pdb.setAuthmode(rs.getString("authmode"));
				pdb.setAuth(rs.getString("auth"));
				pdb.setMd5secret(rs.getString("md5secret"));
				pdb.setCanreinvite(rs.getString("canreinvite"));
				pdb.setNat(rs.getString("nat"));
				pdb.setDisallow(rs.getString("disallow"));
				pdb.setAllow(rs.getString("allow"));
				pdb.setInsecure(rs.getString("insecure"));
				pdb.setTrustrpid(rs.getString("trustrpid"));
				pdb.setProgressinband(rs.getString("progressinband"));
				pdb.setAccountcode(rs.getString("accountcode"));
				pdb.setMailbox(rs.getString("mailbox"));
				pdb.setFromdomain(rs.getString("fromdomain"));
				pdb.setFromuser(rs.getString("fromuser"));
				pdb.setMask(rs.getString("mask"));
				pdb.setPort(rs.getString("port"));
				pdb.setQualify(rs.getString("qualify"));
				pdb.setDefaultip(rs.getString("defaultip"));
				pdb.setRtptimeout(rs.getString("rtptimeout"));
				pdb.setRtpholdtimeout(rs.getString("rtpholdtimeout"));
				pdb.setPhonenumbertype(rs.getString("phonenumbertype"));
				pdb.setFormatoutgoing(rs.getString("formatoutgoing"));
				pdb.setFormatincoming(rs.getString("formatincoming"));
				pdb.setEditable(rs.getBoolean("editable"));
				pdb.setEchonumber(rs.getString("echonumber"));
				pdb.setOutboundproxy(rs.getString("outboundproxy"));
				pdb.setMultilinenumberparse(rs.getBoolean("multilinenumberparse"));
				pdb.setLineconf(rs.getString("lineconf"));
				pdb.setTransport(rs.getString("transport"));
				pdb.setEncryption(rs.getString("encryption"));
				pdb.setFormatdialednumber(rs.getString("formatdialednumber"));
				pdb.setContactheader(rs.getString("contactheader"));
				pdb.setContactheadervalue(rs.getString("contactheadervalue"));
				pdb.setVerified(rs.getBoolean("verified"));
				pdb.setWriteresolvedhost(rs.getBoolean("writeresolvedhost"));
				pdb.setUsecontactheaderonallmessages(rs.getBoolean("usecontactheaderonallmessages"));
				providerDefaults.add(pdb);
			}
		} catch (SQLException e) {
			log.error("getProviderDefaults", e);
		}
		return providerDefaults;
	}

	/**
	 * gets the SipProvider via the given id
	 */
	public SipProviderBean getSipProvider(int id) {
		// Loads one profile on a new connection. On error, or when no row has the id, an empty
		// SipProviderBean is returned instead of null.
		try (Connection con = getConnection()) {
			return getSipProviderImpl(id, con);
		} catch (SQLException e) {
			log.error("getSipProvider", e);
		}
		return new SipProviderBean();
	}

	/**
	 * Replaces the signalling rows whose name equals the config's phone number type with the
	 * config's list. A null or empty list skips both the delete and the insert, so the existing
	 * rows stay.
	 */
	private void updateProviderSignallingFromSppmsProviderConfigBean(SppmsProviderConfigBean sppmsProviderConfigBean, Connection con) throws SQLException {
		List<SppmsProviderConfigBean.Signalling> signallingList = sppmsProviderConfigBean.getSignaling();
		if (signallingList == null || signallingList.isEmpty()) {
			return;
		}
		String phonenumbertype = sppmsProviderConfigBean.getPhonenumbertype();
		deleteAllProviderSignallingsWithSignallingName(phonenumbertype, con);
		addAllProviderSignallings(phonenumbertype, signallingList, con);
	}

	private void deleteAllProviderSignallingsWithSignallingName(String signallingName, Connection con) throws SQLException {
		String sql = "DELETE FROM providersignalling WHERE signallingname = ?";
		try (PreparedStatement preparedStatement = con.prepareStatement(sql)) {
			preparedStatement.setString(1, signallingName);
			preparedStatement.execute();
		}
	}

	/**
	 * Inserts the signalling entries with one prepared statement. The name is bound once and the
	 * other five values per entry.
	 */
	private void addAllProviderSignallings(String signallingName, List<SppmsProviderConfigBean.Signalling> signallingList, Connection con) throws SQLException {
		String sql = "INSERT INTO providersignalling (signallingname, key, value, anonymous, calldeflection, signalling) VALUES (?, ? , ? , ?, ?, ?)";
		try (PreparedStatement preparedStatement = con.prepareStatement(sql)) {
			preparedStatement.setString(1, signallingName);
			for (SppmsProviderConfigBean.Signalling signalling : signallingList) {
				preparedStatement.setString(2, signalling.getKey());
				preparedStatement.setString(3, signalling.getValue());
				preparedStatement.setBoolean(4, signalling.isAnonymous());
				preparedStatement.setBoolean(5, signalling.isCall_deflection());
				preparedStatement.setString(6, signalling.getSignaling());
				preparedStatement.execute();
			}
		}
	}

	/**
	 * Stores the config's NGN route for the sipprovider derived from the default. A blank route
	 * deletes the stored route, and a non-blank one updates or inserts it. It does nothing when no
	 * derived sipprovider exists.
	 */
	private void updateNgnRouteFromSppmsProviderConfigBean(SppmsProviderConfigBean sppmsProviderConfigBean, Connection con) throws SQLException {
		int sipProviderId = getSipProviderIdForDefault(con, sppmsProviderConfigBean.getProviderDefaultSipId());
		if (sipProviderId <= 0) {
			log.warn("sipProviderId for providerDefaultId (" + sppmsProviderConfigBean.getProviderDefaultSipId() + " not found. Skipping ngn route update");
			return;
		}
		String ngnroute = sppmsProviderConfigBean.getNgnroute();
		if (StringUtils.isBlank(ngnroute)) {
			String sql = "DELETE FROM ngnprovidersettings  WHERE providerid = ?";
			try (PreparedStatement preparedStatement = con.prepareStatement(sql)) {
				preparedStatement.setInt(1, sipProviderId);
				preparedStatement.execute();
			}
		} else {
			String existsSql = "SELECT providerid FROM ngnprovidersettings WHERE providerid = ?";
			try (PreparedStatement existsPS = con.prepareStatement(existsSql)) {
				existsPS.setInt(1, sipProviderId);
				ResultSet existsRS = existsPS.executeQuery();
				if (existsRS.next()) {
					String updateSql = "UPDATE ngnprovidersettings SET ngnroute = ? where providerid = ?";
					try (PreparedStatement updatePS = con.prepareStatement(updateSql)) {
						updatePS.setString(1, ngnroute);
						updatePS.setInt(2, sipProviderId);
						updatePS.execute();
					}
				} else {
					String insertSql = "INSERT INTO ngnprovidersettings (providerid, ngnroute) VALUES (?, ?)";
					try (PreparedStatement insertPS = con.prepareStatement(insertSql)) {
						insertPS.setInt(1, sipProviderId);
						insertPS.setString(2, ngnroute);
						insertPS.execute();
					}
				}
			}
		}
	}

	/**
	 * Returns the id of the first non-custom, non-backup sipprovider of the default, or -1 when
	 * there is none.
	 */
	private int getSipProviderIdForDefault(Connection con, int providerDefaultSipId) throws SQLException {
		String sql = "SELECT sipprovider.id FROM sipprovider WHERE providerdefaultsipid = ? AND custom = false AND systembackup = false";
		try (PreparedStatement preparedStatement = con.prepareStatement(sql);
		) {
			preparedStatement.setInt(1, providerDefaultSipId);
			ResultSet resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				return resultSet.getInt("id");
			}
			return -1;
		}
	}
	
    /**
     * Loads one sipprovider with its default's verified flag and the id of its backup, using the
     * caller's connection. An unknown id gives an empty bean.
     */
    private SipProviderBean getSipProviderImpl(int id, Connection con) throws SQLException {
    	String sql = "SELECT sipprovider.id, sipprovider.updatetimestamp, sipprovider.providerDefaultSipId, " +
    	//SipProviderBeanData
    	"sipprovider.comment, sipprovider.baserevision, sipprovider.revision, sipprovider.systembackup, " +
    	"sipprovider.custom, sipprovider.providername, sipprovider.type, sipprovider.host, " +
    	"sipprovider.dtmfmode, sipprovider.callerid, sipprovider.callgroup, sipprovider.pickupgroup, " +
    	"sipprovider.language, sipprovider.permit, sipprovider.deny, sipprovider.authmode, " +
    	"sipprovider.auth, sipprovider.md5secret, sipprovider.canreinvite, sipprovider.nat, " +
    	"sipprovider.disallow, sipprovider.allow, sipprovider.insecure, sipprovider.trustrpid, " + 
    	"sipprovider.progressinband, sipprovider.accountcode, sipprovider.mailbox, " + 
    	"sipprovider.fromdomain, sipprovider.fromuser, sipprovider.mask, " + 
    	"sipprovider.port, sipprovider.\"qualify\", sipprovider.defaultip, " +
    	"sipprovider.rtptimeout, sipprovider.rtpholdtimeout, sipprovider.phonenumbertype, " +
    	"sipprovider.formatoutgoing, sipprovider.formatincoming, " + 
    	"sipprovider.editable, sipprovider.echonumber, sipprovider.outboundproxy, " +
    	"sipprovider.multilinenumberparse, sipprovider.lineconf, sipprovider.transport, " + 
    	"sipprovider.encryption, sipprovider.formatdialednumber, sipprovider.contactheader, " + 
    	"sipprovider.contactheadervalue, sipprovider.writeresolvedhost, sipprovider.usecontactheaderonallmessages, " + 

    	"backup.id AS previousVersionSipProviderId, pd.verified " +
    	//end SipProviderBeanData
    	
    	"FROM sipprovider " +
    	"LEFT JOIN providerdefaultsip AS pd " +
    	"ON sipprovider.providerdefaultsipid = pd.id " +
    	"LEFT JOIN sipprovider AS backup " +
    	"\tON sipprovider.providerDefaultSipId = backup.providerDefaultSipId " +
    	"\tAND sipprovider.providerDefaultSipId IS NOT NULL " +
    	"\tAND backup.systembackup = true " +
    	"\tAND sipprovider.systembackup = false " +
    	"\tAND sipprovider.custom = false " +
    	"WHERE sipprovider.id= ?";
    	
    	try (PreparedStatement stmt = con.prepareStatement(sql)) {
    		SipProviderBean sipProviderBean = new SipProviderBean();
    		
    		stmt.setInt(1, id);
    		try (ResultSet rs = stmt.executeQuery()) {
	    		// If several backup rows join, the loop overwrites the bean with each row, and the
	    		// last backup id wins.
	    		while (rs.next()) {
	    			// self
	    			sipProviderBean.setSipProviderId(rs.getInt("id"));
	    			sipProviderBean.setPreviousVersionSipProviderId(rs.getInt("previousVersionSipProviderId"));
	    			sipProviderBean.setUpdateTimestamp(rs.getLong("updatetimestamp"));
	    			sipProviderBean.setProviderDefaultSipId(rs.getInt("providerDefaultSipId"));
	    			//SipProviderBeanData
	    			sipProviderBean.setComment(rs.getString("comment"));
	    			sipProviderBean.setBaserevision(rs.getInt("baserevision"));
	    			sipProviderBean.setRevision(rs.getInt("revision"));
	    			sipProviderBean.setSystembackup(rs.getBoolean("systembackup"));
	    			sipProviderBean.setCustom(rs.getBoolean("custom"));
	    			sipProviderBean.setProvidername(rs.getString("providername"));
	    			sipProviderBean.setType(rs.getString("type"));
	    			sipProviderBean.setHost(rs.getString("host"));
	    			sipProviderBean.setDtmfmode(rs.getString("dtmfmode"));
	    			sipProviderBean.setCallerid(rs.getString("callerid"));
	    			sipProviderBean.setCallgroup(rs.getString("callgroup"));
	    			sipProviderBean.setPickupgroup(rs.getString("pickupgroup"));
	    			sipProviderBean.setLanguage(rs.getString("language"));
	    			sipProviderBean.setPermit(rs.getString("permit"));
	    			sipProviderBean.setDeny(rs.getString("deny"));
	    			sipProviderBean.setAuthmode(rs.getString("authmode"));
	    			sipProviderBean.setAuth(rs.getString("auth"));
	    			sipProviderBean.setMd5secret(rs.getString("md5secret"));
	    			sipProviderBean.setCanreinvite(rs.getString("canreinvite"));
	    			sipProviderBean.setNat(rs.getString("nat"));
	    			sipProviderBean.setDisallow(rs.getString("disallow"));
	    			sipProviderBean.setAllow(rs.getString("allow"));
	    			sipProviderBean.setInsecure(rs.getString("insecure"));
	    			sipProviderBean.setTrustrpid(rs.getString("trustrpid"));
	    			sipProviderBean.setProgressinband(rs.getString("progressinband"));
	    			sipProviderBean.setAccountcode(rs.getString("accountcode"));
	    			sipProviderBean.setMailbox(rs.getString("mailbox"));
	    			sipProviderBean.setFromdomain(rs.getString("fromdomain"));
	    			sipProviderBean.setFromuser(rs.getString("fromuser"));
	    			sipProviderBean.setMask(rs.getString("mask"));
	    			sipProviderBean.setPort(rs.getString("port"));
	    			sipProviderBean.setQualify(rs.getString("qualify"));
	    			sipProviderBean.setDefaultip(rs.getString("defaultip"));
	    			sipProviderBean.setRtptimeout(rs.getString("rtptimeout"));
	    			sipProviderBean.setRtpholdtimeout(rs.getString("rtpholdtimeout"));
	    			sipProviderBean.setPhonenumbertype(rs.getString("phonenumbertype"));
	    			sipProviderBean.setFormatoutgoing(rs.getString("formatoutgoing"));
	    			sipProviderBean.setFormatincoming(rs.getString("formatincoming"));
	    			sipProviderBean.setEditable(rs.getBoolean("editable"));
	    			sipProviderBean.setEchonumber(rs.getString("echonumber"));
	    			sipProviderBean.setOutboundproxy(rs.getString("outboundproxy"));
	    			sipProviderBean.setMultilinenumberparse(rs.getBoolean("multilinenumberparse"));
	    			sipProviderBean.setLineconf(rs.getString("lineconf"));
	    			sipProviderBean.setTransport(rs.getString("transport"));
	    			sipProviderBean.setEncryption(rs.getString("encryption"));
	    			sipProviderBean.setFormatdialednumber(rs.getString("formatdialednumber"));
	    			sipProviderBean.setContactheader(rs.getString("contactheader"));
	    			sipProviderBean.setContactheadervalue(rs.getString("contactheadervalue"));
	    			sipProviderBean.setVerified(rs.getBoolean("verified"));
	    			sipProviderBean.setWriteresolvedhost(rs.getBoolean("writeresolvedhost"));
	    			sipProviderBean.setUsecontactheaderonallmessages(rs.getBoolean("usecontactheaderonallmessages"));
	    			//end SipProviderBeanData
				}
    		}
			
			return sipProviderBean;	
    	} //this try stmt = con.prepareStatement auto-closes stmt
    	
    	
    }

	/**
	 * Rewrites a telephone row to the trunk form driver/group/extension. "misdn", in any case,
	 * uses "/g:G" before the group and every other driver uses "/g". Example: driver "x", group 3
	 * and extension "21" give "x/g3/21". It always returns true, and failures throw.
	 */
	private boolean modifyTelephoneForDriver(String driver, String extension, int id, int groupnumber, Connection con) throws SQLException {
		String telephone = "";
		if(StringUtils.equalsIgnoreCase(driver, "misdn")) {
			telephone = driver + "/g:G" + groupnumber + "/" + extension;
		}else {
			telephone = driver + "/g" + groupnumber + "/" + extension;
		}
		String sql = "UPDATE telephone SET telephone = ? WHERE id = ?";
		try (PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setString(1, telephone);
			pstmt.setInt(2, id);
			pstmt.executeUpdate();
			return true;
		}
	}
	
	/**
	 * Brings the telephone entries of an internal ISDN line in line with the driver in conf and
	 * the line's group number. Entries that exist but differ are rewritten. Extensions without one
	 * get a new telephone entry and link. Everything runs in one transaction.
	 */
	public boolean modifyTelephoneForInternIsdn(int lcid, String conf) {
		List<String> extentions = new ArrayList<String>();
		String sql = "SELECT extention FROM telephonenumber WHERE lineconfigurationid=?";
		int groupnumber = 0;
		try (Connection con = getConnection()) {
			con.setAutoCommit(false);
			try {
				// Every extension of the line starts in the list; those that already have a
				// telephone are removed below, leaving the ones that need a new entry.
				try (PreparedStatement stmt = con.prepareStatement(sql)) {
					stmt.setInt(1, lcid);
					try (ResultSet rs = stmt.executeQuery()) {
						while (rs.next()) {
							extentions.add(rs.getString("extention"));
						}
					}
				}
				
				// The group number of the line; 0 when the line has no row.
				sql = "SELECT groupnumber FROM lineconfiguration WHERE id = ?";
				try (PreparedStatement pstmt = con.prepareStatement(sql)) {
					pstmt.setInt(1, lcid);
					ResultSet rs = pstmt.executeQuery();
					while(rs.next()) {
						groupnumber = rs.getInt("groupnumber");
					}
				}
				sql = "SELECT extention, t.telephone, t.id FROM telephonenumber tn "
						+ "JOIN telephone2isdncard t2i ON tn.id=t2i.telephonenumberid "
						+ "JOIN telephone t ON t.id=t2i.telephoneid WHERE tn.lineconfigurationid=?";
				try (PreparedStatement stmt = con.prepareStatement(sql)) {
					stmt.setInt(1, lcid); 
					try (ResultSet rs = stmt.executeQuery()) {
						while (rs.next()) {
							// Telephone values shorter than three characters are left unchanged,
							// but their extension is still counted as handled.
							if (rs.getString("telephone").length() >= 3) {
			    				// The first three characters are compared with conf, ignoring
			    				// case. Example: stored "abc/g3/21" with conf "ABC" matches, and
			    				// then the ending "3/21" is checked against the group and
			    				// extension.
			    				if(!StringUtils.equalsIgnoreCase(rs.getString("telephone").substring(0, 3), conf)) {
			    					modifyTelephoneForDriver(conf, rs.getString("extention"), rs.getInt("id"), groupnumber, con);
			    				}else if(!rs.getString("telephone").endsWith(groupnumber + "/"+rs.getString("extention"))) {
									modifyTelephoneForDriver(conf, rs.getString("extention"), rs.getInt("id"), groupnumber, con);
			    				}
							}
							// Removes the first equal string from the list, so an extension listed
							// twice still has one entry left afterwards.
							extentions.remove(rs.getString("extention"));
						}
					}
				}
				
				int telephoneid = 0;
				int telephonenumberid = 0;
				
				// Each extension left has no telephone yet: a telephone row is inserted, its id
				// found by its text, the number id found by extension and line, and the two are
				// linked.
				for (String extention: extentions) {
		    				String telephone = "";
		    				if(StringUtils.equalsIgnoreCase(conf, "misdn")) {
		    					telephone = conf + "/g:G" + groupnumber + "/"+extention;
		    				}else {
		    					telephone = conf + "/g" + groupnumber + "/"+extention;
		    				}
		    				
		    				
	    					sql = "INSERT INTO telephone (telephone, description) VALUES (?,'isdn intern')";
							try (PreparedStatement stmt = con.prepareStatement(sql)) {
								stmt.setString(1, telephone);
								stmt.executeUpdate();
							}
	    							
					    	// The id is found by matching the text. If several telephone rows
					    	// share that text, the last one read is used.
					    	sql = "SELECT id FROM telephone WHERE telephone=?";
							try (PreparedStatement stmt = con.prepareStatement(sql)) {
								stmt.setString(1, telephone);
								try (ResultSet rs = stmt.executeQuery()) {
									while (rs.next()) {
										telephoneid = rs.getInt("id");
									}
								}
							}
					    	
					    	// If no number matches, telephonenumberid keeps the value from the
					    	// previous round, or 0 in the first round.
					    	sql = "SELECT id FROM telephonenumber WHERE extention=? AND lineconfigurationid=?";
							
							try (PreparedStatement stmt = con.prepareStatement(sql)) {
								stmt.setString(1, extention);
								stmt.setInt(2, lcid);
								try (ResultSet rs = stmt.executeQuery()) {
									while (rs.next()) {
										telephonenumberid = rs.getInt("id");
									}
								}
							}
					    	
					    	sql = "INSERT INTO telephone2isdncard (telephoneid,telephonenumberid) VALUES (?,?)";
					    	
							try (PreparedStatement stmt = con.prepareStatement(sql)) {
								stmt.setInt(1, telephoneid);
								stmt.setInt(2, telephonenumberid);
								stmt.executeUpdate();
							}

				}
				// One commit covers the rewrites and the inserts, so a failure in any of them
				// undoes all of them.
				con.commit();
			}catch (Exception e) {
				// Failures inside the transaction are passed to rollback and the method returns
				// false. False also comes from the outer catch, such as a failed
				// getConnection.
				rollback(con, e);
				return false;
			}
		} catch (SQLException e) {
			log.error(e);
			return false;
		}
		return true;
	}

	/**
	 * Points the analog phone of a line at port conf/channel. Any other phone with that name is
	 * renamed with a "-1" suffix first. Then the line's current phone is renamed, or a new one
	 * inserted. After the commit, lines are reloaded and every affected user gets an update event.
	 */
	public void saveAnalogPhone(int lineconfigurationid, int channel, String conf) {
		Set<Integer> affectedUsers = new HashSet<>();
		String sql = "SELECT t.telephone " + 
			"FROM telephone AS t " +
			"JOIN telephone2isdncard AS t1 " +
			"ON t.id = t1.telephoneid " +
			"LEFT JOIN telephonenumber AS t2 " +
			"ON t2.id = t1.telephonenumberid " +
			"WHERE t2.lineconfigurationid = ?";
		
		try (Connection con = getConnection()) {
			con.setAutoCommit(false);
			try (PreparedStatement stmt = con.prepareStatement(sql)) {
				stmt.setInt(1, lineconfigurationid);
				ResultSet rs = stmt.executeQuery();
				// The phone name is the port in the form conf/channel. Example: conf "x" and
				// channel 4 give "x/4".
				String newPhoneName = conf + "/" + channel;
				boolean update = false;
				String currentPhoneName = "";
				// Only the first telephone linked to the line is treated as current.
				if(rs.next()) {
					update = true;
					currentPhoneName = rs.getString(1);
					// This return happens before any write and before the commit, so no events are
					// sent when the name is unchanged.
					if(StringUtils.equals(newPhoneName, currentPhoneName)) {
						// no change -> return
						return;
					}
				}
				
				//rename all extensions with newPhoneName to newPhoneName-1
				affectedUsers.addAll(renameAnalogPhone(newPhoneName,newPhoneName+"-1", con));

				// An existing phone is renamed in place, which keeps its links. A line without a
				// phone gets a new telephone and link.
				if(update) {
					affectedUsers.addAll(renameAnalogPhone(currentPhoneName, newPhoneName, con));
				} else {
					insertAnalogPhone(lineconfigurationid, newPhoneName, con);
				}
				// The events below are sent only after this commit succeeds.
				con.commit();
			} catch (Exception e) {
				rollback(con, e);
				return;
			}
		} catch (SQLException e) {
			log.error(e);
			return;
		}
		
		// Each affected user learns that both phone numbers and phones changed.
		CallHandlingUtils.updateLines(eventService);
		for (Integer user : affectedUsers) {
			UserAdminUpdatedEvent event = UserAdminUpdatedEvent.builder()
					.accountId(user)
					.phoneNumbersChanged(true)
					.phonesChanged(true)
					.build();
			eventService.publish(event, log);
		}
	}

	
	/**
	 * Inserts an analog telephone with the given name and links it to the first phone number of
	 * the line. A line without numbers gets a telephone with no link.
	 */
	private void insertAnalogPhone(int lineconfigurationid, String newPhoneName, Connection con) throws SQLException {
		String sql = "INSERT INTO telephone (telephone,description) VALUES (?,'analog intern')";
		int telephoneid;
		// The new id comes from the generated keys. A missing row or key throws SQLException, so
		// the caller rolls back.
		try (PreparedStatement statement = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			statement.setString(1, newPhoneName);
			if (statement.executeUpdate() == 0) {
				throw new SQLException("Inserting analog phone failed. No row inserted");
			}
			ResultSet resultSet = statement.getGeneratedKeys();
	        if (resultSet.next()) {
	        	telephoneid = resultSet.getInt(1);
	        }else {
	            throw new SQLException("Inserting analog phone failed. No ID obtained");
	        }
		}
		
		sql = "SELECT id FROM telephonenumber WHERE lineconfigurationid = ?";
		
	    try (PreparedStatement statement = con.prepareStatement(sql)) {
			statement.setInt(1, lineconfigurationid);
	        ResultSet resultSet = statement.executeQuery();
	        if (resultSet.next()) {
	            int telephonenumberid = resultSet.getInt(1);
	            sql = "INSERT INTO telephone2isdncard (telephoneid,telephonenumberid) VALUES (?,?)";
		    	
				try (PreparedStatement stmt = con.prepareStatement(sql)) {
					stmt.setInt(1, telephoneid);
					stmt.setInt(2, telephonenumberid);
					stmt.executeUpdate();
				}
	        }
	    }
	}
	
	/**
	 * Renames every telephone matching the old name and returns the user account ids linked to
	 * those phones. The accounts are read before the rename, while the old name still matches.
	 */
	private Set<Integer> renameAnalogPhone(String oldPhoneName, String newPhoneName, Connection con) throws SQLException {

		Set<Integer> affectedUsers = new HashSet<>();
		// LIKE uses the old name as the pattern, so "%" or "_" in a name act as wildcards in both
		// statements.
		String sql = "SELECT tn2t.useraccountid FROM telephone t JOIN telephonenumber2telephone tn2t ON t.id=tn2t.telephoneid WHERE t.telephone LIKE ?";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setString(1, oldPhoneName);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				affectedUsers.add(rs.getInt(1));
			}
		}
		// The same pattern selects the rows to rename, so the returned users belong to exactly the
		// renamed phones.
		sql = "UPDATE telephone SET telephone = ? WHERE telephone LIKE ?";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setString(1, newPhoneName);
			stmt.setString(2, oldPhoneName);
			stmt.execute();
		}
		return affectedUsers;
	}
	
	/**
	 * Deletes the telephone named conf/channel in auto-commit. Its links are not touched here.
	 */
	public void deleteAnalogPhone(int channel, String conf) {
		String telephone = conf + "/" + channel;
		String sql = "DELETE FROM telephone WHERE telephone = ?";
		try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setString(1, telephone);
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.error("deleteAnalogPhone", e);
		}
	}

	/*
     * sipaccount
	 */

    private int saveProviderSipAccount(ProviderBean provider, String wirename, boolean ngnProvider, String outboundproxyOverwrite, Connection con) throws SQLException {
        // Creates the sipaccount row of a provider line from the provider's sipprovider profile
        // and the line's credentials, and returns the new id. Single quotes in the username,
        // password, wire name and auth are doubled before binding, so a value like o'k is stored
        // as o''k.
        String username = StringUtils.replace(provider.getUserName(), "'", "''");
        String password = StringUtils.replace(provider.getUserPassword(), "'", "''");
        wirename = StringUtils.replace(wirename, "'", "''");

        // A provider without a username registers under the wire name. The caller passes that as
        // "<wire name>-incoming".
        if (StringUtils.isEmpty(username)) {
            username = wirename;
        }

        // The cached proxy data for this username is dropped before the account is recreated.
        if (null != sipProxyCache) {
            sipProxyCache.clearCacheOfProviderIdentifier(username);
        }

        int id = 0;

        String type = "";
        String host = "";
        String dtmfmode = "";
        String permit = "";
        String deny = "";
        // The auth user is the provider's custom auth user, trimmed; it is not taken from the
        // profile.
        String auth = StringUtils.replace(StringUtils.trimToEmpty(provider.getCustomSipUserAuth()), "'", "''");
        String md5secret = "";
        String canreinvite = "";
        String nat = "";
        String disallow = "";
        String allow = "";
        String insecure = "";
        String progressinband = "";
        String accountcode = "";
        String mailbox = "";
        String fromdomain = "";
        String fromuser = "";
        String mask = "";
        String port = "";
        String qualify = "";
        String defaultip = "";
        String rtptimeout = "";
        String rtpholdtimeout = "";
        String authmode = "";
        String formatincoming = "";
        String formatoutgoing = "";
        String phonenumbertype = "";
        String outboundproxy = "";
        String transport = "";
        String encryption = "";
        // writeresolvedhost defaults to true when the profile row is missing.
        boolean writeresolvedhost = true;

        // read settings from sipprovider table
        String sql = "SELECT type, host, dtmfmode, permit, deny," +
                " md5secret, canreinvite, nat, disallow," +
                " allow, insecure, progressinband, accountcode, mailbox," +
                " fromdomain, fromuser, mask, port," +
                " \"qualify\", defaultip, rtptimeout, rtpholdtimeout," +
                " authmode, formatincoming, formatoutgoing, phonenumbertype, outboundproxy, transport, encryption, writeresolvedhost" +
                " FROM sipprovider" +
                " WHERE id=?";

        // Copies the SIP fields of the chosen profile. If the profile is missing, all of them stay
        // "".
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, provider.getProviderId());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    type = rs.getString("type");
                    host = rs.getString("host");
                    dtmfmode = rs.getString("dtmfmode");
                    permit = rs.getString("permit");
                    deny = rs.getString("deny");

                    authmode = rs.getString("authmode");

                    md5secret = rs.getString("md5secret");
                    canreinvite = rs.getString("canreinvite");
                    nat = rs.getString("nat");
                    disallow = rs.getString("disallow");
                    allow = rs.getString("allow");
                    insecure = rs.getString("insecure");
                    progressinband = rs.getString("progressinband");
                    accountcode = rs.getString("accountcode");
                    mailbox = rs.getString("mailbox");
                    fromdomain = rs.getString("fromdomain");
                    fromuser = rs.getString("fromuser");
                    mask = rs.getString("mask");
                    port = rs.getString("port");
                    qualify = rs.getString("qualify");
                    defaultip = rs.getString("defaultip");
                    rtptimeout = rs.getString("rtptimeout");
                    rtpholdtimeout = rs.getString("rtpholdtimeout");
                    formatoutgoing = rs.getString("formatoutgoing");
                    formatincoming = rs.getString("formatincoming");
                    phonenumbertype = rs.getString("phonenumbertype");
                    outboundproxy = rs.getString("outboundproxy");
                    transport = rs.getString("transport");
                    encryption = rs.getString("encryption");
                    writeresolvedhost = rs.getBoolean("writeresolvedhost");
                }
            }
        }

        /**
         * Doppelte Backslashes für Asterisk
         */
        if (password.contains("\\")) {
            // Example: a\b is stored as a\\b. The id lookup below searches with this doubled form
            // as well.
            password = password.replace("\\", "\\\\");
        }
        // A non-blank override from the caller replaces the profile's outbound proxy.
        if (StringUtils.isNotBlank(outboundproxyOverwrite)) {
            outboundproxy = outboundproxyOverwrite;
        }

        // now create sipaccount
        sql = "INSERT INTO sipaccount ("
                + "type,username,secret,context,host,dtmfmode," +
                "permit,deny,"
                + "authmode,auth," +
                "md5secret,"
                + "canreinvite,nat,disallow,"
                + "allow,insecure,"
                + "progressinband,accountcode,"
                + "mailbox,fromdomain,fromuser,"
                + "mask,port,"
                + "\"qualify\",defaultip,rtptimeout,rtpholdtimeout,"
                + "phonenumbertype, formatincoming, formatoutgoing, outboundproxy, disableexternip, transport, encryption, writeresolvedhost"
                + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? )";

        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, type); // type
            stmt.setString(2, username);
            stmt.setString(3, password);
            stmt.setString(4, wirename);
            stmt.setString(5, host);
            stmt.setString(6, dtmfmode);

            stmt.setString(7, permit);
            stmt.setString(8, deny);

            stmt.setString(9, authmode);
            stmt.setString(10, auth);

            stmt.setString(11, md5secret);

            stmt.setString(12, canreinvite);
            stmt.setString(13, nat);
            stmt.setString(14, disallow);

            stmt.setString(15, allow);
            stmt.setString(16, insecure);

            stmt.setString(17, progressinband);
            stmt.setString(18, accountcode);

            stmt.setString(19, mailbox);
            stmt.setString(20, fromdomain);
            stmt.setString(21, fromuser);

            stmt.setString(22, mask);
            stmt.setString(23, port);

            stmt.setString(24, qualify);
            stmt.setString(25, defaultip);
            stmt.setString(26, rtptimeout);
            stmt.setString(27, rtpholdtimeout);

            stmt.setString(28, phonenumbertype); // phonenumbertype
            stmt.setString(29, formatincoming); // formatincoming
            stmt.setString(30, formatoutgoing); // formatoutgoing

            stmt.setString(31, outboundproxy); // outboundproxy
            // disableexternip is "yes" for NGN accounts and "no" for every other account.
            stmt.setString(32, ngnProvider ? "yes" : "no"); // disableexternip
            stmt.setString(33, transport);
            stmt.setString(34, encryption);
            stmt.setBoolean(35, writeresolvedhost);
            stmt.executeUpdate();
        }

        // now determine the id of inserted entry
        sql = "SELECT max(id) as maxid FROM sipaccount WHERE username=? AND secret=?";

        // The id is found as the highest sipaccount id with this username and secret, after
        // escaping. It is 0 if nothing matches.
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, username);
            stmt.setString(2, password);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    id = rs.getInt("maxid");
                }
            }
        }

        // udpate NGNAccountsettings
        if (ngnProvider) {
            // NGN accounts get their settings stored under the new account id.
            provider.getNgnAccountSettings().setSipAccountId(id);
            // A non-null route from the provider profile replaces the account's own route before
            // the upsert.
            if (null != provider.getNgnProviderSettings().getNGNRoute()) {
                provider.getNgnAccountSettings().setNGNRoute(provider.getNgnProviderSettings().getNGNRoute());
            }
            updateNGNAccountSettings(provider.getNgnAccountSettings(), con);
        }

        return id;
    }

	/*
     * telephonenumber
	 */

    /**
     * returns the next value of the telephonenumber id sequence, 0 on error
     */
    public int getNextPhoneNumberId() {
        // Advances the telephonenumber sequence on each call; 0 on error.
        String sql = "SELECT nextval('telephonenumber_id_seq')";

        int id = 0;
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                id = rs.getInt(1);
            }
        } catch (SQLException e) {
            log.error("getNextPhoneNumberId", e);
        }
        return id;
    }

    /**
     * returns the next value of the numberblocks id sequence, 0 on error
     */
    public int getNextNumberblockId() {
        // Advances the numberblocks sequence on each call; 0 on error.
        String sql = "SELECT nextval('numberblocks_id_seq')";

        int id = 0;
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                id = rs.getInt(1);
            }
        } catch (SQLException e) {
            log.error("getNextNumberblockId", e);
        }
        return id;
    }

    /**
     * For a number that isNumberRemoteNumber recognises, removes the number's account mapping and
     * assignment through the federation handler, using the site the number belongs to, and returns
     * true. Other numbers return false without changes.
     */
    public boolean deleteRemoteNumberAndAssignments(String number) {
        if (isNumberRemoteNumber(number)) {
            String siteUUID = federationHandler.getSiteUUIDByExtention(number);
            Set<Integer> numberSet = new HashSet<>();
            // The id lookup returns 0 when the number is not found, and 0 would then be passed on
            // in the set.
            int numberId = getPhoneNumberIdForExtention(number);
            numberSet.add(numberId);
            federationHandler.deletePhoneNumberOfAccountAndAssignment(numberSet, siteUUID);
            return true;
        }
        return false;
    }

    /**
     * Updates or inserts one phone number of a line. An existing row must match extension, line
     * and id. numberBlockId 1 is stored as NULL in both branches. It runs in auto-commit.
     */
    public void savePhoneNumber(PhoneNumberBeanLite pBean, int lineconfigurationId, int numberBlockId) {
        String sql = "SELECT id FROM telephonenumber WHERE extention=? AND lineconfigurationid=? AND id=?";
        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setString(1, pBean.getPhoneNumber());
            pstmt.setInt(2, lineconfigurationId);
            pstmt.setInt(3, pBean.getId());

            ResultSet rs = pstmt.executeQuery();
            // The update changes only the type, name and block; the extension and line stay as
            // stored.
            if (rs.next()) {
                int foundId = rs.getInt("id");
                // Update
                sql = "UPDATE telephonenumber SET telephonenumbertypeid = ?, name = ?, numberblockid = ? WHERE id = ?";
                try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
                    pstmt2.setInt(1, pBean.getType().getDbId());
                    pstmt2.setString(2, pBean.getName());

                    // Block id 1 stands for no block and becomes SQL NULL.
                    if (numberBlockId == 1) {
                        pstmt2.setNull(3, Types.INTEGER);
                    } else {
                        pstmt2.setInt(3, numberBlockId);
                    }

                    pstmt2.setInt(4, foundId);
                    pstmt2.executeUpdate();
                }
            } else {
                // insert
                sql = "INSERT INTO telephonenumber (id, extention, telephonenumbertypeid, lineconfigurationid, name, numberblockid) VALUES (?,?,?,?,?,?)";

                try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
                    pstmt2.setInt(1, pBean.getId());
                    pstmt2.setString(2, pBean.getPhoneNumber());
                    pstmt2.setInt(3, pBean.getType().getDbId());
                    pstmt2.setInt(4, lineconfigurationId);
                    pstmt2.setString(5, pBean.getName());

                    if (numberBlockId == 1) {
                        pstmt2.setNull(6, Types.INTEGER);
                    } else {
                        pstmt2.setInt(6, numberBlockId);
                    }
                    pstmt2.executeUpdate();
                }
            }
        } catch (SQLException e) {
            log.error("savePhoneNumber", e);
        }
    }

    /**
     * saves the given NumberBlockBean in one transaction
     */
    public void saveNumberBlock(NumberBlockBean nBean, int lineconfigurationId, boolean sendReloadEvent) {
        // Saves a number block in its own transaction. When sendReloadEvent is set, the number
        // reload is sent afterwards, also after a rollback.
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            try {
                saveNumberBlockImpl(nBean, lineconfigurationId, con);
                con.commit();
            } catch (Exception e) {
                rollback(con, e);
            }
        } catch (SQLException e) {
            log.error(e);
        }
        if (sendReloadEvent) {
            sendReloadNumbers();
        }
    }

    /**
     * Updates the block with the bean's id, or inserts it with that id. The insert requires a
     * range whose ends are neither null nor the text "null". Otherwise it only logs an error. The
     * update path does not check the range.
     */
    public void saveNumberBlockImpl(NumberBlockBean nBean, int lineconfigurationId, Connection con) throws SQLException {
        String sql = "SELECT id FROM numberblocks WHERE id = ?";

        try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, nBean.getId());
            ResultSet rs = pstmt.executeQuery();

            // Update
            if (rs.next()) {

                // The update also moves the block to the given line by writing lid.
                sql = "UPDATE numberblocks SET countrycode = ?, "+
                        "localareacode = ?, trunknumber = ?, "+
                        "startvalue = ?, endvalue = ?, "+
                        "type = ?, lid = ?, exitcode = ? "+
                        "WHERE id = ?";

                try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
                    pstmt2.setString(1, nBean.getCountrycode());
                    pstmt2.setString(2, nBean.getLocalareacode());
                    pstmt2.setString(3, nBean.getTrunkNumber());
                    pstmt2.setString(4, nBean.getNumbersFrom());
                    pstmt2.setString(5, nBean.getNumbersTo());
                    pstmt2.setInt(6, nBean.getNumberBlockType().getTypeId());
                    pstmt2.setInt(7, lineconfigurationId);
                    pstmt2.setString(8, nBean.getExitcode());
                    pstmt2.setInt(9, nBean.getId());
                    pstmt2.executeUpdate();
                }
            } else {
                // Insert
                if (nBean.getNumbersFrom() != null && !nBean.getNumbersFrom().equals("null") && nBean.getNumbersTo() != null && !nBean.getNumbersTo().equals("null")) {
                    sql = "INSERT INTO numberblocks (id, exitcode, countrycode, localareacode, trunknumber, startvalue, endvalue, type, lid) VALUES (?,?,?,?,?,?,?,?,?)";

                    try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {

                        pstmt2.setInt(1, nBean.getId());
                        pstmt2.setString(2, nBean.getExitcode());
                        pstmt2.setString(3, nBean.getCountrycode());
                        pstmt2.setString(4, nBean.getLocalareacode());
                        pstmt2.setString(5, nBean.getTrunkNumber());
                        pstmt2.setString(6, nBean.getNumbersFrom());
                        pstmt2.setString(7, nBean.getNumbersTo());
                        pstmt2.setInt(8, nBean.getNumberBlockType().getTypeId());
                        pstmt2.setInt(9, lineconfigurationId);
                        pstmt2.executeUpdate();
                    }
                } else {
                    log.error("Not saving Numberblock for lineconfigId " + lineconfigurationId);
                }
            }
        }
    }

    /**
     * update a single phoneNumber in the database
     */
    public void updatePhoneNumber(PhoneNumberBeanLite phoneNumber, int lineconfigurationId, int numberBlockId) {
        // Overwrites extension, type, line, name and block of one number by id in auto-commit.
        // numberBlockId 1 becomes NULL.
        String sql = "UPDATE telephonenumber SET extention = ?, telephonenumbertypeid = ?, lineconfigurationid = ?, name = ?, numberblockid = ? WHERE id = ?";

        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setString(1, phoneNumber.getPhoneNumber());
            pstmt.setInt(2, phoneNumber.getType().getDbId());
            pstmt.setInt(3, lineconfigurationId);
            pstmt.setString(4, phoneNumber.getName());

            if (numberBlockId == 1) {
                pstmt.setNull(5, Types.INTEGER);
            } else {
                pstmt.setInt(5, numberBlockId);
            }

            pstmt.setInt(6, phoneNumber.getId());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            log.error("updateNumber", e);
        }
    }

    /**
     * Overwrites all fields of a block by id, then always sends both the line and the number
     * reload, even if the update failed.
     */
    public void updateNumberBlock(NumberBlockBean nBean, int lineconfigurationId) {
        String sql = "UPDATE numberblocks SET countrycode = ?, localareacode = ?, trunknumber = ?, startvalue = ?, endvalue = ?, type = ?, lid = ?, exitcode = ? WHERE id = ?";

        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setString(1, nBean.getCountrycode());
            pstmt.setString(2, nBean.getLocalareacode());
            pstmt.setString(3, nBean.getTrunkNumber());
            pstmt.setString(4, nBean.getNumbersFrom());
            pstmt.setString(5, nBean.getNumbersTo());
            pstmt.setInt(6, nBean.getNumberBlockType().getTypeId());
            pstmt.setInt(7, lineconfigurationId);
            pstmt.setString(8, nBean.getExitcode());
            pstmt.setInt(9, nBean.getId());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            log.error("updateNumberBlock", e);
        }

        sendReloadLines();
        sendReloadNumbers();
    }

    /**
     * Deletes one number in its own transaction and returns the affected account ids. Null means
     * the delete failed. The signalling entries are removed after the commit.
     */
    public Set<Integer> deletePhoneNumber(PhoneNumberBeanLite pBean) {
        Set<Integer> affectedAccountIds = null;
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                affectedAccountIds = deletePhoneNumberByIdImpl(pBean.getId(), con);
                con.commit();
                removePhoneNumberSignalling(pBean.getId());
            } catch (Exception e) {
                rollback(con, e);
            }
        } catch (SQLException e) {
            log.error(e);
        }
        return affectedAccountIds;
    }

    /**
     * Removes the signalling entries of each id in turn; each id scans every signalling entry.
     */
    private void removePhoneNumberSignallings(Set<Integer> phoneNumberIds) {
        for (Integer phoneNumberId : phoneNumberIds) {
            removePhoneNumberSignalling(phoneNumberId);
        }
    }

    /**
     * Loads every signalling entry and removes the ones whose number id matches, one at a time.
     */
    private void removePhoneNumberSignalling(int phoneNumeberId) {
        for (Telephonenumbersignalling telephonenumbersignalling : telephonenumbersignallingPersistor.getAllTelephonenumbersignallings()) {
            // getTelephonenumberid returns an Integer, and equals compares it with the boxed int
            // by value.
            if (telephonenumbersignalling.getTelephonenumberid().equals(phoneNumeberId)) {
                telephonenumbersignallingPersistor.removeTelephonenumbersignallings(Collections.singletonList(telephonenumbersignalling));
            }
        }
    }

    /**
     * deletes a phone number from the database
     * and returns the ids of the user / group accounts mapped to it
     */
    private Set<Integer> deletePhoneNumberByIdImpl(int phoneNumberId, Connection con) throws SQLException {
        // Deletes one phone number on the caller's connection and returns the user and group
        // accounts mapped to it. First, when the number is an analog number (type 6), its analog
        // port is moved to another free number of the same line and block.
        Set<Integer> affectedAccountIds = new HashSet<>();
        // Finds the other numbers on the same line and in the same block. The line subquery yields
        // rows only when the given number is of type 6. Ordering by id descending puts the highest
        // id first.
        String otherAnalogNumbersForThisLine = "SELECT tn.id FROM telephonenumber tn WHERE lineconfigurationid IN " +
                "(SELECT lineconfigurationid from telephonenumber where id = ? AND telephonenumbertypeid = 6 ) " +
                "AND numberblockid in (select numberblockid from telephonenumber where id = ?) AND NOT id = ? order by id desc";

        try (PreparedStatement otherNumbers = con.prepareStatement(otherAnalogNumbersForThisLine)) {
            otherNumbers.setInt(1, phoneNumberId);
            otherNumbers.setInt(2, phoneNumberId);
            otherNumbers.setInt(3, phoneNumberId);
            // Only the first candidate, the one with the highest id, is tried.
            try (ResultSet rs = otherNumbers.executeQuery()) {
                if (rs.next()) {
                    /* anlog line and other numbers found - lets select one */
                    int newNumberId = rs.getInt(1);

                    /* check if the new number is in use yet */
                    String check = "SELECT 1 FROM telephone2isdncard where telephonenumberid = ?";
                    // The port mapping is moved only if that candidate has no port yet; otherwise
                    // it stays on the deleted id.
                    try (PreparedStatement checkstmt = con.prepareStatement(check)) {
                        checkstmt.setInt(1, newNumberId);
                        try (ResultSet rs2 = checkstmt.executeQuery()) {
                            if (!rs2.next()) {
                                /* the number is free to use - lets update the mapping */
                                String updateLineToNumberAllocation = "UPDATE telephone2isdncard SET telephonenumberid = ? WHERE telephonenumberid = ?";
                                try (PreparedStatement updateLine = con.prepareStatement(updateLineToNumberAllocation)) {
                                    updateLine.setInt(1, newNumberId);
                                    updateLine.setInt(2, phoneNumberId);
                                    updateLine.execute();
                                }
                            }
                        }
                    }
                }
            }
            /* collect the user / group accounts mapped to this phone number */
            String getAffectedAccountIds = "SELECT useraccountid,groupaccountid FROM telephonenumber2telephone WHERE telephonenumberid = ?";
            // Only the first mapping row is read, so at most one user id and one group id are
            // returned. Zero ids are skipped.
            try (PreparedStatement affectedIds = con.prepareStatement(getAffectedAccountIds)) {
                affectedIds.setInt(1, phoneNumberId);
                try (ResultSet rs3 = affectedIds.executeQuery()) {
                    if (rs3.next()) {
                        int userAccountId = rs3.getInt("useraccountid");
                        if (userAccountId > 0) {
                            affectedAccountIds.add(userAccountId);
                        }
                        int groupAccountId = rs3.getInt("groupaccountid");
                        if (groupAccountId > 0) {
                            affectedAccountIds.add(groupAccountId);
                        }
                    }
                }
            }

            // The number row is deleted last, after its mappings have been read.
            String deleteOldNumber = "delete from telephonenumber where id = ?";
            try (PreparedStatement deleteOld = con.prepareStatement(deleteOldNumber)) {
                deleteOld.setInt(1, phoneNumberId);
                deleteOld.execute();
            }
        }
        return affectedAccountIds;
    }

    /**
     * delete the given NumberBlockBean from the database
     */
    public void deleteNumberBlock(NumberBlockBean nBean) {
        // Deletes a block by id in auto-commit. Numbers that point to it are not changed.
        String sql = "DELETE FROM numberblocks WHERE id = ?";

        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, nBean.getId());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            log.error("deleteNumberBlock", e);
        }
    }

    /**
     * update a single phoneNumber of an isdn line in the database
     */
    public void updateISDNPhoneNumber(PhoneNumberBeanLite phoneNumber, int lineConfigurationId, int numberBlockId) {
        // Rewrites the telephone linked to an ISDN number so that it ends in the number's new
        // extension, then stores the number through updatePhoneNumber.
        String sql = "SELECT tel.id as telephoneid,tel.telephone FROM telephone tel LEFT JOIN telephone2isdncard t2isdn ON tel.id=t2isdn.telephoneid WHERE t2isdn.telephonenumberid = ?";

        // get existing trunk configuration
        int telephoneid = 0;
        // When no telephone is linked, it stays null, and the new value becomes the bare
        // extension.
        String telephone = null;
        String newTelephone;

        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, phoneNumber.getId());
            ResultSet rs = pstmt.executeQuery();
            // If several telephones are linked, the last one read is rewritten.
            while (rs.next()) {
                telephoneid = rs.getInt("telephoneid");
                telephone = rs.getString("telephone");
            }
            newTelephone = "";

            // correct local number
            if (null != telephone) {
                // Everything up to and including the last "/" is kept, and the extension is
                // appended. Example: "x/g3/21" with extension "22" gives "x/g3/22".
                int slashIndex = telephone.lastIndexOf("/");
                newTelephone = telephone.substring(0, slashIndex + 1);
            }

            newTelephone += phoneNumber.getPhoneNumber();

            // save new telephone setting
            sql = "UPDATE telephone SET telephone = ? WHERE id = ?";
            try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
                pstmt2.setString(1, newTelephone);
                pstmt2.setInt(2, telephoneid);
                pstmt2.executeUpdate();
            }

        } catch (SQLException e) {
            log.warn("updateISDNPhoneNumber", e);
        }

        // Runs on its own connection even when the telephone update failed.
        updatePhoneNumber(phoneNumber, lineConfigurationId, numberBlockId);
    }

	/**
	 * Builds the emergency routing model from the assignments: each emergency extension with its
	 * name and service function, its locations, and in each location the assigned lines with their
	 * priority. On error, the mapping built so far is returned.
	 */
	public EmergencyNumbersMapping getEmergencyNumbersConfig() {
		EmergencyNumbersMapping mapping = new EmergencyNumbersMapping();
		// The LEFT JOINs through device and provider tables can return several rows for the same
		// assignment; the lookups below keep one entry per number, location and line.
		String sql = "SELECT t.name as emergencynumbername, t.extention, "
				+ "a.locationid, el.locationname, "
				+ "a.id as xid, "
				+ "l.wirename as linename, l.id as lineconfigurationid, "
				+ "a.priority, l.channel, pv.carddriver, "
				+ "l.groupnumber, sa.username, l.zapataconf, "
				+ "sa.fromdomain, pcn.providerid, s.name as servicename "
				+ "FROM telephonenumber t "
				+ "JOIN etcassignment AS a ON t.id = a.numberid "
				+ "JOIN etclocation as el ON el.id=a.locationid "
				+ "LEFT JOIN lineconfiguration AS l ON l.id = a.lineconfigurationid "
				+ "LEFT JOIN deviceconfig AS pc ON pc.lineconfigurationid = l.id "
				+ "LEFT JOIN devicebuildin AS pb ON pb.id = pc.devicebuildinid "
				+ "LEFT JOIN devicevendor AS pv ON pv.id = pb.devicevendorid "
				+ "LEFT JOIN providerconfig AS pcn ON pcn.lineconfigurationid = l.id "
				+ "LEFT JOIN sipaccount AS sa ON sa.id = pcn.sipaccountid "
				+ "LEFT JOIN telephonenumber2service tn2s ON tn2s.telephonenumberid = t.id "
				+ "LEFT JOIN service s ON s.id = tn2s.serviceid "
				+ "ORDER BY extention, locationid, priority ASC";
		try (Connection con = getConnection();
			 PreparedStatement ps = con.prepareStatement(sql);
			 ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String numbername = rs.getString("emergencynumbername");
				String extention = rs.getString("extention");
				Integer locationId = rs.getInt("locationid");
				String locationName = rs.getString("locationname");
				Integer lineId = rs.getInt("lineconfigurationid");
				String lineName = rs.getString("linename");
				Integer prio = rs.getInt("priority");
				String serviceName = rs.getString("servicename");
				// The first row of an extension fixes its name and service function.
				EmergencyNumber number = mapping.getNumber(extention);
				if (number == null) {
					number = new EmergencyNumber(extention, numbername);
					NumberFunction nf = new NumberFunction(serviceName);
					number.setFunction(nf);
					mapping.addNumber(number);
				}
				// Locations are grouped under their number; the first row fixes the location name.
				EmergencyLocation location = number.getLocation(locationId);
				if (location == null) {
					location = new EmergencyLocation(locationId, locationName);
					number.addLocation(location);
				}
				// The first row of a line fixes its priority and name. Because of the ORDER BY,
				// the lowest priority comes first.
				EmergencyLine line = location.getLine(lineId);
				if (line == null) {
					line = new EmergencyLine(lineId, prio, lineName);
					location.addLine(line);
				}
			}
		} catch (SQLException e) {
			log.error("Could not get Emergency settings for the CallModel:\n" + e.getMessage());
		}
		return mapping;
	}


	/**
	 * Loads every emergency location through Hibernate, ordered by id. On error, the list is empty
	 * or partial.
	 */
	public List<ETCLocationBean> getETCLocations() {

		List<ETCLocationBean> locations = new ArrayList<ETCLocationBean>();

		// Hibernate's JPA criteria API builds the query instead of SQL text.
		try (Session session = hibernateConnector.openSession()) {

			Transaction transaction = session.beginTransaction();

			HibernateCriteriaBuilder criteriaBuilder = session.getCriteriaBuilder();

			// Create an instance of JpaCriteriaQuery for the ETCLocationBean
			JpaCriteriaQuery<ETCLocationBean> query = criteriaBuilder.createQuery(ETCLocationBean.class);
			JpaRoot<ETCLocationBean> root = query.from(ETCLocationBean.class);

			// Select the root entity (ETCLocationBean) and order the results by 'id' in
			// ascending order
			query.select(root).orderBy(criteriaBuilder.asc(root.get("id")));

			// Execute the query to get the result list
			List<ETCLocationBean> resultList = session.createQuery(query).getResultList();

			// Add the result list to the existing list
			locations.addAll(resultList);

			// Commit the transaction if no exceptions were thrown
			transaction.commit();
		} catch (Exception e) {

			// Log any exceptions
			log.error("Could not load ETC-Locations! ", e);
		}

		return locations;
	}


	/**
	 * Turns the emergency assignments into screen entries: one EmergencyUnit for each number and
	 * location, holding that location's lines sorted. Errors are logged, and the entries built so
	 * far are returned.
	 */
	public List<EmergencyUnit> loadEmergencyTelefonCode() {
		List<EmergencyUnit> guiBeans = new LinkedList<>();
		String sql = "SELECT ea.numberid, ea.lineconfigurationid, ea.priority, lc.wirename, ea.locationid, t.name, t.extention, locationname, editable "
				+ "FROM etcassignment ea "
				+ "LEFT JOIN telephonenumber t ON ea.numberid= t.id "
				+ "LEFT JOIN etclocation as l ON ea.locationid = l.id "
				+ "LEFT JOIN lineconfiguration lc ON lc.id = ea.lineconfigurationid";

		// Keyed by the number id. Each row adds its location and line to the unit of its number.
		HashMap<Integer, EmergencyUnitBackendBean> euMapping = new HashMap<>();

		// Die SQL-Query mit den potenziellen Exceptions in einem try-with-resources-Block verwenden,
		// um sicherzustellen, dass die Ressourcen ordnungsgemäß geschlossen werden.
		try (Connection con = getConnection();
			 PreparedStatement ps = con.prepareStatement(sql);
			 ResultSet rs = ps.executeQuery()) {

			while (rs.next()) {
				int id = rs.getInt("numberid");
				String name = rs.getString("name");
				String extention = rs.getString("extention");
				int locationId = rs.getInt("locationid");
				String locationName = rs.getString("locationname");
				int lineId = rs.getInt("lineconfigurationid");
				String lineName = rs.getString("wirename");
				int priority = rs.getInt("priority");
				boolean editable = rs.getBoolean("editable");

				// A unit is created from the first row of its number and stored again after every
				// row.
				EmergencyUnitBackendBean setting = euMapping.get(id);
				if (setting == null) {
					setting = new EmergencyUnitBackendBean();
					setting.setId(id);
					setting.setName(name);
					setting.setNumber(extention);
				}

				// Locations are kept by id inside the unit; a new one takes the editable flag of
				// its row.
				EmergencyLocationBackendBean location = setting.getLocations().get(locationId);
				if (location == null) {
					location = new EmergencyLocationBackendBean(locationId, locationName, editable);
				}

				EmergencyLineBackendBean line = location.getLine(lineId);
				if (line == null) {
					line = new EmergencyLineBackendBean(lineId, priority, lineName);
					location.addLine(line);
				}
				setting.getLocations().put(locationId, location);
				euMapping.put(id, setting);
			}

			// A HashMap is iterated, so the order of the entries is not fixed.
			for (Map.Entry<Integer, EmergencyUnitBackendBean> integerEmergencyUnitBackendBeanEntry : euMapping.entrySet()) {

				EmergencyUnitBackendBean eubb = integerEmergencyUnitBackendBeanEntry.getValue();

				for (Map.Entry<Integer, EmergencyLocationBackendBean> integerEmergencyLocationBackendBeanEntry : eubb.getLocations().entrySet()) {
					EmergencyUnit eu = new EmergencyUnit();
					eu.setId(eubb.getId());
					eu.setName(eubb.getName());
					eu.setNumber(eubb.getNumber());
					EmergencyLocationBackendBean location = integerEmergencyLocationBackendBeanEntry.getValue();
					eu.setLocationId(location.getLocationId());
					eu.setAssignedLines(location.getSortedLinesList());
					guiBeans.add(eu);
				}
			}
		} catch (Exception e) {
			log.error("Error while fetching EmergencyConfig for Frontend: \n" + e.getMessage());
		}
		return guiBeans;
	}


	/**
	 * Saves emergency number settings in the database.
	 *
	 * @param enf            The EmergencyNumbersForm containing emergency unit
	 *                       settings to be saved.
	 * @param checkForConflicts Whether to check for conflicts with already assigned numbers.
	 * @return Returns true if the settings are successfully saved, otherwise
	 * false.
	 */
	public boolean saveEmergencyTelefonCode(EmergencyNumbersForm enf, boolean checkForConflicts) {
		// Try-with-resources statement to automatically close the database connection
		try (Connection con = getConnection()) {
			// READ COMMITTED with auto-commit off puts the clear, the check and the inserts in one
			// transaction.
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			con.setAutoCommit(false);
			try {

				// The form provides the units to store, the removed numbers and the location list
				// used to name new locations.
				List<EmergencyUnit> toSave = enf.getEmergencyNumbers();
				Set<Integer> removedEmergencyNumbers = enf.getRemovedEmergencyNumbers();

				// Clear existing emergency settings in the database
				clearEtcConfiguration(con, removedEmergencyNumbers);

				// If conflicts should be checked, verify if telefon numbers are already
				// assigned
				if (checkForConflicts) {

					// The check runs after the old configuration is cleared, so numbers freed by
					// the clear are not reported as conflicts.
					List<String> conflictingExtensions = checkForAlreadyAssignedNumbers(toSave, con);

					if (!conflictingExtensions.isEmpty()) {

						// If conflicts are found, log them and raise an exception
						StringBuilder sb = new StringBuilder();
						sb.append(
								"Could not save EmergencySettings because the following extentions are already in use: \n");
						for (String conflict : conflictingExtensions) {
							sb.append(conflict);
							sb.append("\n");
						}
						log.warn(sb.toString());
						// Federation accounts holding the conflicting extensions get update events
						// before the exception rolls back the save.
						updateTelephonenumberAssignments(conflictingExtensions);
						// The exception makes the catch roll back the clear as well, and the
						// method returns false.
						throw new IllegalArgumentException(sb.toString());
					}
				}
				// Persist the emergency telephone codes to the database
				persistEmergencyTelephoneCodes(toSave, enf.getEtcLocations(), con);
				// Commit the transaction
				con.commit();
			} catch (Exception e) {
				// Rollback the transaction if an exception occurs during the save
				rollback(con, e);
				return false; // Encountered an exception, return false
			}

		} catch (SQLException e) {
			// Log any database-related exceptions
			log.error(e);
			return false; // Encountered a database-related exception, return false
		}
		// The change event is sent asynchronously and only after a successful commit.
		eventService.publishAsync(new EmergencyConfigChangeEvent(), log);
		return true; // Settings saved successfully, return true
	}

	/**
	 * Sends a federation account update for each conflicting extension held by a remote account. A
	 * lookup result of -1 means there is none, and that extension is skipped.
	 */
	private void updateTelephonenumberAssignments(List<String> conflictingExtensions) {
		for (String extention : conflictingExtensions) {
			int accounid = federationHandler.getRemoteAccountIdByExtention(extention);
			if (accounid > -1) {
				de.galvimex.starface.helpers.CallHandlingUtils.updateFederationAccount(eventService, accounid);
			}
		}

	}

	/**
	 * Restores a telephone number by converting it to a NumberBlockBean or deletes
	 * it from the database.
	 *
	 * @param telephonenumberId The ID of the telephone number to be restored or
	 *                          deleted.
	 * @param con               The database connection.
	 * @throws SQLException If a database access error occurs.
	 */
	void restoreOrDeleteTelephoneNumber(int telephonenumberId, Connection con) throws SQLException {
		// Retrieve the NumberBlockBean associated with the telephone number
		NumberBlockBean numberBlockBean = getNumberblockBeanForPhoneNumberId(telephonenumberId, con);
		// The block is looked up first, since the steps below change the number's rows.
		String extention = getExtentionForPhoneNumberIdImpl(telephonenumberId, con);
		// Federation numbers are recognised by the site prefix plus internal number of a remote
		// account. They are treated differently when converted.
		boolean isFederationLine = isExtentionGivenToRemoteUser(extention, con);

		// Clear the service entry associated with the telephone number
		String clearService = "delete from telephonenumber2service where telephonenumberid= ?";
		// Every service link of the number is removed before it is converted or deleted.
		try (PreparedStatement ps = con.prepareStatement(clearService)) {
			ps.setInt(1, telephonenumberId);
			ps.execute();
		}

		// A number that fits a block is turned back into an ordinary number of that block. A
		// number without a block is deleted.
		if (numberBlockBean != null) {
			// If a NumberBlockBean is found, convert the emergency number to a phone number
			convertEmergencyNumber2PhoneNumber(numberBlockBean, telephonenumberId, con, isFederationLine);
		} else {
			// If no NumberBlockBean is found, delete the telephone number from the database
			String sql = "delete from telephonenumber where id = ?";
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				ps.setInt(1, telephonenumberId);
				ps.execute();
			}
		}
		// The number update event is sent before the caller commits.
		CallHandlingUtils.updatePhoneNumber(eventService, telephonenumberId);
	}

	/**
	 * Converts an emergency number back to a phone number.
	 *
	 * @param nbb               The NumberBlockBean to be converted.
	 * @param telephonenumberId The ID of the telephone number to be converted.
	 * @param con               The database connection.
	 * @param isFederationLine  True if the line is configured as a remote user.
	 * @throws SQLException If a database access error occurs.
	 */
	void convertEmergencyNumber2PhoneNumber(NumberBlockBean nbb, int telephonenumberId, Connection con,
										  boolean isFederationLine) throws SQLException {
		// Turns the number into an ordinary number of the block. The type id is 2 when the block
		// belongs to a line and the number is not federated, and 1 otherwise. The line and block
		// are taken from the block and the name is cleared.
		String telephoneNumberSql = "UPDATE telephonenumber SET telephonenumbertypeid=?, lineconfigurationid=?, numberblockid=?, name=null where id = ?";
		try (PreparedStatement ps = con.prepareStatement(telephoneNumberSql)) {
			// Type ids are written as literals; 1 and 2 must match the ids of the telephone number
			// types in use.
			if (nbb.getLineConfigurationId() != 0 && isFederationLine == false) {
				ps.setInt(1, 2);
			} else {
				ps.setInt(1, 1);
			}
			ps.setInt(2, nbb.getLineConfigurationId());
			ps.setInt(3, nbb.getId());
			ps.setInt(4, telephonenumberId);
			ps.execute();
		}

		// Federated numbers are also linked back to the remote account's primary telephone and
		// given service 1, when that account and telephone exist.
		if (isFederationLine) {
			String extention = "";
			String sql = "SELECT extention FROM telephonenumber WHERE id=?";
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				ps.setInt(1, telephonenumberId);
				ResultSet extentions = ps.executeQuery();

				if (extentions != null && extentions.next()) {
					extention = extentions.getString("extention");
				}
			}
			if (extention.isEmpty() == false) {
				int accountId = 0;
				// The remote account is found where internalnumber equals the extension.
				String sqlAccountId = "SELECT accountid FROM remote_account WHERE internalnumber=?";
				try (PreparedStatement ps = con.prepareStatement(sqlAccountId)) {
					ps.setString(1, extention);
					ResultSet accountIds = ps.executeQuery();
					if (accountIds != null && accountIds.next()) {
						accountId = accountIds.getInt("accountid");
					}
				}

				// Missing rows leave the ids at 0, which skips the linking.
				if (accountId > 0) {
					int phoneid = 0;
					String sqlPhoneId = "SELECT primarytelephoneid FROM account WHERE id=?";
					try (PreparedStatement ps = con.prepareStatement(sqlPhoneId)) {
						ps.setInt(1, accountId);
						ResultSet phoneids = ps.executeQuery();

						if (phoneids != null && phoneids.next()) {
							phoneid = phoneids.getInt("primarytelephoneid");
						}
					}

					if (phoneid > 0) {
						// The INSERT ... SELECT ... WHERE NOT EXISTS adds the link only when the
						// account has none for that telephone. The id comes from the link sequence
						// inside the statement.
						sql = "INSERT INTO telephonenumber2telephone (groupaccountid, useraccountid, telephoneid, telephonenumberid, id) SELECT 0,?,?,?, (SELECT nextval('telephonenumber2telephone_id_seq')) WHERE NOT EXISTS (SELECT useraccountid FROM telephonenumber2telephone WHERE useraccountid = ? and telephoneid=?)";
						try (PreparedStatement ps = con.prepareStatement(sql)) {
							ps.setInt(1, accountId);
							ps.setInt(2, phoneid);
							ps.setLong(3, telephonenumberId);
							ps.setInt(4, accountId);
							ps.setInt(5, phoneid);
							ps.executeUpdate();
						}
						// Service 1 is added only when the number has no service row yet.
						sql = "INSERT INTO telephonenumber2service (telephonenumberid, serviceid) SELECT ?,1 WHERE NOT EXISTS (SELECT telephonenumberid FROM telephonenumber2service WHERE telephonenumberid = ?)";
						try (PreparedStatement ps = con.prepareStatement(sql)) {
							ps.setLong(1, telephonenumberId);
							ps.setLong(2, telephonenumberId);
							ps.executeUpdate();
						}
					}
				}
			}
		}
	}


	// ##################################################################
	//
	// Emergency-Configuration
	//
	// ##################################################################

	/**
	 * Persists the emergency telephone codes into the database.
	 *
	 * @param toSave    The list of emergency units to be saved.
	 * @param locations The list of ETCLocationEntities to be used for matching.
	 * @param con       The database connection.
	 * @throws SQLException If a database access error occurs.
	 */
	private void persistEmergencyTelephoneCodes(List<EmergencyUnit> toSave, List<ETCLocationBean> locations,
												Connection con) throws SQLException {

		// Prepare the list of emergency units for saving
		List<EmergencyUnitBackendBean> saveList = prepareETCSaveList(toSave, locations);
		// Replaces the numbers with the units' extensions by new emergency numbers (type 3), links
		// each to the emergency service, and inserts the locations and the line assignments with
		// their position as priority. Finally, phone configs pointing to a missing location are
		// reset to 0.
		String cleanTelephonenumberTable = "DELETE FROM telephonenumber WHERE extention LIKE ?";
		// Emergency numbers carry no line or block, only id, extension, type 3 and name.
		String telephonenumberTable = "INSERT INTO telephonenumber (id, extention, telephonenumbertypeid, name) VALUES (?, ?, 3, ?);";
		String etcLocationTable = "INSERT INTO etclocation (id, locationname, editable) VALUES (?, ?, ?)";
		String etcAssignmentTable = "INSERT INTO etcassignment (id, numberid, lineconfigurationid, locationid, priority) VALUES (?, ?, ?, ?, ?)";
		String notEditableLocations = "SELECT id FROM etclocation WHERE editable = false;";
		// Each new number gets one service row for the emergency service id.
		String telephonenumber2service = "INSERT INTO telephonenumber2service (telephonenumberid, serviceid) VALUES (?, ?)";
		// Runs after all locations are written, so only phone configs pointing to locations
		// removed for good are reset.
		String updatePhoneconfigTable = "UPDATE phoneconfig SET location = 0 WHERE location NOT IN (SELECT id FROM etclocation);";

		// Starts with the non-editable locations. clearEtcConfiguration deleted only editable
		// ones, so the others must not be inserted again.
		Set<Integer> savedLocations = new HashSet<Integer>();

		// Retrieve non-editable locations from the database
		try (PreparedStatement notEditableLocationsStatement = con.prepareStatement(notEditableLocations);) {

			ResultSet rs = notEditableLocationsStatement.executeQuery();
			while (rs.next()) {
				savedLocations.add(rs.getInt(1));
			}
		}

		// Iterate through each emergency unit and save data
		for (EmergencyUnitBackendBean eu : saveList) {
			// Clean up existing telephone records
			try (PreparedStatement cleanTelephonenumberStatement = con.prepareStatement(cleanTelephonenumberTable);) {
				// LIKE with the extension as the pattern deletes every number row matching it
				// before the emergency number is inserted.
				cleanTelephonenumberStatement.setString(1, eu.getNumber());
				cleanTelephonenumberStatement.executeUpdate();
			}

			// Save emergency number information
			int telephonenumberID;
			try (PreparedStatement telephonenumberStatement = con.prepareStatement(telephonenumberTable);) {
				// The id comes from getNextId on a separate connection, so the sequence advances
				// even if this transaction rolls back.
				telephonenumberID = getNextId("telephonenumber_id_seq");
				telephonenumberStatement.setInt(1, telephonenumberID);
				telephonenumberStatement.setString(2, eu.getNumber());
				telephonenumberStatement.setString(3, eu.getName());
				telephonenumberStatement.executeUpdate();
			}
			try (PreparedStatement telephonenumber2serviceStatement = con.prepareStatement(telephonenumber2service);) {
				telephonenumber2serviceStatement.setInt(1, telephonenumberID);
				// CallServiceId.EmergencyService supplies the service id.
				telephonenumber2serviceStatement.setInt(2,
						CallServiceId.EmergencyService.getID());
				telephonenumber2serviceStatement.executeUpdate();
			}

			// Save location and line information for the emergency unit
			for (EmergencyLocationBackendBean eloc : eu.getLocations().values()) {

				// A location shared by several units is inserted once; later units reuse the
				// stored row.
				if (savedLocations.contains(eloc.getLocationId()) == false) {
					try (PreparedStatement etcLocationStatement = con.prepareStatement(etcLocationTable);) {
						etcLocationStatement.setInt(1, eloc.getLocationId());
						etcLocationStatement.setString(2, eloc.getName());
						etcLocationStatement.setBoolean(3, eloc.isEditable());
						etcLocationStatement.executeUpdate();
					}
					savedLocations.add(eloc.getLocationId());
				}

				for (EmergencyLineBackendBean elin : eloc.getSortedLinesList()) {
					// Each assignment row also takes its id from a sequence through a separate
					// connection.
					int etcassignmentID = getNextId("ETCassignment_id_seq");

					// Assign lines to the location for the emergency unit
					try (PreparedStatement etcAssignmentStatement = con.prepareStatement(etcAssignmentTable);) {
						etcAssignmentStatement.setInt(1, etcassignmentID);
						etcAssignmentStatement.setInt(2, telephonenumberID);
						etcAssignmentStatement.setInt(3, elin.getId());
						etcAssignmentStatement.setInt(4, eloc.getLocationId());
						// The line's position within its location becomes the stored priority.
						etcAssignmentStatement.setInt(5, elin.getPosition());
						etcAssignmentStatement.executeUpdate();
					}
				}
			}
		}

		// Reset phone configs whose location no longer exists to location 0
		try (PreparedStatement updatePhoneconfigStatement = con.prepareStatement(updatePhoneconfigTable);) {
			updatePhoneconfigStatement.executeUpdate();
		}
	}

	/**
	 * Prepares a list of emergency units for saving, combining units with the same
	 * number into a single EmergencyUnit instance.
	 *
	 * @param toSave The list of emergency units to be saved.
	 * @return The list of prepared emergency units for saving.
	 */
	private List<EmergencyUnitBackendBean> prepareETCSaveList(List<EmergencyUnit> toSave,
															  List<ETCLocationBean> locations) {
		// Merges the units into one backend bean per extension, joining the locations and lines of
		// every unit with that extension. Names and editable flags of new locations come from the
		// given location list.
		Map<Integer, ETCLocationBean> locationMap = new HashMap<>();
		for (ETCLocationBean loc : locations) {
			locationMap.put(loc.getId(), loc);
		}

		// Keyed by extension, so two units with the same number end up in one bean.
		Map<String, EmergencyUnitBackendBean> saveMapping = new HashMap<>();
		for (EmergencyUnit eu : toSave) {
			EmergencyUnitBackendBean eub = saveMapping.get(eu.getNumber());
			if (eub == null) {
				eub = new EmergencyUnitBackendBean(eu);
				saveMapping.put(eu.getNumber(), eub);
			}
			// A location of a bean is created once; later units add their lines to it.
			EmergencyLocationBackendBean location = eub.getLocations().get(eu.getLocationId());
			if (location == null) {
				int id = eu.getLocationId();
				// The location id must appear in the given list; otherwise get returns null and
				// reading its name throws NullPointerException.
				String name = locationMap.get(id).getName();
				boolean edit = locationMap.get(id).isEditable();
				location = new EmergencyLocationBackendBean(id, name, edit);
				eub.getLocations().put(eu.getLocationId(), location);
			}
			// Lines are added in the unit's order; sorting happens when getSortedLinesList is
			// read.
			for (EmergencyLineBackendBean line : eu.getAssignedLines()) {
				location.addLine(line);
			}

		}
		// The helper maps are cleared once the result list holds the beans.
		locationMap.clear();
		List<EmergencyUnitBackendBean> emergencyUnitBackendBeans = new LinkedList<>(saveMapping.values());
		saveMapping.clear();

		return emergencyUnitBackendBeans;
	}

	/**
	 * Checks for already assigned extensions when saving emergency settings.
	 * This method evaluates whether a given extension is already in use by
	 * checking the database for the same number, and then validates if the line is
	 * already being used.
	 * <p>
	 *
	 * @param toSave The list of {@link EmergencyUnit} objects to validate.
	 * @return A list of extensions that are already assigned, or null on error.
	 */
	public List<String> checkForAlreadyAssignedNumbers(List<EmergencyUnit> toSave) {

		// Checks the extensions on a new connection. Null means the connection failed; an empty
		// list means there is no conflict.
		try (Connection con = getConnection()) {
			return checkForAlreadyAssignedNumbers(toSave, con);
		} catch (SQLException e) {
			log.error("Error while validating Emergency-Settings: \n" + e.getMessage());
		}
		return null;
	}

	private List<String> checkForAlreadyAssignedNumbers(List<EmergencyUnit> toSave, Connection con)
			throws SQLException {

		// Distinct extensions of the units, keeping first-seen order.
		List<String> extentions = extractExtentionsFromEmergencyUnits(toSave);

		// Keeps only extensions that exist as numbers outside any emergency assignment; those are
		// the candidates for conflict.
		List<String> suspects = lookupNonETCExtentions(extentions, con);
		// Check if the given numbers are assigned
		if (!suspects.isEmpty()) {
			// A candidate conflicts only if its number is also used as a primary internal number,
			// by a telephone or by a service.
			List<String> alreadyAssignedExtentions = checkIfExtentionsAreAssigned(suspects, con);
			if (!alreadyAssignedExtentions.isEmpty()) {
				return alreadyAssignedExtentions;
			}
		}
		// An immutable empty list means no conflict.
		return Collections.emptyList();
	}

	/**
	 * Returns those extensions that are used as a primary internal number, are
	 * assigned to a telephone or have a service.
	 */
	private List<String> checkIfExtentionsAreAssigned(List<String> suspects, Connection con) throws SQLException {
		// Any of the three uses makes the extension conflict.
		List<String> alreadyAssignedLines = new LinkedList<>();
		// LIKE with the extension as the pattern. One matching row is enough to report it.
		String sql = "SELECT id FROM telephonenumber WHERE extention like ? AND (id IN (SELECT primaryinternalnumberid FROM account) OR id IN (SELECT telephonenumberid FROM telephonenumber2telephone) OR id IN (SELECT telephonenumberid FROM telephonenumber2service))";

		for (String suspectExtention : suspects) {
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				ps.setString(1, suspectExtention);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					alreadyAssignedLines.add(suspectExtention);
				}
			}
		}
		return alreadyAssignedLines;
	}

	/**
	 * Returns the extensions that exist as telephone numbers not assigned to an
	 * emergency configuration.
	 */
	private List<String> lookupNonETCExtentions(List<String> extentions, Connection con) throws SQLException {

		// Collects, for each extension, its first stored extension that matches and is not an
		// emergency number. Extensions with no such row are skipped.
		List<String> suspects = new LinkedList<>();
		// "numberid" must never be NULL in etcassignment, since NOT IN with a NULL in the list
		// matches no row.
		String sql = "select extention from telephonenumber where extention like ? and id not in (select numberid from etcassignment)";
		for (String extention : extentions) {
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				ps.setString(1, extention);

				// Führen Sie die Abfrage aus
				ps.execute();

				ResultSet rs = ps.getResultSet();

				// Überprüfen, ob es ein Ergebnis gibt
				if (rs.next()) {
					// The stored extension is reported, not the pattern; for a plain extension the
					// two are equal.
					suspects.add(rs.getString("extention"));
				}
			}
		}
		return suspects;
	}

	
	/**
	 * Returns the line id of a block. An unknown block or an error gives -1, while 0 is the lid of
	 * internal blocks.
	 */
	public int getLineconfigurationIdOfNumberblockId(int id) {
		String sql = "SELECT lid FROM numberblocks where id=?";
		try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, id);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getInt("lid");
			}
		} catch (Exception e) {
			log.error("Could not load linconfiguration id",e);
		}
		return -1;
	}

	/**
	 * True when the extension is an external (type 1) number bound to a line and linked to a
	 * telephone whose description is "proxy-phone". Errors give false.
	 */
	public boolean isNumberRemoteNumber(String number) {
		String sql = "select extention, description from telephonenumber join telephonenumber2telephone on telephonenumber.id=telephonenumberid join telephone on telephoneid=telephone.id where telephonenumbertypeid =1 and lineconfigurationid <> 0 and extention = ?";
		try (Connection con = getConnection()) {
			try (PreparedStatement ps = con.prepareStatement(sql)) {
				ps.setString(1, number);
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						// The description must not be NULL here, because equals is called on it.
						if (rs.getString("description").equals("proxy-phone")) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Can't get information about extention. -> isNumberRemoteNumber()");
		}
		return false;
	}

	
	/**
	 * Stores the channel of a line in auto-commit. Errors are only logged.
	 */
	public void updateChannel(int lid, int channel) {
		String sql = "UPDATE lineconfiguration SET channel = ? WHERE id = ?";
		try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setInt(1, channel);
			pstmt.setInt(2, lid);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			log.error("updateChannel", e);
		}
	}

	/**
	 * True when any sip account uses one hard-coded provider host. Errors give false.
	 */
	public boolean hasQSC() {
		String sql = "SELECT id FROM sipaccount WHERE host = 'sip.qsc.de'";
		try (Connection con = getConnection()) {
			try (PreparedStatement stmt = con.prepareStatement(sql)) {
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						return true;
					}
				}
			}
		} catch (SQLException e) {
			log.error("hasQSC", e);
		}
		return false;
	}

	/**
	 * Gets the country information of the system
	 * 
	 * @return The system's country information
	 */
	public CountryInformation getSystemCountry() {
		// With the custom ISDN standard, the country comes from the configured country code.
		// Otherwise it is the country code listed for the standard in countrydefaultisdn. An
		// unknown standard passes null to the lookup.
		final String isdnStandard = getConfigValue(WireConfig.ISDN_STANDARD);
		return CountryCodeList.getCountryInformationForCountrycode("E1_custom".equals(isdnStandard) ? getCountryCode() : getISDNStandardCountryCode(isdnStandard));
	}

	
	/**
	 * Returns the country code of the first countrydefaultisdn row for the standard, or null.
	 */
	private String getISDNStandardCountryCode(String isdnStandard) {
		String sql = "SELECT countrycode FROM countrydefaultisdn WHERE isdnstandard = ?";
		try (Connection con = getConnection()) {
			try (PreparedStatement stmt = con.prepareStatement(sql)) {
				stmt.setString(1, isdnStandard);
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						return rs.getString("countrycode");
					}
				}
			}
		} catch (SQLException e) {
			log.error("getISDNStandardCountryCode", e);
		}
		return null;
	}

	/**
	 * Retrieves the currently configured country and local area code.
	 * 
	 * @return A String-Array of length 3, containing in this order: {exitcode, countrycode, localareacode}. The array is null if any value is null.
	 */
	public String[] getCurrentCountryAndLocalAreaInformation() {
		// Reads the three global codes in one query.
		final Map<WireConfig, String> settings = getConfigValues(WireConfig.COUNTRY_AREA_CODE, WireConfig.LOCAL_AREA_CODE, WireConfig.EXIT_CODE);
		final String exitCodePBXGlobal = settings.getOrDefault(WireConfig.EXIT_CODE, null);
		final String countryCodePBXGlobal = settings.getOrDefault(WireConfig.COUNTRY_AREA_CODE, null);
		final String localAreaCodePBXGlobal = settings.getOrDefault(WireConfig.LOCAL_AREA_CODE, null);

		// All three must be present. A missing key gives null for the whole answer, while empty or
		// blank values pass and are trimmed.
		if (exitCodePBXGlobal != null && countryCodePBXGlobal != null && localAreaCodePBXGlobal != null) {
			log.debug("getCurrentCountryAndLocalAreaInformation(): Returning exitcode=[" + exitCodePBXGlobal + "], countrycode=[" + countryCodePBXGlobal + "], localareacode=["
					+ localAreaCodePBXGlobal + "]");
			return new String[] { StringUtils.trimToEmpty(exitCodePBXGlobal), StringUtils.trimToEmpty(countryCodePBXGlobal), StringUtils.trimToEmpty(localAreaCodePBXGlobal) };
		}
		log.error("getCurrentCountryAndLocalAreaInformation(): Some values are null! exitcode=[" + exitCodePBXGlobal + "], countrycode=[" + countryCodePBXGlobal +
				"], localareacode=[" + localAreaCodePBXGlobal + "]");
		return null;
	}

	/**
	 * Get for each countryCode its local area code regex
	 * 
	 * @return a map of <CountryCode,AreaCodeRegex>
	 */
	public Map<String, String> getAllCountryAreaCodeWithLocalAreaCodeRegex() {
		Map<String, String> coutryCodeToLocalAreaPrefixRegEx = new LinkedHashMap<>();
		// Only rows with a non-empty regex are read; the LinkedHashMap keeps the query's row
		// order.
		String sql = "SELECT countrycode, areacoderegex from countrydefaultisdn where areacoderegex !=''";
		try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql); ResultSet rs = pstmt.executeQuery()) {
			while (rs.next()) {
				String countrycode = rs.getString("countrycode");
				String areacoderegex = rs.getString("areacoderegex");
				coutryCodeToLocalAreaPrefixRegEx.put(countrycode, areacoderegex);
			}
		} catch (SQLException e) {
			log.error("getLocalAreaCodeRegexForCountryAreaCode", e);
		}
		// The map is unmodifiable, so callers cannot change it.
		return Collections.unmodifiableMap(coutryCodeToLocalAreaPrefixRegEx);
	}

	/**
	 * Get all CountryDefaultISDNBeans to provide an overview what are possible options for countries ISDN
	 * 
	 * @return a list of CountryDefaultISDNBeans
	 */
	public List<CountryDefaultISDNBean> getAllCountryDefaultISDNBeans() {
		List<CountryDefaultISDNBean> ret = new ArrayList<>();

		// Every country row except the 'default' row, in id order.
		String sql = "SELECT id, nationalcode, countrycode, opermode, isdnstandard, loadzone, defaultzone, indication, sirrixnumbertype, sirrixadditionalparams, dahdipridialplan, dahdiprilocaldialplan, dahdiadditionalparams, lineconf, countrycodereplacement, areacodereplacement, noscreeningallowed, formatoutgoing, formatincoming, opendialingplan, areacoderegex, usedistinctiveringdetection, distinctiveringaftercid, usecallerid, cidsignalling, cidstart, hidecallerid, callwaiting, rxgain, txgain, busydetect, busycount, busypattern, answeronpolarityswitch, hanguponpolarityswitch, ringtimeout, pulsedial, nationalprefix, internationalprefix, pointtopointnumberformat, pointtomultipointnumberformat, npregex, optc FROM countrydefaultisdn WHERE countrycode!='default' ORDER BY id";
		try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql); ResultSet rs = pstmt.executeQuery()) {
			while (rs.next()) {
				CountryDefaultISDNBean cdBean = new CountryDefaultISDNBean();
				
				cdBean.setId(rs.getInt("id"));
				cdBean.setNationalcode(rs.getString("nationalcode"));
				cdBean.setCountrycode(rs.getString("countrycode"));
				cdBean.setOpermode(rs.getString("opermode"));
				cdBean.setIsdnstandard(rs.getString("isdnstandard"));
				cdBean.setLoadzone(rs.getString("loadzone"));
				cdBean.setDefaultzone(rs.getString("defaultzone"));
				cdBean.setIndication(rs.getString("indication"));
				cdBean.setSirrixnumbertype(rs.getString("sirrixnumbertype"));
				cdBean.setSirrixadditionalparams(rs.getString("sirrixadditionalparams"));
				cdBean.setDahdipridialplan(rs.getString("dahdipridialplan"));
				cdBean.setDahdiprilocaldialplan(rs.getString("dahdiprilocaldialplan"));
				cdBean.setDahdiadditionalparams(rs.getString("dahdiadditionalparams"));
				cdBean.setLineconf(rs.getString("lineconf"));
				cdBean.setCountrycodereplacement(rs.getString("countrycodereplacement"));
				cdBean.setAreacodereplacement(rs.getString("areacodereplacement"));
				cdBean.setNoscreeningallowed(rs.getBoolean("noscreeningallowed"));
				cdBean.setFormatoutgoing(rs.getString("formatoutgoing"));
				cdBean.setFormatincoming(rs.getString("formatincoming"));
				cdBean.setOpendialingplan(rs.getBoolean("opendialingplan"));
				cdBean.setAreacoderegex(rs.getString("areacoderegex"));
				cdBean.setUsedistinctiveringdetection(rs.getString("usedistinctiveringdetection"));
				cdBean.setDistinctiveringaftercid(rs.getString("distinctiveringaftercid"));
				cdBean.setUsecallerid(rs.getString("usecallerid"));
				cdBean.setCidsignalling(rs.getString("cidsignalling"));
				cdBean.setCidstart(rs.getString("cidstart"));
				cdBean.setHidecallerid(rs.getString("hidecallerid"));
				cdBean.setCallwaiting(rs.getString("callwaiting"));
				cdBean.setRxgain(rs.getString("rxgain"));
				cdBean.setTxgain(rs.getString("txgain"));
				cdBean.setBusydetect(rs.getString("busydetect"));
				cdBean.setBusycount(rs.getString("busycount"));
				cdBean.setBusypattern(rs.getString("busypattern"));
				cdBean.setAnsweronpolarityswitch(rs.getString("answeronpolarityswitch"));
				cdBean.setHanguponpolarityswitch(rs.getString("hanguponpolarityswitch"));
				cdBean.setRingtimeout(rs.getString("ringtimeout"));
				cdBean.setPulsedial(rs.getString("pulsedial"));
				cdBean.setNationalprefix(rs.getString("nationalprefix"));
				cdBean.setInternationalprefix(rs.getString("internationalprefix"));
				cdBean.setPointtopointnumberformat(rs.getString("pointtopointnumberformat"));
				cdBean.setPointtomultipointnumberformat(rs.getString("pointtomultipointnumberformat"));
				cdBean.setNpRegex(rs.getString("npregex"));
				cdBean.setOpTc(rs.getBoolean("optc"));
				
				ret.add(cdBean);
			}
		} catch (SQLException e) {
			log.error("getAllCountryDefaultISDNBeans", e);
		}

		return ret;
	}

	
	/**
	 * Returns the line's stored national prefix, or the global country code when it is empty or
	 * missing. Null is returned on an SQLException.
	 */
	public String getCountryAreaCodeForLineconfigurationId(int lcID) {
		String ret = null;
		String sql = "SELECT nationalprefix FROM wiresettings WHERE id = ?";
		try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setInt(1, lcID);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				ret = rs.getString("nationalprefix");
			}
			
			if (StringUtils.isEmpty(ret)) {
				ret = getCountryCode();
			}
		} catch (SQLException e) {
			log.error("getCountryAreaCodeForLineconfigurationId", e);
		}
		return ret;
	}

	/**
	 * Get a complete CountryDefaultISDNBean for given country, falling back to the default entry.
	 * 
	 * @param countryCode the country for which the information are wanted
	 * @return a complete CountryDefaultISDNBean
	 */
	public CountryDefaultISDNBean getCountryDefaultISDNBeanForCountrycode(String countryCode) {
		// Loads the ISDN defaults for a country. Returns null when neither that country nor the
		// 'default' row exists, or on error.
		CountryDefaultISDNBean ret = null;

		// The query reads both the country row and the 'default' row, ordered by id descending,
		// and takes the first. The row with the larger id wins. Example: country id 12 and default
		// id 1 pick the country row.
		String sql = "SELECT id, nationalcode, countrycode, opermode, isdnstandard, loadzone, defaultzone, indication, sirrixnumbertype, sirrixadditionalparams, dahdipridialplan, dahdiprilocaldialplan, dahdiadditionalparams, lineconf, countrycodereplacement, areacodereplacement, noscreeningallowed, formatoutgoing, formatincoming, opendialingplan, areacoderegex, usedistinctiveringdetection, distinctiveringaftercid, usecallerid, cidsignalling, cidstart, hidecallerid, callwaiting, rxgain, txgain, busydetect, busycount, busypattern, answeronpolarityswitch, hanguponpolarityswitch, ringtimeout, pulsedial, nationalprefix, internationalprefix, pointtopointnumberformat, pointtomultipointnumberformat, npregex, optc  FROM countrydefaultisdn WHERE countrycode = ? OR countrycode='default' ORDER BY id DESC";
		try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setString(1, countryCode);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				ret = new CountryDefaultISDNBean();

				ret.setId(rs.getInt("id"));
				ret.setNationalcode(rs.getString("nationalcode"));
				ret.setCountrycode(rs.getString("countrycode"));
				ret.setOpermode(rs.getString("opermode"));
				ret.setIsdnstandard(rs.getString("isdnstandard"));
				ret.setLoadzone(rs.getString("loadzone"));
				ret.setDefaultzone(rs.getString("defaultzone"));
				ret.setIndication(rs.getString("indication"));
				ret.setSirrixnumbertype(rs.getString("sirrixnumbertype"));
				ret.setSirrixadditionalparams(rs.getString("sirrixadditionalparams"));
				ret.setDahdipridialplan(rs.getString("dahdipridialplan"));
				ret.setDahdiprilocaldialplan(rs.getString("dahdiprilocaldialplan"));
				ret.setDahdiadditionalparams(rs.getString("dahdiadditionalparams"));
				ret.setLineconf(rs.getString("lineconf"));
				ret.setCountrycodereplacement(rs.getString("countrycodereplacement"));
				ret.setAreacodereplacement(rs.getString("areacodereplacement"));
				ret.setNoscreeningallowed(rs.getBoolean("noscreeningallowed"));
				ret.setFormatoutgoing(rs.getString("formatoutgoing"));
				ret.setFormatincoming(rs.getString("formatincoming"));
				ret.setOpendialingplan(rs.getBoolean("opendialingplan"));
				ret.setAreacoderegex(rs.getString("areacoderegex"));
				ret.setUsedistinctiveringdetection(rs.getString("usedistinctiveringdetection"));
				ret.setDistinctiveringaftercid(rs.getString("distinctiveringaftercid"));
				ret.setUsecallerid(rs.getString("usecallerid"));
				ret.setCidsignalling(rs.getString("cidsignalling"));
				ret.setCidstart(rs.getString("cidstart"));
				ret.setHidecallerid(rs.getString("hidecallerid"));
				ret.setCallwaiting(rs.getString("callwaiting"));
				ret.setRxgain(rs.getString("rxgain"));
				ret.setTxgain(rs.getString("txgain"));
				ret.setBusydetect(rs.getString("busydetect"));
				ret.setBusycount(rs.getString("busycount"));
				ret.setBusypattern(rs.getString("busypattern"));
				ret.setAnsweronpolarityswitch(rs.getString("answeronpolarityswitch"));
				ret.setHanguponpolarityswitch(rs.getString("hanguponpolarityswitch"));
				ret.setRingtimeout(rs.getString("ringtimeout"));
				ret.setPulsedial(rs.getString("pulsedial"));
				ret.setNationalprefix(rs.getString("nationalprefix"));
				ret.setInternationalprefix(rs.getString("internationalprefix"));
				ret.setPointtopointnumberformat(rs.getString("pointtopointnumberformat"));
				ret.setPointtomultipointnumberformat(rs.getString("pointtomultipointnumberformat"));
				ret.setNpRegex(rs.getString("npregex"));
				ret.setOpTc(rs.getBoolean("optc"));
			}
		} catch (SQLException e) {
			log.error("getCountryDefaultISDNBeanForCountrycode", e);
		}

		return ret;
	}

	/**
	 * Returns the lineconf for a SIP provider.
	 */
	public String getLineconfForSipProviderId(int sipProviderId) {
		// Returns the lineconf text of a profile; "" when there is no row or on error.
		String ret = "";
		String sql = "SELECT lineconf FROM sipprovider WHERE id = ?";
		try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setInt(1, sipProviderId);
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				ret = rs.getString("lineconf");
			}
		} catch (SQLException e) {
			log.error("getLineconfForSipProviderId", e);
		}
		return ret;
	}

	/**
	 * Return the number of configured ISDN slots, valid with ISDN configurations.
	 * 
	 * @param isPtmP is it a ptmp configuration (true) or a ptp configuration (false)
	 * @param isNT is it a NT configuration (true) or a TE configuration (false) 
	 * @return number of found ISDN configurations
	 */
	public int getNumberOfConfiguredISDNSlots(boolean isPtmP, boolean isNT) {
		// Counts slots on active devices whose vendor has exactly 3 channels, with the given
		// connection type and mode. Connection type 2 stands for point-to-multipoint and 1 for
		// point-to-point. The mode is "NT" or "TE".
		int ret = 0;

		String sql = "SELECT count(*) AS num FROM deviceconfig AS pc JOIN lineconfiguration AS lc ON lc.id = pc.lineconfigurationid " + "JOIN devicebuildin AS pb ON pb.id = pc.devicebuildinid "
				+ "JOIN devicevendor AS pv ON pv.id = pb.devicevendorid " + "WHERE pb.active = true AND pv.channels = 3 AND lc.connectiontype = ? AND zapataconf = ?";

		try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
			// isPtmP true binds 2, false binds 1.
			pstmt.setInt(1, isPtmP ? 2 : 1);
			pstmt.setString(2, isNT ? "NT" : "TE");
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				ret = rs.getInt("num");
			}
		} catch (SQLException e) {
			log.error("getNumberOfConfiguredISDNSlots", e);
		}

		return ret;
	}

	/**
	 * Return the number of configured DAHDI/S2M slots, valid with S2M configurations.
	 * 
	 * @param isNT is it a NT configuration (true) or a TE configuration (false)
	 * @return number of found S2M configurations
	 */
	public int getNumberOfConfiguredS2MSlots(boolean isNT) {
		// Counts slots of the given mode on active devices whose vendor has more than 3 channels.
		// The connection type is not checked.
		int ret = 0;

		String sql = "SELECT count(*) AS num FROM deviceconfig AS pc JOIN lineconfiguration AS lc ON lc.id = pc.lineconfigurationid " + "JOIN devicebuildin AS pb ON pb.id = pc.devicebuildinid "
				+ "JOIN devicevendor AS pv ON pv.id = pb.devicevendorid " + "WHERE pb.active = true AND pv.channels > 3 AND zapataconf = ?";

		try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setString(1, isNT ? "NT" : "TE");
			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				ret = rs.getInt("num");
			}
		} catch (SQLException e) {
			log.error("getNumberOfConfiguredS2MSlots", e);
		}

		return ret;
	}

	/**
	 * Duplicate numbers are removed, keeping the order of their first appearance.
	 */
	private List<String> extractExtentionsFromEmergencyUnits(List<EmergencyUnit> toSave) {
		return toSave.stream().map(EmergencyUnit::getNumber).distinct().collect(Collectors.toCollection(LinkedList::new));
	}

	/**
	 * Clears the emergency configuration in the caller's transaction. Editable locations go first.
	 * Then every assigned number is restored as an ordinary number or deleted. Finally every
	 * assignment row is removed.
	 */
	private void clearEtcConfiguration(Connection con, Set<Integer> removedEmergencyNumbers) throws SQLException {
		// Non-editable locations stay; persistEmergencyTelephoneCodes counts them as already
		// saved.
		String clearLocations = "delete from etclocation where editable = true";
		String numberIds = "select distinct numberid from etcassignment";
		String clearAssignments = "delete from etcassignment";

		try (PreparedStatement locations = con.prepareStatement(clearLocations)) {
			locations.execute();
		}
		// Numbers are restored while their assignment rows still exist; the rows are deleted in
		// the step after.
		try (PreparedStatement settings = con.prepareStatement(numberIds)) {
			ResultSet rs = settings.executeQuery();
			while (rs.next()) {
				int telephonenumberId = rs.getInt(1);
				restoreOrDeleteTelephoneNumber(telephonenumberId, con);
			}
		}
		try (PreparedStatement assignments = con.prepareStatement(clearAssignments)) {
			assignments.execute();
		}
	}

	/**
	 * Returns the extension of a number on the caller's connection, or null when the id is
	 * unknown.
	 */
	String getExtentionForPhoneNumberIdImpl(int phoneNumberId, Connection con) throws SQLException {
		String sql = "SELECT extention FROM telephonenumber WHERE id = ?";
		try (PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, phoneNumberId);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				return rs.getString("extention");
			}
		}
		return null;
	}

	/**
	 * Finds the number block that an existing number belongs to, with the numbers of its
	 * extensions attached, by scanning every block. A number held by a remote user matches the
	 * first block scanned. Null means no block fits.
	 */
	NumberBlockBean getNumberblockBeanForPhoneNumberId(int id, Connection con) throws SQLException {
		String sql = "SELECT id, lid, exitcode, countrycode, localareacode, trunknumber, type, startvalue, endvalue FROM numberblocks";

		try (PreparedStatement ps = con.prepareStatement(sql)) {
			//Try to find fitting number block
			String extention = getExtentionForPhoneNumberIdImpl(id, con);

			// The extension was read before the scan. If it is null, the remote-user check on the
			// first block throws NullPointerException.
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				NumberBlockBean nb = new NumberBlockBean(rs.getInt("id"));
				nb.setLineConfigurationId(rs.getInt("lid"));

				nb.setExitcode(rs.getString("exitcode"));
				nb.setCountrycode(rs.getString("countrycode"));
				nb.setLocalareacode(rs.getString("localareacode"));
				nb.setTrunkNumber(rs.getString("trunknumber"));
				nb.setNumberBlockType(NumberBlockBean.NumberblockType.getTypeForId(rs.getInt("type")));
				// Only blocks of type NUMBERBLOCK take their range; other blocks have no range to
				// expand.
				if (nb.getNumberBlockType() == NumberBlockBean.NumberblockType.NUMBERBLOCK) {
					nb.setNumbersFrom(rs.getString("startvalue"));
					nb.setNumbersTo(rs.getString("endvalue"));
				}

				// getExtentions expands the block into its extensions, so a large range builds a
				// large set.
				Set<String> extentions = nb.getExtentions();
				// The remote-user check does not depend on the block, so for such numbers the
				// first block scanned is returned.
				if (extentions.contains(extention) || isExtentionGivenToRemoteUser(extention, con)) {
					ArrayList<PhoneNumberBeanLite> phoneNumberBeans = getPhoneNumberBeansForExtentionsImpl(nb.getExitcode(), nb.getCountrycode(), nb.getLocalareacode(), extentions, con);
					nb.setContainedNumbers(phoneNumberBeans);
					return nb;
				}
			}
		}
		return null;
	}

	/**
	 * True when the extension equals a remote account's site prefix followed by its internal
	 * number. Example: prefix "8" and internal number "21" give "821". The extension must not be
	 * null.
	 */
	boolean isExtentionGivenToRemoteUser(String extention, Connection con) throws SQLException {
		String sql = "SELECT siteuuid,internalnumber FROM remote_account";
		try (PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				String siteUUID = rs.getString("siteuuid");
				String prefix = federationHandler.getPrefix4Site(siteUUID);
				// The prefix comes from the federation handler for each remote account, one call
				// per row.
				if (extention.equals(prefix + rs.getString("internalnumber"))) {
					return true;
				}
			}
		}
		return false;
	}

    /**
     * Counts slots on active devices whose line mode is "FXS" (fxs true) or "FXO" (fxs false).
     */
    public int getNumberOfConfiguredAnalogSlots(boolean fxs) {
        int ret = 0;
        String sql =
                "SELECT count(*) AS num " +
                        "FROM deviceconfig AS pc " +
                        "JOIN lineconfiguration AS lc " +
                        "ON lc.id = pc.lineconfigurationid " +
                        "JOIN devicebuildin AS pb " +
                        "ON pb.id = pc.devicebuildinid " +
                        "JOIN devicevendor AS pv " +
                        "ON pv.id = pb.devicevendorid " +
                        "WHERE pb.active = true AND zapataconf = ?";
        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)
        ) {
            pstmt.setString(1, (fxs) ? "FXS" : "FXO");
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                ret = rs.getInt("num");
            }
        } catch (SQLException e) {
            log.error("getNumberOfConfiguredAnalogSlots", e);
        }
        return ret;
    }

    /**
     * Tells call handling to reload all numbers.
     */
    public void sendReloadNumbers() {
        CallHandlingUtils.updateAllNumbers(eventService);
    }

    /**
     * Tells call handling to reload the lines.
     */
    public void sendReloadLines() {
        CallHandlingUtils.updateLines(eventService);
    }

    /**
     * Returns the built-in default for a known type id without a query; otherwise reads
     * echocancellertype on a new connection. Null means neither exists.
     */
    public EchoCancelation getEchoCancelationSettingForId(int echoCancelId) {
        EchoCancelation echoCancelation = EchoCancelation.getDefaultForTypeId(echoCancelId);
        if (echoCancelation != null) {
            return echoCancelation;
        }

        try (Connection con = getConnection()) {
            return getEchoCancelationSettingForId(echoCancelId, con);
        } catch (SQLException e) {
            log.error("getNumberOfConfiguredAnalogSlots", e);
        }
        return null;
    }

    // for internal use in handler to reduce number of opened connections.
    private EchoCancelation getEchoCancelationSettingForId(int echoCancelId, Connection con) throws SQLException {
        EchoCancelation echoCancelation = EchoCancelation.getDefaultForTypeId(echoCancelId);
        if (echoCancelation != null) {
            return echoCancelation;
        }

        // The int id is written into the SQL text directly; only the first row is read.
        String sql = "select id,drivername,guiname,hardware from echocancellertype where id="+echoCancelId;
        try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                int id = rs.getInt("id");
                String drivername = rs.getString("drivername");
                String guiname = rs.getString("guiname");
                boolean hardware = rs.getBoolean("hardware");
                echoCancelation = new EchoCancelation(id, drivername, guiname, hardware);
            }
            return echoCancelation;
        }
    }

    public ArrayList<EchoCancelation> getEchoCancelationSettingsForDeviceId(int deviceId) {
        ArrayList<EchoCancelation> echoCancelations = new ArrayList<EchoCancelation>();
        // Lists the echo cancellers allowed for a device vendor id, ordered by id. The int id is
        // written into the SQL text directly.
        String sql = "SELECT echocancellertype.id,echocancellertype.drivername,echocancellertype.guiname,echocancellertype.hardware "
                + "FROM echocancellertodevice,echocancellertype "
                + "WHERE echocancellertodevice.iddevicevendor=" + deviceId + " AND " +
                "echocancellertodevice.idechocanceller=echocancellertype.id order by id";
        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)
        ) {
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                int id = rs.getInt("id");
                String drivername = rs.getString("drivername");
                String guiname = rs.getString("guiname");
                boolean hardware = rs.getBoolean("hardware");
                EchoCancelation echoCancelation = new EchoCancelation(id, drivername, guiname, hardware);
                echoCancelations.add(echoCancelation);
            }
        } catch (SQLException e) {
            log.error("getNumberOfConfiguredAnalogSlots", e);
        }
        return echoCancelations;
    }

    /**
     * Returns every echo canceller type as an array; empty on error.
     */
    public EchoCancelation[] getEchoCancelationSettings() {
        ArrayList<EchoCancelation> echoCancelations = new ArrayList<EchoCancelation>();
        String sql = "select id,drivername,guiname,hardware from echocancellertype";
        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)
        ) {
            ResultSet rs = pstmt.executeQuery();
            while (rs.next()) {
                int id = rs.getInt("id");
                String drivername = rs.getString("drivername");
                String guiname = rs.getString("guiname");
                boolean hardware = rs.getBoolean("hardware");
                EchoCancelation echoCancelation = new EchoCancelation(id, drivername, guiname, hardware);
                echoCancelations.add(echoCancelation);
            }
        } catch (SQLException e) {
            log.error("getNumberOfConfiguredAnalogSlots", e);
        }
        return echoCancelations.toArray(new EchoCancelation[0]);
    }
    /**
     * fills remaining informations like Regex pattern based on the countrycode. If no config was found
     * the number stays unchanged.
     *
     * @param externalNumber the external number object. Min property to submit is countrycode. The object will be modified.
     */
    public void fillRemainingInformationsForExternalNumber(ExternalNumber externalNumber)  {
        // Completes an external number from the ISDN defaults of its country code. A blank country
        // code, or no defaults found, leaves the number unchanged.
        String cc = externalNumber.getCountryCode();
        if (!StringUtils.isBlank(cc)) {
            CountryDefaultISDNBean cdib = getCountryDefaultISDNBeanForCountrycode(cc);
            if (cdib != null) {
                if(StringUtils.isBlank(externalNumber.getTrunkCode())){
                    externalNumber.setTrunkCode(cdib.getNationalprefix());
                }
                // The optional trunk code flag and the area code replacement are always
                // overwritten, unlike the trunk code, which is filled only when blank.
                externalNumber.setOptionalTrunkCode(cdib.isOpTc());
                // A missing regex becomes "", and Pattern.compile("") gives a pattern that only
                // matches empty input in full.
                externalNumber.setNumberingPlanRegex(Pattern.compile(StringUtils.trimToEmpty(cdib.getNpRegex())));
                externalNumber.setAreaCodeReplacement(cdib.getAreacodereplacement());
            }
        }
    }

    /**
     * Reads the three global defaults, then fills them in.
     */
    public void setDefaultNationalAndLocalPrefixIfUnset(PhoneNumberBeanLite number) {
        Map<WireConfig, String> defaults = this.getConfigValues(WireConfig.EXIT_CODE, WireConfig.COUNTRY_AREA_CODE, WireConfig.LOCAL_AREA_CODE);
        setDefaultNationalAndLocalPrefixIfUnset(number,defaults);
    }

    /**
     * Fills empty exit, national and local prefixes of an EXTERNAL number from the defaults map.
     * Other types are left unchanged.
     */
    public void setDefaultNationalAndLocalPrefixIfUnset(PhoneNumberBeanLite number, Map<WireConfig, String> defaults) {
        if (number.getType() != CATConnectorPGSQL.TelephoneNumberType.EXTERNAL) {
            return;
        }
        // only set defaults if unset
        if (StringUtils.isEmpty(number.getExitCode())) {
            // A key absent from the map fills "".
            number.setExitCode(defaults.getOrDefault(WireConfig.EXIT_CODE, ""));
        }
        if (StringUtils.isEmpty(number.getNationalPrefix())) {
            number.setNationalPrefix(defaults.getOrDefault(WireConfig.COUNTRY_AREA_CODE, ""));
        }
        // local prefix only set if national prefix equals the country code
        if (StringUtils.isEmpty(number.getLocalPrefix()) && StringUtils.equals(number.getNationalPrefix(), getCountryCode())) {
            // The local prefix is filled only when the national prefix equals the configured
            // country code, read on another connection. Example: national prefix "49" and country
            // code "49" fill the local default; "43" leaves it empty.
            number.setLocalPrefix(defaults.getOrDefault(WireConfig.LOCAL_AREA_CODE, ""));
        }
    }

    /**
     * Moves all numbers of a number block to a new line.
     *
     * @param numberblockId  the number block to move
     * @param toLineConfigId the destination line configuration id
     * @return true if the update was executed
     */
    public boolean movePhoneNumbersToNewLine(int numberblockId, int toLineConfigId) {
        // Moves every number of the block to another line in auto-commit. True means the update
        // ran, even if no number matched.
        try (Connection conn = getConnection();
                PreparedStatement stmt = conn.prepareStatement("UPDATE telephonenumber SET lineconfigurationid=? where numberblockid=?")) {
            stmt.setInt(1, toLineConfigId);
            stmt.setInt(2, numberblockId);
            stmt.executeUpdate();
            // The explicit close is also done by try-with-resources; closing twice has no further
            // effect.
            stmt.close();
            return true;
        } catch (SQLException e) {
            log.error("moveNumbersFromLineToLine", e);
            return false;
        }
    }

    /**
     * Moves one number, matched by extension, old line and old block, to a new line and block.
     * True means the update ran, even if nothing matched.
     */
    public boolean movePhoneNumberToNewLineAndNumberBlock(String extension, int oldBlockId, int oldLineId, int newLineId, int newBlockId) {
        try (Connection conn = getConnection();
                PreparedStatement stmt = conn.prepareStatement("UPDATE telephonenumber SET lineconfigurationid=?, numberblockid = ? "
                        + "WHERE extention=? AND lineconfigurationid = ? AND numberblockid = ?")) {
            stmt.setInt(1, newLineId);
            stmt.setInt(2, newBlockId);
            stmt.setString(3, extension);
            stmt.setInt(4, oldLineId);
            stmt.setInt(5, oldBlockId);
            stmt.executeUpdate();
            return true;
        } catch (SQLException e) {
            log.error("movePhoneNumberToNewLineAndNumberBlock", e);
            return false;
        }
    }

    /**
     * Moves one number, matched by extension, line and old block, to a new block on the same line.
     * True means the update ran, even if nothing matched.
     */
    public boolean movePhoneNumberToNewNumberBlock(String extension, int oldBlockId, int oldLineId, int newBlockId) {
        try (Connection conn = getConnection();
                PreparedStatement stmt = conn.prepareStatement("UPDATE telephonenumber SET numberblockid = ? "
                        + "WHERE extention=? AND lineconfigurationid = ? AND numberblockid = ?")) {
            stmt.setInt(1, newBlockId);
            stmt.setString(2, extension);
            stmt.setInt(3, oldLineId);
            stmt.setInt(4, oldBlockId);
            stmt.executeUpdate();
            return true;
        } catch (SQLException e) {
            log.error("movePhoneNumberToNewNumberBlock", e);
            return false;
        }
    }
}
