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
import de.galvimex.starface.Defaults;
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

    @ComponentField
    private SipLineDevicePostgreSqlGateway sipLineDevicePostgreSqlGateway;

    @ComponentField
    private DnsResolver dnsResolver;

    @ComponentField
    private TelephonenumbersignallingPersistor telephonenumbersignallingPersistor;

    @ComponentField
    private AsteriskBusinessObject asteriskBusinessObject;

    @ComponentField
    private SipProxyCache sipProxyCache;

    static final Logger log = LogManager.getLogger(NetworkConfigurationComponent.class);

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
     * Each provider type carries the LineType its connections are given.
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

    public static final String ISDN_STANDARD_CUSTOM = "E1_custom";

    /**
     * Providers come first, then devices, then federation providers if requested.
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
     * Counts providerconfig rows that reference the provider. An SQL error is logged and reported
     * as "not in use".
     */
    public boolean isProviderInUse(int providerId) {
        String sql = "SELECT count(*) FROM providerconfig p WHERE p.providerid=?";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, providerId);
            try (ResultSet rs = stmt.executeQuery()) {
                // count(*) always yields exactly one row, so next() is not checked.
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
        // On an empty table max(id) returns one row holding NULL, which getInt reads as 0. So 0
        // means either no lines or a failed query.
        String sql = "SELECT max(id) FROM lineconfiguration";
        int maxlid = 0;
        try (
                Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(sql);
                ResultSet rs = stmt.executeQuery()) {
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
        // Each call advances the sequence, even if the id is never stored. Two calls never return
        // the same id. Returns 0 if the query fails.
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
     * Enum valueOf throws IllegalArgumentException if the stored format name matches no
     * IncomingCallNumberFormat constant, and NullPointerException if it is null.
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
        int id = 0;
        // The sequence name is bound as a parameter, so it is passed as text to nextval. Returns 0
        // if the query fails.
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
     * Returns each driver at most once, in database order. It only includes drivers of active
     * devices whose vendor has more than 30 channels and that Defaults.Wire accepts as a DAHDI
     * driver.
     */
    public ArrayList<String> loadPrimaryMultiplexDrivers() {
        ArrayList<String> driverlist = new ArrayList<>();
        // static sql part
        String sql = "SELECT DISTINCT(pv.carddriver) FROM devicebuildin AS pb "
                + "LEFT JOIN devicevendor AS pv ON pv.id = pb.devicevendorid "
                + "WHERE pv.channels > 30 AND pb.active = true";
        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery();) {
            while (rs.next()) {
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
        // Returns 0 if the device id is unknown, its vendor has no slots value, or the query
        // fails.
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

        // Spans are appended in listing position order, then device id, then slot. Callers receive
        // them in that order.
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

                // A blank startmode leaves the SpanData default untouched, where createSpanConfig
                // stores "" instead.
                if (StringUtils.isNotBlank(rs.getString("startmode"))) {
                    sd.setStartmode(rs.getString("startmode"));
                }

                // Only GSM lines get an extension. The null check keeps rows without a line
                // configuration from throwing.
                if (null != sd.getZapataconf() && sd.getZapataconf().equals("GSM")) {
                    sd.setExten(getExtensionForLine(rs.getInt("lineconfigurationid")));
                }
                sdList.add(sd);
            }
        } catch (SQLException e) {
            // Spans added before a failure stay in sdList, so the caller may get a partial list.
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
        ArrayList<SpanData> sd = new ArrayList<>();
        log.info("Reading span status, including: " + include + " - excluding: " + exclude);
        // dynamic sql part
        StringBuilder s = new StringBuilder();
        // One placeholder is appended per driver. Excludes must come before includes, because the
        // binding loop below fills parameters in that same order. With both lists empty, every
        // active driver is read.
        if (!exclude.isEmpty()) {
            exclude.forEach(driver -> s.append(" AND pv.carddriver != ?"));
        }
        if (!include.isEmpty()) {
            include.forEach(driver -> s.append(" AND pv.carddriver = ?"));
        }
        // static sql part
        String sql = "SELECT DISTINCT pv.carddriver FROM devicebuildin AS pb "
                + "LEFT JOIN devicevendor AS pv ON pv.id = pb.devicevendorid "
                + "WHERE pb.active = true" + s
                + " ORDER BY carddriver";

        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {

            int parameterIndex = 1;

            // Parameter indexes start at 1 and follow the append order above. Example: exclude [a,
            // b] and include [c] bind a=1, b=2, c=3.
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

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    // Each distinct driver, sorted by name, adds its spans to the shared list via
                    // a separate query.
                    getSpansForDriver(rs.getString("carddriver"), sd);
                }
            }
        } catch (SQLException e) {
            log.warn("readSpans", e);
        }
        return sd;
    }

    public ArrayList<String> getAllCarddriversNotIn(ArrayList<String> carddrivers) {
        ArrayList<String> ret = new ArrayList<>();
        // With an empty list, "!= ALL" over an empty array is true, so every vendor driver is
        // returned. Rows with a NULL carddriver never match.
        String[] notInList = carddrivers.toArray(String[]::new);
        String sql = "SELECT DISTINCT carddriver FROM devicevendor "
                + "WHERE carddriver != ALL (?)";
        try (Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(sql)){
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
        ArrayList<SpanData> sd = new ArrayList<>();
        // One array slot is reused for every driver. The list view over it is consumed before the
        // next overwrite. The result follows moduleOrder, and drivers without active devices
        // contribute nothing.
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
        // Removes every row. Each later writeChannelMapping call uses its own connection.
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
        // Both ends are inclusive, so channels 1 to 30 write 30 rows, one INSERT each. If
        // startchannel is greater than endchannel, nothing is written.
        for (int i = startchannel; i <= endchannel; i++) {
            writeChannelMapping(type, lineconfigurationid, span, i);
        }
    }

    /**
     * Sets up a SpanData object for each slot of the given device and adds it to spans.
     * @param includeall whether slots without a line configuration are included
     */
    private void createSpanConfig(int devicebuildinid, ArrayList<SpanData> spans, String carddriver, String vendorid, int channels, int listingPosition, String busSlot, DeviceBusType busType, boolean includeall) {
        String sql;
        // With includeall, slots without a line configuration are listed as well. Their lc columns
        // are NULL, so id, groupnumber and connectiontype read as 0, and the strings read as null.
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
                // trimToEmpty makes startmode "" rather than null here.
                sd.setStartmode(StringUtils.trimToEmpty(rs.getString("startmode")));
                // Runs one extra query per slot row, and gives the same value for every slot of a
                // device.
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
        ArrayList<SpanData> spans = new ArrayList<>();
        String sql;
        // A whitespace-only driver counts as blank here and selects all active devices.
        // noCardDriver below is still false for it, so unassigned slots are skipped in that case.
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
                    boolean noCardDriver = null == carddriver || carddriver.equals("");
                    // DeviceBusType.valueOf throws on an unknown or null bustype. That exception
                    // is not an SQLException, so it leaves this method instead of being logged.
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
        List<NumberBlockBean> blocks = new ArrayList<>();
        // Only blocks with lid 0 are read. Rows whose type id has no NumberblockType are skipped.
        String sql = "SELECT id, exitcode, countrycode, localareacode, trunknumber, startvalue, endvalue, type FROM numberblocks WHERE lid = 0 ORDER BY id ASC";
        try (Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(sql);
                ResultSet rs = stmt.executeQuery()){
            while (rs.next()) {
                NumberBlockBean numberblock = new NumberBlockBean(rs.getInt("id"));
                // Matches the lid = 0 filter of the query.
                numberblock.setLineConfigurationId(0);
                numberblock.setExitcode(rs.getString("exitcode"));
                numberblock.setCountrycode(rs.getString("countrycode"));
                numberblock.setLocalareacode(rs.getString("localareacode"));
                int typeId = rs.getInt("type");
                if(NumberBlockBean.NumberblockType.getTypeForId(typeId) != null){
                    numberblock.setNumberBlockTypeId(typeId);
                    // Range types keep their start and end values. Every other known type is
                    // stored as SINGLE_NUMBER with its trunk number.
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
     * The connection belongs to the caller and is not closed here. Exactly one bean is returned
     * per extension, in input order. If an extension has no match, an empty bean is added in its
     * place.
     */
    ArrayList<PhoneNumberBeanLite> getPhoneNumberBeansForExtentionsImpl(String exitCode, String countryCode, String localAreaCode, Collection<String> extentions, Connection con) throws SQLException {
        // The extension is used as a LIKE pattern, so % and _ in it act as wildcards. Only the
        // first matching row is used.
        String sql = "SELECT tn.id, tn.extention, tn.telephonenumbertypeid, tn.name FROM telephonenumber AS tn WHERE extention LIKE ?";
        ArrayList<PhoneNumberBeanLite> phoneNumberBeans = new ArrayList<>();
        for(String extention : extentions) {
            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                stmt.setString(1, extention);
                PhoneNumberBeanLite p = new PhoneNumberBeanLite();
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    p.setId(rs.getInt("id"));
                    // Prefixes come from the arguments, not from the number's own block.
                    p.setExitCode(exitCode);
                    p.setNationalPrefix(countryCode);
                    p.setLocalPrefix(localAreaCode);
                    p.setPhoneNumber(rs.getString("extention"));
                    p.setType(CATConnectorPGSQL.TelephoneNumberType.getByDbId(rs.getInt("telephonenumbertypeid")));
                    this.setDefaultNationalAndLocalPrefixIfUnset(p);
                    p.setName(rs.getString("name"));
                }
                phoneNumberBeans.add(p);
            }
        }
        return phoneNumberBeans;
    }

    /**
     * An unknown id returns an empty bean, and an SQL error returns null. A number without a block
     * reads NULL prefixes before the default-prefix call.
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

}
