package de.galvimex.starface.persistence.connector;

import callhandling.dataaccesslayer.events.LineConfigurationRemovedEvent;
import de.starface.bo.callhandling.updater.events.EmergencyConfigChangeEvent;
import de.starface.ch.processing.bo.api.pojo.data.PojoLine;
import de.starface.ch.processing.model.enums.NumberFormat;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.config.ConfigComponent;
import de.galvimex.starface.config.wire.forms.LineType;
import de.galvimex.starface.config.wire.forms.WireUnitBean;
import de.galvimex.starface.helpers.network.NetworkConfigurationComponent;
import de.galvimex.starface.persistence.connector.federation.FederationHandler;
import de.galvimex.starface.persistence.databean.config.line.ProviderBean;
import de.galvimex.starface.persistence.databean.config.line.SipProviderBean;
import de.galvimex.starface.persistence.databean.core.NumberBlockBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jconfig.Configuration;
import org.jetbrains.annotations.NotNull;

public class WireSettingsHandler extends DatabaseHandlerAbstract {
    @ComponentField
    ConfigComponent configComponent;

    @ComponentField
    FederationHandler federationHandler;

    static final Logger log = LogManager.getLogger(NetworkConfigurationComponent.class);

    /**
     * build a line pojo from the first number block of the given wireunit
     */
    private PojoLine mockPojoLineFromWireUnitBean(WireUnitBean wunit, String numberFormat) {
        PojoLine mockup = new PojoLine();
        // Reads the first number block, so an empty number list throws. numberFormat must be the
        // exact name of a NumberFormat constant, or valueOf throws.
        mockup.setCountryCode(wunit.getNumbers().get(0).getCountrycode());
        mockup.setExitCode(wunit.getNumbers().get(0).getExitcode());
        mockup.setTrunkCode(wunit.getCountryInf().getTrunkCode());
        mockup.setNumberPrefix(wunit.getNumberPrefix());
        mockup.setLocalAreaCode(wunit.getLocPreselection());
        mockup.setNoScreening(false);
        // The same format is used for both the outgoing call number and the caller id.
        mockup.setOutgoingFormatCall(NumberFormat.valueOf(numberFormat));
        mockup.setOutgoingFormatCID(NumberFormat.valueOf(numberFormat));
        return mockup;
    }

