package de.galvimex.starface.persistence.connector;
import de.starface.core.asterisk.config.helpers.EncryptionCapablePhoneManufacturer;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.security.EncryptionComponent;
import de.galvimex.starface.config.phone.forms.PhoneListBean;
import de.galvimex.starface.persistence.databean.config.phone.PhoneConfigBean;
import de.galvimex.starface.persistence.databean.config.phone.SipPhoneBean;
import de.galvimex.starface.persistence.hibernate.doorline.DoorlineBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class SipAndPhonesHandler extends DatabaseHandlerAbstract {

  @ComponentField
  EncryptionComponent encryptionComponent;

  /**
   * Returns null if no doorline has this id, if its sipaccount row is missing (inner join), or on
   * any error.
   */
  public DoorlineBean getDoorlineBean(int id) {
    String sql = "SELECT d.id, d.sipaccountid, d.cameraurl, d.dtmf, d.refreshrate, d.xsize, d.ysize, s.username as sipname FROM doorline d JOIN sipaccount s ON d.sipaccountid = s.id WHERE d.id = ?";
    try (Connection con = getConnection();
         PreparedStatement ps = con.prepareStatement(sql)) {
      ps.setInt(1, id);
      ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        DoorlineBean dl = new DoorlineBean();
        dl.setId(rs.getInt("id"));
        dl.setSipaccountid(rs.getInt("sipaccountid"));
        dl.setCameraurl(rs.getString("cameraurl"));
        dl.setDtmf(rs.getString("dtmf"));
        dl.setRefreshrate(rs.getInt("refreshrate"));
        dl.setYsize(rs.getInt("ysize"));
        dl.setXsize(rs.getInt("xsize"));
        dl.setSipname(rs.getString("sipname"));
        return dl;
      }
    } catch (Exception ex) {
      log.error("Could not get entry by DoorlineBean id: {}", id, ex);
    }
    return null;
  }

  public PhoneConfigBean getFirstPhoneConfigForAccountAndPhoneDefaultSipId(int accountId, int phoneDefaultSipId) {
    String sql = "SELECT phoneconfig.id AS id,  sipaccount.username AS accountUsername, sipaccount.secret AS accountPassword, phoneconfig.host AS host, phoneconfig.lastfirmware AS lastfirmware, phoneconfig.lastprovisioning AS lastprovisioning, phoneconfig.location AS location, phoneconfig.mac AS mac, phoneconfig.modified AS modified, phoneconfig.password AS phonePassword, phoneconfig.username AS phoneUsername, phoneconfig.serveraddress AS serveraddress, sipaccount.id AS sipAccountId, sipaccount.position AS position, telephone.id as telephoneId, sipaccount.ipui as ipui "
            + "FROM "
            //Telefon-IDs des Accounts
            + "(SELECT DISTINCT(telephoneid) FROM telephonenumber2telephone AS tn2t WHERE tn2t.useraccountid=? ) AS telefonIds4Acc "
            //Linksäussere Verbindung mit der Telefonentabelle
            + "LEFT OUTER JOIN telephone On telephone.id = telefonIds4Acc.telephoneid "
            //Passende SIP-Accounts zu den SIP/... Telefonen
            + "INNER JOIN sipaccount ON telephone.telephone like 'SIP/' || sipaccount.username "
            + "INNER JOIN phoneconfig on sipaccount.phoneconfigid = phoneconfig.id "
            + "WHERE phoneconfig.phoneid=?;";
    // There is no ORDER BY, so "first" means whichever matching row the database returns first.
    try (Connection con = getConnection();
        PreparedStatement ps = con.prepareStatement(sql);) {
      ps.setInt(1, accountId);
      ps.setInt(2, phoneDefaultSipId);
      ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        PhoneConfigBean pcb = new PhoneConfigBean();
        pcb.setId(rs.getInt("id"));
        // The SIP account secret is stored encrypted and decrypted here. The phone password is
        // passed on as stored.
        pcb.setAccountPassword(encryptionComponent.decryptAes(rs.getString("accountPassword")));
        pcb.setAccountUsername(rs.getString("accountUsername"));
        pcb.setHost(rs.getString("host"));
        pcb.setLastfirmware(rs.getString("lastfirmware"));
        // Timestamp.valueOf needs "yyyy-mm-dd hh:mm:ss[.f]". A null or differently formatted value
        // throws IllegalArgumentException, which the catch below turns into a null result.
        pcb.setLastprovisioning(Timestamp.valueOf(rs.getString("lastprovisioning")));
        pcb.setLocation(rs.getInt("location"));
        pcb.setMac(rs.getString("mac"));
        pcb.setModified(rs.getLong("modified"));
        // Taken from the argument, which equals phoneconfig.phoneid through the WHERE clause.
        pcb.setPhoneDefaultId(phoneDefaultSipId);
        pcb.setPhonePassword(rs.getString("phonePassword"));
        pcb.setPhoneUsername(rs.getString("phoneUsername"));
        pcb.setServerAddress(rs.getString("serveraddress"));
        pcb.setSipAccountId(rs.getInt("sipAccountId"));
        pcb.setPosition(rs.getInt("position"));
        pcb.setIpui(rs.getString("ipui"));
        return pcb;
      }
    } catch (Exception ex) {
      log.error("Could not get PhoneConfigBeans for Account with id {} where the phoneDefaultSipId matches: {}", accountId, phoneDefaultSipId, ex);
    }
    return null;
  }

  /**
   * Returns the peer name taken from the register string, if it belongs to a SIP account
   * of a push client phone type.
   *
   * @param registerString contains the peer as {@code <sips:peer@...} or {@code <sip:peer@...}
   *
   * @return The peer name, or {@code null}, if the peer is not a registered push client.
   */
  public String getPeerNameIfRegisteredPushClient(String registerString) {
    String peerName = null;
    // substringBetween takes the text after the first "<sips:" up to the next "@", so
    // "<sips:1001@host>" gives "1001". "<sips:" is tried first, so it wins when both prefixes
    // occur. If no "@" follows the prefix, peerName stays null and no query runs.
    if (StringUtils.contains(registerString, "<sips:") && StringUtils.contains(registerString, "@")) {
      peerName = StringUtils.substringBetween(registerString, "<sips:", "@");
    } else if (StringUtils.contains(registerString, "<sip:") && StringUtils.contains(registerString, "@")) {
      peerName = StringUtils.substringBetween(registerString, "<sip:", "@");
    }
    if (null != peerName) {
      // Only phone types with phonedefaultsip id 132 or 133 count, and the username must match
      // exactly.
      String sql = "SELECT sa.username FROM sipaccount sa JOIN phoneconfig pc ON sa.phoneconfigid=pc.id JOIN phonedefaultsip pds ON pc.phoneid=pds.id WHERE (pds.id=132 OR pds.id=133) AND sa.username=?";
      try (Connection con = getConnection();
          PreparedStatement ps = con.prepareStatement(sql);) {
        ps.setString(1, peerName);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          return peerName;
        }
      } catch (final Exception e) {
        log.error("getPeerNameIfRegisteredIPhoneClient", e);
      }
    }
    return null;
  }

  /**
   * On an error an empty list is returned, the same as for a user without phones.
   */
  public List<Integer> getUsersPhoneIds(int accountId) {
    try (Connection con = getConnection()) {
      return getUsersPhoneIds(accountId, con);
    } catch (SQLException e) {
      log.error("Error while determining all phones of user {}", accountId, e);
      return new ArrayList<>();
    }

  }

  /**
   * The caller owns the connection, and it is not closed here. SQL errors propagate. Telephone id
   * 0 is excluded from the result.
   */
  public List<Integer> getUsersPhoneIds(int accountId, Connection con) throws SQLException {
    List<Integer> phoneIds = new ArrayList<>();
    String sql = "SELECT DISTINCT telephoneid FROM telephonenumber2telephone WHERE useraccountId = ? AND telephoneid != 0";
    try (PreparedStatement ps = con.prepareStatement(sql)) {
      ps.setInt(1, accountId);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        phoneIds.add(rs.getInt(1));
      }
    }
    return phoneIds;
  }

  /**
   * Runs one query per telephone id on a shared connection. A failure for one id is logged in the
   * helper and skipped, and the other ids still count. An empty collection gives an empty set.
   */
  public Set<Integer> getUserAccountId4TelephoneIds(Collection<Integer> telephoneIds) {
    Set<Integer> accountIds = new HashSet<>();
    try (Connection con = getConnection()) {
      for (int telephoneId : telephoneIds) {
        accountIds.addAll(getUserAccountId4TelephoneIdImpl(telephoneId, con));
      }
    } catch (SQLException e) {
      log.error("could not get accountIds assigned to telephones", e);
    }
    return accountIds;
  }

  private Set<Integer> getUserAccountId4TelephoneIdImpl(int telephoneId, Connection con) {
    String sql = "SELECT DISTINCT useraccountId FROM telephonenumber2telephone WHERE telephoneid=?";
    Set<Integer> accountIds = new HashSet<>();
    try (PreparedStatement ps = con.prepareStatement(sql)) {
      ps.setInt(1, telephoneId);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          accountIds.add(rs.getInt("useraccountId"));
        }
      }
    } catch (SQLException e) {
      log.error("Could not get accountIds assigned to telephone with id: {}", telephoneId, e);
    }
    return accountIds;

  }

  /**
   * Statement errors are logged with the number id and connection errors separately. Both leave
   * the set empty.
   */
  public Set<Integer> getUserAccountId4TelephoneNumberId(int telephoneNumberId) {
    Set<Integer> accountIds = new HashSet<>();
    try (Connection con = getConnection()) {
      String sql = "SELECT DISTINCT useraccountId FROM telephonenumber2telephone WHERE telephonenumberid=?";
      try (PreparedStatement ps = con.prepareStatement(sql)) {
        ps.setInt(1, telephoneNumberId);
        try (ResultSet rs = ps.executeQuery()) {
          while (rs.next()) {
            accountIds.add(rs.getInt("useraccountId"));
          }
        }
      } catch (SQLException e) {
        log.error("Could not get accountIds assigned to telephoneNumber with id: {}", telephoneNumberId, e);
      }
    } catch (SQLException e) {
      log.error("could not get accountIds assigned to telephoneNumber", e);
    }
    return accountIds;
  }

  /**
   * Gets a List of phonedefaultsip ids for the given manufacturer, where encryption capable is true.
   *
   * @param manufacturer
   *          the manufacturer of the phones
   * @return list of phonedefaultsip ids
   */
  private List<Integer> getPhoneDefaultSipIDsForEncryptionCapableDevices(EncryptionCapablePhoneManufacturer manufacturer) {
    // The enum name, upper-cased, must equal the manufacturer column. encryptioncapable is
    // compared with the string 'true'.
    final String sql = "SELECT id FROM phonedefaultsip WHERE encryptioncapable = 'true' AND manufacturer = ?";
    List<Integer> ids = new ArrayList<>();
    try (Connection con = getConnection();
        PreparedStatement ps = con.prepareStatement(sql)) {
      ps.setString(1, manufacturer.name().toUpperCase());
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        ids.add(rs.getInt("id"));
      }
    } catch (Exception ex) {
      log.error("Could not get phonedefaultsip for encryption-capable {} devices ", manufacturer.name().toUpperCase(), ex);
    }
    return ids;
  }

  public List<PhoneListBean> getEncryptionCapablePhones(EncryptionCapablePhoneManufacturer manufacturer) {
    final List<PhoneListBean> phoneList = new ArrayList<>();
    // Phones whose lastprovisioning falls on 1970-01-01 are left out. DISTINCT covers sa.username
    // too, so a phoneconfig with two SIP accounts yields two beans.
    final String sql = "SELECT DISTINCT pc.id,  pc.lastfirmware, pd.name, pd.id as phonetypeid, sa.username, pc.host, pc.mac, pc.serveraddress, sa.ipui "
            + "FROM phoneconfig pc "
            + "LEFT JOIN phonedefaultsip pd ON pc.phoneid=pd.id "
            + "JOIN sipaccount sa ON pc.id=sa.phoneconfigid "
            + "WHERE encryptioncapable = 'true' "
            + "AND manufacturer = ? "
            + "AND (NOT DATE(pc.lastprovisioning) = '1970-01-01 00:00:00')";

    try (Connection con = getConnection();
        PreparedStatement stmt = con.prepareStatement(sql);) {
      stmt.setString(1, manufacturer.name().toUpperCase());
      try (ResultSet resultSet = stmt.executeQuery();) {
        while (resultSet.next()) {
          final PhoneListBean phoneBean = createPhoneListBean(resultSet);
          phoneList.add(phoneBean);
        }
      }
    } catch (SQLException e) {
      log.error("Unable to execute SQL query; Getting TLS supported Phones from phoneconfig", e);
    }
    return phoneList;
  }

  /**
   * Sets encryption and the TLS transport on or off for the given SIP-phones.
   *
   * @param phonesForEnableEncryption List of phones, for which encryption should be set.
   * @param enableEncryption whether encryption is switched on or off
   */
  public void setEncryptionForPhones(final List<PhoneListBean> phonesForEnableEncryption, boolean enableEncryption) {
    // All SIP beans are loaded before the connection is opened.
    final List<SipPhoneBean> sipBeans = new ArrayList<>();
    for (PhoneListBean bean : phonesForEnableEncryption) {
      sipBeans.add(getPhoneSip(bean.getSipname()));
    }
    // An exception stops the loop, so the remaining phones keep their old settings. It is logged,
    // not thrown.
    try (Connection con = getConnection()) {
      if (enableEncryption) {
        for (SipPhoneBean sipBean : sipBeans) {
          // TLS is added next to UDP. Switching off leaves UDP only.
          sipBean.setTransport("tls,udp");
          sipBean.setEncryption("yes");
          writeSip(sipBean, con);
        }
      } else {
        for (SipPhoneBean sipBean : sipBeans) {
          sipBean.setTransport("udp");
          sipBean.setEncryption("no");
          writeSip(sipBean, con);
        }
      }
    } catch (final Exception e) {
      log.error("Error while setting encryption to {} in table sipaccount", enableEncryption, e);
    }
  }

  /**
   * Gets all sip-accounts, which are assigned to phones of the given manufacturer.
   *
   * @param manufacturer matched against the phone type's configxml
   * @return list of sipaccount-ids
   */
  public List<Integer> getSipaccountIdsByManufacturer(String manufacturer) {
    final List<Integer> sipAccountIds = new ArrayList<>();
    final String sql = "SELECT sa.id "
        + "FROM phoneconfig pc "
        + "LEFT JOIN phonedefaultsip pd ON pc.phoneid=pd.id "
        + "JOIN sipaccount sa ON pc.id=sa.phoneconfigid "
        + "WHERE pd.configxml ilike ?";
    try (Connection con = getConnection();
        PreparedStatement pstmt = con.prepareStatement(sql)) {
      // Case-insensitive substring match: "abc" matches a configxml containing "ABC". An empty
      // manufacturer matches every non-null configxml.
      pstmt.setString(1, "%" + manufacturer + "%");
      try (ResultSet rs = pstmt.executeQuery()) {
        while (rs.next()) {
          sipAccountIds.add(rs.getInt(1));
        }
      }
    } catch (SQLException e) {
      // On an error, whatever ids were collected so far are returned.
      e.printStackTrace();
    }
    return sipAccountIds;
  }

  /**
   * Gets all configured phones of the given manufacturer.
   */
  public List<PhoneListBean> getConfiguredPhonesByManufacturer(String manufacturer) {
    final List<PhoneListBean> phoneList = new ArrayList<>();
    final String sql = "SELECT DISTINCT pc.id,  pc.lastfirmware, pd.name, pd.id as phonetypeid, sa.username, pc.host, pc.mac, pc.serveraddress, sa.ipui "
        + "FROM phoneconfig pc "
        + "LEFT JOIN phonedefaultsip pd ON pc.phoneid=pd.id "
        + "JOIN sipaccount sa ON pc.id=sa.phoneconfigid "
        + "WHERE pd.configxml ilike ?";

    try (Connection con = getConnection();
        PreparedStatement pstmt = con.prepareStatement(sql);) {
      // Same matching rule as getSipaccountIdsByManufacturer, and one bean per SIP account row.
      pstmt.setString(1, "%" + manufacturer + "%");
      ResultSet resultSet = pstmt.executeQuery();
      while (resultSet.next()) {
        final PhoneListBean phoneBean = createPhoneListBean(resultSet);
        phoneList.add(phoneBean);
      }
    } catch (SQLException e) {
      log.error("Unable to execute SQL query", e);
    }
    return phoneList;
  }

  /**
   * Refreshes all entries of table sipaccount with data from the respective entries in the sipprovider table.
   */
  public void rewriteSipAccountValuesFromSipproviderValues() {
    try (Connection con = getConnection();) {
      //Collect the sipaccount ids per provider id
      Map<Integer, List<Integer>> providerToSipaccounts = new HashMap<Integer, List<Integer>>();

      String sqlProviderConfigs = "SELECT providerid,sipaccountid from providerconfig";
      try (PreparedStatement pstmtProviderToSipaccounts = con.prepareStatement(sqlProviderConfigs);) {
        ResultSet resultSetProviderToSipaccounts = pstmtProviderToSipaccounts.executeQuery();
        while (resultSetProviderToSipaccounts.next()) {
          Integer providerId = resultSetProviderToSipaccounts.getInt("providerid");
          Integer sipaccount = resultSetProviderToSipaccounts.getInt("sipaccountid");

          // A sipaccount listed under two providers is updated once per provider, and the provider
          // visited last in HashMap order wins.
          List<Integer> sipaccounts = providerToSipaccounts.computeIfAbsent(providerId, k -> new ArrayList<Integer>());
          sipaccounts.add(sipaccount);
        }
      }
      // Copy the sipprovider values to the sipaccount rows
      StringBuilder sqlBuilder = new StringBuilder();
      sqlBuilder.append("UPDATE sipaccount SET ");
      final Iterator<String> iterator = Arrays.asList("type", "host", "dtmfmode", "callerid", "callgroup", "pickupgroup", "language", "permit", "deny", "authmode", "md5secret", "canreinvite", "nat",
          "disallow", "allow", "insecure", "trustrpid", "progressinband", "accountcode", "mailbox", "fromdomain", "fromuser", "mask", "port", "qualify", "defaultip", "rtptimeout", "rtpholdtimeout",
          "phonenumbertype", "formatoutgoing", "formatincoming", "outboundproxy").iterator();
      while (iterator.hasNext()) {
        String field = iterator.next();
        // Joins "field=s.field" pairs with a comma only between them, giving
        // "type=s.type,host=s.host,...,outboundproxy=s.outboundproxy" with no trailing comma
        // before FROM.
        sqlBuilder.append(field).append("=s.").append(field);
        if (iterator.hasNext()) {
          sqlBuilder.append(",");
        }
      }
      // UPDATE ... FROM is PostgreSQL syntax. Parameter 1 is the sipaccount id and parameter 2 the
      // sipprovider id the values are copied from.
      sqlBuilder.append(" FROM sipprovider s WHERE sipaccount.id=? AND s.id=?");
      //Go through all the entries of the maps:
      try (PreparedStatement update = con.prepareStatement(sqlBuilder.toString())) {
        for (Map.Entry<Integer, List<Integer>> entry : providerToSipaccounts.entrySet()) {
          for (Integer sipaccountId : entry.getValue()) {
            update.setInt(1, sipaccountId);
            update.setInt(2, entry.getKey());
            update.executeUpdate();
          }
        }
      }
    } catch (final Exception e) {
      log.error("Cannot refresh sipaccount", e);
    }
  }

  public Pair<Set<String>, Set<String>> getFederationAndGatewayHosts() {
    Set<String> federations = new HashSet<>();
    Set<String> gateways = new HashSet<>();

    try (Connection con = getConnection();) {
      //Prepare SQL-Queries
      String sqlGetHostIps = "SELECT sa.host,pc.providertype FROM providerconfig pc join sipaccount sa on sa.id=pc.sipaccountid WHERE host!='localhost' AND secret='' AND md5secret='' AND authmode='ip'";
      try (PreparedStatement pstmtGetHostIps = con.prepareStatement(sqlGetHostIps)) {
        ResultSet resultSetGetHostIps = pstmtGetHostIps.executeQuery();
        while (resultSetGetHostIps.next()) {
          // Any providertype other than exactly FEDERATION, null included, is counted as a
          // gateway.
          if (WireSettingsHandler.ProviderType.FEDERATION.name().equals(resultSetGetHostIps.getString("providertype"))) {
            federations.add(resultSetGetHostIps.getString("host"));
          } else {
            gateways.add(resultSetGetHostIps.getString("host"));
          }
        }
      }
    } catch (Exception e) {
      log.error("getFederationAndGatewayHosts: ", e);
    }
    // On an error, both sets hold whatever was read before it.
    return Pair.of(federations, gateways);
  }

  /**
   * Returns a list of {@link PhoneConfigBean} contained in the phoneconfig table for {@code phoneId}.
   *
   * @param phoneId
   *          for which the list of {@link PhoneConfigBean} is returned
   * @return a list of {@link PhoneConfigBean}
   */
  public List<PhoneConfigBean> getPhoneConfigBeansForPhoneId(int phoneId) {
    List<PhoneConfigBean> list = new ArrayList<>();
    // The "SIP/" prefix is stripped so the telephone value compares by exact equality with the SIP
    // username.
    String sql = "SELECT distinct p.id, p.phoneid, p.host, p.mac, p.serveraddress, p.username, p.password, p.modified, p.lastfirmware, p.lastprovisioning, p.location, p.allowmultiuserlogin "
        + "FROM telephone t "
        + "JOIN sipaccount s ON replace(t.telephone, 'SIP/','') = s.username "
        + "JOIN phoneconfig p ON s.phoneconfigid = p.id "
        + "WHERE t.id = ?";
    try (Connection con = getConnection();
        PreparedStatement ps = con.prepareStatement(sql)) {
      ps.setInt(1, phoneId);
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        PhoneConfigBean pcb = new PhoneConfigBean();
        pcb.setId(rs.getInt("id"));
        pcb.setPhoneDefaultId(rs.getInt("phoneid"));
        pcb.setHost(rs.getString("host"));
        pcb.setMac(rs.getString("mac"));
        pcb.setServerAddress(rs.getString("serveraddress"));
        pcb.setPhoneUsername(rs.getString("username"));
        pcb.setPhonePassword(rs.getString("password"));
        pcb.setModified(rs.getLong("modified"));
        pcb.setLastfirmware(rs.getString("lastfirmware"));
        pcb.setLastprovisioning(rs.getTimestamp("lastprovisioning"));
        pcb.setLocation(rs.getInt("location"));
        pcb.setAllowMultiUserLogin(rs.getBoolean("allowmultiuserlogin"));
        list.add(pcb);
      }
    } catch (SQLException e) {
      log.error("getPhoneConfigBeansForPhoneId: Could not get PhoneConfigBean for phones of phoneId {}", phoneId, e);
    }
    return list;
  }

  /**
   * Checks if the {@code phoneId} can be assigned to the userId with {@code accountId}.
   *
   * @param phoneId
   *          which should be checked for valid assignment to the userId
   * @param accountId
   *          for which the phoneId should be checked
   * @return {@code true} if phoneId can be assigned to the userId with {@code accountId}
   */
  public boolean canPhoneBeAssignedToUser(int phoneId, int accountId) {
    // Returns false for more than one config and true for none. Otherwise the phone is assignable
    // only if multi-user login is allowed or it has no user other than accountId.
    List<PhoneConfigBean> theConfigBean = getPhoneConfigBeansForPhoneId(phoneId);
    if (theConfigBean.size() > 1) {
      log.error("There should not be two phoneconfigs for the phoneId {}!", phoneId);
      return false; // should not happen
    }
    if (theConfigBean.isEmpty()) {
      return true;
    }
    if (theConfigBean.getFirst().isAllowMultiUserLogin()) {
      return true;
    }

    // Lookup errors give an empty set here, which counts as assignable.
    Set<Integer> assignedAccountIds = getUserAccountId4TelephoneIds(Collections.singleton(phoneId));
    if (assignedAccountIds.isEmpty()) {
      return true;
    } else if (assignedAccountIds.size() == 1 && assignedAccountIds.contains(accountId)) {
      return true;
    }
    return false;
  }

}
