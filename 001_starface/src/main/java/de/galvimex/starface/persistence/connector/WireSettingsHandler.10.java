package de.galvimex.starface.persistence.connector;

import de.starface.core.asterisk.config.sipconf.SipProxyCache;
import de.starface.core.component.annotation.ComponentField;
import de.starface.db.api.persistors.telephonenumber.TelephonenumbersignallingPersistor;
import de.starface.domainobjects.Telephonenumbersignalling;
import de.galvimex.starface.helpers.network.NetworkConfigurationComponent;
import de.galvimex.starface.persistence.connector.federation.FederationHandler;
import de.galvimex.starface.persistence.databean.config.line.ProviderBean;
import de.galvimex.starface.persistence.databean.core.NumberBlockBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes SIP accounts, phone numbers and number blocks with plain JDBC. Methods that take a
 * Connection leave committing to the caller. The others open their own connection and log failures
 * instead of throwing.
 */
public class WireSettingsHandler extends DatabaseHandlerAbstract {

    @ComponentField
    FederationHandler federationHandler;

    @ComponentField
    private TelephonenumbersignallingPersistor telephonenumbersignallingPersistor;

    @ComponentField
    private SipProxyCache sipProxyCache;

    /**
     * Messages from this class are logged under the NetworkConfigurationComponent logger name.
     */
    static final Logger log = LogManager.getLogger(NetworkConfigurationComponent.class);

	/*
     * sipaccount
	 */