    private String extendToE164NumberFormat(WireUnitBean wunit, String extention, SipProviderBean sipProviderBean) {
        // Only the "sipconnect" and "qscconnect" number types get the E.164 prefix. Any other type
        // returns the extension unchanged.
        if (StringUtils.equals(sipProviderBean.getPhonenumbertype(), "sipconnect") || StringUtils.equals(sipProviderBean.getPhonenumbertype(), "qscconnect")) {
            // Country and local area codes always come from the first number block, so the unit
            // needs at least one.
            String lac = wunit.getNumbers().get(0).getLocalareacode();
            String cc = wunit.getNumbers().get(0).getCountrycode();
            // Only a leading "00" is removed. For example, cc "0044", lac "20" and extension "123"
            // give "+4420123".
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
        String auth;
        // Gives "name:password@host" for CUSTOM and USER. Any other auth mode gives "", meaning no
        // auth line.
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

    public static String createRegisterForSipProvider(final ProviderBean provider, String host, String port, String fromuser, String fromdomain, String extention, String providerSection, String outboundProxy) {
        String register;
        String transport;
        // The "dynamic" check uses the untrimmed host, while the host comparisons below trim it.
        if (StringUtils.equals(host, "dynamic")) {
            return "";
        }
        // An empty string means no register line is written.
        if (!provider.isAuthRequired()) {
            return "";
        }
        transport = getTransport(provider);
        fromdomain = StringUtils.isNotBlank(fromdomain) ? "@" + fromdomain : "";
        // Each fixed host gets its own layout. port and fromdomain are used only in the generic
        // branch below.
        if (provider.isStarfaceConnect()) {
            register = ">" + provider.getUserName() + "?" + transport + provider.getUserName() + "@" + host.trim() + "/" + extention;
        } else if (StringUtils.equals(host.trim(), "a1.net")) {
            register = ">" + transport + provider.getUserName() + ":\"" + provider.getUserPassword() + "\"@" + provider.getUserName() + "/" + extention;
        } else if (StringUtils.equals(host.trim(), "sip.solcon.nl")) {
            register = ">" + transport + fromuser + ":\"" + provider.getUserPassword() + "\":" + provider.getUserName() + "@" + host.trim() + "/" + extention;
        } else if (StringUtils.equals(host.trim(), "owp.supertel.dk")) {
            // These two host branches end with the user name after "/" instead of the extension.
            register = ">" + transport + provider.getUserName() + ":\"" + provider.getUserPassword() + "\":" + provider.getCustomSipUserAuth() + "@" + host.trim() + "/" + provider.getUserName();
        } else if (StringUtils.equals(host.trim(), "sip.1und1.de")) {
            register = ">" + transport + provider.getUserName() + ":\"" + provider.getUserPassword() + "\"@" + host.trim() + "/" + provider.getUserName();
        } else {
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
        // Only exact lower-case "tls" and "tcp" get a scheme prefix. Anything else, including
        // null, gives "" and adds no prefix.
        if (StringUtils.equals(transport, "tls")) {
            transport = "tls://";
        } else if (StringUtils.equals(transport, "tcp")) {
            transport = "tcp://";
        } else {
            transport = "";
        }
        return transport;
    }

    public void setConfigValue(final WireConfig config, final String value) {
        String key = config.key;
        String sql = "SELECT key FROM wireconfig WHERE key = ?";
        try (Connection con = this.getConnection()) {
            try (PreparedStatement pstmt = con.prepareStatement(sql)) {
                pstmt.setString(1, key);
                ResultSet rs = pstmt.executeQuery();
                // A row for the key decides between UPDATE and INSERT. Both statements run on the
                // same connection.
                if (rs.next()) {
                    sql = "UPDATE wireconfig SET value = ? WHERE key = ?";
                } else {
                    // The column list is (value, key) so that both statements bind value first and
                    // key second, and one set of bindings serves the UPDATE and the INSERT.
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

    public String getConfigValue(final WireConfig cv) {
        return (this.getConfigValues(cv).get(cv));
    }

    public Map<WireConfig, String> getConfigValues(WireConfig... keys) {
        HashMap<WireConfig, String> result = new HashMap<>();
        // With no keys no query is built and the map is empty.
        if (keys.length == 0) {
            return result;
        }
        StringBuilder queryBuilder = new StringBuilder("SELECT key,value FROM wireconfig WHERE key=?");

        // One "key=?" per requested key. For example, three keys give "WHERE key=? OR key=? OR
        // key=?".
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
                        // Keys with no row are absent from the map, so getConfigValue returns null
                        // for them. On a SQL error the map holds only what was read before the
                        // failure.
                        result.put(WireConfig.get(key), value);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("getConfigValues", e);
        }
        return result;
    }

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
        // parseBoolean gives false for null or a missing row, and true only for "true" in any
        // case.
        return Boolean.parseBoolean(getConfigValue(WireConfig.DEACTIVATE_NUMBER_NORMALIZATION));
    }

    public String getConfigGeneralValue(final GeneralConfig gc) {
        String value = "";
        String sql = "SELECT value FROM configgeneral WHERE key = ?";
        try (Connection con = this.getConnection()) {
            try (PreparedStatement pstmt = con.prepareStatement(sql)) {
                pstmt.setString(1, gc.key);
                ResultSet rs = pstmt.executeQuery();
                // If several rows match, the last one wins. A missing key gives "".
                while (rs.next()) {
                    value = rs.getString(1);
                }
            }
        } catch (SQLException e) {
            log.error("getConfigGeneralValue", e);
        }
        return value;
    }

    public ArrayList<PhoneNumberBeanLite> getPhoneNumbersForNumberBlock(int numberBlockId) {
        ArrayList<PhoneNumberBeanLite> numbers = new ArrayList<>();
        // The LEFT JOIN keeps numbers whose block row is missing. Their exit, country and local
        // area codes are then null.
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
                    setDefaultNationalAndLocalPrefixIfUnset(number);
                    numbers.add(number);
                }
            }
        } catch (SQLException e) {
            log.error("getPhoneNumbersForNumberBlock", e);
        }
        return numbers;
    }

    public String getExtensionForLine(int lineconfigurationid) {
        String extension = "";
        String sql = "SELECT extention FROM telephonenumber WHERE lineconfigurationid = ?";
        try (Connection con = this.getConnection()) {
            try (PreparedStatement pstmt = con.prepareStatement(sql)) {
                pstmt.setInt(1, lineconfigurationid);
                ResultSet rs = pstmt.executeQuery();
                // If several numbers belong to the line, the last row returned wins. No number
                // gives "".
                while (rs.next()) {
                    extension = rs.getString("extention");
                }
            }
        } catch (SQLException e) {
            log.warn("getExtensionForLine", e);
        }
        return extension;
    }

    public String prepareConfig(String fileContents) {
        String exitCode = this.getExitCode();
        String countryCode = this.getCountryCode();
        String localAreaCode = this.getLocalAreaCode();
        // A missing value replaces its placeholder with an empty string, so no placeholder is left
        // in the output.
        fileContents = fileContents.replaceAll("#EXITCODE#", null != exitCode ? exitCode : "");
        fileContents = fileContents.replaceAll("#COUNTRYCODE#", null != countryCode ? countryCode : "");
        fileContents = fileContents.replaceAll("#LOCALAREACODE#", null != localAreaCode ? localAreaCode : "");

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

    public int getNumberblockSize(int numberBlockId) {
        int size = 0;
        // count always returns one row. The size stays 0 only on a SQL error.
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

    public WireUnitBean getNumberBlocks(WireUnitBean wunit) {
        try (Connection con = this.getConnection()) {
            // Returns null on a SQL error, otherwise the same bean that was passed in.
            return getNumberBlocks(wunit, con);
        } catch (SQLException e) {
            log.error("getNumberBlocks" + e);
            return null;
        }
    }

    public List<NumberBlockBean> getNumberBlocksByProviderId(Integer providerId) {
        List<NumberBlockBean> numberblocks = new ArrayList<>();
        // Returns the blocks of every line configured for this provider, joined through
        // providerconfig.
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
        String sql = "SELECT id, exitcode, countrycode, localareacode, trunknumber, startvalue, endvalue, type FROM numberblocks WHERE lid = ?";
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, wunit.getLineconfigurationid());
            ResultSet rs = stmt.executeQuery();
            // Each block is added to the given bean. Existing numbers are not cleared first, so a
            // second call adds the blocks again.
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
        try (Connection connection = getConnection()) {
            // Autocommit is off so that all deletes in the overloaded deleteLine commit or roll
            // back together. Returns null if that method fails or the connection cannot be opened.
            connection.setAutoCommit(false);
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
        String sql;

        Set<Integer> affectedAccountIds = new HashSet<>();
        Set<Integer> deletedPhoneNumberIds = new HashSet<>();

        try {
            // delete all telephone number rows with this check lineconfigurationid
            sql = "SELECT id FROM telephonenumber WHERE lineconfigurationid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setInt(1, lineconfigurationId);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        int telephoneNumberId = rs.getInt("id");
                        affectedAccountIds.addAll(deletePhoneNumberByIdImpl(telephoneNumberId, connection));
                        deletedPhoneNumberIds.add(telephoneNumberId); // add the numbers that we delete because they depend directly on the line
                    }
                }
            }

            // Loesche die Nummer, falls diese keine andere Zuordnung zu einer Leitung mehr besitzt
            HashMap<Integer, HashSet<Integer>> emergencyIds = new HashMap<>();
            // Collects every emergency assignment, not just this line's, so the loop below can
            // tell whether a number is still assigned to any other line.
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
            // A number is picked when none of its assignments points to another line. getInt reads
            // a NULL lineconfigurationid as 0, so such a row counts as another line and keeps the
            // number.
            ArrayList<Integer> numberIdsToDelete = new ArrayList<>();
            for (Integer numberid : emergencyIds.keySet()) {
                boolean foundAnotherLine = false;
                for (Integer emergencyLineconfigId : emergencyIds.get(numberid)) {
                    if (emergencyLineconfigId == null) {
                        continue;
                    } else {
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
                restoreOrDeleteTelephoneNumber(numberId, connection);
            }

            // Second pass over the line's numbers, after restoreOrDeleteTelephoneNumber has run.
            // Account ids from this pass are not added to the returned set.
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
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setInt(1, lineconfigurationId);
                pstmt.executeUpdate();
            }

            // Provider lines keep their data in sipaccount and providerconfig. Every other line
            // type keeps it in deviceconfig.
            if ((connectionType == LineType.PROVIDER) || (connectionType == LineType.NGNPROVIDER)) {
                // get id for sipaccount

                int sipaccountId;

                sql = "SELECT sipaccountid FROM providerconfig WHERE lineconfigurationid = ?";
                try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                    pstmt.setInt(1, lineconfigurationId);
                    try (ResultSet rs = pstmt.executeQuery()) {
                        // Ends as the sipaccountid of the last matching row, or stays 0 when the
                        // line has no providerconfig row.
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
            try (PreparedStatement pstmt = connection.prepareStatement(sql)) {
                pstmt.setInt(1, lineconfigurationId);
                pstmt.executeUpdate();
            }

            // Everything above is one transaction on the caller's connection. Signalling removal,
            // events, the federation update and the line reload run only after the commit
            // succeeds.
            connection.commit();
            removePhoneNumberSignallings(deletedPhoneNumberIds);

        } catch (Exception e) {
            // Any failure, including one after the commit, rolls back and returns null, so no
            // events are published and no reload is sent.
            rollback(connection, e);
            return null;
        }
        eventService.publish(new LineConfigurationRemovedEvent(lineconfigurationId), log);
        eventService.publishAsync(new EmergencyConfigChangeEvent(), log);

        // set site internal and external numbers locally
        federationHandler.updateLocalSiteInternalAndExternalNumbers();

        sendReloadLines();
        return affectedAccountIds;
    }
}
