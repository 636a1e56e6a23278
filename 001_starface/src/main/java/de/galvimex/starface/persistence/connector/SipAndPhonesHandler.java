package de.galvimex.starface.persistence.connector;

import de.starface.bo.AsteriskBusinessObject;
import de.starface.core.asterisk.config.PhoneUtils;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.callhandling.CallhandlingComponent;
import de.starface.core.component.concurrent.ExecutorComponent;
import de.starface.core.component.config.ConfigComponent;
import de.starface.core.component.security.EncryptionComponent;
import de.starface.core.component.security.IPasswordPolicy;
import de.starface.core.component.security.PasswordPolicyCategory;
import de.starface.core.component.security.SecurityComponent;
import de.starface.core.component.vcloud.VCloudComponent;
import de.galvimex.starface.helpers.EncryptionUtils;
import de.galvimex.starface.persistence.databean.config.phone.PhoneConfigBean;
import de.galvimex.starface.persistence.databean.config.phone.SipPhoneBean;
import de.galvimex.starface.persistence.databean.phonemenu.PhoneMenuBean;
import de.galvimex.starface.phonesetup.PhoneConfigLoader;
import de.galvimex.starface.phonesetup.dom.PhoneConfig;
import de.galvimex.starface.tags.KeyValue;
import de.galvimex.starface.util.CATFormatter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;

public class SipAndPhonesHandler extends DatabaseHandlerAbstract
{
  @ComponentField
  ExecutorComponent executorComponent;
  @ComponentField
  CATConnectorPGSQL catConnectorPGSQL;
  @ComponentField
  SecurityComponent securityComponent;
  @ComponentField
  CallhandlingComponent callhandlingComponent;
  @ComponentField
  PhoneConfigLoader phoneConfigLoader;
  @ComponentField
  ConfigComponent configComponent;
  @ComponentField
  PhoneUtils phoneUtils;
  @ComponentField
  EncryptionComponent encryptionComponent;
  @ComponentField
  VCloudComponent vCloudComponent;
  @ComponentField
  AsteriskBusinessObject asteriskBusinessObject;

  /**
   * The position used when a caller requests none.
   */
  public static final int TELEPHONE_DEFAULT_ID = 0;

  public void setEncryptionComponent(EncryptionComponent encryptionComponent)
  {
    this.encryptionComponent = encryptionComponent;
  }