    private int saveProviderSipAccount(ProviderBean provider, String wirename, boolean ngnProvider, String outboundproxyOverwrite, Connection con) throws SQLException {
        // Single quotes are doubled even though every value is bound as a parameter, so the stored
        // text keeps the doubling: "o'x" is written as "o''x". The lookup at the end binds the
        // same transformed username and password, so any change here must be applied to both the
        // insert and the lookup.
        String username = StringUtils.replace(provider.getUserName(), "'", "''");
        String password = StringUtils.replace(provider.getUserPassword(), "'", "''");
        wirename = StringUtils.replace(wirename, "'", "''");

        // A null or empty user name becomes the quote-doubled wire name. The cache is cleared
        // afterwards, so it is keyed by the name that is actually stored.
        if (StringUtils.isEmpty(username)) {
            username = wirename;
        }

        // The null check lets this run when no proxy cache component is injected.
        if (null != sipProxyCache) {
            sipProxyCache.clearCacheOfProviderIdentifier(username);
        }

        int id = 0;

        String type = "";
        String host = "";
        String dtmfmode = "";
        String permit = "";
        String deny = "";
        // A null custom auth becomes "" and is quote-doubled like the other values.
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

        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, provider.getProviderId());
            try (ResultSet rs = stmt.executeQuery()) {
                // With no sipprovider row, every field stays "" and writeresolvedhost stays true.
                // Each column read can replace "" with null.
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
            // This runs after the quote doubling, so a password a'\b is stored as a''\\b.
            password = password.replace("\\", "\\\\");
        }
        // A blank override keeps the proxy read from sipprovider.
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
            // NGN providers get disableexternip "yes" and all others get "no".
            stmt.setString(32, ngnProvider ? "yes" : "no"); // disableexternip
            stmt.setString(33, transport);
            stmt.setString(34, encryption);
            stmt.setBoolean(35, writeresolvedhost);
            stmt.executeUpdate();
        }

        // now determine the id of inserted entry
        sql = "SELECT max(id) as maxid FROM sipaccount WHERE username=? AND secret=?";

        // The new row is found by matching the quote- and backslash-doubled username and secret,
        // and the largest id among those rows is taken. If no row matches, max() still returns one
        // row holding NULL, which getInt reads as 0.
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
            // The new sip account id is stored in the NGN settings. The route is copied only when
            // the provider settings carry one; otherwise the existing route is kept. The update
            // uses the caller's connection, so it shares its transaction.
            provider.getNgnAccountSettings().setSipAccountId(id);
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
        // nextval consumes a value whether or not it is used later. A return value of 0 means the
        // query failed.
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
        // Same rule as getNextPhoneNumberId: 0 signals failure.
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

    public boolean deleteRemoteNumberAndAssignments(String number) {
        if (isNumberRemoteNumber(number)) {
            // The site UUID is resolved before the number is deleted. Non-remote numbers are left
            // untouched and the method returns false.
            String siteUUID = federationHandler.getSiteUUIDByExtention(number);
            Set<Integer> numberSet = new HashSet<>();
            int numberId = getPhoneNumberIdForExtention(number);
            numberSet.add(numberId);
            federationHandler.deletePhoneNumberOfAccountAndAssignment(numberSet, siteUUID);
            return true;
        }
        return false;
    }

    public void savePhoneNumber(PhoneNumberBeanLite pBean, int lineconfigurationId, int numberBlockId) {
        // The update branch is taken only when the number, the line configuration and the id all
        // match. Any mismatch falls through to an insert that uses the bean's id.
        String sql = "SELECT id FROM telephonenumber WHERE extention=? AND lineconfigurationid=? AND id=?";
        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setString(1, pBean.getPhoneNumber());
            pstmt.setInt(2, lineconfigurationId);
            pstmt.setInt(3, pBean.getId());

            ResultSet rs = pstmt.executeQuery();
            if (rs.next()) {
                int foundId = rs.getInt("id");
                // Update
                sql = "UPDATE telephonenumber SET telephonenumbertypeid = ?, name = ?, numberblockid = ? WHERE id = ?";
                try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {
                    pstmt2.setInt(1, pBean.getType().getDbId());
                    pstmt2.setString(2, pBean.getName());

                    // A block id of 1 is always written as NULL. updatePhoneNumber and the insert
                    // branch below follow the same rule.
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
            // Errors are logged and swallowed, so the caller cannot tell whether the number was
            // written.
            log.error("savePhoneNumber", e);
        }
    }

    /**
     * saves the given NumberBlockBean in one transaction
     */
    public void saveNumberBlock(NumberBlockBean nBean, int lineconfigurationId, boolean sendReloadEvent) {
        try (Connection con = getConnection()) {
            // The block is saved as one unit. Any exception rolls it back.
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
        // The reload is sent even when the save was rolled back.
        if (sendReloadEvent) {
            sendReloadNumbers();
        }
    }

    /**
     * This method does not commit. The caller owns the connection and its transaction.
     */
    public void saveNumberBlockImpl(NumberBlockBean nBean, int lineconfigurationId, Connection con) throws SQLException {
        String sql = "SELECT id FROM numberblocks WHERE id = ?";

        try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, nBean.getId());
            ResultSet rs = pstmt.executeQuery();

            // Update
            if (rs.next()) {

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

        // Lines and numbers are reloaded even if the update failed.
        sendReloadLines();
        sendReloadNumbers();
    }

    public Set<Integer> deletePhoneNumber(PhoneNumberBeanLite pBean) {
        Set<Integer> affectedAccountIds = null;
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                affectedAccountIds = deletePhoneNumberByIdImpl(pBean.getId(), con);
                con.commit();
                // Signalling removal runs after the commit. If it throws, the rollback below
                // cannot undo the deleted number.
                removePhoneNumberSignalling(pBean.getId());
            } catch (Exception e) {
                rollback(con, e);
            }
        } catch (SQLException e) {
            log.error(e);
        }
        // null, not an empty set, tells the caller that the delete failed.
        return affectedAccountIds;
    }

    private void removePhoneNumberSignallings(Set<Integer> phoneNumberIds) {
        for (Integer phoneNumberId : phoneNumberIds) {
            removePhoneNumberSignalling(phoneNumberId);
        }
    }

    /**
     * Every signalling entry is scanned, and each one matching the number id is removed with its
     * own call.
     */
    private void removePhoneNumberSignalling(int phoneNumeberId) {
        for (Telephonenumbersignalling telephonenumbersignalling : telephonenumbersignallingPersistor.getAllTelephonenumbersignallings()) {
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
        Set<Integer> affectedAccountIds = new HashSet<>();
        // Only numbers with type id 6 qualify. The replacement must share both the line
        // configuration and the number block of the deleted number. A NULL numberblockid matches
        // nothing in the IN clause, so a number without a block never gets a replacement.
        String otherAnalogNumbersForThisLine = "SELECT tn.id FROM telephonenumber tn WHERE lineconfigurationid IN " +
                "(SELECT lineconfigurationid from telephonenumber where id = ? AND telephonenumbertypeid = 6 ) " +
                "AND numberblockid in (select numberblockid from telephonenumber where id = ?) AND NOT id = ? order by id desc";

        try (PreparedStatement otherNumbers = con.prepareStatement(otherAnalogNumbersForThisLine)) {
            otherNumbers.setInt(1, phoneNumberId);
            otherNumbers.setInt(2, phoneNumberId);
            otherNumbers.setInt(3, phoneNumberId);
            try (ResultSet rs = otherNumbers.executeQuery()) {
                // Only the highest remaining id is tried. If that number is already mapped to a
                // card, the mapping is not moved and no other candidate is checked.
                if (rs.next()) {
                    /* anlog line and other numbers found - lets select one */
                    int newNumberId = rs.getInt(1);

                    /* check if the new number is in use yet */
                    String check = "SELECT 1 FROM telephone2isdncard where telephonenumberid = ?";
                    try (PreparedStatement checkstmt = con.prepareStatement(check)) {
                        checkstmt.setInt(1, newNumberId);
                        try (ResultSet rs2 = checkstmt.executeQuery()) {
                            if (!rs2.next()) {
                                /* the number is free to use - lets update the mapping */
                                String updateLineToNumberAllocation = "UPDATE telephone2isdncard SET telephonenumberid = ? WHERE telephonenumberid = ?";
                                // This runs before the delete below, so the card mapping is moved
                                // off the old number while that number still exists.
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
            try (PreparedStatement affectedIds = con.prepareStatement(getAffectedAccountIds)) {
                affectedIds.setInt(1, phoneNumberId);
                try (ResultSet rs3 = affectedIds.executeQuery()) {
                    // Only the first mapping row is read. A NULL or non-positive account id reads
                    // as 0 or less and is skipped.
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
        // Unlike updateNumberBlock, this sends no reload event.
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
        String sql = "SELECT tel.id as telephoneid,tel.telephone FROM telephone tel LEFT JOIN telephone2isdncard t2isdn ON tel.id=t2isdn.telephoneid WHERE t2isdn.telephonenumberid = ?";

        // get existing trunk configuration
        int telephoneid = 0;
        String telephone = null;
        String newTelephone;

        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, phoneNumber.getId());
            ResultSet rs = pstmt.executeQuery();
            // The WHERE on t2isdn turns the left join into an inner match. With several rows the
            // last one wins. With none, telephoneid stays 0 and the update targets id 0.
            while (rs.next()) {
                telephoneid = rs.getInt("telephoneid");
                telephone = rs.getString("telephone");
            }
            newTelephone = "";

            // correct local number
            if (null != telephone) {
                // Everything up to and including the last '/' is kept, and the rest is replaced
                // with the new number. For example, "a/b/123" with number 456 becomes "a/b/456".
                // With no '/', lastIndexOf gives -1 and the result is only the number.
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

        // This runs on its own connection even if the telephone update failed, so the two writes
        // are not one transaction.
        updatePhoneNumber(phoneNumber, lineConfigurationId, numberBlockId);
    }



}
