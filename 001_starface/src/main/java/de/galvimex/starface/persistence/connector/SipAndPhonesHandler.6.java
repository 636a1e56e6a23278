package de.galvimex.starface.persistence.connector;

import de.starface.bo.AsteriskBusinessObject;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.callhandling.CallhandlingComponent;
import de.galvimex.starface.config.phone.forms.PhoneListBean;
import de.galvimex.starface.persistence.databean.config.phone.PhoneConfigBean;
import de.galvimex.starface.persistence.databean.config.phone.PhoneDefaultBean;
import de.galvimex.starface.persistence.databean.config.phone.SipPhoneBean;
import de.galvimex.starface.phonesetup.autoprov.snom.SnomDectPhoneTypeIdMatcher;
import de.galvimex.starface.util.CATFormatter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;

/**
 * Database access for SIP phone defaults, sipaccounts and phone configs. Read methods log SQL
 * errors and return an empty, partial or null result instead of throwing.
 */
public class SipAndPhonesHandler extends DatabaseHandlerAbstract {

    @ComponentField
    CallhandlingComponent callhandlingComponent;
    @ComponentField
    AsteriskBusinessObject asteriskBusinessObject;

    // Snom DECT beans without IPUI are base stations; handsets that are online mark their base MAC as online
    private void aggregateSnomDectOnlineState(Map<String, Boolean> snomDectMac2OnlineState,
            List<PhoneListBean> snomDectBaseBeans, PhoneListBean phoneBean) {
        if (SnomDectPhoneTypeIdMatcher.isSnomDectType(phoneBean.getPhoneTypeId())) {
            // A blank IPUI (null, empty or whitespace) marks the bean as a base station rather
            // than a handset.
            if (StringUtils.isBlank(phoneBean.getIpui())) {
                snomDectBaseBeans.add(phoneBean);
            } else if (phoneBean.getOnline()) {
                // Only true is ever stored, and only for the first online handset per MAC, so a
                // missing key means no online handset was seen for that MAC. Offline handsets
                // never write false.
                snomDectMac2OnlineState.putIfAbsent(phoneBean.getMac(), true);
            }
        }
    }

    public boolean isPeerConnected(String sipName) {
        // The peer is looked up by channel name, with "SIP/" prefixed to the bare SIP name.
        return callhandlingComponent.getCallService().isPeerConnected("SIP/" + sipName);
    }

    private void addAssignedUser(ResultSet resultSet, PhoneListBean phoneBean) throws SQLException {
        String familyname = resultSet.getString("familyname");
        String firstname = resultSet.getString("firstname");
        int accountid = resultSet.getInt("accountid");
        // JDBC getInt returns 0 for SQL NULL, so rows without an account id add no user.
        if (accountid > 0) {
            phoneBean.addUser(familyname, firstname, accountid);
        }
    }

    /**
     * A sipaccount can appear in several result rows, one per assigned user. The first row creates
     * the bean and later rows only reuse it, so the phone columns are taken from the first row.
     */
    private PhoneListBean getOrCreatePhoneListBean(ResultSet resultSet, Map<Integer, PhoneListBean> sipAccountId2phone) throws SQLException {
        int sipaccountId = resultSet.getInt("sipaccountid");
        PhoneListBean phoneBean = sipAccountId2phone.get(sipaccountId);
        if (phoneBean == null) {
            phoneBean = createPhoneListBean(resultSet);
            sipAccountId2phone.put(sipaccountId, phoneBean);
        }
        return phoneBean;
    }

    /**
     * Fills the bean only from the columns of the current row. Users are added separately through
     * addAssignedUser.
     */
    private PhoneListBean createPhoneListBean(ResultSet resultSet)
            throws SQLException {
        PhoneListBean phoneBean = new PhoneListBean();
        phoneBean.setPhoneTypeId(resultSet.getInt("phonetypeid"));
        phoneBean.setId(resultSet.getInt("id"));
        phoneBean.setName(resultSet.getString("name"));
        phoneBean.setSipname(resultSet.getString("username"));
        phoneBean.setIp(resultSet.getString("host"));
        phoneBean.setServerAddress(resultSet.getString("serveraddress"));
        phoneBean.setIpui(resultSet.getString("ipui"));
        phoneBean.setMac(resultSet.getString("mac"));
        phoneBean.setFirmware(resultSet.getString("lastfirmware"));
        return phoneBean;
    }

