package de.galvimex.starface.persistence.connector;
import callhandling.dataservicelayer.postgresql.gateway.SipLineDevicePostgreSqlGateway;

import de.starface.bo.AsteriskBusinessObject;
import de.starface.ch.processing.bo.api.pojo.data.PojoLine;
import de.starface.ch.processing.model.enums.NumberFormat;
import de.starface.ch.utils.CountryCodeList;
import de.starface.ch.utils.ExternalNumberUtils;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.dns.DnsResolver;
import de.starface.domainobjects.mutables.AsteriskChanSipPeerBean;
import de.galvimex.starface.beans.NGNAccountSettingsBean;
import de.galvimex.starface.config.wire.forms.WireUnitBean;
import de.galvimex.starface.helpers.network.NetworkConfigurationComponent;
import de.galvimex.starface.persistence.databean.config.ConfWriterData;
import de.galvimex.starface.persistence.databean.config.line.DeviceBusType;
import de.galvimex.starface.persistence.databean.config.line.DeviceConfigBean;
import de.galvimex.starface.persistence.databean.config.line.ProviderBean;
import de.galvimex.starface.persistence.databean.config.line.ProviderDefaultSipBean;
import de.galvimex.starface.persistence.databean.config.line.SipProviderBean;
import de.galvimex.starface.persistence.databean.core.NumberBlockBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WireSettingsHandler extends DatabaseHandlerAbstract {

    @ComponentField
    CATConnectorPGSQL catConnectorPGSQL;

    @ComponentField
    private SipLineDevicePostgreSqlGateway sipLineDevicePostgreSqlGateway;

    @ComponentField
    private DnsResolver dnsResolver;

    @ComponentField
    private AsteriskBusinessObject asteriskBusinessObject;

    static final Logger log = LogManager.getLogger(NetworkConfigurationComponent.class);

    /**
     * Returns the id of the first matching row, or 0 when none exists or the query fails.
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
     * Deactivates every built-in card. updateBuildInCards sets active back to true for each card
     * it matches.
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

    /**
     * Upserts one devicebuildin row. USB cards are matched by vendor id alone, all other bus types
     * by vendor id plus listing position, so the bind indexes shift with the bus type. A matched
     * row is set active again and keeps its id. Only a new row gets the sequence value and is
     * flagged as a new device. On SQLException the card is returned with whatever was set so far.
     */
    public DeviceConfigBean updateBuildInCards(DeviceConfigBean card) {
        int seqnr = 0;
        try (Connection con = getConnection()) {
            // The sequence value is drawn before the lookup, so one id is consumed even when a
            // matching row already exists.
            String sql = "SELECT nextval('devicebuildin_id_seq')";
            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    seqnr = rs.getInt(1);
                }
            }
            sql = "SELECT id, devicevendorid, active, listingposition FROM devicebuildin WHERE devicevendorid = ?";
            if (card.getBusType() != DeviceBusType.USB) {
                sql += " AND listingposition = ?";
            }

            try (PreparedStatement pstmt = con.prepareStatement(sql);) {
                pstmt.setInt(1, card.getDevicevendorid());
                if (card.getBusType() != DeviceBusType.USB) {
                    pstmt.setInt(2, card.getListingPosition());
                }

                try (ResultSet rs = pstmt.executeQuery()) {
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
     * If several rows match, the last one wins. Returns "" when none match or on SQLException.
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
     * The UPDATE and INSERT statements list their columns in the same order with id last, so one
     * set of binds serves both.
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
            // Prefix codes come from the first number block when there is one, otherwise from the
            // system-wide defaults.
            if (wunit.getNumbers() != null && !wunit.getNumbers().isEmpty()) {
                NumberBlockBean nbb = wunit.getNumbers().get(0);
                exitCode = nbb.getExitcode();
                countryCode = nbb.getCountrycode();
                localAreaCode = nbb.getLocalareacode();
            } else {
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
            // localschema is 1 only for the "swisscom" ISDN provider after trimming, and 0 for all
            // others. The provider value must not be null.
            if (StringUtils.equals(wunit.getIsdnProvider().trim(), "swisscom")) {
                stmt.setInt(8, 1);
            } else {
                stmt.setInt(8, 0);
            }
            stmt.setInt(9, wunit.getMaxConnections());
            stmt.setString(10, wunit.getNumberformat());
            stmt.setInt(11, wunit.getEchocancel());
            stmt.setString(12, StringUtils.trimToEmpty(exitCode));
            // The wiresettings id is the line configuration id.
            stmt.setInt(13, wunit.getLineconfigurationid());
            stmt.executeUpdate();

        }
    }


    /**
     * Blank entries are skipped. Each remaining value is prefixed with "register=". On failure,
     * the rows collected so far are returned.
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

    public String getAuthForProviderLine(String sipAccountId) {
        String sql = "SELECT auth from providerconfig where sipaccountid = ?";
        String auth = "";
        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql);) {
            // A non-numeric id throws here and ends in the catch, which returns "".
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
     * True only if some row's provider type is exactly "FEDERATION". No row, a non-numeric id or
     * any error gives false.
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
     * When the provider has no contact header setting, the bean itself is given the default
     * FirstNumber/NOPREFIX, so the change is visible to the caller.
     */
    public String createRegisterLine(WireUnitBean wunit, ProviderBean provider, SipProviderBean sipProviderBean, String fromuser, String fromdomain, String outboundProxy, String host) {
        if (StringUtils.isBlank(sipProviderBean.getContactheader())) {
            sipProviderBean.setContactheader(ProviderDefaultSipBean.ContactHeader.FirstNumber.name());
            sipProviderBean.setContactheadervalue(NumberFormat.NOPREFIX.name());
        }
        String contactHeader = createContactHeaderValue(wunit, sipProviderBean);
        String providerSection;
        // Without an outbound proxy the section is the trimmed host. With one, it is the provider
        // user name, or the wire name with spaces replaced, e.g. "Main Line" becomes
        // "Main_Line-incoming".
        if(StringUtils.isBlank(outboundProxy)) {
            providerSection = host.trim();
        } else {
            providerSection = StringUtils.trimToEmpty(wunit.getProviderBean().getUserName());
            if (StringUtils.isEmpty(providerSection)) {
                providerSection = StringUtils.replace(StringUtils.trimToEmpty(wunit.getWireName()), " ", "_");
                providerSection += "-incoming";
            }
        }
        String port = sipProviderBean.getPort();

        return createRegisterForSipProvider(provider, host, port, fromuser, fromdomain, contactHeader, providerSection, outboundProxy);
    }


    /**
     * Ordering matters here: the register line and the auth string are built while the provider
     * still carries its user name and password, and auth is blanked only afterwards when
     * authentication is not required. The old sip account id is captured before that account is
     * deleted, so the NGN comparison and the DNS event refer to the account being replaced.
     */
    protected boolean updateProviderConfigReturningNgnSettingsChanged(WireUnitBean wunit, Connection con) throws SQLException {
        boolean ngnaccountSettingsChanged = false;
        String host = "";
        String fromuser = "";
        String fromdomain = "";
        String outboundProxy = "";
        String sql = "SELECT host,fromuser,fromdomain,outboundproxy FROM sipprovider WHERE id = ?";
        try (PreparedStatement pstmt1 = con.prepareStatement(sql)) {
            pstmt1.setInt(1, wunit.getProviderBean().getProviderId());
            ResultSet rs = pstmt1.executeQuery();
            // If several rows match, the values of the last one are kept. Without a row, all four
            // stay "".
            while (rs.next()) {
                host = rs.getString("host");
                fromuser = rs.getString("fromuser");
                fromdomain = rs.getString("fromdomain");
                outboundProxy = rs.getString("outboundproxy");
            }
        }
        ProviderBean provider = wunit.getProviderBean();
        SipProviderBean sipProviderBean = getSipProviderImpl(provider.getProviderId(), con);

        Pair<String, String> dnsHostAndProxy = dnsResolver.createDnsHost(wunit, sipProviderBean);

        String register = createRegisterLine(wunit, provider, sipProviderBean, fromuser, fromdomain, outboundProxy, host);
        String auth = WireSettingsHandler.createAuthForSipProvider(provider);

        if (!provider.isAuthRequired()) {
            provider.setUserName("");
            provider.setUserPassword("");
            auth = "";
        }
        sql = "SELECT sipaccountid FROM providerconfig WHERE lineconfigurationid = ?";
        try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
            pstmt2.setInt(1, wunit.getLineconfigurationid());
            ResultSet rs = pstmt2.executeQuery();
            // Without a providerconfig row for this line, the provider keeps the sip account id it
            // already had.
            while (rs.next()) {
                provider.setSipaccountId(rs.getInt(1));
            }
        }
        final int oldSipAccountId = provider.getSipaccountId();
        NGNAccountSettingsBean nGNAccountSettingsBean = wunit.getProviderBean().getNgnAccountSettings();
        // Stays true unless an existing ngnaccountsettings row for the old account has both the
        // same route and the same ethernet port. With no row at all, it is reported as changed.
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

        Collection<AsteriskChanSipPeerBean> asteriskChanSipPeersToDelete = new ArrayList<>();
        // Rows with host 'localhost' are excluded, so only peers of remote providers are
        // collected. The peers are removed by the old account's user name before the sipaccount
        // row itself is deleted.
        String getNameForProvider = "select sa.* from providerconfig pc join sipaccount sa on sa.id=pc.sipaccountid WHERE host!='localhost' and sa.id=?";
        ConfWriterData confWriterData = catConnectorPGSQL.getConfWriterData(getNameForProvider, provider.getSipaccountId());
        for (Map<String, String> providerConfWriter : confWriterData.getRows()) {
            asteriskChanSipPeersToDelete.addAll(asteriskBusinessObject.getAsteriskChanSipPeersByProviderUsername(providerConfWriter.get("username")));
        }
        asteriskBusinessObject.deleteAsteriskChanSipPeers(asteriskChanSipPeersToDelete);

        sql = "DELETE FROM sipaccount WHERE id = ?";
        try (PreparedStatement pstmt3 = con.prepareStatement(sql)) {
            pstmt3.setInt(1, provider.getSipaccountId());
            pstmt3.executeUpdate();
        }
        // A new sip account is always created under the wire name plus "-incoming". The
        // providerconfig row is then repointed to its id.
        int sipAccountId = saveProviderSipAccount(provider, wunit.getWireName() + "-incoming", wunit.isNGNProviderType(), outboundProxy, con);

        provider.setSipaccountId(sipAccountId);
        String password = provider.getUserPassword();
        // Backslashes are doubled before storing, e.g. a\b becomes a\\b.
        if (password.contains("\\")) {
            password = provider.getUserPassword().replace("\\", "\\\\");
        }

        // NGN units are stored with type "NGN", whatever the provider's own type is.
        String providertype = provider.getProviderType().name();
        if (wunit.isNGNProviderType()) {
            providertype = "NGN";
        }

        // Generated units get a new providerconfig row. Existing ones are updated by line
        // configuration id, which this method never changes.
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

        // Published after the providerconfig write with both the old and the new account id, and
        // the DNS pair resolved before anything was changed.
        sipLineDevicePostgreSqlGateway.publishLineDnsResolutionChangedEvent(oldSipAccountId, sipAccountId, dnsHostAndProxy);
        return ngnaccountSettingsChanged;
    }

    /**
     * Returns "" when the line configuration id matches no unit or anything else fails.
     */
    public String createContactHeaderFromIds(int sipProviderId, int lineConfigId) {
        try {
            SipProviderBean sipProvider = getSipProvider(sipProviderId);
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
     * Every path returns a value. An empty setting, a missing format for FirstNumber, TrunkNumber
     * or Text, or any unmatched header type falls back to the first fully qualified extension.
     */
    public String createContactHeaderValue(WireUnitBean wunit, SipProviderBean sipProviderBean) {
        String contactHeaderSetting = sipProviderBean.getContactheader();
        String contactHeaderSettingFormat = sipProviderBean.getContactheadervalue();
        String extension;
        try {
            if (StringUtils.isEmpty(contactHeaderSetting)) {
                throw new IllegalArgumentException("contactHeader");
            }
            final ProviderDefaultSipBean.ContactHeader contactHeader = ProviderDefaultSipBean.ContactHeader.get(contactHeaderSetting);

            if (contactHeader == ProviderDefaultSipBean.ContactHeader.FirstNumber || contactHeader == ProviderDefaultSipBean.ContactHeader.TrunkNumber) {
                if (StringUtils.isEmpty(contactHeaderSettingFormat)) {
                    throw new IllegalArgumentException("contactheadervalue");
                }
                // A national preselection overrides any country info already on the unit. The
                // system country is used only when none is set by then.
                if (StringUtils.isNotEmpty(wunit.getNatPreselection())) {
                    wunit.setCountryInf(CountryCodeList.getCountryInformationForCountrycode(wunit.getNatPreselection()));
                }

                if (null == wunit.getCountryInf()) {
                    wunit.setCountryInf(getSystemCountry());
                }

                final PojoLine pojoline = mockPojoLineFromWireUnitBean(wunit, sipProviderBean.getContactheadervalue());
                // FirstNumber appends the start of the number range. TrunkNumber stops at the
                // trunk number.
                if (contactHeader == ProviderDefaultSipBean.ContactHeader.FirstNumber) {
                    extension = getFirstFullQualifiedExtension(wunit);
                } else {
                    extension = getFullQualifiedTrunknumber(wunit);
                }
                return ExternalNumberUtils.convertExtensionByLineForDialing(extension, pojoline);
            } else if (contactHeader == ProviderDefaultSipBean.ContactHeader.UserName) {
                return wunit.getProviderBean().getUserName();
            } else if (contactHeader == ProviderDefaultSipBean.ContactHeader.Text) {
                if (StringUtils.isEmpty(contactHeaderSettingFormat)) {
                    throw new IllegalArgumentException("contactheadervalue");
                }
                return contactHeaderSettingFormat;
            }
        } catch (IllegalArgumentException e) {
            log.warn("The field " + e.getMessage() + " of Provider \"" + sipProviderBean.getProvidername() + "\" was empty while creating the register-line for '" + wunit.getWireName() + "'.\n Using fallback, which is likely to be wrong.");
            return getFirstFullQualifiedExtension(wunit);
        }
        log.warn("contactHeader was not as expected (contactHeaderSetting: " + contactHeaderSetting
                + ", contactHeaderValue: " + contactHeaderSettingFormat + ") for Provider \"" + sipProviderBean.getProvidername() + "\" while creating the register-line for '" + wunit.getWireName() + "'.\n Using fallback, which is likely to be wrong.");
        return getFirstFullQualifiedExtension(wunit);
    }

    /**
     * Only a null first element is handled. An empty number list makes get(0) throw. Example: exit
     * code "00", country code "49", area code "30", trunk "1234" gives "0049301234".
     */
    private String getFullQualifiedTrunknumber(WireUnitBean wunit) {
        final NumberBlockBean numberBlockBean = wunit.getNumbers().get(0);
        if (numberBlockBean == null) {
            return "";
        }
        return numberBlockBean.getExitcode()
                + numberBlockBean.getCountrycode()
                + numberBlockBean.getLocalareacode()
                + numberBlockBean.getTrunkNumber();
    }

    /**
     * Same as the trunk number plus the range start, where a null start counts as "". Example:
     * "0049301234" plus "100" gives "0049301234100".
     */
    private String getFirstFullQualifiedExtension(WireUnitBean wunit) {
        final NumberBlockBean numberBlockBean = wunit.getNumbers().get(0);
        if (numberBlockBean == null) {
            return "";
        }
        String numberRangeStart;
        if(null != numberBlockBean.getNumbersFrom()) {
            numberRangeStart = numberBlockBean.getNumbersFrom();
        } else {
            numberRangeStart = "";
        }
        return numberBlockBean.getExitcode()
                + numberBlockBean.getCountrycode()
                + numberBlockBean.getLocalareacode()
                + numberBlockBean.getTrunkNumber()
                + numberRangeStart;
    }
}