  /**
   * Mutates and returns the same bean. With no matching row or an SQL error, its encryption and
   * transport stay as they were.
   */
  public SipPhoneBean updateEncryptionSettings(SipPhoneBean sipPhoneBean)
  {
    String sql = "SELECT transport, encryption FROM sipaccount WHERE id = ?";
    try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql))
    {
      ps.setInt(1, sipPhoneBean.getSipaccountid());
      try (ResultSet rs = ps.executeQuery())
      {
        if (rs.next())
        {
          sipPhoneBean.setEncryption(rs.getString("encryption"));
          sipPhoneBean.setTransport(rs.getString("transport"));
        }
      }
    } catch (SQLException e)
    {
      log.error("Could not update SipPhoneBean with encryption-settings for {}", sipPhoneBean.getUsername(), e);
    }
    return sipPhoneBean;
  }

  public Set<Integer> getInstalledPhoneTypeIds() throws RuntimeException
  {
    String sql = "SELECT DISTINCT phoneid FROM phoneconfig";
    Set<Integer> phoneIds = new HashSet<>();

    try (Connection con = getConnection();
         PreparedStatement ps = con.prepareStatement(sql);
         ResultSet rs = ps.executeQuery())
    {
      while (rs.next())
      {
        phoneIds.add(rs.getInt(1));
      }
    } catch (SQLException e)
    {
      log.error("Could not load installed Phonetypes.");
      throw new RuntimeException(e);
    }

    return phoneIds;
  }

  /**
   * Constant names must match telephone.description exactly, because they are parsed with valueOf.
   */
  public enum DeviceFunctionType
  {
    Phone,
    Ipc,
    Fax
  }

  private static final Pattern USERNAME_PATTERN = Pattern.compile("SIP/");

  public List<Integer> getAccount4PrimaryPhone(String telephone)
  {
    List<Integer> accountIds = new ArrayList<>();
    // Null or empty input returns an empty list without querying. Otherwise the value is trimmed
    // before matching.
    if (StringUtils.isEmpty(telephone))
    {
      return accountIds;
    }
    String sql = "SELECT a.id FROM account a JOIN telephone t ON a.primarytelephoneid=t.id WHERE t.telephone=?";

    try (Connection con = getConnection();
         PreparedStatement ps = con.prepareStatement(sql))
    {
      ps.setString(1, StringUtils.trimToEmpty(telephone));
      ResultSet rs = ps.executeQuery();
      while (rs.next())
      {
        accountIds.add(rs.getInt(1));
      }

    } catch (Exception e)
    {
      log.error(e, e);
    }
    return accountIds;
  }

  public void setProvisioningDetails(int phoneConfigId, String phoneFirmware)
  {
    String sql = "UPDATE phoneconfig SET lastfirmware=?, lastprovisioning=? WHERE id=?";
    try (Connection con = getConnection();
         PreparedStatement ps = con.prepareStatement(sql))
    {
      ps.setString(1, phoneFirmware);
      // The timestamp comes from this server's clock, not the database's.
      ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
      ps.setInt(3, phoneConfigId);
      ps.execute();
    } catch (SQLException e)
    {
      log.error("Error while saving Provisioning-Details for {}", phoneConfigId, e);
    }
  }

  public DeviceFunctionType getFunctionType4Telephone(String telephone)
  {
    String sql = "SELECT description FROM telephone WHERE telephone=?";
    DeviceFunctionType ret = DeviceFunctionType.Phone;
    try (Connection con = getConnection())
    {
      try (PreparedStatement s = con.prepareStatement(sql))
      {
        s.setString(1, telephone);
        ResultSet rs = s.executeQuery();
        if (!rs.next())
        {
          return ret;
        }
        try
        {
          // valueOf is case-sensitive and throws on null or unknown text. Any such description
          // falls back to Phone.
          ret = DeviceFunctionType.valueOf(rs.getString(1));
        } catch (Throwable ignored)
        {
        }
      }
    } catch (SQLException e)
    {
      log.error("", e);
    }
    return ret;
  }

  public void replaceMacAddressForPhones(String originalMac, String updatedMac)
  {
    // Every filter row with the old MAC is rewritten, and no matching row is not an error.
    String macFilter = "UPDATE autoprov_auth_macs SET mac=? WHERE mac=?";
    try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(macFilter))
    {
      ps.setString(1, updatedMac);
      ps.setString(2, originalMac);
      ps.execute();
    } catch (SQLException e)
    {
      log.error("Error while updating MAC filter {}", updatedMac, e);
    }
  }

  public boolean isNonRecurringCredentialProvisioningActive()
  {
    // Defaults to true when the setup value is absent.
    return configComponent.getSetupValueAsBoolean("autoprovisioning.nonrecurring.credential.provisioning", true);
  }

  public boolean isSuspendedProvisioningActive()
  {
    // Defaults to false when the setup value is absent.
    return configComponent.getSetupValueAsBoolean("autoprovisioning.suspended.provisioning", false);
  }

  public void setSuspendedProvisioning(boolean suspended)
  {
    configComponent.setSetupValueAsBoolean("autoprovisioning.suspended.provisioning", suspended);
  }

  public List<PhoneMenuBean> getAccountIdsAndLogins4Sipname(String sipName)
  {
    // With SQL concatenation, a NULL first or family name makes the whole name NULL.
    String sql = "SELECT DISTINCT a.login AS login, a.id AS id ,p.firstname||' '||p.familyname as name FROM account a " +
            "JOIN telephonenumber2telephone tn2t ON tn2t.useraccountid = a.id " +
            "JOIN telephone t ON t.id = tn2t.telephoneid " +
            "JOIN person p ON p.accountid = a.id " +
            "WHERE telephone = ?";
    List<PhoneMenuBean> list = new LinkedList<>();
    try (Connection con = getConnection();
         PreparedStatement ps = con.prepareStatement(sql))
    {
      ps.setString(1, sipName);
      ResultSet result = ps.executeQuery();
      while (result.next())
      {
        list.add(new PhoneMenuBean("user", result.getString("name"), result.getString("login"), result.getString("id"), sipName, result.getFetchSize()));
      }
    } catch (SQLException e)
    {
      log.error("getAccountsIdAndLogins4Sipname: ", e);
    }
    return list;
  }

  public List<Integer> getTelephoneIdBySipName(String sipName)
  {
    String sql = "SELECT id FROM telephone WHERE telephone = ?";
    List<Integer> list = new LinkedList<>();
    try (Connection con = getConnection();
         PreparedStatement ps = con.prepareStatement(sql))
    {
      ps.setString(1, sipName);
      ResultSet result = ps.executeQuery();
      while (result.next())
      {
        list.add(result.getInt(1));
      }
    } catch (SQLException e)
    {
      log.error("getTelephoneIdBySipName: ", e);
    }
    return list;
  }

  public String getTelephoneNumber4TelephoneNumberId(int telephoneNumberId)
  {
    // "-1" is returned when no row exists or the query fails.
    String telephoneNumber = "-1";
    String sql = "SELECT extention FROM telephonenumber WHERE id = ?";

    try (Connection con = getConnection();
         PreparedStatement ps = con.prepareStatement(sql))
    {
      ps.setInt(1, telephoneNumberId);
      ResultSet result = ps.executeQuery();
      if (result.next())
      {
        telephoneNumber = result.getString(1);
      }
    } catch (SQLException e)
    {
      log.warn(e);
    }
    return telephoneNumber;

  }

  public List<Integer> getPhoneNumberIdsForUserId(int id)
  {
    String sql = "SELECT DISTINCT telephonenumberid FROM telephonenumber2telephone WHERE useraccountid = ?";
    List<Integer> list = new LinkedList<>();

    try (Connection con = getConnection();
         PreparedStatement stmt = con.prepareStatement(sql))
    {
      stmt.setInt(1, id);
      ResultSet result = stmt.executeQuery();
      while (result.next())
      {
        int numberId = result.getInt(1);
        // getInt returns 0 for SQL NULL, so both NULL and 0 number ids are dropped.
        if (numberId != 0)
        {
          list.add(numberId);
        }
      }
    } catch (SQLException e)
    {
      log.error("getPhoneNumberIdsForUserId ", e);
    }
    return list;
  }

  public List<Integer> getAccountsForTelephone(String telephone)
  {
    List<Integer> ret = new ArrayList<>();
    String sql = "SELECT DISTINCT t2t.useraccountid FROM telephone JOIN telephonenumber2telephone t2t ON t2t.telephoneid=telephone.id WHERE telephone.telephone=?";
    try (Connection con = getConnection(); PreparedStatement s = con.prepareStatement(sql))
    {
      s.setString(1, telephone);
      ResultSet rs = s.executeQuery();
      while (rs.next())
      {
        ret.add(rs.getInt(1));
      }
    } catch (SQLException e)
    {
      log.error("", e);
    }
    return ret;
  }

  public boolean updatePassword4PhoneConfigs(List<PhoneConfigBean> phoneConfigBeans, boolean sendSipReload)
  {
    int changed = 0;
    String sql = "UPDATE sipaccount SET secret=?, md5secret=? WHERE ID=?";
    ArrayList<String> peers = new ArrayList<>();
    try (Connection con = getConnection();
         PreparedStatement ps = con.prepareStatement(sql))
    {

      for (PhoneConfigBean phoneConfigBean : phoneConfigBeans)
      {
        // A missing SIP template falls back to "yes", so an MD5 secret is then written.
        String usemd5secret = "yes";
        SipPhoneBean sipPhoneTemplateBean = getPhoneDefaultSip(phoneConfigBean.getPhoneDefaultId());
        if (sipPhoneTemplateBean != null)
        {
          usemd5secret = sipPhoneTemplateBean.getUsemd5secret();
        }
        ps.setString(1, encryptionComponent.encryptAes(phoneConfigBean.getAccountPassword()));
        if (StringUtils.equals(usemd5secret, "yes"))
        {
          // The MD5 secret is derived from the username and the plain password, so both must be
          // the values the phone authenticates with.
          ps.setString(2, encryptionComponent.encryptAes(EncryptionUtils.generateAsteriskMD5Secret(phoneConfigBean.getAccountUsername(), phoneConfigBean.getAccountPassword(), log)));
        }
        else
        {
          ps.setString(2, "");
        }
        ps.setInt(3, phoneConfigBean.getSipAccountId());
        changed += ps.executeUpdate();
        // The peer is added even when the update matched no row.
        peers.add(phoneConfigBean.getAccountUsername());
      }
    } catch (SQLException e)
    {
      log.error("Could not update SIP-Password for accounts: {}", phoneConfigBeans.stream().map(x -> String.valueOf(x.getSipAccountId())).collect(Collectors.joining(", ")), e);
      return false;
    }
    // Returns true only when a reload was actually sent. Changes made without a reload return
    // false.
    if (changed >= 1 && sendSipReload)
    {
      log.trace("At least one change password. Reload Asterisk");
      asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(peers, false);
      return true;
    }
    return false;
  }

  public Set<String> getPhonesSupportsFunctionKeys4Account(int accountId)
  {
    Set<String> userPhoneNames = new HashSet<>();
    for (KeyValue entry : getPhoneEntriesSupportsFunctionKeys4Account(accountId))
    {
      userPhoneNames.add(entry.getValue());
    }
    return userPhoneNames;
  }


  public List<KeyValue> getPhoneEntriesSupportsFunctionKeys4Account(int accountId)
  {
    Set<String> userPhoneNames = new HashSet<>();
    String sql = "SELECT DISTINCT telephone FROM telephonenumber2telephone t2t JOIN telephone t ON t2t.telephoneid=t.id  WHERE t2t.useraccountid= ?";

    try (Connection con = getConnection();
         PreparedStatement pstmt = con.prepareStatement(sql))
    {
      pstmt.setInt(1, accountId);
      ResultSet rs = pstmt.executeQuery();
      while (rs.next())
      {
        String phone = rs.getString("telephone");
        userPhoneNames.add(phone);
      }
    } catch (SQLException e)
    {
      log.error("", e);
    }

    List<KeyValue> ret = new ArrayList<>();
    for (String phoneName : userPhoneNames)
    {
      // Phones without a config bean or a loadable phone definition are skipped silently.
      PhoneConfigBean pcb = getPhoneConfigForPhonename(phoneName);
      if (pcb == null)
      {
        continue;
      }
      PhoneConfig config = phoneConfigLoader.getPhoneConfig(pcb.getPhoneDefaultId());
      if (config == null)
      {
        continue;
      }
      if (config.getSupportsFunctionKeys())
      {
        // The key is the account suffix and the value is the phone name. Order follows HashSet
        // iteration and is not stable.
        ret.add(new KeyValue(config.getSuffix4Account(), phoneName));
      }

    }
    return ret;
  }

  /**
   * A position counts as configured only when it has a bean with a positive SIP account id. A
   * missing bean or id 0 means it still needs one. Request order and duplicates are kept.
   */
  List<Integer> findUnconfiguredButRequestedSipPhonePositions(List<Integer> requestedPositions, HashMap<Integer, PhoneConfigBean> availableConfigs)
  {
    List<Integer> newConfigPositions = new LinkedList<>();
    for (Integer position : requestedPositions)
    {
      PhoneConfigBean bean = availableConfigs.get(position);
      if (bean != null && bean.getSipAccountId() > 0)
      {
        continue;
      }
      newConfigPositions.add(position);
    }
    return newConfigPositions;
  }

  /**
   * Same rule as for positions, keyed by IPUI.
   */
  List<String> findUnconfiguredButRequestedSipPhoneIPUIS(List<String> requestedIpuis, Map<String, PhoneConfigBean> availableConfigs)
  {
    List<String> newConfigIpuis = new LinkedList<>();
    for (String ipui : requestedIpuis)
    {
      PhoneConfigBean bean = availableConfigs.get(ipui);
      if (bean != null && bean.getSipAccountId() > 0)
      {
        continue;
      }
      newConfigIpuis.add(ipui);
    }
    return newConfigIpuis;
  }

  public HashMap<Integer, PhoneConfigBean> installSipPhone(int phoneDefaultId, String phoneName, String ip, String mac, String serverIp, boolean protectPhone, List<Integer> requestedPositions, DeviceFunctionType deviceFunctionType, boolean forceActive, boolean allowEncryption)
  {
    mac = CATFormatter.formatMacPlain(mac);
    HashMap<Integer, PhoneConfigBean> configMap = getPhoneConfigForMac(mac);
    // A null or empty request means only the default position 0.
    if (requestedPositions == null || requestedPositions.isEmpty())
    {
      requestedPositions = List.of(TELEPHONE_DEFAULT_ID);
    }
    // Returning early keeps already-provisioned positions untouched and opens no transaction.
    List<Integer> positionsYetToConfigure = findUnconfiguredButRequestedSipPhonePositions(requestedPositions, configMap);
    if (positionsYetToConfigure.isEmpty())
    {
      return configMap;
    }

    try (Connection con = getConnection())
    {
      con.setAutoCommit(false);
      con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      try
      {
        PhoneConfigBean phoneConfigTemplateBean;
        // The first install for this MAC creates the phoneconfig row inside the same transaction.
        // Later installs reuse an existing bean as the template. With a HashMap, which bean comes
        // first is not defined.
        if (configMap.isEmpty())
        {
          phoneConfigTemplateBean = createPhoneConfig(phoneDefaultId, ip, serverIp, mac, con);
        }
        else
        {
          phoneConfigTemplateBean = new ArrayList<>(configMap.values()).get(0);
        }

        SipPhoneBean sipPhoneTemplateBean = getPhoneDefaultSip(phoneDefaultId);
        if (sipPhoneTemplateBean != null)
        {
          // Opus is prepended only on the template copy used for this install, and only for these
          // phone types when the setup flag is on.
          if (Arrays.asList(132, 133).contains(phoneDefaultId) && configComponent.getSetupValueAsBoolean("autoprov.opus.mobile", false))
          {
            sipPhoneTemplateBean.setAllow("opus," + sipPhoneTemplateBean.getAllow());
          }
          IPasswordPolicy passwordPolicy = securityComponent.getPasswordPolicy(PasswordPolicyCategory.SIP);
          // forceActive overrides the global suspended-provisioning setting for these accounts.
          boolean suspended = isSuspendedProvisioningActive() && !forceActive;
          sipPhoneTemplateBean.setSuspended(suspended);

          for (Integer position : positionsYetToConfigure)
          {
            PhoneConfigBean phoneConfigworkBean = createSipAccount(phoneName, protectPhone, deviceFunctionType, allowEncryption, phoneConfigTemplateBean, con, sipPhoneTemplateBean, passwordPolicy, suspended, position, null);

            configMap.put(position, phoneConfigworkBean);
            // The reload is sent per position while the transaction is still open.
            asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(phoneConfigworkBean.getAccountUsername(), false);
          }
        }
        else
        {
          // With no SIP template, nothing is provisioned and the map is returned as it was looked
          // up.
          log.error("DefaultPhoneSip not found: {}", phoneDefaultId);
        }
      } catch (Exception e)
      {
        // After a rollback, the returned map still holds any entries put before the failure.
        rollback(con, e);
      }
    } catch (SQLException e)
    {
      log.error(e);
    }

    return configMap;
  }

  public boolean updateCodecString(boolean isOpusActive)
  {
    short counter = 0;
    boolean success = true;
    ArrayList<String> updatedPeers = new ArrayList<>();

    try (Connection con = getConnection())
    {
      con.setAutoCommit(false);
      con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      try (PreparedStatement p1 = con.prepareStatement(" SELECT id,allow,username FROM sipaccount WHERE phoneconfigid IN (SELECT id FROM phoneconfig WHERE phoneid IN (132, 133));"))
      {
        p1.executeQuery();
        try (ResultSet rs1 = p1.getResultSet())
        {
          while (rs1.next())
          {
            // The int result narrows into the short counter through the compound assignment. The
            // counter only gates the reload below.
            counter += updateCodecStringForSipAccount(rs1.getInt("id"), rs1.getString("allow"), isOpusActive, con);
            // Every account read is added, including unchanged ones, so the reload covers all
            // accounts of these phone types.
            updatedPeers.add(rs1.getString("username"));
          }
        }
        // All codec rewrites commit together, and any SQLException rolls back every one of them.
        con.commit();
      } catch (SQLException e)
      {
        try
        {
          con.rollback();
        } catch (SQLException er)
        {
          log.error("Could not rollback changes made to the sipaccount table", er);
        }
        log.error("Could not activate Opus for mobile apps", e);
        success = false;
      }

    } catch (SQLException e)
    {
      success = false;
    }
    // The reload runs only after a successful commit that changed at least one row.
    if (success && counter > 0)
    {
      asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(updatedPeers, false);
    }
    return success;
  }

  private int updateCodecStringForSipAccount(int id, String allow, boolean isOpusActive, Connection con)
  {
    int counter = 0;

    //get current codecs and check if they need to be changed
    if ((allow.contains("opus") && !isOpusActive) || (!allow.startsWith("opus") && isOpusActive))
    {
      //delete existing opus entries
      List<String> temp = Arrays.stream(StringUtils.splitByWholeSeparator(allow, ",")).filter(codec -> !codec.equals("opus")).toList();
      allow = StringUtils.join(temp, ",");
      if (isOpusActive)
      {
        allow = "opus," + allow;
      }
      //replace codec string in the db
      try (PreparedStatement p2 = con.prepareStatement("UPDATE sipaccount SET allow=? WHERE id=?"))
      {
        p2.setString(1, allow);
        p2.setInt(2, id);
        counter = p2.executeUpdate();
      } catch (SQLException e)
      {
        log.error("Could not update the codec string of phone with id {}", id, e);
      }
    }
    return counter;
  }
}