    /**
     * LinkedHashMap keeps the ORDER BY id order. On SQLException the error is only logged, and
     * whatever was read so far is returned, possibly an empty map, never null.
     */
    public Map<Number, PhoneDefaultBean> getPhoneDefaults() {
        Map<Number, PhoneDefaultBean> ret = new LinkedHashMap<>();
        String sql = "SELECT id,name,editable,configxml FROM phonedefaultsip ORDER BY id";
        try (Connection con = getConnection();
           PreparedStatement stmt = con.prepareStatement(sql);
           ResultSet rs = stmt.executeQuery();) {
            while (rs.next()) {
                int id = rs.getInt("id");
                PhoneDefaultBean pdb = new PhoneDefaultBean();
                pdb.setId(id);
                pdb.setName(rs.getString("name"));
                pdb.setEditable(rs.getBoolean("editable"));
                // Every bean read from phonedefaultsip is flagged as SIP.
                pdb.setSip(true);
                pdb.setConfigXML(rs.getString("configxml"));
                ret.put(id, pdb);
            }
        } catch (SQLException e) {
            log.error("getPhoneDefaults", e);
        }
        return ret;
    }

    /**
     * Returns null when no row has this id or when the query fails.
     */
    public PhoneDefaultBean getPhoneDefault(int id) {
        String sql = "SELECT name,editable,configxml FROM phonedefaultsip WHERE id=?";
        PhoneDefaultBean pdb = null;
        try (Connection con = getConnection();
           PreparedStatement stmt = con.prepareStatement(sql);) {
            stmt.setInt(1, id);
            try (ResultSet rs = stmt.executeQuery();) {
                if (rs.next()) {
                    pdb = new PhoneDefaultBean();
                    pdb.setId(id);
                    pdb.setName(rs.getString("name"));
                    pdb.setEditable(rs.getBoolean("editable"));
                    pdb.setSip(true);
                    pdb.setConfigXML(rs.getString("configxml"));
                }
            }
        } catch (SQLException e) {
            log.error("getPhoneDefaults", e);
        }
        return pdb;
    }

    public int savePhoneDefaultSip(SipPhoneBean pb) {
        try (Connection con = getConnection()) {
            // Insert and id lookup share one transaction, so any failure rolls both back and the
            // method returns -1.
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            int ret;
            // The column list and the placeholder count must stay in step: 44 columns, 14 + 13 +
            // 17 placeholders, bound 1 to 44 below.
            String sql = "INSERT INTO phonedefaultsip (\"type\", host, dtmfmode, callerid, callgroup, pickupgroup, \"language\", deny, auth, md5secret, canreinvite, nat, disallow, insecure, "
                    + "trustrpid, progressinband, promiscredir, accountcode, amaflags, incominglimit, restrictcid, mailbox, \"template\", fromdomain, fromuser, mask, "
                    + "port, \"qualify\", defaultip,rtptimeout, rtpholdtimeout, allow, permit, name, transport, encryption, avpf, force_avp, dtlsenable, dtlsverify, dtlssetup, icesupport, directmedia, qualifyfreq"
                    + ") VALUES("
                    + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                    + "?,?,?,?,?,?,?,?,?,?,?,?,?,"
                    + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            try {
                try (PreparedStatement ps = con.prepareStatement(sql);) {
                    ps.setString(1, pb.getType());
                    ps.setString(2, pb.getHost());
                    ps.setString(3, pb.getDtmfmode());
                    ps.setString(4, pb.getCallerid());
                    ps.setString(5, pb.getCallgroup());
                    ps.setString(6, pb.getPickupgroup());
                    ps.setString(7, pb.getLanguage());
                    ps.setString(8, pb.getDeny());
                    ps.setString(9, pb.getAuth());
                    ps.setString(10, pb.getMd5secret());
                    ps.setString(11, pb.getCanreinvite());
                    ps.setString(12, pb.getNat());
                    ps.setString(13, pb.getDisallow());
                    ps.setString(14, pb.getInsecure());
                    ps.setString(15, pb.getTrustrpid());
                    ps.setString(16, pb.getProgressinband());
                    ps.setString(17, pb.getPromiscredir());
                    ps.setString(18, pb.getAccountcode());
                    ps.setString(19, pb.getAmaflags());
                    ps.setString(20, pb.getIncominglimit());
                    ps.setString(21, pb.getRestrictcid());
                    ps.setString(22, pb.getMailbox());
                    ps.setString(23, pb.getTemplate());
                    ps.setString(24, pb.getFromdomain());
                    ps.setString(25, pb.getFromuser());
                    ps.setString(26, pb.getMask());
                    ps.setString(27, pb.getPort());
                    ps.setString(28, pb.getQualify());
                    ps.setString(29, pb.getDefaultip());
                    ps.setString(30, pb.getRtptimeout());
                    ps.setString(31, pb.getRtpholdtimeout());
                    ps.setString(32, pb.getAllow());
                    ps.setString(33, pb.getPermit());
                    ps.setString(34, pb.getName());
                    ps.setString(35, pb.getTransport());
                    ps.setString(36, pb.getEncryption());
                    ps.setString(37, pb.getAvpf());
                    ps.setString(38, pb.getForce_avp());
                    ps.setString(39, pb.getDtlsenable());
                    ps.setString(40, pb.getDtlsverify());
                    ps.setString(41, pb.getDtlssetup());
                    ps.setString(42, pb.getIcesupport());
                    ps.setString(43, pb.getDirectmedia());
                    ps.setString(44, pb.getQualifyFreq());
                    ps.executeUpdate();
                }
                // currval returns the value this session last drew from the sequence. It must run
                // on the same connection, after the insert and before commit, or it fails or
                // yields another row's id.
                try (PreparedStatement ps = con.prepareStatement("SELECT currval('phonedefaultsip_id_seq')");) {
                    ResultSet rs = ps.executeQuery();
                    rs.next();
                    ret = rs.getInt(1);
                }
                // The id is copied into the bean only after commit, so the bean never carries the
                // id of a rolled-back row.
                con.commit();
                pb.setId(ret);
                return ret;
            } catch (Exception e) {
                // This catches runtime exceptions too. After rollback, control falls through to
                // return -1.
                rollback(con, e);
            }
        } catch (SQLException e) {
            log.error(e);
        }
        return -1;
    }

    /**
     * The default row and all sipaccounts derived from it are updated in one transaction. Either
     * both changes land or neither does.
     */
    public boolean updatePhoneDefaultSip(SipPhoneBean bean) {
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            try {
                updatePhoneDefaultSip(bean, con);
                // The accounts are rewritten from the same bean after the default row, inside the
                // same uncommitted transaction.
                updateSipaccounts(bean, con);
                con.commit();
                return true;
            } catch (Exception e) {
                rollback(con, e);
            }
        } catch (SQLException e) {
            log.error(e);
        }
        return false;
    }

    private void updatePhoneDefaultSip(SipPhoneBean spb, Connection con) throws SQLException {
        String sql = "UPDATE phonedefaultsip SET name=?, type=?, host=?, dtmfmode=?, callerid=?, callgroup=?, pickupgroup=?, "
                + "language=?, permit=?, deny=?, auth=?, md5secret=?, canreinvite=?, nat=?, disallow=?, allow=?, insecure=?, trustrpid=?, "
                + "progressinband=?, promiscredir=?, accountcode=?, amaflags=?, "
                + "incominglimit=? ,restrictcid=?, mailbox=?, template=?, fromdomain=?, fromuser=?, mask=?, port=?, \"qualify\"=?, defaultip=?, "
                + "rtptimeout=?, rtpholdtimeout=?, editable=?, transport=?, encryption=?, avpf=?, force_avp=?, dtlsenable=?, dtlsverify=?, dtlssetup=?, icesupport=?, "
                + "directmedia=?, usemd5secret=?, qualifyfreq=? "
                + "WHERE id=?";

        try (PreparedStatement s = con.prepareStatement(sql);) {
            s.setString(1, spb.getName());
            s.setString(2, spb.getType());
            s.setString(3, spb.getHost());
            s.setString(4, spb.getDtmfmode());
            s.setString(5, spb.getCallerid());
            s.setString(6, spb.getCallgroup());
            s.setString(7, spb.getPickupgroup());
            s.setString(8, spb.getLanguage());
            s.setString(9, spb.getPermit());
            s.setString(10, spb.getDeny());
            s.setString(11, spb.getAuth());
            s.setString(12, spb.getMd5secret());
            s.setString(13, spb.getCanreinvite());
            s.setString(14, spb.getNat());
            s.setString(15, spb.getDisallow());
            s.setString(16, spb.getAllow());
            s.setString(17, spb.getInsecure());
            s.setString(18, spb.getTrustrpid());
            s.setString(19, spb.getProgressinband());
            s.setString(20, spb.getPromiscredir());
            s.setString(21, spb.getAccountcode());
            s.setString(22, spb.getAmaflags());
            s.setString(23, spb.getIncominglimit());
            s.setString(24, spb.getRestrictcid());
            s.setString(25, spb.getMailbox());
            s.setString(26, spb.getTemplate());
            s.setString(27, spb.getFromdomain());
            s.setString(28, spb.getFromuser());
            s.setString(29, spb.getMask());
            s.setString(30, spb.getPort());
            s.setString(31, spb.getQualify());
            s.setString(32, spb.getDefaultip());
            s.setString(33, spb.getRtptimeout());
            s.setString(34, spb.getRtpholdtimeout());
            s.setBoolean(35, spb.isEditable());
            s.setString(36, spb.getTransport());
            s.setString(37, spb.getEncryption());
            s.setString(38, spb.getAvpf());
            s.setString(39, spb.getForce_avp());
            s.setString(40, spb.getDtlsenable());
            s.setString(41, spb.getDtlsverify());
            s.setString(42, spb.getDtlssetup());
            s.setString(43, spb.getIcesupport());
            s.setString(44, spb.getDirectmedia());
            s.setString(45, spb.getUsemd5secret());
            s.setString(46, spb.getQualifyFreq());
            s.setInt(47, spb.getId());
            s.executeUpdate();
        }
    }

    /**
     * Pushes the default's shared settings onto every sipaccount whose phoneconfig points at this
     * default id. Name, md5secret, editable and usemd5secret are left out of the SET list, so
     * per-account values of those columns survive.
     */
    private void updateSipaccounts(SipPhoneBean pb, Connection con) throws SQLException {
        String sql = "SELECT s.id FROM phoneconfig p JOIN sipaccount s ON p.id=s.phoneconfigid WHERE p.phoneid=?";
        List<Number> ids = new ArrayList<>();
        // get ids from sipaccount
        try (PreparedStatement s = con.prepareStatement(sql);) {
            s.setInt(1, pb.getId());
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                ids.add(rs.getInt(1));
            }
        }
        // wenn ids nicht unbedingt leer ist dann müssen alle Accounts neu geschrieben werden
        sql = "UPDATE sipaccount SET type=?, host=?, dtmfmode=?, callerid=?, callgroup=?, pickupgroup=?, language=?, deny=?, auth=?, canreinvite=?, "
                + "nat=?, disallow=?, insecure=?, trustrpid=?, progressinband=?, "
                + "promiscredir=?, accountcode=?, amaflags=?, incominglimit=?, restrictcid=?, mailbox=?, template=?, "
                + "fromdomain=?, fromuser=?, mask=?, port=?, \"qualify\"=?, "
                + "defaultip=?, rtptimeout=?, rtpholdtimeout=?, allow=?, permit=?, "
                + "transport=?, encryption=?, avpf=?, force_avp=?, dtlsenable=?, dtlsverify=?, dtlssetup=?, icesupport=?, directmedia=?, qualifyfreq=? WHERE id=?";
        try (PreparedStatement s = con.prepareStatement(sql)) {
            s.setString(1, pb.getType());
            s.setString(2, pb.getHost());
            s.setString(3, pb.getDtmfmode());
            s.setString(4, pb.getCallerid());
            s.setString(5, pb.getCallgroup());
            s.setString(6, pb.getPickupgroup());
            s.setString(7, pb.getLanguage());
            s.setString(8, pb.getDeny());
            s.setString(9, pb.getAuth());
            s.setString(10, pb.getCanreinvite());
            s.setString(11, pb.getNat());
            s.setString(12, pb.getDisallow());
            s.setString(13, pb.getInsecure());
            s.setString(14, pb.getTrustrpid());
            s.setString(15, pb.getProgressinband());
            s.setString(16, pb.getPromiscredir());
            s.setString(17, pb.getAccountcode());
            s.setString(18, pb.getAmaflags());
            s.setString(19, pb.getIncominglimit());
            s.setString(20, pb.getRestrictcid());
            s.setString(21, pb.getMailbox());
            s.setString(22, pb.getTemplate());
            s.setString(23, pb.getFromdomain());
            s.setString(24, pb.getFromuser());
            s.setString(25, pb.getMask());
            s.setString(26, pb.getPort());
            s.setString(27, pb.getQualify());
            s.setString(28, pb.getDefaultip());
            s.setString(29, pb.getRtptimeout());
            s.setString(30, pb.getRtpholdtimeout());
            s.setString(31, pb.getAllow());
            s.setString(32, pb.getPermit());
            s.setString(33, pb.getTransport());
            s.setString(34, pb.getEncryption());
            s.setString(35, pb.getAvpf());
            s.setString(36, pb.getForce_avp());
            s.setString(37, pb.getDtlsenable());
            s.setString(38, pb.getDtlsverify());
            s.setString(39, pb.getDtlssetup());
            s.setString(40, pb.getIcesupport());
            s.setString(41, pb.getDirectmedia());
            s.setString(42, pb.getQualifyFreq());
            // Parameters 1 to 42 are bound once and reused. Only the id in parameter 43 changes
            // per account. With no matching ids, nothing is updated.
            for (Number number : ids) {
                s.setInt(43, number.intValue());
                s.executeUpdate();
            }
        }
    }

    private void writePhoneConfig(PhoneConfigBean phoneConfig, Connection con) throws SQLException {
        // A negative id means not yet stored. Id 0 takes the update path.
        if (phoneConfig.getId() < 0) {
            insertPhoneConfig(phoneConfig, con);
        } else {
            updatePhoneConfig(phoneConfig, con);
        }
    }

    private void updatePhoneConfig(PhoneConfigBean b, Connection con) throws SQLException {
        String sql = "UPDATE phoneconfig SET phoneid=?,host=?,mac=?,serverAddress=?,username=?,password=?,modified=?, location=?, allowmultiuserlogin=? WHERE id=?";
        try (PreparedStatement stmt = con.prepareStatement(sql);) {
            stmt.setInt(1, b.getPhoneDefaultId());
            stmt.setString(2, b.getHost());
            // The MAC is stored in the form CATFormatter.formatMacPlain produces, in insert and
            // update alike.
            stmt.setString(3, CATFormatter.formatMacPlain(b.getMac()));
            stmt.setString(4, b.getServerAddress());
            // On update, a null username or password is stored as an empty string.
            stmt.setString(5, b.getPhoneUsername() == null ? "" : b.getPhoneUsername());
            stmt.setString(6, b.getPhonePassword() == null ? "" : b.getPhonePassword());
            // The modified column holds epoch milliseconds of this write.
            stmt.setLong(7, System.currentTimeMillis());
            stmt.setInt(8, b.getLocation());
            stmt.setBoolean(9, b.isAllowMultiUserLogin());
            stmt.setInt(10, b.getId());
            stmt.executeUpdate();
        }
    }

    private void insertPhoneConfig(PhoneConfigBean b, Connection con) throws SQLException {
        String sql = "INSERT INTO phoneconfig (phoneid,host,mac,serverAddress,username,password,modified,location,allowmultiuserlogin) VALUES(?,?,?,?,?,?,?,?,?)";
        try (PreparedStatement stmt = con.prepareStatement(sql);) {
            stmt.setInt(1, b.getPhoneDefaultId());
            stmt.setString(2, b.getHost());
            stmt.setString(3, CATFormatter.formatMacPlain(b.getMac()));
            stmt.setString(4, b.getServerAddress());
            stmt.setString(5, b.getPhoneUsername());
            stmt.setString(6, b.getPhonePassword());
            stmt.setLong(7, System.currentTimeMillis());
            stmt.setInt(8, b.getLocation());
            stmt.setBoolean(9, b.isAllowMultiUserLogin());
            stmt.executeUpdate();
        }

        // The generated id is read back on the same connection as the insert. If no row comes
        // back, the id stays -1, so a later writePhoneConfig would take the insert path again.
        try (PreparedStatement stmt = con.prepareStatement("SELECT currval('phoneconfig_id_seq')");
            ResultSet rs = stmt.executeQuery();) {
            if (rs.next()) {
                b.setId(rs.getInt(1));
            } else {
                b.setId(-1);
            }
        }

    }

    /**
     * A positive sipaccountid selects update. Zero or negative inserts a new account.
     */
    private int writeSip(SipPhoneBean bean, Connection con) throws SQLException {
        if (bean.getSipaccountid() > 0) {
            return updateSip(bean, con);
        } else {
            return insertSip(bean, con);
        }
    }

    /**
     * No transaction is opened here. The SIP config is regenerated and reloaded only after the
     * write succeeded. On SQLException the reload is skipped, and the error is logged, not
     * rethrown.
     */
    public void writeSipAccount(SipPhoneBean bean) {
        try (Connection con = getConnection()) {
            writeSip(bean, con);
            asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(bean.getUsername(), false);
        } catch (SQLException e) {
            log.error("Could not save sipaccount {}", bean.getUsername(), e);
        }
    }

}
