/*
 * Reads and writes phone provisioning data with JDBC. A phoneconfig row holds one device (MAC,
 * host, phone type). Its sipaccount rows hold the SIP credentials and codec and transport settings
 * for each position or DECT handset. A telephone row named 'SIP/' plus the account username links
 * the device to user accounts. Autoprovisioning properties, doorlines and mobile forwarding (FMC)
 * routings are kept alongside. Most public methods open their own connection through
 * getConnection(), log SQL errors and return an empty or default result. Multi-step writes share
 * one connection with auto-commit off and call rollback when a step fails. Installation runs
 * installSipPhone or installDectHandsets, then createPhoneConfig, then createSipAccount, then
 * updateSipPhoneImpl, and finally asks asteriskBusinessObject to rewrite the peer's SIP config.
 * Secrets pass through encryptionComponent on their way into and out of the sipaccount table.
 */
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
import de.galvimex.starface.db.helpers.EncryptionUtils;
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
import callhandling.dataaccesslayer.events.PhoneAddedEvent;
import callhandling.dataaccesslayer.events.PushClientChangedEvent;
import de.starface.bo.PhoneBusinessObject;
import de.starface.core.component.security.PasswordGenerator;
import de.galvimex.starface.persistence.databean.config.phone.Autoprovisioningproperty;
import de.galvimex.starface.persistence.hibernate.doorline.DoorlineBean;
import de.galvimex.starface.phonesetup.autoprov.AutoprovisioningPropertyKeys;
import de.galvimex.starface.phonesetup.autoprov.snom.SnomDectPhoneTypeIdMatcher;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Collections;
import java.util.function.Function;
import javax.annotation.Nullable;
import callhandling.dataaccesslayer.events.PhoneDataChangedEvent;
import de.galvimex.starface.persistence.connector.events.DoorlineChangedEvent;
import java.util.Optional;
import javax.annotation.Nonnull;
import callhandling.dataaccesslayer.events.PhoneAssignmentsChangedEvent;
import callhandling.dataaccesslayer.events.PhoneRemovedEvent;
import de.starface.bo.events.PushClientDeletedEvent;
import de.starface.core.component.security.IpEntryBean;
import com.google.common.base.Verify;
import de.galvimex.starface.beans.PreparedStatementExpression;
import de.galvimex.starface.config.phone.forms.PhoneListBean;
import org.apache.commons.lang3.tuple.Pair;
import de.galvimex.starface.persistence.databean.config.phone.PhoneDefaultBean;
import java.util.LinkedHashMap;
import de.galvimex.starface.config.phone.forms.SnomUserListBean;
import de.galvimex.starface.persistence.databean.config.line.SipAccountBean;
import de.starface.bo.events.FmcChangedEvent;
import de.galvimex.starface.helpers.StringParameter;
import de.galvimex.starface.persistence.databean.config.phone.FMCBean;
import de.galvimex.starface.persistence.databean.config.routing.DayOfWeek;
import de.galvimex.starface.persistence.databean.config.routing.TimeFrame;
import de.starface.core.asterisk.config.helpers.EncryptionCapablePhoneManufacturer;
import java.util.Iterator;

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
   * Position key that installSipPhone uses when the caller requests no positions, so a plain
   * one-account phone ends up under map key 0.
   */
  public static final int TELEPHONE_DEFAULT_ID = 0;

  /**
   * Replaces the AES helper that encrypts every secret written to sipaccount and decrypts every
   * secret read back in this class.
   */
  public void setEncryptionComponent(EncryptionComponent encryptionComponent)
  {
    this.encryptionComponent = encryptionComponent;
  }

  /**
   * Copies the transport and encryption columns of the sipaccount row named by the bean's
   * sipaccountid into that same bean and returns it. If no row matches or the query fails, the
   * bean comes back unchanged and the failure is only logged.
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

  /**
   * Collects each distinct phone type id (phoneconfig.phoneid) that is in use. Unlike most readers
   * in this class, it turns an SQL failure into a RuntimeException instead of returning an empty
   * set.
   */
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
   * Stored by constant name in telephone.description by writeTelephoneTable and parsed back by
   * getFunctionType4Telephone. Renaming a constant therefore makes existing rows read back as
   * Phone.
   */
  public enum DeviceFunctionType
  {
    Phone,
    Ipc,
    Fax
  }

  /**
   * Removes every 'SIP/' occurrence, turning a telephone name such as 'SIP/12.desk' into the
   * sipaccount username '12.desk'.
   */
  private static final Pattern USERNAME_PATTERN = Pattern.compile("SIP/");

  /**
   * Returns the ids of accounts whose primary telephone has this name. Null or empty input returns
   * an empty list without a query. Any exception is logged, and the ids read up to that point are
   * returned.
   */
  public List<Integer> getAccount4PrimaryPhone(String telephone)
  {
    List<Integer> accountIds = new ArrayList<>();
    if (StringUtils.isEmpty(telephone))
    {
      return accountIds;
    }
    String sql = "SELECT a.id FROM account a JOIN telephone t ON a.primarytelephoneid=t.id WHERE t.telephone=?";

    try (Connection con = getConnection();
         PreparedStatement ps = con.prepareStatement(sql))
    {
      // Surrounding whitespace is trimmed, so ' SIP/12.desk ' finds the same rows as
      // 'SIP/12.desk'.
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

  /**
   * Stores the firmware string and the current time as last provisioning for one phoneconfig row.
   * An unknown id updates nothing, and errors are only logged.
   */
  public void setProvisioningDetails(int phoneConfigId, String phoneFirmware)
  {
    String sql = "UPDATE phoneconfig SET lastfirmware=?, lastprovisioning=? WHERE id=?";
    try (Connection con = getConnection();
         PreparedStatement ps = con.prepareStatement(sql))
    {
      ps.setString(1, phoneFirmware);
      ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
      ps.setInt(3, phoneConfigId);
      ps.execute();
    } catch (SQLException e)
    {
      log.error("Error while saving Provisioning-Details for {}", phoneConfigId, e);
    }
  }

  /**
   * Maps the telephone's description column to a DeviceFunctionType. A missing row, a null
   * description and an unknown name all yield Phone, and an SQL error also leaves the Phone
   * default.
   */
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
          // valueOf throws on null or on a name that is not a constant; the catch keeps the Phone
          // default in both cases.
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

  /**
   * Renames a MAC entry in autoprov_auth_macs. Both values are bound unchanged, so callers must
   * pass them in the form the table stores; a mismatch updates nothing.
   */
  public void replaceMacAddressForPhones(String originalMac, String updatedMac)
  {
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

  /**
   * Setup flag that defaults to true when it has never been set.
   */
  public boolean isNonRecurringCredentialProvisioningActive()
  {
    return configComponent.getSetupValueAsBoolean("autoprovisioning.nonrecurring.credential.provisioning", true);
  }

  /**
   * Setup flag that defaults to false. installSipPhone, installDectHandsets and insertSipPhone
   * read it when they create accounts.
   */
  public boolean isSuspendedProvisioningActive()
  {
    return configComponent.getSetupValueAsBoolean("autoprovisioning.suspended.provisioning", false);
  }

  /**
   * Persists the flag that isSuspendedProvisioningActive reads. Accounts that already exist keep
   * their current suspended column.
   */
  public void setSuspendedProvisioning(boolean suspended)
  {
    configComponent.setSetupValueAsBoolean("autoprovisioning.suspended.provisioning", suspended);
  }

  /**
   * Lists each user account assigned to the given telephone name as a PhoneMenuBean of kind
   * 'user'. The display name is built in SQL as firstname, a space, then familyname. The account
   * id is passed on as a string.
   */
  public List<PhoneMenuBean> getAccountIdsAndLogins4Sipname(String sipName)
  {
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

  /**
   * Returns the ids of telephone rows whose name equals sipName exactly (for example
   * 'SIP/12.desk'). The list is empty when nothing matches or the query fails.
   */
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

  /**
   * Returns the extention column of one telephonenumber row, or the string '-1' when the id is
   * unknown or the query fails.
   */
  public String getTelephoneNumber4TelephoneNumberId(int telephoneNumberId)
  {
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

  /**
   * Returns the distinct telephone number ids linked to the account through any of its telephones;
   * an empty list means none or an error.
   */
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
        // Link rows whose number id is 0 are left out of the result.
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

  /**
   * Distinct user account ids linked through telephonenumber2telephone to the telephone with
   * exactly this name; empty on no match or error.
   */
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

  /**
   * Writes each bean's account password, AES-encrypted, into its sipaccount row. When the phone
   * type's template allows it, an encrypted Asterisk MD5 secret is written too. Returns true only
   * if at least one row changed and sendSipReload is set, and in that case Asterisk is first asked
   * to rewrite the affected peers. Any SQL failure returns false for the whole list.
   */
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
        // A phone type without a template row in phonedefaultsip falls back to writing an MD5
        // secret.
        String usemd5secret = "yes";
        SipPhoneBean sipPhoneTemplateBean = getPhoneDefaultSip(phoneConfigBean.getPhoneDefaultId());
        if (sipPhoneTemplateBean != null)
        {
          usemd5secret = sipPhoneTemplateBean.getUsemd5secret();
        }
        ps.setString(1, encryptionComponent.encryptAes(phoneConfigBean.getAccountPassword()));
        // Unless the template's usemd5secret is exactly 'yes', the md5secret column is emptied, so
        // no hash of an older password stays behind.
        if (StringUtils.equals(usemd5secret, "yes"))
        {
          ps.setString(2, encryptionComponent.encryptAes(EncryptionUtils.generateAsteriskMD5Secret(phoneConfigBean.getAccountUsername(), phoneConfigBean.getAccountPassword(), log)));
        }
        else
        {
          ps.setString(2, "");
        }
        ps.setInt(3, phoneConfigBean.getSipAccountId());
        changed += ps.executeUpdate();
        peers.add(phoneConfigBean.getAccountUsername());
      }
    } catch (SQLException e)
    {
      log.error("Could not update SIP-Password for accounts: {}", phoneConfigBeans.stream().map(x -> String.valueOf(x.getSipAccountId())).collect(Collectors.joining(", ")), e);
      return false;
    }
    // A false return covers both 'no rows changed' and 'reload not requested'; only the
    // combination of a change and the flag triggers the Asterisk rewrite.
    if (changed >= 1 && sendSipReload)
    {
      log.trace("At least one change password. Reload Asterisk");
      asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(peers, false);
      return true;
    }
    return false;
  }

  /**
   * Keeps only the telephone names (the values) of the entries from
   * getPhoneEntriesSupportsFunctionKeys4Account.
   */
  public Set<String> getPhonesSupportsFunctionKeys4Account(int accountId)
  {
    Set<String> userPhoneNames = new HashSet<>();
    for (KeyValue entry : getPhoneEntriesSupportsFunctionKeys4Account(accountId))
    {
      userPhoneNames.add(entry.getValue());
    }
    return userPhoneNames;
  }


  /**
   * Collects the account's distinct telephone names. For each name it finds the phoneconfig and
   * then the phone type definition that phoneConfigLoader loads for the phoneconfig's type id.
   * Only types that declare function-key support are kept. Names with no phoneconfig or no loaded
   * definition are skipped, and a failed query simply leaves fewer names to check.
   */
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
      // Names read from the telephone table carry the 'SIP/' prefix, which
      // getPhoneConfigForPhonename strips before matching the username.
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
        // The key is the definition's account suffix and the value is the telephone name. Names
        // come from a HashSet, so the list order is arbitrary.
        ret.add(new KeyValue(config.getSuffix4Account(), phoneName));
      }

    }
    return ret;
  }

  /**
   * Returns the requested positions that still lack a SIP account. A position counts as configured
   * only if its bean exists and its sipAccountId is above 0. Example: requested [0, 1], map holds
   * 0 with account 17 and 1 with account 0, result [1].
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
   * Same check for DECT handsets keyed by IPUI. The lookup tries the IPUI as given and falls back
   * to its lower-case form, because installDectHandsets stores new IPUIs lower-cased. Example:
   * request 'AB12' with a configured map key 'ab12' is treated as done.
   */
  List<String> findUnconfiguredButRequestedSipPhoneIPUIS(List<String> requestedIpuis, Map<String, PhoneConfigBean> availableConfigs)
  {
    List<String> newConfigIpuis = new LinkedList<>();
    for (String ipui : requestedIpuis)
    {
      // getOrDefault evaluates the lower-case lookup up front, but uses it only when the exact key
      // is absent.
      PhoneConfigBean bean = availableConfigs.getOrDefault(ipui, availableConfigs.get(StringUtils.lowerCase(ipui)));
      if (bean != null && bean.getSipAccountId() > 0)
      {
        continue;
      }
      newConfigIpuis.add(ipui);
    }
    return newConfigIpuis;
  }

  /**
   * Makes sure the device with this MAC has a SIP account on every requested position, and returns
   * all of the MAC's beans keyed by position. Existing accounts are reused. Missing ones are
   * created from the phone type's template in phonedefaultsip, and each new peer is written to
   * Asterisk without reload. Without a template nothing is created and the map as loaded comes
   * back. After an error the map holds only the positions created before it.
   */
  public HashMap<Integer, PhoneConfigBean> installSipPhone(int phoneDefaultId, String phoneName, String ip, String mac, String serverIp, boolean protectPhone, List<Integer> requestedPositions, DeviceFunctionType deviceFunctionType, boolean forceActive, boolean allowEncryption)
  {
    // The MAC is normalised once here, so the lookup, a newly created phoneconfig and the stored
    // value all use the same form.
    mac = CATFormatter.formatMacPlain(mac);
    HashMap<Integer, PhoneConfigBean> configMap = getPhoneConfigForMac(mac);
    // Null or an empty list means only the default position TELEPHONE_DEFAULT_ID.
    if (requestedPositions == null || requestedPositions.isEmpty())
    {
      requestedPositions = List.of(TELEPHONE_DEFAULT_ID);
    }
    List<Integer> positionsYetToConfigure = findUnconfiguredButRequestedSipPhonePositions(requestedPositions, configMap);
    // When every requested position already has an account, the method returns without opening a
    // connection or touching Asterisk.
    if (positionsYetToConfigure.isEmpty())
    {
      return configMap;
    }

    try (Connection con = getConnection())
    {
      // createSipAccount commits after storing each username, and updateSipPhoneImpl commits
      // again. A later failure therefore rolls back only the work done since the last of those
      // commits.
      con.setAutoCommit(false);
      con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      try
      {
        PhoneConfigBean phoneConfigTemplateBean;
        // A MAC without any phoneconfig gets a new row, which then acts as template. Otherwise the
        // first bean in HashMap order is used. The template's phoneconfig id is what new accounts
        // are attached to, and its clone carries host, MAC and type into the returned beans.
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
          // For phone types 132 and 133, which deleteSipAccount treats as push client devices,
          // opus is put in front of the allowed codecs when setup flag autoprov.opus.mobile is on.
          // Only the in-memory template changes, not the phonedefaultsip row.
          if (Arrays.asList(132, 133).contains(phoneDefaultId) && configComponent.getSetupValueAsBoolean("autoprov.opus.mobile", false))
          {
            sipPhoneTemplateBean.setAllow("opus," + sipPhoneTemplateBean.getAllow());
          }
          IPasswordPolicy passwordPolicy = securityComponent.getPasswordPolicy(PasswordPolicyCategory.SIP);
          // forceActive overrides the global suspended-provisioning switch. The result goes onto
          // the template, so every account cloned from it in the loop gets the same suspended
          // value.
          boolean suspended = isSuspendedProvisioningActive() && !forceActive;
          sipPhoneTemplateBean.setSuspended(suspended);

          for (Integer position : positionsYetToConfigure)
          {
            // The IPUI is null because these accounts are addressed by position, not by DECT
            // handset.
            PhoneConfigBean phoneConfigworkBean = createSipAccount(phoneName, protectPhone, deviceFunctionType, allowEncryption, phoneConfigTemplateBean, con, sipPhoneTemplateBean, passwordPolicy, suspended, position, null);

            configMap.put(position, phoneConfigworkBean);
            // Each new peer's Asterisk config is written right away, without reload, so a failure
            // in a later position does not affect peers already written.
            asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(phoneConfigworkBean.getAccountUsername(), false);
          }
        }
        else
        {
          log.error("DefaultPhoneSip not found: {}", phoneDefaultId);
        }
      } catch (Exception e)
      {
        rollback(con, e);
      }
    } catch (SQLException e)
    {
      log.error(e);
    }

    return configMap;
  }

  /**
   * Puts opus first in the codec list, or removes it, on every sipaccount of phone types 132 and
   * 133, inside one transaction. Returns false if the connection, the read or any update fails,
   * and in the failure cases after a rollback all changes are undone. Asterisk is asked to rewrite
   * all listed peers only when at least one row actually changed.
   */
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
        // The query's result is fetched again through getResultSet so that the try-with-resources
        // below owns and closes it.
        p1.executeQuery();
        try (ResultSet rs1 = p1.getResultSet())
        {
          while (rs1.next())
          {
            counter += updateCodecStringForSipAccount(rs1.getInt("id"), rs1.getString("allow"), isOpusActive, con);
            updatedPeers.add(rs1.getString("username"));
          }
        }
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
    // Every peer read is passed to Asterisk, including accounts whose codec string already matched
    // and was left alone.
    if (success && counter > 0)
    {
      asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(updatedPeers, false);
    }
    return success;
  }

  /**
   * Rewrites one allow string so that opus comes first when active and is absent otherwise, and
   * returns the updated row count (0 when nothing needed changing). Example: 'alaw,opus,g722' with
   * opus active becomes 'opus,alaw,g722'; 'opus,alaw' with opus inactive becomes 'alaw';
   * 'opus,alaw' with opus active is left untouched. A failed update is logged and rethrown so the
   * caller rolls back.
   */
  private int updateCodecStringForSipAccount(int id, String allow, boolean isOpusActive, Connection con) throws SQLException
  {
    int counter = 0;

    //get current codecs and check if they need to be changed
    if ((allow.contains("opus") && !isOpusActive) || (!allow.startsWith("opus") && isOpusActive))
    {
      //delete existing opus entries
      List<String> temp = Arrays.stream(StringUtils.splitByWholeSeparator(allow, ",")).filter(codec -> !codec.equals("opus")).toList();
      // The filter drops every exact 'opus' token, so duplicates vanish too. When opus is active,
      // exactly one entry is then added in front.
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
        throw e;
      }
    }
    return counter;
  }
    //endregion

    //region public
    public Map<String, PhoneConfigBean> installDectHandsets(int phoneDefaultId, String phoneName, String ip, String mac, String serverIp, boolean protectPhone, List<String> ipuis, DeviceFunctionType deviceFunctionType, boolean forceActive, boolean allowEncryption) {
        // Creates one SIP account per requested DECT handset IPUI on the device with this MAC.
        // Returns the newly created beans keyed by lower-cased IPUI. Null or empty input returns
        // an empty map without touching the database.
        if (ipuis == null || ipuis.isEmpty())
            return Collections.emptyMap();
        Map<String, PhoneConfigBean> configMap = new HashMap<>(ipuis.size());

        mac = CATFormatter.formatMacPlain(mac);
        Map<String, PhoneConfigBean> configuredIPUIs = getConfiguredIPUIs(mac); //essential partial redundant query to detect which ipuis are unconfigured
        PhoneConfigBean phoneConfigTemplateBean = null;
        // New handsets are numbered after the highest existing handset position. Example: existing
        // positions 1 and 3 mean new handsets get 4, 5 and so on. Only beans with an IPUI count,
        // since getConfiguredIPUIs drops the others.
        int maxPos = 0;
        for (PhoneConfigBean pcb : configuredIPUIs.values()) {
            maxPos = Math.max(maxPos, pcb.getPosition());
        }
        List<String> ipuisYetToConfigure = findUnconfiguredButRequestedSipPhoneIPUIS(ipuis, configuredIPUIs);

        // A configured handset's bean becomes the template, so new handsets are attached to the
        // same phoneconfig row.
        if (!configuredIPUIs.isEmpty()) {
            phoneConfigTemplateBean = new ArrayList<>(configuredIPUIs.values()).get(0);
        }

        // configMap is still empty here. When nothing is left to create, the already configured
        // handsets that were requested are returned instead.
        if (ipuisYetToConfigure.isEmpty()) { //our job is done (already)
            // The match ignores case, so a request for 'AB12' keeps a stored 'ab12'. Handsets of
            // the MAC that were not requested are removed from the returned map.
            configuredIPUIs.entrySet().removeIf(entry -> ipuis.stream().noneMatch(requested -> StringUtils.equalsIgnoreCase(requested, entry.getKey())));
            return configuredIPUIs;
        }

        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            try {
                // Without a handset template, any phoneconfig of the MAC is reused, for example
                // one holding only an account without IPUI. Only a MAC with no phoneconfig at all
                // gets a new row.
                if (phoneConfigTemplateBean == null) {
                    HashMap<Integer, PhoneConfigBean> tmpPhoneConfigs = getPhoneConfigForMac(mac);
                    if (!tmpPhoneConfigs.isEmpty()){
                        phoneConfigTemplateBean = new ArrayList<>(tmpPhoneConfigs.values()).get(0);
                    }else {
                        phoneConfigTemplateBean = createPhoneConfig(phoneDefaultId, ip, serverIp, mac, con);
                    }
                }
                SipPhoneBean sipPhoneTemplateBean = getPhoneDefaultSip(phoneDefaultId);

                // Without a template for the phone type nothing is created, and the still empty
                // map is returned.
                if (sipPhoneTemplateBean == null) {
                    log.error("DefaultPhoneSip not found: {}", phoneDefaultId);
                    return configMap;
                }

                IPasswordPolicy passwordPolicy = securityComponent.getPasswordPolicy(PasswordPolicyCategory.SIP);

                boolean suspended = isSuspendedProvisioningActive() && !forceActive;
                sipPhoneTemplateBean.setSuspended(suspended);
                List<Autoprovisioningproperty> specificDectPins = new ArrayList<>(ipuisYetToConfigure.size());
                for (String ipui : ipuisYetToConfigure) {
                    // IPUIs are stored and keyed in lower case, which is why the lookups in
                    // findUnconfiguredButRequestedSipPhoneIPUIS also try the lower-case form.
                    ipui = StringUtils.lowerCase(ipui);
                    maxPos++;
                    PhoneConfigBean phoneConfigworkBean = createSipAccount(phoneName, protectPhone, deviceFunctionType, allowEncryption, phoneConfigTemplateBean, con, sipPhoneTemplateBean, passwordPolicy, suspended, maxPos, ipui);
                    configMap.put(ipui, phoneConfigworkBean);
                    //push PhoneConfig to Asterisk
                    asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(phoneConfigworkBean.getAccountUsername(), false);
                    //set a random 4 digit registration pin for Snom DECT types
                    if (SnomDectPhoneTypeIdMatcher.isSnomDectType(phoneDefaultId)){
                        // %04d pads the random number to four digits, so nextInt(10000) = 42
                        // becomes '0042'. The pins are collected and saved together on this
                        // connection just before the final commit.
                        specificDectPins.add(new Autoprovisioningproperty(phoneConfigworkBean.getId(), AutoprovisioningPropertyKeys.SNOM_DECT_REGISTRATION_PIN.getKey(), String.format("%04d", new SecureRandom().nextInt(10000))));
                    }
                }
                if (!specificDectPins.isEmpty()) {
                    saveAutoprovisioningProperties(specificDectPins, true, con);
                }
                // Commits the pins and any work done since the per-account commits inside
                // createSipAccount and updateSipPhoneImpl.
                con.commit();
            } catch (Exception e1) {
                rollback(con, e1);
            }
        } catch (SQLException e) {
            log.error(e);
        }
        // Only accounts created in this call are returned; the early-return branch instead returns
        // the already configured handsets that were requested.
        return configMap;
    }

    /**
     * Maps each non-blank IPUI of the MAC's accounts to its bean, with keys in their stored case.
     * A blank or unknown MAC gives an empty map. Collectors.toMap throws IllegalStateException if
     * two rows carry the same IPUI.
     */
    public Map<String, PhoneConfigBean> getConfiguredIPUIs(String mac) {
        HashMap<Integer, PhoneConfigBean> configs = getPhoneConfigForMac(mac);
        if (configs == null || configs.isEmpty())
            return Collections.emptyMap();
        return configs.values().stream().filter(pc -> StringUtils.isNotBlank(pc.getIpui())).collect(Collectors.toMap(PhoneConfigBean::getIpui, Function.identity()));
    }

    /**
     * Inserts one sipaccount row for the template's phoneconfig. It then derives the username from
     * the new id, fills work copies of both template beans, and writes the full account and its
     * telephone row through updateSipPhoneImpl. The row is first inserted under the username
     * 'dummy', because the final name contains the generated id.
     */
    private PhoneConfigBean createSipAccount(String phoneName, boolean protectPhone, DeviceFunctionType deviceFunctionType, boolean allowEncryption, PhoneConfigBean phoneConfigTemplateBean, Connection con, SipPhoneBean sipPhoneTemplateBean, IPasswordPolicy passwordPolicy, boolean suspended, Integer position, String ipui) throws Exception {
        String username;
        // The password follows the SIP password policy that the caller fetched from
        // securityComponent.
        String password = PasswordGenerator.generatePassword(passwordPolicy);
        String md5secret;

        // This md5secret is only a placeholder. updateSipPhoneImpl calls writeSip and then
        // updateSip, which recomputes the hash from the real username when the cloned bean's
        // usemd5secret is 'yes'.
        if (StringUtils.equals(sipPhoneTemplateBean.getUsemd5secret(), "yes")) {
            // A fixed "dummy" user is used here, the actual account name is set afterwards
            md5secret = encryptionComponent.encryptAes(EncryptionUtils.generateAsteriskMD5Secret("dummy", password, log));
        } else {
            md5secret = "";
        }

        // Keeps only ASCII letters, digits and dots, so 'Büro 1/A' becomes 'Bro1A'.
        String defusedPhoneName = phoneName.replaceAll("[^0-9a-zA-Z\\.]", "");

        int sipaccountid = -1;
        // The constant columns start every account as type 'friend', context 'dialstart', host
        // 'dynamic' and nat 'no'. updateSip later overwrites type, host, nat and context from the
        // template. subscribecontext is not in updateSip, so 'international' stays.
        String sql = "INSERT INTO sipaccount (type, username, secret, md5secret, phoneconfigid, " +
                "context, host, nat, subscribecontext, position, suspended, ipui) " +
                "VALUES('friend',?,?,?,?,'dialstart','dynamic','no','international',?,?,?) returning id";
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, "dummy");
            stmt.setString(2, encryptionComponent.encryptAes(password));
            stmt.setString(3, md5secret);
            stmt.setInt(4, phoneConfigTemplateBean.getId());
            stmt.setInt(5, position);
            stmt.setBoolean(6, suspended);
            stmt.setString(7, ipui);
            ResultSet rs = stmt.executeQuery();

            if (rs.next()) {
                sipaccountid = rs.getInt("id");
            }
            // Stops the creation when INSERT ... RETURNING yields no row, so no account is built
            // on id -1.
            if (sipaccountid < 0)
                throw new IllegalStateException("No new sippaccount row created");
        }
        // PhoneAddedEvent is published asynchronously before the username, telephone row and
        // settings are written, and before the caller's final commit.
        eventService.publishAsync(new PhoneAddedEvent(), log);

        //create and save the account name
        username = createAndSaveSipAccountName(defusedPhoneName, con, sipaccountid);

        //generate new SipPhoneBeans
        SipPhoneBean sipPhoneWorkBean = createAndComplementSipPhoneBean(phoneConfigTemplateBean.getId(), sipPhoneTemplateBean, password, sipaccountid, username, allowEncryption, ipui);
        // The phoneconfig work bean carries the same generated username and password. With
        // protectPhone set, they are also copied into the phoneconfig username and password
        // columns when updateSipPhoneImpl writes the phoneconfig.
        PhoneConfigBean phoneConfigworkBean = createAndComplementPhoneConfigBean(protectPhone, phoneConfigTemplateBean, password, username, ipui);

        // getDoorlineBean opens its own connection and matches by the new username.
        DoorlineBean doorline = getDoorlineBean(username);
        // Passing true lets updateSipPhoneImpl reload Asterisk. Because the stored name already
        // equals the new one, writeTelephoneTable inserts the telephone row 'SIP/' plus username,
        // and updateSipPhoneImpl commits.
        updateSipPhoneImpl(phoneConfigworkBean, sipPhoneWorkBean, doorline, deviceFunctionType, true, con);
        // Set after the write, so it affects only the returned bean; the phoneconfig update has no
        // column for it.
        phoneConfigworkBean.setCallEncryption(allowEncryption);

        if (log.isTraceEnabled()) {
            String s = suspended ? "(suspended) " : "";
            if (log.isTraceEnabled())
                log.trace("Created {} phone: {} for IP {}, MAC {}", s, username, phoneConfigworkBean.getHost(), phoneConfigworkBean.getMac());
        }
        return phoneConfigworkBean;
    }

    /**
     * Saves the VoIP push service and push token for the phone of the given phone config.
     *
     * @param pushService       the push service of the app
     * @param pushToken         the token provided by the app when it registers for VoIP push notifications
     */
    public void savePushVoipNotificationSettingForPhone(int phoneconfigid, String pushService, String pushToken) {
        // Finds the telephone row of the phoneconfig's account by joining 'SIP/' || username, and
        // uses only the first row returned. When a row is found, this service and token pair is
        // first removed from every other telephone. It is then stored on this telephone if it
        // differs from what is stored there.
        int telephoneId = 0;
        boolean reloadPushClient = false;
        boolean hasPushDataChanged = false;

        try (Connection con = getConnection()) {

            String sql = "SELECT t.id, t.pushservice, t.pushtoken FROM telephone t JOIN sipaccount s ON t.telephone = 'SIP/' || s.username WHERE s.phoneconfigid=?";
            try (PreparedStatement stm = con.prepareStatement(sql)) {
                stm.setInt(1, phoneconfigid );
                try (ResultSet rs = stm.executeQuery()) {
                    if (rs.next()) {
                        telephoneId = rs.getInt(1);
                        // StringUtils.equals treats two nulls as equal, so a null token over a
                        // null column does not count as a change.
                        if (!StringUtils.equals(pushService, rs.getString("pushservice")) || !StringUtils.equals(pushToken, rs.getString("pushtoken"))) {
                            hasPushDataChanged = true;
                        }
                    }
                }
            }

            // telephoneId stays 0 when no account of the phoneconfig has a telephone row, and then
            // nothing is written and no event is sent.
            if (telephoneId > 0) {

                //we need to make sure that this push token is only attached to this phone
                sql = "UPDATE telephone SET pushService=NULL, pushToken=NULL, pushnotificationtoken=NULL WHERE pushService=? AND pushToken=? AND id!=? RETURNING id";
                try (PreparedStatement stm = con.prepareStatement(sql)) {
                    // Null service or token is bound as '' here and in the update below.
                    stm.setString(1, StringUtils.defaultString(pushService));
                    stm.setString(2, StringUtils.defaultString(pushToken));
                    stm.setInt(3, telephoneId);
                    try (ResultSet rs = stm.executeQuery()) {
                        while (rs.next()) {
                            eventService.publish(new PushClientChangedEvent(rs.getInt("id")), log);
                        }
                    }
                    // The other phones are cleared even when this phone's values are unchanged, so
                    // the pair can stay on only one telephone.
                    if (hasPushDataChanged) {
                        sql = "UPDATE telephone SET pushService=?, pushToken=? WHERE id = ?";
                        try (PreparedStatement stm1 = con.prepareStatement(sql)) {
                            stm1.setString(1, StringUtils.defaultString(pushService));
                            stm1.setString(2, StringUtils.defaultString(pushToken));
                            stm1.setInt(3, telephoneId);
                            stm1.execute();
                            reloadPushClient = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("savePushNotificationSettingForPhone", e);
        }

        // The event for this phone goes out after the connection is closed, and only when its
        // values were written.
        if (reloadPushClient) {
            eventService.publish(new PushClientChangedEvent(telephoneId), log);
        }
    }

    /**
     * Clears push tokens for a phone
     * @param telephoneName  value of the "telephone" column
     */
    public void clearPushTokensForPhoneName(String telephoneName) {
        // Clears all three push columns on every telephone whose name LIKE-matches the argument,
        // so '%' or '_' in it act as wildcards. Only the first returned id gets a
        // PushClientChangedEvent.
        String sql = "UPDATE telephone t SET pushService=NULL, pushToken=NULL, pushnotificationtoken=NULL WHERE t.telephone LIKE ? RETURNING id";

        int telephoneId = 0;
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, telephoneName);

            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    telephoneId = rs.getInt("id");
                }
            }
        } catch (SQLException e) {
            log.error("Could not clear push services for phone {}", telephoneName, e);
        }

        if (telephoneId > 0) {
            eventService.publish(new PushClientChangedEvent(telephoneId), log);
        }
    }

    /**
     * Saves the push notification token and the chatEnabled switch for a phone.
     *
     * @param phoneId
     * @param pushNotificationToken the token provided by the app when it registers for push notifications for new chat messages
     * @param chatEnabled
     * @param pushService           the push service of the app
     * @return ids of the phones whose push settings were changed
     */
    @Deprecated(since = "Starface 9")
    public Set<Integer> savePushChatNotificationSettingForPhone(int phoneId, String pushNotificationToken, boolean chatEnabled, String pushService) {
        // When a service is given, the token is first cleared from other phones of that service.
        // Then the token and the chat flag are written on phoneId. The returned set holds every
        // phone whose row changed, including phoneId when its row exists. After an SQL error it
        // holds the ids collected before the failure.
        Set<Integer> changedPhoneIds = new HashSet<>();

        try (Connection con = getConnection()) {

            // Without a service the clearing step is skipped, because that query matches on the
            // service column.
            if (!StringUtils.isEmpty(pushService)) {
                //we need to make sure that this push token is only attached to this phone
                removePushTokenFromOtherPhones(phoneId, pushNotificationToken, pushService, con, changedPhoneIds);
            }
            final String updatePhoneSql = "UPDATE telephone SET pushNotificationToken=?, chatEnabled=? WHERE id = ?";

            try (PreparedStatement stmtUpdate = con.prepareStatement(updatePhoneSql)) {
                stmtUpdate.setString(1, pushNotificationToken);
                stmtUpdate.setBoolean(2, chatEnabled);
                stmtUpdate.setInt(3, phoneId);

                //execute the update
                int updatedRows = stmtUpdate.executeUpdate();
                if (updatedRows > 0) {
                    //report the changed phone
                    changedPhoneIds.add(phoneId);
                }

            }
        } catch (SQLException e) {
            log.error("Could not save chat NotificationSettings for phone {}", phoneId, e);
        }
        return changedPhoneIds;
    }

    /**
     * Saves the push notification token and the notification settings for a phone
     *
     * @param phoneId
     * @param settings              the push notification token and the notification switches
     * @param pushService           the push service of the app
     * @return ids of the phones whose push settings were changed
     */
    public Set<Integer> savePushNotificationSettingsForPhone(int phoneId, PhoneBusinessObject.PushNotificationSettingsDTO settings, String pushService) {
        // Same flow as the chat-only variant, but writes all five notification switches from the
        // settings record together with the token.
        Set<Integer> changedPhoneIds = new HashSet<>();

        try (Connection con = getConnection()) {

            if (!StringUtils.isEmpty(pushService)) {
                //we need to make sure that this push token is only attached to this phone
                removePushTokenFromOtherPhones(phoneId, settings.pushNotificationToken(), pushService, con, changedPhoneIds);
            }
            final String updatePhoneSql = """
                    UPDATE telephone SET
                    \tpushNotificationToken=?,
                    \tchatEnabled=?,
                    \tmissedCallsNotifications=?,
                    \tmissedGroupCallsNotifications=?,
                    \tnewVoiceMailNotifications=?,
                    \tnewGroupVoiceMailNotifications=?
                    WHERE id = ?
                    """;

            try (PreparedStatement stmtUpdate = con.prepareStatement(updatePhoneSql)) {
                stmtUpdate.setString(1, settings.pushNotificationToken());
                stmtUpdate.setBoolean(2, settings.unreadChatMessages());
                stmtUpdate.setBoolean(3, settings.missedCalls());
                stmtUpdate.setBoolean(4, settings.missedGroupCalls());
                stmtUpdate.setBoolean(5, settings.newVoiceMail());
                stmtUpdate.setBoolean(6, settings.newGroupVoiceMail());
                stmtUpdate.setInt(7, phoneId);

                //execute the update
                int updatedRows = stmtUpdate.executeUpdate();
                if (updatedRows > 0) {
                    //report the changed phone
                    changedPhoneIds.add(phoneId);
                }

            }
        } catch (SQLException e) {
            log.error("Could not save chat NotificationSettings for phone {}", phoneId, e);
        }
        return changedPhoneIds;
    }

    /**
     * Removes the given push notification token of the given push service from every phone except the
     * protected one and adds the ids of those phones to {@code changedPhoneIds}.
     */
    private static void removePushTokenFromOtherPhones(int protectedPhoneId, String pushNotificationToken, String pushService, Connection con, Set<Integer> changedPhoneIds) throws SQLException {
        // RETURNING id lets one statement both clear the token and report which phones lost it. A
        // null token is bound as SQL NULL, and '= NULL' matches no row, so nothing is cleared in
        // that case.
        final String clearExistingPhonesSql = "UPDATE telephone SET pushNotificationToken=NULL WHERE pushService=? AND pushNotificationToken=? AND id!=? RETURNING id";
        try (PreparedStatement stmtClearExisting = con.prepareStatement(clearExistingPhonesSql)) {
            stmtClearExisting.setString(1, pushService);
            stmtClearExisting.setString(2, pushNotificationToken);
            stmtClearExisting.setInt(3, protectedPhoneId);

            try (ResultSet rs = stmtClearExisting.executeQuery()) {
                while (rs.next()) {
                    changedPhoneIds.add(rs.getInt("id"));
                }
            }
        }
    }

    /**
     * @param phoneId the id of the phone to get the push notification settings for
     * @return the {@code PushNotificationSettingsDTO} that belongs to this {@code phoneId}, without the token.
     * Is {@code null} if the phone is not found or there is a problem/exception.
     */
    public @Nullable PhoneBusinessObject.PushNotificationSettingsDTO getPushNotificationSettingsForPhone(int phoneId) {
        // Reads the five notification switches; SQL NULL in any of them comes back false from
        // getBoolean.
        final String sql = """
                SELECT
                \tchatEnabled,
                \tmissedCallsNotifications,
                \tmissedGroupCallsNotifications,
                \tnewVoiceMailNotifications,
                \tnewGroupVoiceMailNotifications
                FROM telephone
                WHERE id = ?
                """;

        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, phoneId);

            ResultSet rs = ps.executeQuery();

            if (rs.next()) {
                return new PhoneBusinessObject.PushNotificationSettingsDTO(null, // the token is not read here
                        rs.getBoolean("chatEnabled"),
                        rs.getBoolean("missedCallsNotifications"),
                        rs.getBoolean("missedGroupCallsNotifications"),
                        rs.getBoolean("newVoiceMailNotifications"),
                        rs.getBoolean("newGroupVoiceMailNotifications")
                );
            }
            return null;
        } catch (Exception ex) {
            log.error("Could not get push notification settings for phone {}", phoneId, ex);
        }
        return null;
    }


    /**
     * Sets the value of every autoprovisioning property with this key across all SIP accounts,
     * since the update has no sipaccountid filter.
     */
    public void updateAutoprovisioningProperties(String key, String newValue) {
        final String sql = "UPDATE autoprovisioningproperties set value=? where key=?";
        try (Connection con = getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setString(1, newValue);
                ps.setString(2, key);
                ps.execute();
            }
        } catch (SQLException e) {
            log.error("Could not update Autoprovisioningkeys and set {} for {}", newValue, key, e);
        }
    }

    /**
     * Runs in its own transaction. An error for a single property is logged inside the loop and
     * rolls back the whole batch.
     */
    public void saveAutoprovisioningProperties(Collection<Autoprovisioningproperty> collection, boolean forceCreate) {
        // Runs on its own connection with auto-commit off; the connection overload below does the
        // actual saving.
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            try {
                saveAutoprovisioningProperties(collection, forceCreate, con);
                con.commit();
            } catch (Exception e) {
                rollback(con, e);
            }
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Updates each property by account and key. With forceCreate, the property is inserted when no
     * row matched; without it, missing properties are skipped. The key is compared with LIKE, so
     * '%' or '_' in a key act as wildcards. The insert relies on the table's column order being
     * sipaccountid, key, value. The caller owns the transaction.
     */
    public void saveAutoprovisioningProperties(Collection<Autoprovisioningproperty> collection, boolean forceCreate, Connection con) throws SQLException {
        final String updateSql = "UPDATE autoprovisioningproperties SET value = ? WHERE sipaccountid = ? AND key LIKE ?";
        final String insertSql = "INSERT INTO autoprovisioningproperties VALUES (?,?,?)";
        try (PreparedStatement update = con.prepareStatement(updateSql);
             PreparedStatement insert = con.prepareStatement(insertSql)) {
            for (Autoprovisioningproperty prop : collection) {
                try {
                    update.setString(1, prop.getValue());
                    update.setInt(2, prop.getSipaccountid());
                    update.setString(3, prop.getKey());
                    // Example: forceCreate true and no row for account 17 with this key gives an
                    // update count of 0, so (17, key, value) is inserted.
                    if (update.executeUpdate() == 0 && forceCreate) {
                        insert.setInt(1, prop.getSipaccountid());
                        insert.setString(2, prop.getKey());
                        insert.setString(3, prop.getValue());
                        insert.execute();
                    }
                } catch (SQLException e) {
                    log.error("Could not save {}\n", prop, e);
                    throw e;
                }
            }
        }
    }


    /**
     * Loescht eine Eigenschaft fuer ein bestimmtes Sip-Konto.<br>
     * Die Eigenschaft wird nur geloescht, wenn sie dort vorhanden ist. Ist das nicht der Fall, wird einfach nichts getan
     */
    public void deleteAutoprovisioningPropertyForSipAccount(int sipAccountId, String key) {
        // Touches at most the rows with this account and this exact key; errors are only logged.
        final String sql = "DELETE FROM autoprovisioningproperties WHERE sipaccountid = ? AND key = ?";
        try (Connection con = getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setInt(1, sipAccountId);
                ps.setString(2, key);

                ps.execute();
            }
        } catch (SQLException e) {
            log.error("Could not delete autoprovisioning property with key {} for SIP account ID {}", key, sipAccountId, e);
        }
    }

    /**
     * Single-account shortcut for openProvisioningWindowForGroup.
     */
    public void openProvisioningWindow(int sipAccountId, boolean forceCreate) {
        openProvisioningWindowForGroup(Collections.singletonList(sipAccountId), forceCreate);
    }
    //endregion



    /**
     * Registers the current time plus autoprov.sip-credentials.window.seconds seconds
     * (default would be 600) as a time in which the credentials of given sipAccountIds are provisionable.
     *
     * @param sipAccountList ids of the sipaccounts for which the window is opened
     * @param forceCreate passed on to the saving of the autoprovisioning properties
     */
    public void openProvisioningWindowForGroup(List<Integer> sipAccountList, boolean forceCreate) {
        // The window end is now plus the configured seconds, stored in epoch milliseconds as a
        // string; the 600 s default adds 600000 ms.
        int timeWindowSeconds = configComponent.getSetupValueAsInt("autoprov.sip-credentials.window.seconds", 600);
        String windowKey = AutoprovisioningPropertyKeys.SIP_CREDENTIALS_PROVISIONING_WINDOW.getKey();
        // Example: now = 1000000 ms and a 600 s window give '1600000'.
        String endTimeString = String.valueOf(System.currentTimeMillis() + (timeWindowSeconds * 1000));

        Collection<Autoprovisioningproperty> properties = new ArrayList<>();
        for (Integer integer : sipAccountList) {
            int sipAccountId = integer;
            // Every listed account gets the same key and the same end time, and all of them are
            // saved in one transaction.
            Autoprovisioningproperty prop = new Autoprovisioningproperty(sipAccountId, windowKey, endTimeString);
            properties.add(prop);
        }

        saveAutoprovisioningProperties(properties, forceCreate);
    }

    /**
     * Set an autoprovisioningpoperty that allows a phone to request (and set) its own web gui credentials.
     *
     * @param sipaccountId for which this flag is set.
     */
    public void openWebCredentialsProvisioningWindow(int sipaccountId) {
        // forceCreate makes sure the row exists. The value 'false' is what the property key
        // PHONE_WEB_CREDENTIALS_PROVISIONED is set to.
        boolean forceCreate = true;
        List<Autoprovisioningproperty> propertiesToUpdate =
                List.of(new Autoprovisioningproperty(sipaccountId,
                        AutoprovisioningPropertyKeys.PHONE_WEB_CREDENTIALS_PROVISIONED.getKey(),
                        "false"));
        saveAutoprovisioningProperties(propertiesToUpdate, forceCreate);
    }

    /**
     * Never null: returns the account's properties keyed by property key, or an empty map when the
     * query fails.
     */
    @Nonnull
    public HashMap<String, Autoprovisioningproperty> getAutoprovisioningProperties(int sipAccountId) {
        try (Connection con = getConnection()) {
            return getAutoprovisioningProperties(sipAccountId, con);
        } catch (SQLException e) {
            log.error("Could not fetch AutoprovisioningProperties for sipaccountid {}", sipAccountId, e);
        }
        return new HashMap<>();
    }

    /**
     * Set the SIP_CREDENTIALS_PROVISIONING_WINDOW entries whose value is "UPDATE"
     * to a timestamp that is set by {@link ConfigComponent#getSetupValueForKey(String, String)}
     */
    public void setCurrentTimestampToUpdateAutoprovisioningProperties() {
        // Only rows whose provisioning-window value is the literal 'UPDATE' are changed. Each gets
        // now plus the fw-update seconds; the default 1200 gives now + 1200000 ms. A non-numeric
        // setup value throws NumberFormatException, which this method does not catch.
        try (Connection con = getConnection()) {
            String sql = "UPDATE autoprovisioningproperties SET VALUE = ? WHERE key = ? AND VALUE = ?";
            long interval = Long.parseLong(
                    configComponent.getSetupValueForKey("autoprov.sip-credentials.window.fw-update.seconds", "1200"));
            String window = Long.toString(System.currentTimeMillis() + interval * 1000L);

            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setString(1, window);
                ps.setString(2, AutoprovisioningPropertyKeys.SIP_CREDENTIALS_PROVISIONING_WINDOW.getKey());
                ps.setString(3, "UPDATE");
                ps.execute();
            }
        } catch (SQLException e) {
            log.error("Could set credentials-provisioning window for phones after update");
        }
    }

    /**
     * Used by the public overload and by getPhoneListWithAssignedUser, which passes its open
     * connection. If a key appears twice, the row read last wins.
     */
    private HashMap<String, Autoprovisioningproperty> getAutoprovisioningProperties(int sipAccountId, Connection con)
            throws SQLException {
        HashMap<String, Autoprovisioningproperty> props = new HashMap<>();

        String sql = "SELECT sipaccountid,key,value from autoprovisioningproperties WHERE sipaccountid = ?";

        try (PreparedStatement s = con.prepareStatement(sql)) {
            s.setInt(1, sipAccountId);
            try (ResultSet rs = s.executeQuery()) {
                while (rs.next()) {
                    Autoprovisioningproperty prop = new Autoprovisioningproperty(rs.getInt("sipaccountid"),
                            rs.getString("key"), rs.getString("value"));
                    props.put(prop.getKey(), prop);
                }
            }
        }
        return props;
    }

    /**
     * Returns the value of one key for one account. An empty Optional means no row or an SQL
     * error.
     */
    public Optional<String> getAutoprovisioningPropertyValue(
            int sipAccountId,
            @Nonnull AutoprovisioningPropertyKeys key) {
        String sql = "SELECT value from autoprovisioningproperties WHERE sipaccountid = ? AND key = ?";

        try (Connection con = getConnection();
             PreparedStatement s = con.prepareStatement(sql)) {
            s.setInt(1, sipAccountId);
            s.setString(2, key.getKey());
            try (ResultSet rs = s.executeQuery()) {
                if (rs.next()) {
                    return Optional.of(rs.getString("value"));
                }
            }
        } catch (SQLException e) {
            log.error(
                    "Could not resolve AutoprovisioningProperty value for {} and SipAccount {}",
                    key,
                    sipAccountId,
                    e);
        }
        return Optional.empty();
    }

    /**
     * Clones the phone type template and stamps the per-account identity into the clone:
     * phoneconfig id, username, password, account id and IPUI.
     */
    private SipPhoneBean createAndComplementSipPhoneBean(
            int phoneConfigId,
            SipPhoneBean sipPhoneTemplateBean,
            String password,
            int sipaccountid,
            String username,
            boolean allowEncryption,
            String ipui)
            throws CloneNotSupportedException {
        SipPhoneBean sipPhoneWorkBean = sipPhoneTemplateBean.clone(); // Workbean for sipphone table creation. Must set phoneconfigid, sipaccountid and password
        sipPhoneWorkBean.setPhoneConfigId(phoneConfigId);
        sipPhoneWorkBean.setUsername(username);
        sipPhoneWorkBean.setPassword(password); // Set user password
        sipPhoneWorkBean.setSipaccountid(sipaccountid);
        sipPhoneWorkBean.setIpui(ipui);

        // Special treatment for Phones that don't support encryptions
        if (!allowEncryption) {
            // When encryption is not allowed, the clone is forced to encryption 'no' over udp,
            // whatever the template says.
            sipPhoneWorkBean.setEncryption("no");
            sipPhoneWorkBean.setTransport("udp");
        }
        return sipPhoneWorkBean;
    }

    /**
     * The phoneconfig template is cloned, so id, MAC, host and type stay those of the shared
     * phoneconfig row while the credentials and IPUI are per account.
     */
    private PhoneConfigBean createAndComplementPhoneConfigBean(
            boolean protectPhone,
            PhoneConfigBean phoneConfigTemplateBean,
            String password,
            String username,
            String ipui) {
        PhoneConfigBean phoneConfigworkBean = phoneConfigTemplateBean.clone(); // Workbean for phoneconfig table creation

        if (protectPhone) {
            phoneConfigworkBean.setPhoneUsername(username);
            phoneConfigworkBean.setPhonePassword(password);
        }
        phoneConfigworkBean.setAccountPassword(password);
        phoneConfigworkBean.setAccountUsername(username);
        phoneConfigworkBean.setIpui(ipui);

        return phoneConfigworkBean;
    }

    /**
     * Builds the SIP username from the sipaccount id and the phone name, stores it in the
     * sipaccount table and commits.
     *
     * @param phoneName name of the phone
     * @param con the db connection
     * @param sipaccountid id of the sipaccount table
     * @return the stored user name
     * @throws SQLException the sQL exception
     */
    private String createAndSaveSipAccountName(String phoneName, Connection con, int sipaccountid) throws SQLException {
        // create and store sip SIP username
        String username = sipaccountid + "." + phoneName;
        // Max. no. of allowed characters us 4o for username. Enforcing this length limit by simply truncating the username...
        username = StringUtils.substring(username, 0, 40);

        // Example: id 42 and 'Desk' give '42.Desk'. Cutting to 40 characters only shortens long
        // phone names: with id 42, a 45-character name keeps its first 37 characters.
        try (PreparedStatement stmt = con.prepareStatement("UPDATE sipaccount SET username=? WHERE id=?")) {
            stmt.setString(1, username);
            stmt.setInt(2, sipaccountid);
            stmt.executeUpdate();
        }
        // Commits the caller's transaction at this point, so the new sipaccount row and its final
        // name are stored before the rest of createSipAccount runs.
        con.commit();
        return username;
    }

    // ===========================================================================
    // = PhoneConfigBean & SipPhoneBean
    // ===========================================================================

    /**
     * Creates a new Phoneconfig entry and persists it.
     */
    public PhoneConfigBean createPhoneConfig(int phoneDefaultId, String phoneIP, String serverIP, String mac,
                                             Connection con) throws SQLException {
        // writePhoneConfig inserts only when the bean's id is below 0; after an insert it reads
        // the new id back into the bean, which callers then use as phoneconfigid for accounts.
        PhoneConfigBean bean = new PhoneConfigBean();
        bean.setHost(phoneIP);
        bean.setMac(mac);
        bean.setServerAddress(serverIP);
        bean.setPhoneDefaultId(phoneDefaultId);
        bean.setModified(System.currentTimeMillis());
        bean.setLastfirmware("unknown");
        bean.setLastprovisioning(new Timestamp(0)); // lastprovisioning timestamp is set to "Jan-01-1970 00:00:00" at
        // start so that autoprov timestamp state is valid
        writePhoneConfig(bean, con);
        return bean;
    }

    /**
     * Creates and persists a new SIP Device
     *
     * @param deviceFunctionType:
     *            Phone, Ipc or Fax
     * @return True if the device was successfully added. False otherwise.
     */
    public boolean insertSipPhone(SipPhoneBean sipData, PhoneConfigBean phoneConfig, DoorlineBean doorline,
                                  DeviceFunctionType deviceFunctionType) {

        // Writes the telephone row, the phoneconfig and a new sipaccount in one transaction, links
        // the doorline to the new account and commits. Events and the Asterisk config write run
        // only after a successful commit. Returns false after a rollback or a connection failure.
        DoorlineBean oldDoorline;
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            try {
                // Old and new names are the same, so an existing telephone row with this name is
                // updated in place rather than duplicated.
                writeTelephoneTable("SIP/" + sipData.getUsername(), "SIP/" + sipData.getUsername(), deviceFunctionType,
                        con);
                writePhoneConfig(phoneConfig, con);

                // The id is reset before insertSip, which stores the generated id back into the
                // bean.
                sipData.setSipaccountid(-1);
                sipData.setPhoneConfigId(phoneConfig.getId());
                // Suspension here follows only the global switch; there is no forceActive override
                // as in installSipPhone.
                sipData.setSuspended(isSuspendedProvisioningActive());

                int sipAccountId = insertSip(sipData, con);

                if (doorline != null) {
                    doorline.setSipaccountid(sipAccountId);
                }

                // Reads the existing doorline of this username. writeDoorline updates it when the
                // ids match, and otherwise deletes it and inserts the new one.
                oldDoorline = getDoorlineBean(sipData.getUsername());
                writeDoorline(doorline, oldDoorline, con);
                con.commit();
            } catch (Exception e) {
                rollback(con, e);
                return false;
            }
        } catch (SQLException e) {
            log.error(e);
            return false;
        }

        // Runs after the connection block, so listeners only see committed data.
        provideDoorlineChangeEvent(doorline, oldDoorline);
        catConnectorPGSQL.getCallHandlingDataAccessLayer().sendPhoneAddedEvent();
        asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(sipData.getUsername(), false);
        return true;
    }

    /**
     * Updates a SIP Device information
     *
     * @param deviceFunctionType:
     *            Phone, Ipc or Fax
     * @return True if the device was successfully changed. False otherwise.
     */
    public boolean updateSipPhone(
            PhoneConfigBean phoneConfig,
            SipPhoneBean sipData,
            DoorlineBean doorline,
            DeviceFunctionType deviceFunctionType,
            boolean reloadAaterisk) {
        // Wraps updateSipPhoneImpl in its own transaction; any failure is logged, rolled back and
        // reported as false.
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            try {
                return updateSipPhoneImpl(phoneConfig, sipData, doorline, deviceFunctionType, reloadAaterisk, con);
            } catch (Exception e) {
                log.error("updateSipPhone", e);
                try {
                    con.rollback();
                } catch (Exception ignore) {}
            }
        } catch (SQLException e) {
            log.error(e);
        }
        return false;
    }

    /**
     * Writes each bean's suspended flag on one connection without a transaction, then rewrites the
     * collected peers in Asterisk, even those whose row was not found. Returns true only if every
     * bean updated a row. An exception stops the loop, but the peers collected before it are still
     * rewritten. An empty list returns true and does nothing.
     */
    public boolean updateSipPhoneSuspendedStatusAndReloadAsterisk(List<SipPhoneBean> sipPhones) {
        int count = 0;
        ArrayList<String> peers = new ArrayList<>();
        try (Connection con = getConnection()) {
            for (SipPhoneBean sipPhone : sipPhones) {
                peers.add(sipPhone.getUsername());
                if (updateSipPhoneSuspendStatusImp(sipPhone, con)) {
                    count++;
                }
            }
        } catch (Exception e) {
            log.error("updateSipPhone", e);
        }
        boolean success = count == sipPhones.size();
        if (!sipPhones.isEmpty()) {
            asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(peers, false);
        }
        return success;
    }

    /**
     * Asterisk is rewritten only when the row was actually updated.
     */
    public boolean updateSipPhoneSuspendedStatusAndReloadAsterisk(SipPhoneBean sipPhone) {
        boolean success = false;
        try (Connection con = getConnection()) {
            success = updateSipPhoneSuspendStatusImp(sipPhone, con);
        } catch (Exception e) {
            log.error("updateSipPhone", e);
        }
        if (success) {
            asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(sipPhone.getUsername(), false);
        }
        return success;
    }

    /**
     * Updates only the suspended column of the account; true when a row matched.
     */
    private boolean updateSipPhoneSuspendStatusImp(SipPhoneBean sipPhone, Connection con) throws SQLException {
        String sql = "UPDATE sipaccount SET suspended=? WHERE id=?";
        int ret = 0;
        try (PreparedStatement s = con.prepareStatement(sql)) {
            s.setBoolean(1, sipPhone.isSuspended());
            s.setInt(2, sipPhone.getSipaccountid());
            ret = s.executeUpdate();
        }
        return ret > 0;
    }

    /**
     * Core update used by updateSipPhone and createSipAccount. It renames the telephone row from
     * the stored username to the bean's, writes the phoneconfig and sipaccount, moves or replaces
     * the doorline, and commits. It then publishes the doorline and PhoneDataChangedEvent events
     * and rewrites Asterisk config for the old and new peer names. It throws when the bean has no
     * account id or the account row is missing, so callers roll back.
     */
    private boolean updateSipPhoneImpl(
            PhoneConfigBean phoneConfig,
            SipPhoneBean sipData,
            DoorlineBean doorline,
            DeviceFunctionType deviceFunctionType,
            boolean reloadAaterisk,
            Connection con)
            throws Exception {
        // A bean marked new with id -1 is rejected; new accounts are created through insertSip or
        // createSipAccount instead.
        if (phoneConfig == null || sipData.getSipaccountid() < 0) {
            throw new IllegalArgumentException("Not initialized PhoneConfigBean");
        }

        // get old username
        String sql = "SELECT username FROM sipaccount WHERE id=?";
        String oldUsername = "";
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, sipData.getSipaccountid());
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                oldUsername = rs.getString("username");
            }
        }

        // A blank or missing stored username means the account row does not exist.
        if (StringUtils.isBlank(oldUsername)) {
            throw new Exception("sipaccount with id=" + sipData.getSipaccountid() + " not exists");
        }
        // Create relation to SIP table with Phoneconfig

        writeTelephoneTable("SIP/" + oldUsername, "SIP/" + sipData.getUsername(), deviceFunctionType, con);
        writePhoneConfig(phoneConfig, con);

        sipData.setPhoneConfigId(phoneConfig.getId());
        // writeSip updates when the id is above 0 and inserts for 0, and either way returns the id
        // that is then written into the phoneconfig and doorline.
        int sipAccountId = writeSip(sipData, con);

        phoneConfig.setSipAccountId(sipAccountId);

        if (doorline != null)
            doorline.setSipaccountid(sipAccountId);

        // The old doorline is looked up by the old username, so after a rename it is still found
        // and moved to the account.
        DoorlineBean oldDoorline = getDoorlineBean(oldUsername);

        writeDoorline(doorline, oldDoorline, con);
        // Commits before the events and the Asterisk rewrite, so listeners and the config writer
        // read committed rows.
        con.commit();

        provideDoorlineChangeEvent(doorline, oldDoorline);

        eventService.publish(
                new PhoneDataChangedEvent(sipAccountId, "SIP/" + oldUsername, "SIP/" + sipData.getUsername()), log);

        // config saving
        asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(oldUsername, sipData.getUsername(), reloadAaterisk);
        return true;
    }

    /**
     * When the new and old doorline share an id, the old one is left out of the event, so it is
     * reported once as the current doorline.
     */
    private void provideDoorlineChangeEvent(DoorlineBean doorline, DoorlineBean oldDoorline) {
        if ((doorline != null) && (oldDoorline != null) && (oldDoorline.getId() == doorline.getId())) {
            oldDoorline = null;
        }

        eventService.publish(new DoorlineChangedEvent(doorline, oldDoorline), log);
    }

    /**
     * Sets the host of one phoneconfig; errors are only logged.
     */
    public void updatePhoneConfigHost(int phoneConfigId, String ip) {
        String sql = "UPDATE phoneconfig SET host=? WHERE id=?";
        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, ip);
            stmt.setInt(2, phoneConfigId);
            stmt.executeUpdate();
        } catch (Exception e) {
            log.error("updatePhoneConfigHost():", e);
        }
    }

    /**
     * Runs the host update on the shared executor, so the caller returns before the database is
     * touched. For example, 'SIP/12.desk' becomes username '12.desk'. A null or empty host only
     * logs a warning.
     */
    public void newUserEventSipRegistration(String peer, String host) {
        executorComponent.getScheduledExecutorService().execute(() -> {
            String username = USERNAME_PATTERN.matcher(peer).replaceAll("");
            if (host != null && !host.isEmpty()) {
                log.debug("Updating SIP registration for account {}@{}", username, host);
                updateSipHost(username, host);
            } else {
                log.warn("No IP address for peer '{}'", peer);
            }
        });
    }

    /**
     * Updates the host of every phoneconfig that owns an account with exactly this username.
     */
    private void updateSipHost(String sipUsername, String ip) {
        String sql = "UPDATE phoneconfig SET host=? "
                + "WHERE id IN (SELECT sa.phoneconfigid FROM sipaccount sa WHERE sa.username=?)";
        log.debug("{}; host: {}, username: {}", sql, ip, sipUsername);

        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, ip);
            stmt.setString(2, sipUsername);
            stmt.executeUpdate();
        } catch (Exception e) {
            log.error("updateSipHost():", e);
        }
    }

    /**
     * Finds the row named oldTelephone and renames it to newTelephone with the function type as
     * description, or inserts newTelephone when no such row exists. Renaming 'SIP/42.Desk' to
     * 'SIP/42.Office' keeps the row id, so number links that reference the telephone id stay
     * attached.
     */
    private void writeTelephoneTable(String oldTelephone, String newTelephone, DeviceFunctionType deviceFunctionType,
                                     Connection con) throws SQLException {
        String sql = "SELECT id FROM telephone WHERE telephone=?";
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, oldTelephone);

            ResultSet rs = stmt.executeQuery();
            int id = -1;
            if (rs.next()) {
                id = rs.getInt(1);
            }
            // Closing the lookup statement also closes its result set before the next statement is
            // prepared; the later close from try-with-resources has no further effect.
            stmt.close();

            if (id < 0) {
                sql = "INSERT INTO telephone (telephone,description) VALUES(?,?)";
                try (PreparedStatement insertStmt = con.prepareStatement(sql)) {
                    insertStmt.setString(1, newTelephone);
                    insertStmt.setString(2, deviceFunctionType.name());
                    insertStmt.executeUpdate();
                }
            } else {
                sql = "UPDATE telephone SET telephone=?, description=? WHERE id=?";
                try (PreparedStatement updateStmt = con.prepareStatement(sql)) {
                    updateStmt.setString(1, newTelephone);
                    updateStmt.setString(2, deviceFunctionType.name());
                    updateStmt.setInt(3, id);
                    updateStmt.executeUpdate();
                }
            }
        }
    }

    /**
     * Inserts, or with overwrite updates, the phonedefaultsip row for one phone type definition.
     * The columns are the type's SIP properties plus name, configxml, manufacturer and
     * encryptioncapable. The SQL is built from the map keys, so each property name must be an
     * existing column. editable is written as a literal true or false.
     */
    private void installPhoneDefaultSip(PhoneConfig conf, boolean overwrite) {
        Map<String, String> columns = new HashMap<>(conf.getSipProperties().getProperties());
        columns.put("name", conf.getPhoneName());
        columns.put("configxml", conf.getFile().getName());
        columns.put("manufacturer", conf.getManufacturer());
        columns.put("encryptioncapable", Boolean.toString(conf.isEncryptionCapable()));

        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement("SELECT name FROM phonedefaultsip WHERE id = ?")) {
            stmt.setInt(1, conf.getDbID());
            ResultSet rs = stmt.executeQuery();
            if (rs.next()) {
                // update preferences, only if it should be done
                if (overwrite) {
                    StringBuilder builder = new StringBuilder("UPDATE phonedefaultsip SET ");
                    boolean first = true;
                    // Both loops walk the same unchanged HashMap, so the placeholder order matches
                    // the column order.
                    for (Map.Entry<String, String> entry : columns.entrySet()) {
                        if (first) {
                            first = false;
                        } else {
                            builder.append(',');
                        }
                        builder.append(entry.getKey());
                        builder.append("=?");
                    }
                    builder.append(",editable=");
                    builder.append(conf.isEditable());
                    builder.append(" WHERE id = ?");
                    try (PreparedStatement updateStmt = con.prepareStatement(builder.toString())) {
                        int index = 1;
                        for (Map.Entry<String, String> entry : columns.entrySet()) {
                            updateStmt.setString(index++, entry.getValue());
                        }
                        // After n column values the id takes placeholder n + 1; with three columns
                        // the id is bound at 4.
                        updateStmt.setInt(index, conf.getDbID());
                        updateStmt.executeUpdate();
                    }
                }
            } else {
                // insert new preferences
                StringBuilder builder = new StringBuilder("INSERT INTO phonedefaultsip (id,");
                boolean first = true;
                for (Map.Entry<String, String> entry : columns.entrySet()) {
                    if (first) {
                        first = false;
                    } else {
                        builder.append(',');
                    }
                    builder.append(entry.getKey());
                }
                // Example with columns a and b: 'INSERT INTO phonedefaultsip (id,a,b,editable)
                // VALUES(?,?,?,true)'. The id is bound at 1 and the column values from 2 on.
                builder.append(",editable) VALUES(?,");
                for (int i = 0; i < columns.size(); i++) {
                    if (i > 0) {
                        builder.append(',');
                    }
                    builder.append('?');
                }
                builder.append(",");
                builder.append(conf.isEditable());
                builder.append(")");
                try (PreparedStatement insertStmt = con.prepareStatement(builder.toString())) {
                    insertStmt.setInt(1, conf.getDbID());
                    int index = 2;
                    for (Map.Entry<String, String> entry : columns.entrySet()) {
                        insertStmt.setString(index++, entry.getValue());
                    }
                    insertStmt.executeUpdate();
                }
            }
        } catch (SQLException e) {
            log.error("installNewPhoneDefaultSip", e);
        }
    }

    /**
     * Combines all phone-configurations and installs them into the database.
     *
     * @param configs
     *            phone configurations to install
     * @param overwrite
     *            whether existing entries are updated
     */
    public void installPhoneDefaultSips(Collection<PhoneConfig> configs, boolean overwrite) {
        for (PhoneConfig c : configs) {
            installPhoneDefaultSip(c, overwrite);
        }
        // Phone type id 120 is deleted on every call, whether or not it is among the given
        // definitions.
        deletePhoneDefaultSip(120);

        // The ids of the given definitions decide which built-in types survive. An empty
        // collection produces 'NOT IN ()', and executeDbUpdate only logs the resulting error.
        removeDeprecatedPhoneConfigIds(configs.stream().map(PhoneConfig::getDbID).toList());
    }

    /**
     * Removes dbIDs from the database from standard devices, that do no longer exist
     *
     * @param activeConfigIds
     *            List of currently existing ids found in xml-files
     */
    void removeDeprecatedPhoneConfigIds(List<Integer> activeConfigIds) {
        // Ids 1 to 999 count as built-in types, and 1000 and above as custom ones. Phoneconfigs of
        // a built-in type that is no longer listed first fall back to type 0, and only then are
        // those types deleted from phonedefaultsip. Example: active [5, 7] turns phones of type 6
        // into type 0 and deletes row 6.
        final int standardSipId = 0;
        final int minimumCustomConfigId = 1000;
        // The ids are integers joined into the SQL text, so no binding is needed for them.
        String activeIds = StringUtils.join(activeConfigIds.toArray(), ",");

        String update = "UPDATE phoneconfig SET phoneid = "+standardSipId+
                " WHERE phoneid > 0 AND phoneid < "+minimumCustomConfigId+" AND phoneid NOT IN (" +
                activeIds +
            ")";
        executeDbUpdate(update, "updatePhoneConfigRemoveDeprecatedConfigs");

        String delete = "DELETE FROM phonedefaultsip  WHERE id > 0 AND id < "+minimumCustomConfigId+" AND id NOT IN (" +
                        activeIds + ")";

        executeDbUpdate(delete, "deleteFromPhoneDefaultSipDeprecatedConfigs");
    }

   /**
    * Runs one statement on its own connection; failures are logged with the given label and
    * swallowed.
    */
   private void executeDbUpdate(String updateStatement, String statementName) {
      try (Connection connection = getConnection();
         PreparedStatement preparedStatement = connection.prepareStatement(updateStatement)) {
         preparedStatement.executeUpdate();
      } catch (SQLException sqle) {
         log.error("error running update statement {}", statementName, sqle);
      }
   }

   /**
    * Deletes every SIP account of the MAC's phoneconfigs without reloading per account, then
    * rewrites Asterisk config once for all deleted usernames. A phoneconfig without accounts
    * appears with sipAccountId 0, which deleteSipAccount rejects.
    */
   public void deleteAllSipAccountsForMac(String mac)
   {
      List<String> phonesToDelete = new ArrayList<>();
      // get a list of phones for removal
      HashMap<Integer, PhoneConfigBean> allTheAccounts = getPhoneConfigForMac(mac);
      for (PhoneConfigBean theAccount : allTheAccounts.values())
      {
         if (deleteSipAccount(theAccount.getSipAccountId(), false))
         {
            phonesToDelete.add(theAccount.getAccountUsername());
         }
      }

      // rewrite and reload accordingly
      if (!phonesToDelete.isEmpty())
      {
         asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(phonesToDelete, true);
      }
   }

   /**
    * Removes one sipaccount and what depends on it in one transaction. The phoneconfig is deleted
    * once its last account is gone, and then the phone IP is removed from the whitelist. The
    * telephone row is deleted, affected users get a new primary telephone, and their number links
    * are cleaned up. Events and the optional Asterisk rewrite run only after the commit. Returns
    * false for ids of 0 or below, and after a rollback on any SQL failure.
    */
   public boolean deleteSipAccount(int sipaccountId, boolean rewriteAndReloadSipAndIax)
   {
      if (sipaccountId <= 0)
      {
         return false;
      }
      HashMap<Integer, String> sipAccountId2PhoneName = new HashMap<>();
      List<DoorlineBean> deletedDoorlines = new LinkedList<>();
      try (Connection con = getConnection())
      {
         con.setAutoCommit(false);
         con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
         try
         {
            int phoneConfigId;
            // Loads every account of the same phoneconfig, so the code can tell whether this is
            // the last one. A doorline is collected for each account read.
            try (PreparedStatement fetchSipAccounts = con.prepareStatement("SELECT id, username, phoneconfigid from sipaccount where phoneconfigid = (SELECT phoneconfigid from sipaccount where id =?)"))
            {

               fetchSipAccounts.setInt(1, sipaccountId);
               try (ResultSet rs = fetchSipAccounts.executeQuery())
               {
                  phoneConfigId = 0;
                  while (rs.next())
                  {
                     sipAccountId2PhoneName.put(rs.getInt(1), rs.getString(2));
                     DoorlineBean doorline = getDoorlineBean(rs.getString(2));
                     if (doorline != null) {
                        deletedDoorlines.add(doorline);
                     }
                     // Every row carries the same phoneconfigid; 0 remains when the account does
                     // not exist.
                     phoneConfigId = rs.getInt(3);
                  }
               }
            }

            // The account row is deleted before its telephone is looked up; the username needed
            // for that lookup was saved in the map above.
            try (PreparedStatement deleteFromSipAccount = con.prepareStatement("DELETE FROM sipaccount WHERE id = ?"))
            {
               deleteFromSipAccount.setInt(1, sipaccountId);
               deleteFromSipAccount.executeUpdate();
            }

            // look up the telephone of the deleted sip account
            String phonename = "SIP/" + sipAccountId2PhoneName.get(sipaccountId);
            // 0 when no telephone row matches, in which case all telephone and user handling below
            // is skipped.
            int telephoneId = getTelephoneIdImpl(phonename, con);
            String phoneIp = null;
            boolean pushDeviceDeleted = false;
            try (PreparedStatement phoneIpSql = con.prepareStatement("SELECT host, phoneid FROM phoneconfig WHERE id = ?"))
            {

               phoneIpSql.setInt(1, phoneConfigId);
               try (ResultSet iprs = phoneIpSql.executeQuery())
               {
                  while (iprs.next())
                  {
                     phoneIp = iprs.getString(1);
                     int phoneid = iprs.getInt(2);
                     if (phoneid == 132 || phoneid == 133)
                     {
                        // phone types 132 and 133 are push client devices
                        pushDeviceDeleted = true;
                     }
                  }
               }
            }
            // Only when this was the sole account of the phoneconfig are the phoneconfig and its
            // IP whitelist entry removed; a phoneconfig with further accounts keeps both.
            if (sipAccountId2PhoneName.size() == 1)
            {
               try (PreparedStatement deleteFromPhoneConfig = con.prepareStatement("DELETE FROM phoneconfig WHERE id = ?"))
               {
                  deleteFromPhoneConfig.setInt(1, phoneConfigId);
                  deleteFromPhoneConfig.executeUpdate();
               }
               if (StringUtils.isNotEmpty(phoneIp))
               {
                  // When vCloudComponent reports isRunningOnVCloud, a whitelist entry marked
                  // never-expiring is kept. In every other case the IP is removed.
                  if (vCloudComponent.isRunningOnVCloud())
                  {
                     // read whitelist entry first
                     IpEntryBean entry = securityComponent.getWhiteListEntryByIP(phoneIp);
                     // null == no entry with this name
                     if (entry == null || !entry.isNeverExpired())
                     {
                        securityComponent.removeFromWhitelist(phoneIp);
                     }
                     else
                     {
                        // never expiring whitelist entry found, do not remove it
                        log.debug("Phone IP {} not removed from white list, because it never expires", phoneIp);
                     }
                  }
                  else
                  {
                     securityComponent.removeFromWhitelist(phoneIp);
                  }
               }
            }

            // run after the commit to publish primary phone changes
            Runnable primaryPhoneChangedEventTrigger = () -> {
            };
            // Accounts linked to the deleted telephone by any number; each gets a
            // PhoneAssignmentsChangedEvent after the commit.
            Set<Integer> updatedAccounts = new HashSet<>();
            if (telephoneId > 0)
            {
               List<Integer> accountIds;
               try (PreparedStatement fetchAccountsStmt = con.prepareStatement("SELECT id FROM account WHERE primarytelephoneid = ?"))
               {
                  fetchAccountsStmt.setInt(1, telephoneId);
                  //Hole IDs alle Accounts, deren Primary Telephone das zu löschende Telephone ist
                  try (ResultSet rs = fetchAccountsStmt.executeQuery())
                  {
                     accountIds = new ArrayList<>();
                     while (rs.next())
                     {
                        accountIds.add(rs.getInt("id"));
                     }
                  }
               }
               // accounts losing their primary telephone get another of their assigned telephones as new primary telephone (0 if none is left)
               try (PreparedStatement fetchNewPrimaryPhone = con.prepareStatement("SELECT telephone.id FROM telephone JOIN telephonenumber2telephone ON telephone.id = telephoneid WHERE useraccountid = ? AND telephone.id <> ? AND telephone.id <> ? ORDER BY id LIMIT 1"))
               {
                  // The query excludes the deleted telephone and id 0 and takes the lowest
                  // remaining id; with none left, the primary becomes 0. Example: an account with
                  // telephones 5 (deleted), 9 and 12 gets 9.
                  for (int accountId : accountIds)
                  {
                     fetchNewPrimaryPhone.setInt(1, accountId);
                     fetchNewPrimaryPhone.setInt(2, telephoneId);
                     fetchNewPrimaryPhone.setInt(3, 0);
                     int newPrimaryPhoneId;
                     try (ResultSet rs = fetchNewPrimaryPhone.executeQuery())
                     {
                        newPrimaryPhoneId = 0;
                        if (rs.next())
                        {
                           newPrimaryPhoneId = rs.getInt("id");
                           log.debug("deleteSipAccount: Found newPrimaryPhoneId={}", newPrimaryPhoneId);
                        }
                     }
                     // in any case - change the primary telephone of our current account
                     primaryPhoneChangedEventTrigger = catConnectorPGSQL.savePrimaryTelephoneId4AccountImpl(accountId, newPrimaryPhoneId, con);
                  }
               }

               List<int[]> account2telephoneNumberList;
               // Links are read before the telephone is deleted, because afterwards the affected
               // accounts and numbers could no longer be found.
               try (PreparedStatement preDeleteCheckStmt = con.prepareStatement("SELECT useraccountid,telephonenumberid FROM telephonenumber2telephone WHERE telephoneid=?"))
               {
                  preDeleteCheckStmt.setInt(1, telephoneId);
                  try (ResultSet rs = preDeleteCheckStmt.executeQuery())
                  {
                     account2telephoneNumberList = new ArrayList<>();
                     while (rs.next())
                     {
                        int[] account2telephoneNumber = new int[2];
                        account2telephoneNumber[0] = rs.getInt("useraccountid");
                        account2telephoneNumber[1] = rs.getInt("telephonenumberid");
                        account2telephoneNumberList.add(account2telephoneNumber);
                        updatedAccounts.add(account2telephoneNumber[0]);
                     }
                  }
               }

               // Removes, for each affected account and number, the link rows whose telephoneid is
               // 0; the links to the deleted telephone itself are not touched by this statement.
               try (PreparedStatement deleteFromTN2TStmt = con.prepareStatement("DELETE FROM telephonenumber2telephone WHERE useraccountid=? AND telephoneid=0 AND telephonenumberid=?"))
               {
                  for (int[] account2telephoneNumber : account2telephoneNumberList)
                  {
                     deleteFromTN2TStmt.setInt(1, account2telephoneNumber[0]);
                     deleteFromTN2TStmt.setInt(2, account2telephoneNumber[1]);
                     deleteFromTN2TStmt.executeUpdate();
                  }
               }

               // finally invoke the deletion of the telephone
               try (PreparedStatement deletePhoneStmt = con.prepareStatement("select deletetelephone(?)"))
               {
                  // deletetelephone is a stored database function, so it is called through a
                  // SELECT.
                  deletePhoneStmt.setInt(1, telephoneId);
                  deletePhoneStmt.executeQuery();
               }
            }
            log.debug("deleteSipAccount: Committing statements.");
            // Commits every statement of the deletion at once, before any event is published.
            con.commit();
            // only after successful commit(!) do the event triggering(!)
            primaryPhoneChangedEventTrigger.run();
            if (telephoneId > 0)
            {
               for (Integer accountId : updatedAccounts)
               {
                  eventService.publishAsync(new PhoneAssignmentsChangedEvent(accountId), log);
                  // PushClientDeletedEvent is sent per affected account only when the phoneconfig
                  // was of a push client type (132 or 133).
                  if (pushDeviceDeleted)
                  {
                     eventService.publishAsync(new PushClientDeletedEvent(accountId), log);
                  }
               }
            }
            if (!deletedDoorlines.isEmpty()) {
               eventService.publish(new DoorlineChangedEvent(null, deletedDoorlines), log);
            }
            // Rewrites Asterisk for this one account. deleteAllSipAccountsForMac passes false and
            // rewrites all deleted peers together.
            if (rewriteAndReloadSipAndIax)
            {
               String deletedPhone = sipAccountId2PhoneName.get(sipaccountId);
               asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(deletedPhone, true);
            }
            eventService.publishAsync(new PhoneRemovedEvent(phonename), log);
            return true;
         }
         catch (SQLException sqle)
         {
            log.error("deleteSipAccount", sqle);
            try
            {
               con.rollback();
            }
            catch (SQLException sqle2)
            {
               log.error("deleteSipAccount", sqle2);
            }
         }
      }
      catch (SQLException sqle)
      {
         log.error(sqle);
      }
      return false;
   }


   /**
    * Method used to cleanup unassigned softphones.
    */
   public void deleteUnassignedSoftphones(@Nonnull List<String> phoneNames)
   {
      // Strips 'SIP/' from each name and deletes every sipaccount with that username through
      // deleteSipAccount, without Asterisk reload. Each deletion uses its own connection and
      // transaction; the outer connection only serves the lookups.
      try (Connection con = getConnection())
      {
         for (String phoneName : phoneNames)
         {
            String username = USERNAME_PATTERN.matcher(phoneName).replaceAll("");
            try (PreparedStatement delSipaccount = con.prepareStatement("SELECT id FROM sipaccount WHERE username = ?"))
            {
               delSipaccount.setString(1, username);
               ResultSet rs = delSipaccount.executeQuery();
               while (rs.next())
               {
                  deleteSipAccount(rs.getInt(1), false);
               }
            }
         }
      }
      catch (SQLException e)
      {
         log.error("deleteUnassignedSoftphones", e);
      }
   }

   /**
    * Gets the telephone id for the given phonename.
    */
   private int getTelephoneIdImpl(String phonename, Connection con) throws SQLException
   {
      // LIKE with LIMIT 1 gives the first matching telephone id, or 0 when none matches.
      int telephoneId = 0;
      try (PreparedStatement fetchPhonesFromTelephone = con.prepareStatement("SELECT id FROM telephone WHERE telephone LIKE (?) LIMIT 1"))
      {
         fetchPhonesFromTelephone.setString(1, phonename);
         try (ResultSet rs = fetchPhonesFromTelephone.executeQuery())
         {
            if (rs.next())
            {
               telephoneId = rs.getInt("id");
            }
         }
      }
      return telephoneId;
   }

   /**
    * Builds a template SipPhoneBean from the phonedefaultsip row of a phone type. The id is the
    * type id and the context is fixed to 'dialstart'. The md5secret is taken as stored, without
    * the decryption used for account rows. Returns null for an unknown type id.
    */
   public SipPhoneBean getPhoneDefaultSip(int id)
   {
      SipPhoneBean spb = new SipPhoneBean();
      String sql = "SELECT * FROM phonedefaultsip WHERE id=?";
      try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql))
      {
         stmt.setInt(1, id);
         try (ResultSet rs = stmt.executeQuery())
         {
            if (rs.next())
            {
               spb.setId(id);
               // Templates never carry an IPUI; installDectHandsets sets it on each clone.
               spb.setIpui(null);
               spb.setContext("dialstart");
               spb.setMd5secret(rs.getString("md5secret"));
               fillCommonSipPhoneBeanProperties(spb, rs);
            }
            else
            {
               spb = null;
            }
         }
      }
      catch (SQLException e)
      {
         log.error("getPhoneDefaultSip", e);
      }
      return spb;
   }

   /**
    * All accounts of one phoneconfig as SipPhoneBeans with decrypted secrets; empty when none
    * exist or on error.
    */
   public List<SipPhoneBean> getPhoneSips(int phoneConfigId)
   {
      List<SipPhoneBean> result = new ArrayList<>();
      String sql = getPhoneSipBaseSQL() + "WHERE pc.id=?";
      try (Connection con = getConnection();
         PreparedStatement stmt = con.prepareStatement(sql))
      {
         stmt.setInt(1, phoneConfigId);
         try (ResultSet rs = stmt.executeQuery())
         {
            result = extractSipBeansFromResultSet(rs);
         }
      }
      catch (SQLException e)
      {
         log.error("Error while executing SQL:\n{}", sql, e);
      }
      return result;
   }

   private List<SipPhoneBean> extractSipBeansFromResultSet(ResultSet rs) throws SQLException
   {
      LinkedList<SipPhoneBean> sipBeans = new LinkedList<>();
      while (rs.next())
      {
         SipPhoneBean spb = new SipPhoneBean();
         fillSipPhoneBeanForActivePhones(spb, rs);
         sipBeans.add(spb);
      }
      return sipBeans;
   }

   /**
    * Matches the username with LIKE and returns the first bean, or null when none matches or the
    * query fails.
    */
   public SipPhoneBean getPhoneSip(String sipUsername)
   {
      SipPhoneBean result = null;
      String sql = getPhoneSipBaseSQL() + "WHERE sa.username LIKE ?";
      try (Connection con = getConnection();
         PreparedStatement stmt = con.prepareStatement(sql))
      {
         stmt.setString(1, sipUsername);
         try (ResultSet rs = stmt.executeQuery())
         {
            result = extractSipBeansFromResultSet(rs).stream().findFirst().orElse(null);
         }
      }
      catch (SQLException e)
      {
         log.error("Error while executing SQL:\n{}", sql, e);
      }
      return result;
   }

   /**
    * The phone type is joined with LEFT JOIN, so accounts of a deleted type still appear, with
    * null type columns. sa.* supplies the account columns. Callers append their WHERE clause after
    * the trailing space.
    */
   private String getPhoneSipBaseSQL()
   {
      return "SELECT pd.id as pdid,pd.name,sa.*,pd.editable, pd.usemd5secret,pd.encryptioncapable, pd.manufacturer FROM phoneconfig pc " +
         "JOIN sipaccount sa ON pc.id=sa.phoneconfigid " +
         "LEFT JOIN phonedefaultsip pd ON pc.phoneid=pd.id ";
   }

   /**
    * pdid is the phone type id, so SipPhoneBean.id holds the type id here, while the account id
    * goes to sipaccountid.
    */
   private void fillSipPhoneBeanForActivePhones(SipPhoneBean spb, ResultSet rs) throws SQLException
   {
      spb.setId(rs.getInt("pdid"));
      spb.setIpui(rs.getString("ipui"));
      spb.setSuspended(rs.getBoolean("suspended"));
      spb.setSipaccountid(rs.getInt("id"));
      spb.setContext(rs.getString("context"));
      spb.setPhoneConfigId(rs.getInt("phoneconfigid"));
      spb.setUsername(rs.getString("username"));
      spb.setPassword(encryptionComponent.decryptAes(rs.getString("secret")));
      spb.setMd5secret(encryptionComponent.decryptAes(rs.getString("md5secret")));
      fillCommonSipPhoneBeanProperties(spb, rs);
   }

   /**
    * Column mapping shared by template rows from phonedefaultsip and by joined account rows. Both
    * must provide every column read here, including name, editable, usemd5secret,
    * encryptioncapable and manufacturer.
    */
   private static void fillCommonSipPhoneBeanProperties(SipPhoneBean spb, ResultSet rs) throws SQLException
   {
      spb.setQualifyFreq(rs.getString("qualifyfreq"));
      spb.setName(rs.getString("name"));
      spb.setType(rs.getString("type"));
      spb.setHost(rs.getString("host"));
      spb.setDtmfmode(rs.getString("dtmfmode"));
      spb.setCallerid(rs.getString("callerid"));
      spb.setCallgroup(rs.getString("callgroup"));
      spb.setPickupgroup(rs.getString("pickupgroup"));
      spb.setLanguage(rs.getString("language"));
      spb.setPermit(rs.getString("permit"));
      spb.setDeny(rs.getString("deny"));
      spb.setAuth(rs.getString("auth"));
      spb.setCanreinvite(rs.getString("canreinvite"));
      spb.setNat(rs.getString("nat"));
      spb.setDisallow(rs.getString("disallow"));
      spb.setAllow(rs.getString("allow"));
      spb.setInsecure(rs.getString("insecure"));
      spb.setTrustrpid(rs.getString("trustrpid"));
      spb.setProgressinband(rs.getString("progressinband"));
      spb.setPromiscredir(rs.getString("promiscredir"));
      spb.setAccountcode(rs.getString("accountcode"));
      spb.setAmaflags(rs.getString("amaflags"));
      spb.setIncominglimit(rs.getString("incominglimit"));
      spb.setRestrictcid(rs.getString("restrictcid"));
      spb.setMailbox(rs.getString("mailbox"));
      spb.setTemplate(rs.getString("template"));
      spb.setFromdomain(rs.getString("fromdomain"));
      spb.setFromuser(rs.getString("fromuser"));
      spb.setMask(rs.getString("mask"));
      spb.setPort(rs.getString("port"));
      spb.setQualify(rs.getString("qualify"));
      spb.setDefaultip(rs.getString("defaultip"));
      spb.setRtptimeout(rs.getString("rtptimeout"));
      spb.setRtpholdtimeout(rs.getString("rtpholdtimeout"));
      spb.setEditable(rs.getBoolean("editable"));
      spb.setEncryption(rs.getString("encryption"));
      spb.setTransport(rs.getString("transport"));
      spb.setAvpf(rs.getString("avpf"));
      spb.setForce_avp(rs.getString("force_avp"));
      spb.setDtlsenable(rs.getString("dtlsenable"));
      spb.setDtlsverify(rs.getString("dtlsverify"));
      spb.setDtlssetup(rs.getString("dtlssetup"));
      spb.setIcesupport(rs.getString("icesupport"));
      spb.setDirectmedia(rs.getString("directmedia"));
      spb.setUsemd5secret(rs.getString("usemd5secret"));
      spb.setEncryptionCapable(rs.getBoolean("encryptioncapable"));
      spb.setManufacturer(rs.getString("manufacturer"));
   }

   /**
    * Takes a phone name, which is the SIP account user name used by the phone during SIP registration.
    *
    * Uses cat.phoneconfig.location column, to retrieve the SF location id for the given phone.
    *
    * @param phoneName the SIP username
    * @return the {@code cat.location.id} for the phone with given name, or {@code null} if no location has been found
    */
   public Integer getLocationIdForPhoneName(String phoneName) {
      // Accepts 'SIP/12.desk' or '12.desk'. A blank name, including 'SIP/' alone, returns null
      // without a query. The username is compared with LIKE.
      if (StringUtils.isBlank(phoneName)) {
         return null;
      }
      // only sipPhones usernames are starting like this
      if (phoneName.startsWith("SIP/")) {
         phoneName = StringUtils.substringAfter(phoneName, "SIP/");
      }
      // make sure the username parameter is not empty after its modifications
      if (StringUtils.isBlank(phoneName)) {
         return null;
      }
      String sql = "SELECT location " +
         "FROM sipaccount s " +
         "JOIN phoneconfig p ON s.phoneconfigid = p.id " +
         "WHERE s.username LIKE ?";

      try (Connection con = getConnection()) {
         try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, phoneName);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
               // A row whose location is SQL NULL returns 0 rather than null, since getInt maps
               // NULL to 0.
               return rs.getInt(1);
            }
            log.error("Could not find a location for phone {}", phoneName);
         }
      } catch (Exception e) {
         log.error("Error while retrieving the location for phone {}:\n {}", phoneName, e.getMessage());
      }
      return null;
   }

   /**
    * Same prefix handling as getLocationIdForPhoneName, but the username must match exactly. The
    * account with the lowest id is taken, and null is returned when none matches or on error.
    */
   public PhoneConfigBean getPhoneConfigForPhonename(String phonename)
   {
      if (StringUtils.isBlank(phonename)) {
         return null;
      }
      // only sipPhones usernames are starting like this
      if (phonename.startsWith("SIP/")) {
         phonename = StringUtils.substringAfter(phonename, "SIP/");
      }

      // make sure the username parameter is not empty after its modifications
      if (StringUtils.isBlank(phonename)) {
         return null;
      }

      // The column aliases are the ones readPhoneConfigBeanFrom reads, so renaming one here
      // requires the same change there.
      String sql = "SELECT p.id as pid,p.phoneid as pphoneid,s.id as sipid, " +
         "p.host as phost,p.mac as pmac, p.serverAddress as pserver," +
         "p.username as pusername,p.password as ppassword,s.username as sipusername," +
         "s.secret as sipsecret,p.modified as pmodified, " +
         " p.lastfirmware as lastfirmware, p.lastprovisioning as lastprovisioning, " +
         "p.location as location, p.allowmultiuserlogin as allowmultiuserlogin, " +
         "s.ipui as ipui FROM phoneconfig p " +
         "JOIN sipaccount s ON p.id=s.phoneconfigid " +
         "WHERE s.username=? ORDER BY s.id LIMIT 1";

      try (Connection con = getConnection();
         PreparedStatement stmt = con.prepareStatement(sql))
      {
         PhoneConfigBean pcb = null;
         stmt.setString(1, phonename);
         ResultSet rs = stmt.executeQuery();
         if (rs.next())
         {
            pcb = readPhoneConfigBeanFrom(rs);
         }
         return pcb;
      }
      catch (SQLException e)
      {
         log.error("getPhoneConfig", e);
         return null;
      }
   }

	/**
	 * Negative ids return null without a query, while id 0 is still queried.
	 */
	public PhoneConfigBean getPhoneConfigForSipAccountId(int sipAccountId) {
		if (sipAccountId < 0) {
			return null;
		}

		String sql = "SELECT p.id as pid,p.phoneid as pphoneid,s.id as sipid,p.host as phost,p.mac as pmac, " +
				"p.serverAddress as pserver,p.username as pusername," +
				"p.password as ppassword,s.username as sipusername,s.secret as sipsecret,p.modified as pmodified, " +
				"p.lastfirmware as lastfirmware, p.location as location, p.allowmultiuserlogin as allowmultiuserlogin, " +
				"p.lastprovisioning as lastprovisioning, s.ipui as ipui " +
				"FROM phoneconfig p " +
				"JOIN sipaccount s ON p.id=s.phoneconfigid " +
				"WHERE s.id=? ORDER BY s.id LIMIT 1";
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql)) {
			PhoneConfigBean ret = null;
			stmt.setInt(1, sipAccountId);
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
				ret = readPhoneConfigBeanFrom(rs);
			return ret;
		} catch (SQLException e) {
			log.error("getPhoneConfig", e);
		}
		return null;
	}

	/**
	 * Never null. The LEFT JOIN keeps phoneconfigs without accounts, and those come back with
	 * sipAccountId 0. The error path returns an immutable empty list.
	 */
	@Nonnull
	public List<PhoneConfigBean> getPhoneConfigForPhoneId(int phoneid) {
		ArrayList<PhoneConfigBean> ret = new ArrayList<>();
		String sql =
				"SELECT pc.id AS pid, pc.host AS phost, phoneid AS pphoneid, pc.mac AS pmac, serverAddress AS pserver, modified AS pmodified, "
						+ "pc.username AS pusername, pc.password AS ppassword, sa.id AS sipid, sa.username AS sipusername, sa.secret AS sipsecret, pc.lastfirmware AS lastfirmware, pc.lastprovisioning AS lastprovisioning, pc.location AS location, pc.allowmultiuserlogin as allowmultiuserlogin, sa.ipui AS ipui "
						+ "FROM phoneconfig pc " + "LEFT JOIN sipaccount sa ON sa.phoneconfigid=pc.id " + "WHERE pc.phoneid = ?";
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setInt(1, phoneid);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					PhoneConfigBean b = readPhoneConfigBeanFrom(rs);
					ret.add(b);
				}
			}
			return ret;
		} catch (SQLException e) {
			log.error("getPhoneConfigForPhoneId", e);
		}
		return Collections.emptyList();
	}

	/**
	 * Distinct type names that have at least one configured account; types whose phoneconfigs have
	 * no account are left out.
	 */
	public List<String> getPhoneTypeNamesConfiguredOnPbx() {
		List<String> results = new ArrayList<>();

		String
				sql =
				"SELECT DISTINCT name from phonedefaultsip pdb JOIN phoneconfig pc on pdb.id=pc.phoneid JOIN sipaccount sa on pc.id = sa.phoneconfigid";
		try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				results.add(rs.getString("name"));
			}
		} catch (SQLException e) {
			log.error("Could not determine configured PhoneTypes", e);
		}
		return results;
	}

	/**
	 * Every phoneconfig, once per account, plus once for each phoneconfig without an account; the
	 * error path returns an immutable empty list.
	 */
	public List<PhoneConfigBean> getAllPhoneConfigs() {
		ArrayList<PhoneConfigBean> ret = new ArrayList<>();
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(
						"SELECT pc.id AS pid, pc.host AS phost, phoneid AS pphoneid, pc.mac AS pmac, serverAddress AS pserver, modified AS pmodified, " +
								"pc.username AS pusername, pc.password AS ppassword, sa.id AS sipid, sa.username AS sipusername, sa.secret AS sipsecret, pc.lastfirmware AS lastfirmware, pc.lastprovisioning AS lastprovisioning, pc.location AS location, pc.allowmultiuserlogin as allowmultiuserlogin, sa.ipui AS ipui "
								+ "FROM phoneconfig pc " + "LEFT JOIN sipaccount sa ON sa.phoneconfigid=pc.id")) {
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				PhoneConfigBean b = readPhoneConfigBeanFrom(rs);
				ret.add(b);
			}
			return ret;
		} catch (SQLException e) {
			log.error("getAllPhoneConfigs", e);
		}
		return Collections.emptyList();
	}

	/**
	 * Mapping for queries that alias their columns pid, pphoneid, sipid, phost, pmac and the rest.
	 * The account secret is decrypted. Position and callEncryption are not set here.
	 */
	private PhoneConfigBean readPhoneConfigBeanFrom(ResultSet rs) throws SQLException {
		PhoneConfigBean b = new PhoneConfigBean();
		b.setId(rs.getInt("pid"));
		b.setPhoneDefaultId(rs.getInt("pphoneid"));
		b.setSipAccountId(rs.getInt("sipid"));
		b.setHost(rs.getString("phost"));
		// The MAC is normalised on read, so beans compare equal to values passed through
		// formatMacPlain.
		b.setMac(CATFormatter.formatMacPlain(rs.getString("pmac")));
		b.setServerAddress(rs.getString("pserver"));
		b.setAccountPassword(encryptionComponent.decryptAes(rs.getString("sipsecret")));

		b.setAccountUsername(rs.getString("sipusername"));
		b.setPhoneUsername(rs.getString("pusername"));
		b.setPhonePassword(rs.getString("ppassword"));
		b.setModified(rs.getLong("pmodified"));
		b.setLastfirmware(rs.getString("lastfirmware"));
		b.setLastprovisioning(rs.getTimestamp("lastprovisioning"));
		b.setLocation(rs.getInt("location"));
		b.setAllowMultiUserLogin(rs.getBoolean("allowmultiuserlogin"));
		b.setIpui(rs.getString("ipui"));
		return b;
	}

	/**
	 * Überlicherweise sollte mit der Suche nach SIP Usernamen nur max 1 Treffer kommen. Zurückgegeben wird einer der
	 * Treffer oder null.
	 *
	 * @param sipUserName
	 */
	public PhoneConfigBean getPhoneConfigforSipUserName(String sipUserName) {
		// Blank names return null. Otherwise the username is LIKE-matched and one bean of the
		// result map is returned. The map is keyed by position, so of two hits with the same
		// position only the last read survives.
		if (StringUtils.isBlank(sipUserName))
			return null;

		HashMap<Integer, PhoneConfigBean> map = getPhoneConfigForWhereClause("sa.username LIKE ?", Optional.of(sipUserName),
				Optional.empty());
		if (!map.isEmpty())
			return new ArrayList<>(map.values()).get(0);
		return null;
	}

	/**
	 * Überlicherweise sollte mit der Suche nach Mac Adresse nur max 1 Treffer kommen. Nichts desto trotz geben wir als
	 * HashMap mit der Position als key zurück.
	 *
	 * @param mac
	 */
	public HashMap<Integer, PhoneConfigBean> getPhoneConfigForMac(String mac) {
		// Case-insensitive match on the normalised MAC; a blank MAC or 'unknown' returns an empty
		// map without a query. Keys are sipaccount positions.
		mac = CATFormatter.formatMacPlain(mac);

		if (StringUtils.isBlank(mac) || StringUtils.equals(mac, "unknown"))
			return new HashMap<>();
		return getPhoneConfigForWhereClause("upper(mac)=upper(?)", Optional.of(mac), Optional.empty());
	}

	/**
	 * MACs are returned as stored, without normalising.
	 */
	public List<String> getMacAddressesForPhoneDefaultId(int id) {
		List<String> macs = new ArrayList<>();
		String sql = "SELECT mac FROM phoneconfig WHERE phoneid=?";
		try (Connection con = getConnection();
				PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					macs.add(rs.getString("mac"));
				}
			}
		} catch (SQLException e) {
			log.error("Error while fetching mac addresses from phoneConfig for phoneDefaultId {}", id, e);
		}

		return macs;
	}

	/**
	 * Returns the pair (phone type id, location) for a username, or (0, 0) when none is found or
	 * on error. JDBC matches the label 'phoneId' to the column phoneid without regard to case.
	 */
	public Pair<Integer, Integer> getPhoneIdAndLocation(String username) {
		String sql =
				"select pc.location,pc.phoneid from sipaccount sa join phoneconfig pc on sa.phoneconfigid=pc.id where sa.username=?";
		try (Connection con = getConnection();
				PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setString(1, username);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					return Pair.of(rs.getInt("phoneId"), rs.getInt("location"));
				}
			}
		} catch (SQLException e) {
			log.error("Error while fetching location and phoneid " + username, e);
		}
		return Pair.of(0, 0);
	}

	/**
	 * The where text is spliced into the SQL, and callers in this class pass fixed clauses. A '?'
	 * in it requires exactly one bound value, with the string taking precedence over the integer.
	 * Each row becomes a bean keyed by sipaccount position. callEncryption is derived from
	 * transport and encryption through phoneUtils.
	 */
	private HashMap<Integer, PhoneConfigBean> getPhoneConfigForWhereClause(String where, Optional<String> stringParameterOpt,
			Optional<Integer> integerParameterOpt) {
		HashMap<Integer, PhoneConfigBean> ret = new HashMap<>();

		if (StringUtils.contains(where, "?"))
			Verify.verify(stringParameterOpt.isPresent() || integerParameterOpt.isPresent());

		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(
						"SELECT pc.mac as mac, pc.id as pcid ,phoneid,pc.host as pchost,serverAddress, modified, "
								+ "pc.username as pcusername, pc.password as pcpassword, sa.id as said, sa.transport as transport, "
								+ "sa.encryption as encryption, sa.username as sausername, sa.position as position, sa.secret as sasecret, pc.lastfirmware as lastfirmware, "
								+ "pc.lastprovisioning as lastprovisioning, pc.location as location, pc.allowmultiuserlogin as allowmultiuserlogin, sa.ipui as ipui "
								+ "FROM phoneconfig pc " + "LEFT JOIN sipaccount sa ON sa.phoneconfigid=pc.id " + "WHERE " + where)) {

			int parameterIndex = 1;
			if (stringParameterOpt.isPresent()) {
				stmt.setString(parameterIndex, stringParameterOpt.get());
			} else if (integerParameterOpt.isPresent()) {
				stmt.setInt(parameterIndex, integerParameterOpt.get());
			}

			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				PhoneConfigBean b = new PhoneConfigBean();
				b.setMac(rs.getString("mac"));
				b.setId(rs.getInt("pcid"));
				b.setPhoneDefaultId(rs.getInt("phoneid"));
				b.setHost(rs.getString("pchost"));
				b.setServerAddress(rs.getString("serverAddress"));
				b.setModified(rs.getLong("modified"));
				b.setPhoneUsername(rs.getString("pcusername"));
				b.setPhonePassword(rs.getString("pcpassword"));
				b.setSipAccountId(rs.getInt("said"));
				b.setAccountUsername(rs.getString("sausername"));
				b.setAccountPassword(encryptionComponent.decryptAes(rs.getString("sasecret")));
				b.setLastfirmware(rs.getString("lastfirmware"));
				b.setLastprovisioning(rs.getTimestamp("lastprovisioning"));
				b.setPosition(rs.getInt("position"));
				b.setLocation(rs.getInt("location"));
				b.setAllowMultiUserLogin(rs.getBoolean("allowmultiuserlogin"));
				b.setCallEncryption(
						phoneUtils.isCallEncryptedBySipAccount(rs.getString("transport"), rs.getString("encryption")));
				b.setIpui(rs.getString("ipui"));
				// A phoneconfig without an account reads position NULL as 0 and so takes key 0. A
				// later row with the same position replaces the earlier bean.
				ret.put(b.getPosition(), b);
			}
			return ret;
		} catch (SQLException e) {
			String result = stringParameterOpt.orElseGet(() -> String.valueOf(integerParameterOpt.get()));
			log.error("getPhoneConfigForWhereClause(\"{}\", \"{}\"", where, result, e);
		}
		return new HashMap<>();
	}

	/**
	 * One entry per sipaccount, including null for accounts without a handset IPUI.
	 */
	public List<String> getAllConfiguredIpuis() {
		List<String> list = new ArrayList<>();
		String sql = "SELECT ipui from sipaccount";

		try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
			while (rs.next())
				list.add(rs.getString("ipui"));
		} catch (SQLException e) {
			log.error("getAllConfiguredIpuis: ", e);
		}
		return list;

	}

	/**
	 * @return a list of available phone configurations on the PBX.
	 */
	public List<PhoneListBean> getPhoneList() {
		// One bean per account of each phoneconfig. A phoneconfig whose type row is missing still
		// appears, with a null name.
		List<PhoneListBean> phoneList = new ArrayList<>();
		String sql =
				"SELECT DISTINCT pc.id, pc.lastfirmware ,pd.name, pd.id as phonetypeid, sa.username, pc.mac, pc.host, pc.serveraddress, sa.ipui " +
						"FROM phoneconfig pc " + "LEFT JOIN phonedefaultsip pd ON pc.phoneid=pd.id " +
						"JOIN sipaccount sa ON pc.id=sa.phoneconfigid ";
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql);
				ResultSet resultSet = stmt.executeQuery()) {
			while (resultSet.next()) {
				PhoneListBean phoneBean = createPhoneListBean(resultSet);
				phoneList.add(phoneBean);
			}
		} catch (SQLException e) {
			log.error("Unable to execute SQL query", e);
		}
		return phoneList;
	}

	/**
	 * Returns all Phones for a given user
	 *
	 * @param accountId
	 */
	public List<PhoneListBean> getPhonesForUser(int accountId) {
		// The telephone name is matched to accounts by stripping 'SIP/'. The id on each bean is
		// the telephone id, not the phoneconfig id as in getPhoneList. Provisioning status is null
		// and the user list is empty.
		List<PhoneListBean> list = new ArrayList<>();
		String sql =
				"SELECT distinct t.id,  p.lastfirmware, p.host, p.mac, pds.name, p.serveraddress, s.username, s.suspended, s.ipui, pds.id as phonetypeid" +
						" FROM telephone t " +
						"JOIN sipaccount s ON replace(t.telephone, 'SIP/','') = s.username " +
						"JOIN phoneconfig p ON s.phoneconfigid = p.id " +
						"JOIN phonedefaultsip pds ON pds.id = p.phoneid " +
						"JOIN telephonenumber2telephone t2t ON t2t.telephoneid = t.id " +
						"WHERE t2t.useraccountid = ?";
		try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			ps.setInt(1, accountId);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				PhoneListBean plb = new PhoneListBean();

				plb.setPhoneTypeId(rs.getInt("phonetypeid"));
				plb.setId(rs.getInt("id"));
				plb.setIp(rs.getString("host"));
				plb.setName(rs.getString("name"));
				plb.setProvisioningStatus(null);
				plb.setServerAddress(rs.getString("serveraddress"));
				plb.setSipname(rs.getString("username"));
				plb.setSuspended(rs.getBoolean("suspended"));
				plb.setUserList(Collections.emptyList());
				plb.setIpui(rs.getString("ipui"));
				plb.setMac(rs.getString("mac"));
				plb.setFirmware(rs.getString("lastfirmware"));

				list.add(plb);
			}
		} catch (SQLException e) {
			log.error("getPhonesForUser: Could not get PhoneListBeans for phones of user {}", accountId, e);
		}
		return list;
	}

	/**
	 * Returns all Phones for given telephoneIds
	 *
	 * @param telephoneIds
	 */
	public List<PhoneListBean> getPhoneListBeansForTelephoneIds(List<Integer> telephoneIds) {
		// Runs the query once per id on one statement and keeps only the first row per id. Ids
		// without a SIP phone, or without any number link, are skipped.
		List<PhoneListBean> list = new ArrayList<>();
		String sql =
				"SELECT distinct t.id, p.host,  p.lastfirmware, p.mac, pds.name, p.serveraddress, s.username, s.suspended, s.ipui, pds.id as phonetypeid" +
						" FROM telephone t JOIN sipaccount s ON replace(t.telephone, 'SIP/','') = s.username " +
						"JOIN phoneconfig p ON s.phoneconfigid = p.id " +
						"JOIN phonedefaultsip pds ON pds.id = p.phoneid " +
						"JOIN telephonenumber2telephone t2t ON t2t.telephoneid = t.id " +
						"WHERE t.id = ?";
		try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (Integer telephoneId : telephoneIds) {
				ps.setInt(1, telephoneId);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					PhoneListBean plb = new PhoneListBean();

					plb.setPhoneTypeId(rs.getInt("phonetypeid"));
					plb.setId(rs.getInt("id"));
					plb.setIp(rs.getString("host"));
					plb.setName(rs.getString("name"));
					plb.setProvisioningStatus(null);
					plb.setServerAddress(rs.getString("serveraddress"));
					plb.setSipname(rs.getString("username"));
					plb.setSuspended(rs.getBoolean("suspended"));
					plb.setUserList(Collections.emptyList());
					plb.setIpui(rs.getString("ipui"));
					plb.setMac(rs.getString("mac"));
					plb.setFirmware(rs.getString("lastfirmware"));

					list.add(plb);
				}
			}

		} catch (SQLException e) {
			log.error("getPhoneListBeansForTelephoneIds: Could not get PhoneListBeans for telephoneIds {}", telephoneIds, e);
		}
		return list;
	}

	/**
	 * Rows are merged by sipaccount id, because the user subquery yields one row per assigned
	 * user. Each merged bean collects those users, the online state, the suspended flag and the
	 * provisioning window. Per row it asks the call service and runs two more queries on the same
	 * connection.
	 */
	public List<PhoneListBean> getPhoneListWithAssignedUser(String searchTerm, String rangeFromTo) {
		Map<Integer, PhoneListBean> sipAccountID2phone = new HashMap<>();
		String sql =
				"SELECT DISTINCT pc.id,  pc.lastfirmware, pc.phoneid, sa.id as sipaccountid, pd.name, pd.id as phonetypeid, sa.username, pc.host, pc.mac, pc.serveraddress, p.firstname, p.familyname, p.accountid, sa.ipui FROM "
						+ "phoneconfig pc LEFT JOIN phonedefaultsip pd ON pc.phoneid=pd.id JOIN sipaccount sa ON pc.id=sa.phoneconfigid " +
						"LEFT JOIN (SELECT p.firstname, p.familyname, p.accountid, t.telephone FROM person p INNER JOIN telephonenumber2telephone t2t ON p.accountid=t2t.useraccountid " +
						"LEFT JOIN telephone t ON t2t.telephoneid=t.id) as p ON p.telephone = ('SIP/'||sa.username) " +
						"WHERE lower(pd.name) SIMILAR TO ? AND ((pd.name || sa.username || pc.host ) ILIKE ? OR (p.familyname || p.firstname) ILIKE ?) ";
		// PreparedStatementExpression supplies the SIMILAR TO range pattern for the lower-cased
		// type name and the ILIKE search pattern. That pattern is matched against type name,
		// username and host concatenated, or against family and first name concatenated.
		PreparedStatementExpression pstmtExpression = new PreparedStatementExpression(searchTerm, rangeFromTo);

		try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setString(1, pstmtExpression.getAlphabeticRange());
			pstmt.setString(2, pstmtExpression.getSearchTerm());
			pstmt.setString(3, pstmtExpression.getSearchTerm());
			Map<String, Boolean> snomDectMac2OnlineState = new HashMap<>();
			List<PhoneListBean> snomDectBaseBeans = new ArrayList<>();
			ResultSet resultSet = pstmt.executeQuery();
			while (resultSet.next()) {
				PhoneListBean phoneBean = getOrCreatePhoneListBean(resultSet, sipAccountID2phone);
				phoneBean.setOnline(isPeerConnected(phoneBean.getSipname()));
				aggregateSnomDectOnlineState(snomDectMac2OnlineState, snomDectBaseBeans, phoneBean);
				int sipaccountId = resultSet.getInt("sipaccountid");
				// The suspended flag and provisioning window are re-read for every row of the same
				// account, so the last row's values are kept.
				phoneBean.setSuspended(isSipAccountSuspendedForId(sipaccountId, con));
				addAssignedUser(resultSet, phoneBean);
				phoneBean.setProvisioningStatus(
						getAutoprovisioningProperties(sipaccountId, con).get(AutoprovisioningPropertyKeys.SIP_CREDENTIALS_PROVISIONING_WINDOW.getKey()));
			}
			// After all rows are read, each DECT base bean is marked online when any handset with
			// its MAC was online.
			setSnomDectBaseOnlineState(snomDectMac2OnlineState, snomDectBaseBeans);
		} catch (SQLException e) {
			log.error("Unable to execute SQL query", e);
		}
		return new ArrayList<>(sipAccountID2phone.values());
	}

	/**
	 * computeIfAbsent also records false for bases without an online handset, so such bases show
	 * as offline.
	 */
	private void setSnomDectBaseOnlineState(Map<String, Boolean> snomDectMac2OnlineState, List<PhoneListBean> snomDectBaseBeans) {
		snomDectBaseBeans.forEach(dectBase -> dectBase.setOnline(snomDectMac2OnlineState.computeIfAbsent(dectBase.getMac(), b -> false)));
	}

    // Snom DECT beans without IPUI are base stations; handsets that are online mark their base MAC as online
    private void aggregateSnomDectOnlineState(Map<String, Boolean> snomDectMac2OnlineState,
            List<PhoneListBean> snomDectBaseBeans, PhoneListBean phoneBean) {
        if (SnomDectPhoneTypeIdMatcher.isSnomDectType(phoneBean.getPhoneTypeId())) {
            if (StringUtils.isBlank(phoneBean.getIpui())) {
                snomDectBaseBeans.add(phoneBean);
            } else if (phoneBean.getOnline()) {
                // putIfAbsent only ever stores true, so one online handset is enough. Example:
                // handset A offline and B online on MAC m mark m as online.
                snomDectMac2OnlineState.putIfAbsent(phoneBean.getMac(), true);
            }
        }
    }

    /**
     * Prefixes 'SIP/', so the call service receives the telephone-name form of the peer.
     */
    public boolean isPeerConnected(String sipName) {
        return callhandlingComponent.getCallService().isPeerConnected("SIP/" + sipName);
    }

    /**
     * An accountid of 0 (NULL from the LEFT JOIN) means no user is assigned, so nothing is added.
     */
    private void addAssignedUser(ResultSet resultSet, PhoneListBean phoneBean) throws SQLException {
        String familyname = resultSet.getString("familyname");
        String firstname = resultSet.getString("firstname");
        int accountid = resultSet.getInt("accountid");
        if (accountid > 0) {
            phoneBean.addUser(familyname, firstname, accountid);
        }
    }

    /**
     * The first row of an account creates its bean; later rows of the same account reuse it, so
     * users accumulate on one bean.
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
     * Column mapping shared by several list queries. Each must select phonetypeid, id, name,
     * username, host, serveraddress, ipui, mac and lastfirmware.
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
     * The LinkedHashMap keeps the ascending id order of the query, and every type is marked as
     * SIP.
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
     * Returns null for an unknown id or on error.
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

    /**
     * Inserts a new phone type template and returns its sequence id, which is also set on the
     * bean, or -1 after a rollback. currval reads the value this session's insert drew, so the id
     * belongs to this insert even when other inserts run at the same time.
     */
    public int savePhoneDefaultSip(SipPhoneBean pb) {
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            int ret;
            String sql = "INSERT INTO phonedefaultsip (\"type\", host, dtmfmode, callerid, callgroup, pickupgroup, \"language\", deny, auth, md5secret, canreinvite, nat, disallow, insecure, "
                    + "trustrpid, progressinband, promiscredir, accountcode, amaflags, incominglimit, restrictcid, mailbox, \"template\", fromdomain, fromuser, mask, "
                    + "port, \"qualify\", defaultip,rtptimeout, rtpholdtimeout, allow, permit, name, transport, encryption, avpf, force_avp, dtlsenable, dtlsverify, dtlssetup, icesupport, directmedia, qualifyfreq"
                    + ") VALUES("
                    + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                    + "?,?,?,?,?,?,?,?,?,?,?,?,?,"
                    + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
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
                // Must run on the same connection as the insert, because currval is per session.
                try (PreparedStatement ps = con.prepareStatement("SELECT currval('phonedefaultsip_id_seq')");) {
                    ResultSet rs = ps.executeQuery();
                    rs.next();
                    ret = rs.getInt(1);
                }
                con.commit();
                pb.setId(ret);
                return ret;
            } catch (Exception e) {
                rollback(con, e);
            }
        } catch (SQLException e) {
            log.error(e);
        }
        return -1;
    }

    /**
     * Updates the template row and copies its settings into every sipaccount of that type in one
     * transaction; returns true only after the commit.
     */
    public boolean updatePhoneDefaultSip(SipPhoneBean bean) {
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            try {
                updatePhoneDefaultSip(bean, con);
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
     * Reads the account ids first, then reuses one statement and changes only the id. Username,
     * secrets, context, suspended and IPUI are not in the update, so each account keeps its
     * identity. A type without accounts updates nothing.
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
            // Example: accounts 3 and 8 of the type give two executions, with id 3 and then 8
            // bound at parameter 43.
            for (Number number : ids) {
                s.setInt(43, number.intValue());
                s.executeUpdate();
            }
        }
    }

    /**
     * An id below 0 means the row is not stored yet.
     */
    private void writePhoneConfig(PhoneConfigBean phoneConfig, Connection con) throws SQLException {
        if (phoneConfig.getId() < 0) {
            insertPhoneConfig(phoneConfig, con);
        } else {
            updatePhoneConfig(phoneConfig, con);
        }
    }

    /**
     * Null phone username or password are written as empty strings. modified is set to now,
     * whatever the bean holds.
     */
    private void updatePhoneConfig(PhoneConfigBean b, Connection con) throws SQLException {
        String sql = "UPDATE phoneconfig SET phoneid=?,host=?,mac=?,serverAddress=?,username=?,password=?,modified=?, location=?, allowmultiuserlogin=? WHERE id=?";
        try (PreparedStatement stmt = con.prepareStatement(sql);) {
            stmt.setInt(1, b.getPhoneDefaultId());
            stmt.setString(2, b.getHost());
            stmt.setString(3, CATFormatter.formatMacPlain(b.getMac()));
            stmt.setString(4, b.getServerAddress());
            stmt.setString(5, b.getPhoneUsername() == null ? "" : b.getPhoneUsername());
            stmt.setString(6, b.getPhonePassword() == null ? "" : b.getPhonePassword());
            stmt.setLong(7, System.currentTimeMillis());
            stmt.setInt(8, b.getLocation());
            stmt.setBoolean(9, b.isAllowMultiUserLogin());
            stmt.setInt(10, b.getId());
            stmt.executeUpdate();
        }
    }

    /**
     * Unlike the update, null values are inserted as given. The new id is read via currval of the
     * phoneconfig sequence in the same session, and -1 is set when no value comes back.
     */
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

        // Must follow the insert on the same connection for currval to return this row's id.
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
     * An id of 0 or below inserts a new row.
     */
    private int writeSip(SipPhoneBean bean, Connection con) throws SQLException {
        if (bean.getSipaccountid() > 0) {
            return updateSip(bean, con);
        } else {
            return insertSip(bean, con);
        }
    }

    /**
     * Writes without a transaction, then rewrites the peer in Asterisk; errors are only logged.
     */
    public void writeSipAccount(SipPhoneBean bean) {
        try (Connection con = getConnection()) {
            writeSip(bean, con);
            asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(bean.getUsername(), false);
        } catch (SQLException e) {
            log.error("Could not save sipaccount {}", bean.getUsername(), e);
        }
    }
	
	
	/**
	 * Overwrites every listed column of the account from the bean and returns the bean's account
	 * id. The password is AES-encrypted before it is stored.
	 */
	private int updateSip(SipPhoneBean pb, Connection con) throws SQLException
	{
		String sql = "UPDATE sipaccount SET type=?, host=?, dtmfmode=?, callerid=?, callgroup=?, "
            	   + "pickupgroup=?, language=?, deny=?, auth=?, md5secret=?, canreinvite=?, nat=?, "
            	   + "disallow=?, insecure=?, trustrpid=?, progressinband=?, promiscredir=?, accountcode=?, "
            	   + "amaflags=?, incominglimit=?, restrictcid=?, mailbox=?, template=?, fromdomain=?, "
            	   + "fromuser=?, mask=?, port=?, \"qualify\"=?, defaultip=?, rtptimeout=?, rtpholdtimeout=?, "
            	   + "username=?, secret=?, allow=?, permit=?, phoneconfigid=?, suspended=?, "
            	   + "context=?, transport=?, encryption=?, avpf=?, force_avp=?, dtlsenable=?, "
                   + "dtlsverify=?, dtlssetup=?, icesupport=?, directmedia=?, ipui=?, qualifyfreq=? "
                   + "WHERE id=?";

        String md5secret = "";

        // The MD5 secret is recomputed from the current username and password when usemd5secret is
        // 'yes', and emptied otherwise, so a rename never keeps a hash of the old name.
        if(StringUtils.equals(pb.getUsemd5secret(), "yes"))
            md5secret = encryptionComponent.encryptAes(EncryptionUtils.generateAsteriskMD5Secret(pb.getUsername(), pb.getPassword(), log));

        try (PreparedStatement s = con.prepareStatement(sql)) {
        	 s.setString(1,pb.getType());
        	 s.setString(2,pb.getHost());
        	 s.setString(3,pb.getDtmfmode());
        	 s.setString(4,pb.getCallerid());
        	 s.setString(5,pb.getCallgroup());
        	 s.setString(6,pb.getPickupgroup());
        	 s.setString(7, pb.getLanguage());
        	 s.setString(8,pb.getDeny());
        	 s.setString(9,pb.getAuth());

        	 s.setString(10,md5secret);

        	 s.setString(11,pb.getCanreinvite());
        	 s.setString(12,pb.getNat());
        	 s.setString(13,pb.getDisallow());
        	 s.setString(14,pb.getInsecure());
        	 s.setString(15,pb.getTrustrpid());
        	 s.setString(16,pb.getProgressinband());
        	 s.setString(17,pb.getPromiscredir());
        	 s.setString(18,pb.getAccountcode());
        	 s.setString(19,pb.getAmaflags());
        	 s.setString(20,pb.getIncominglimit());
        	 s.setString(21,pb.getRestrictcid());
        	 s.setString(22,pb.getMailbox());
        	 s.setString(23,pb.getTemplate());
        	 s.setString(24,pb.getFromdomain());
        	 s.setString(25,pb.getFromuser());
        	 s.setString(26,pb.getMask());
        	 s.setString(27,pb.getPort());
        	 s.setString(28,pb.getQualify());
        	 s.setString(29,pb.getDefaultip());
        	 s.setString(30,pb.getRtptimeout());
        	 s.setString(31,pb.getRtpholdtimeout());
        	 s.setString(32,pb.getUsername());

        	 s.setString(33,encryptionComponent.encryptAes(pb.getPassword()));

        	 s.setString(34, pb.getAllow());
        	 s.setString(35, pb.getPermit());
        	 s.setInt(36, pb.getPhoneConfigId());
        	 s.setBoolean(37, pb.isSuspended());
        	 s.setString(38, pb.getContext());
        	 s.setString(39, pb.getTransport());
        	 s.setString(40, pb.getEncryption());
        	 s.setString(41, pb.getAvpf());
        	 s.setString(42, pb.getForce_avp());
        	 s.setString(43, pb.getDtlsenable());
        	 s.setString(44, pb.getDtlsverify());
        	 s.setString(45, pb.getDtlssetup());
        	 s.setString(46, pb.getIcesupport());
        	 s.setString(47, pb.getDirectmedia());
        	 s.setString(48, pb.getIpui());
        	 s.setString(49, pb.getQualifyFreq());

             s.setInt(50, pb.getSipaccountid());
			 s.executeUpdate();
        }
        return pb.getSipaccountid();
	}
	
	
	/**
	 * Inserts a full account with subscribecontext 'international'. The new id is read back via
	 * currval, stored on the bean and returned, or -1 when no id is found.
	 */
	private int insertSip(SipPhoneBean pb, Connection con) throws SQLException
	{
		String sql = "INSERT INTO sipaccount (\"type\", host, dtmfmode, callerid, callgroup, "
				   + "pickupgroup, \"language\", deny, auth, md5secret, canreinvite, nat, "
				   + "disallow, insecure, trustrpid, progressinband, promiscredir, accountcode, "
				   + "amaflags, incominglimit, restrictcid, mailbox, \"template\", fromdomain, "
				   + "fromuser, mask, port, \"qualify\", defaultip, rtptimeout, rtpholdtimeout, "
                   + "username, secret, allow, permit, context, subscribecontext, phoneconfigid, "
                   + "suspended, transport, encryption, avpf, force_avp, dtlsenable, dtlsverify, "
                   + "dtlssetup, icesupport, directmedia, ipui, qualifyfreq) VALUES"
                   + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        String md5secret = "";

        if(StringUtils.equals(pb.getUsemd5secret(), "yes"))
            md5secret = encryptionComponent.encryptAes(EncryptionUtils.generateAsteriskMD5Secret(pb.getUsername(), pb.getPassword(), log));

        try (PreparedStatement s = con.prepareStatement(sql)) {
        	int i=1;
        	s.setString(i++,pb.getType());
        	s.setString(i++,pb.getHost());
        	s.setString(i++,pb.getDtmfmode());
        	s.setString(i++,pb.getCallerid());
        	s.setString(i++,pb.getCallgroup());
        	s.setString(i++,pb.getPickupgroup());
        	s.setString(i++, pb.getLanguage());
        	s.setString(i++,pb.getDeny());
        	s.setString(i++,pb.getAuth());

            s.setString(i++,md5secret);

        	s.setString(i++,pb.getCanreinvite());
        	s.setString(i++,pb.getNat());
        	s.setString(i++,pb.getDisallow());
        	s.setString(i++,pb.getInsecure());
        	s.setString(i++,pb.getTrustrpid());
        	s.setString(i++,pb.getProgressinband());
        	s.setString(i++,pb.getPromiscredir());
        	s.setString(i++,pb.getAccountcode());
        	s.setString(i++,pb.getAmaflags());
        	s.setString(i++,pb.getIncominglimit());
        	s.setString(i++,pb.getRestrictcid());
        	s.setString(i++,pb.getMailbox());
        	s.setString(i++,pb.getTemplate());
        	s.setString(i++,pb.getFromdomain());
        	s.setString(i++,pb.getFromuser());
        	s.setString(i++,pb.getMask());
        	s.setString(i++,pb.getPort());
        	s.setString(i++,pb.getQualify());
        	s.setString(i++,pb.getDefaultip());
        	s.setString(i++,pb.getRtptimeout());
        	s.setString(i++,pb.getRtpholdtimeout());
        	s.setString(i++,pb.getUsername());

        	s.setString(i++,encryptionComponent.encryptAes(pb.getPassword()));

        	s.setString(i++, pb.getAllow());
        	s.setString(i++, pb.getPermit());
        	s.setString(i++, pb.getContext());
            // Fixed value for subscribecontext; updateSip has no such column, so it is never
            // changed later.
            s.setString(i++, "international");
        	s.setInt(i++, pb.getPhoneConfigId());
        	s.setBoolean(i++, pb.isSuspended());
        	s.setString(i++, pb.getTransport());
        	s.setString(i++, pb.getEncryption());
        	s.setString(i++, pb.getAvpf());
        	s.setString(i++, pb.getForce_avp());
        	s.setString(i++, pb.getDtlsenable());
        	s.setString(i++, pb.getDtlsverify());
        	s.setString(i++, pb.getDtlssetup());
        	s.setString(i++, pb.getIcesupport());
        	s.setString(i++, pb.getDirectmedia());
        	s.setString(i++, pb.getIpui());
        	s.setString(i++, pb.getQualifyFreq());

			s.executeUpdate();
        }

		// Must run on the same connection right after the insert, because currval is per session.
		try (PreparedStatement s = con.prepareStatement("SELECT currval('sipaccount_id_seq')")) {
			ResultSet rs = s.executeQuery();

			if(rs.next())
				pb.setSipaccountid(rs.getInt(1));
			else
				pb.setSipaccountid(-1);
		}

		return pb.getSipaccountid();
	}


	/**
	 * Case-insensitive uniqueness check against the other sipaccounts (the given id is excluded)
	 * and against provider usernames. upper() on both sides makes 'Desk' clash with 'DESK'.
	 */
	public boolean isSipUsernameAllowed(int id, String username) {
		username = username.toUpperCase();

		try (Connection con = getConnection()) {
			// Excluding the account's own id lets an account keep its current name when saved
			// again.
			try (PreparedStatement s = con.prepareStatement("SELECT id FROM sipaccount WHERE id<>? AND upper(username)=?")) {
				s.setInt(1, id);
				s.setString(2, username);

				ResultSet rs = s.executeQuery();
				
				if(rs.next())
					return false;

				try (PreparedStatement ps = con.prepareStatement("SELECT username FROM providerconfig WHERE upper(username)=?")) {
					ps.setString(1, username);
					
					rs = ps.executeQuery();
					
					if(rs.next())
						return false;
				}
			}
			
		} catch (Exception e) {log.error("sipUsernameExists", e);}
		
		return true;
	}


	/**
	 * Returns true even when no row matched; only an SQL error gives false.
	 */
	public boolean deletePhoneDefaultSip(int phonedefaultid) {
		String sql = "DELETE FROM phonedefaultsip WHERE id=?";
		
		try(Connection con = getConnection();
			PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setInt(1, phonedefaultid);
			stmt.executeUpdate();
			return true;
		} catch (SQLException e) {
			log.error("deletePhoneDefaultSip", e);
		}
		return false;
	}

	
	/**
	 * False when the account is missing or on error.
	 */
	public boolean isSipAccountSuspendedForId(int id)
	{
		try (Connection con = getConnection()) {
			return isSipAccountSuspendedForId(id, con);
		} catch (SQLException e) {log.error("isSipAccountSuspendedForId", e);}
		return false;
	}
	
    
    private boolean isSipAccountSuspendedForId(int id, Connection con) throws SQLException
    {
    	String sql = "SELECT suspended FROM sipaccount WHERE id = ?";

        try (PreparedStatement s = con.prepareStatement(sql)) {
			s.setInt(1, id);
			ResultSet rs = s.executeQuery();
			// A missing row or a NULL suspended column both read as false.
			return rs.next() && rs.getBoolean(1);
		}
    }


	/**
	 * Returns one sipaccount with decrypted secret and md5secret, or null for an unknown id or on
	 * error.
	 */
	public SipAccountBean getSipAccountForId(int id) {
		SipAccountBean b = null;
		
		String sql = "SELECT id, \"type\", username, secret, context, host, dtmfmode, callerid, "
					+ "callgroup, pickupgroup, \"language\", permit, deny, auth, md5secret, "
					+ "canreinvite, nat, disallow, allow, insecure, trustrpid, progressinband, "
					+ "promiscredir, accountcode, amaflags, incominglimit, restrictcid, "
					+ "mailbox, \"template\", fromdomain, fromuser, mask, port, \"qualify\", "
					+ "defaultip, rtptimeout, rtpholdtimeout, phoneconfigid, suspended, transport, "
                    + "encryption, ipui, qualifyfreq FROM sipaccount WHERE id = ?";
		
		try (Connection con = getConnection();
			 PreparedStatement s = con.prepareStatement(sql)) {
			s.setInt(1, id);

			try (ResultSet rs = s.executeQuery()) {
			 	if(rs.next()) {
			 		b = new SipAccountBean();
			 		
			 		b.setId(rs.getInt(1));
			 		b.setType(rs.getString(2));
			 		b.setUsername(rs.getString(3));
			 		b.setSecret(encryptionComponent.decryptAes(rs.getString(4)));
			 		b.setContext(rs.getString(5));
			 		b.setHost(rs.getString(6));
			 		b.setDtmfmode(rs.getString(7));
			 		b.setCallerid(rs.getString(8));
			 		b.setCallgroup(rs.getString(9));
			 		b.setPickupgroup(rs.getString(10));
			 		b.setLanguage(rs.getString(11));
			 		b.setPermit(rs.getString(12));
			 		b.setDeny(rs.getString(13));
			 		b.setAuth(rs.getString(14));
			 		b.setMd5secret(encryptionComponent.decryptAes(rs.getString(15)));
			 		b.setCanreinvite(rs.getString(16));
			 		b.setNat(rs.getString(17));
			 		b.setDisallow(rs.getString(18));
			 		b.setAllow(rs.getString(19));
			 		b.setInsecure(rs.getString(20));
			 		b.setTrustrpid(rs.getString(21));
			 		b.setProgressinband(rs.getString(22));
			 		b.setPromiscredir(rs.getString(23));
			 		b.setAccountcode(rs.getString(24));
			 		b.setAmaflags(rs.getString(25));
			 		b.setIncominglimit(rs.getString(26));
			 		b.setRestrictcid(rs.getString(27));
			 		b.setMailbox(rs.getString(28));
			 		b.setTemplate(rs.getString(29));
			 		b.setFromdomain(rs.getString(30));
			 		b.setFromuser(rs.getString(31));
			 		b.setMask(rs.getString(32));
			 		b.setPort(rs.getString(33));
			 		b.setQualify(rs.getString(34));
			 		b.setDefaultip(rs.getString(35));
			 		b.setRtptimeout(rs.getString(36));
			 		b.setRtpholdtimeout(rs.getString(37));
			 		
			 		// The numeric indexes follow the SELECT list order, so inserting a column
			 		// before position 39 shifts them; the columns after it are read by label.
			 		b.setPhoneConfigId(rs.getInt(38));
			 		b.setSuspended(rs.getBoolean(39));

                    b.setTransport(rs.getString("transport"));
                    b.setEncryption(rs.getString("encryption"));
                    b.setIpui(rs.getString("ipui"));
                    b.setQualifyFreq(rs.getString("qualifyfreq"));
			 	}
			}

		} catch (SQLException e) {
			log.error("getSipAccountForId", e);
		}

		return b;
	}

    /**
     * Distinct users assigned to the telephone name, sorted by family name; empty on no match or
     * error.
     */
    public List<SnomUserListBean> getUserForSipAccount(String sipAccount) {
        List<SnomUserListBean> ret = new ArrayList<>();

        String sql = "SELECT DISTINCT person.familyname, person.firstname, person.accountid FROM person " +
                "INNER JOIN telephonenumber2telephone ON (person.accountid = telephonenumber2telephone.useraccountid) " +
                "LEFT JOIN telephone on (telephonenumber2telephone.telephoneid = telephone.id) "+
                "WHERE telephone.telephone= ? ORDER BY person.familyname";

        try (	Connection con = getConnection(); PreparedStatement s = con.prepareStatement(sql)) {
            s.setString(1, sipAccount);

            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                SnomUserListBean srb = new SnomUserListBean(rs.getString("familyname"), rs.getString("firstname"), rs.getInt("accountid"));
                ret.add(srb);
            }
        } catch (SQLException e) {
            log.error("getUserForPhoneId", e);
        }
        return ret;
    }


    /**
     * Returns the server address of the first phoneconfig whose MAC LIKE-matches the normalised
     * MAC, or '' when none matches.
     */
    public String getServerAdress4Mac(String mac) {
        String formattedMac = CATFormatter.formatMacPlain(mac);
        String ipAddress = "";

        String sql = "SELECT serveraddress FROM phoneconfig WHERE mac like ?";

        try (	Connection con = getConnection();
              	PreparedStatement s = con.prepareStatement(sql)) {
            s.setString(1, formattedMac);

            ResultSet rs = s.executeQuery();
            if (rs.next()) {
                ipAddress = rs.getString("serveraddress");
            }

        } catch (SQLException e) {
            log.error("getIPAddress4Mac", e);
        }
        return ipAddress;
    }
    
    /**
     * Takes a SIP username, LIKE-matched, and returns the name of its phone type, or '' when none
     * matches.
     */
    public String getPhonetype4telephoneId(String sipName) {
        
        String sql = "SELECT pds.name " +
                "FROM phonedefaultsip pds " +
                "JOIN phoneconfig pc ON pc.phoneid =pds.id " +
                "JOIN sipaccount sa ON sa.phoneconfigid = pc.id " +
                "WHERE sa.username LIKE (?)";
        String result = "";
        try (Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, sipName);
            ResultSet rs = stmt.executeQuery();
            if(rs.next()) {
                result = rs.getString(1);
            }
        } catch (SQLException e) {
            log.error("getPhonetype4telephoneId: ", e);
        }
        return result;
    } 
    
    
    
    /**
     * Returns the telephone name for a telephone id, or null when the id is unknown or on error.
     */
    public String getPhoneName4telephoneId(int id) {
        String phoneName = null;
        String sql = "SELECT telephone FROM telephone WHERE id = ?";
        try (    Connection con = getConnection();
                PreparedStatement s = con.prepareStatement(sql)) {
            s.setInt(1, id);

            ResultSet rs = s.executeQuery();
            if (rs.next()) {
            	phoneName = rs.getString("telephone");             	
            }            
        } catch (SQLException e) {
            log.error("getPhoneName4telephoneId", e);
        }
        return phoneName;
    }


    /**
     * In one transaction, points every phoneconfig with an account whose server address is not in
     * the list to the first address in the list. Example: list [A, B]; a row with B is kept and a
     * row with C becomes A. A phoneconfig with several accounts gets the same update once per
     * account. A null or empty list does nothing.
     */
    public void updateServerAddressInPhoneConfig(List<String> localAddresses) {
        if(localAddresses == null || localAddresses.isEmpty())
            return;

        String sql = "SELECT pc.id,serveraddress, sa.id FROM phoneconfig pc join sipaccount sa on pc.id=sa.phoneconfigid";
        try(Connection con = getConnection();
            PreparedStatement ps = con.prepareStatement("UPDATE phoneconfig SET serveraddress=? WHERE id = ?");
            PreparedStatement s = con.prepareStatement(sql)) {

            try {
                con.setAutoCommit(false);
                
                try (ResultSet rs = s.executeQuery()) {
                    phoneconfigloop:
                    while (rs.next()) {
                        int phoneConfigId = rs.getInt(1);
                        String serverAddress = rs.getString(2);

                        // keep phone configs that already point to one of the local addresses
                        for (String localAddress : localAddresses) {
                            if (StringUtils.equals(serverAddress, localAddress)) {
                                // The labelled continue skips to the next row, leaving configs
                                // that already use a listed address unchanged.
                                continue phoneconfigloop;
                            }
                        }

                        // Only the first address of the list is ever written.
                        ps.setString(1, localAddresses.get(0));
                        ps.setInt(2, phoneConfigId);
                        ps.executeUpdate();
                    }
                    con.commit();
                }
            } catch (Exception e) {
                rollback(con, e);
            }

        } catch (SQLException sqlException) {
            log.error("", sqlException);
        }
    }
    
    /**
     * Distinct logins of accounts assigned to the telephone name; empty on error.
     */
    public List<String> getAccountLogins4Telephone(String sipName) {
        
        String sql = "SELECT DISTINCT a.login " +
                "FROM account AS a " +
                "JOIN telephonenumber2telephone AS tn2t ON a.id = tn2t.useraccountid " +
                "JOIN telephone AS t ON tn2t.telephoneId = t.id " +
                "WHERE t.telephone = ?";
    
        List<String> ret = new ArrayList<>();
        try(	Connection con = getConnection();
                PreparedStatement statement = con.prepareStatement(sql)) {
            statement.setString(1, sipName);
            ResultSet result = statement.executeQuery();

            while (result.next()) { 
                ret.add(result.getString(1));
            }
        } catch (SQLException e) {
            log.error("getUserLogIns4TelephoneId", e);
        }
        return ret;
    }

    /**
     * Groups external FMC numbers by account. The inner join to telephonenumber keeps only links
     * whose number row exists.
     */
    public Map<Integer, Set<String>> getFMCNumbersMappedByAccountID() {
        Map<Integer, Set<String>> ret = new HashMap<>();

        String sql = "SELECT tmr.externnumber, t2t.useraccountid " +
                    "FROM telephonemobilerouting tmr " +
                    "JOIN telephone t ON tmr.telephoneid=t.id " +
                    "JOIN telephonenumber2telephone t2t ON t2t.telephoneid=t.id "+
                    "JOIN telephonenumber tn ON tn.id=t2t.telephonenumberid";

        try(Connection con = getConnection();
            PreparedStatement statement = con.prepareStatement(sql);
            ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                int accountid = rs.getInt("useraccountid");
                Set<String> numbers = ret.computeIfAbsent(accountid, k -> new HashSet<>());
                numbers.add(rs.getString("externnumber"));
            }
        } catch (SQLException e) {
            log.error("getAllActiveFMCBeansForAccountAndNumber", e);
        }

        return ret;
    }

    /**
     * Loads one routing only if the account is linked to its telephone, then its time frames,
     * turning each weekday flag column into a DayOfWeek. Returns null when not found or on error.
     */
    public FMCBean getFMCBeanForAccount(int accountId, int fmcId) {
		String sql = "SELECT DISTINCT tmr.id, t2t.useraccountid, t.id AS telephoneid, tmr.externnumber, tmr.calldelay, tmr.usevoicemailcheck, tmr.usespecifiedperiod, tmr.active "
				+ "FROM telephonemobilerouting tmr "
				+ "JOIN telephone t ON tmr.telephoneid=t.id "
				+ "JOIN telephonenumber2telephone t2t ON t2t.telephoneid=t.id "
				+ "WHERE t2t.useraccountid=? AND tmr.id=?";
		try (Connection con = getConnection()) {
			try (PreparedStatement statement = con.prepareStatement(sql)) {
				statement.setInt(1, accountId);
				statement.setInt(2, fmcId);
				try (ResultSet rs = statement.executeQuery()) {
					if (rs.next()) {
						FMCBean fmcb = new FMCBean();
						fmcb.setId(rs.getInt("id"));
						fmcb.setAccountid(rs.getInt("useraccountid"));
						fmcb.setTelephoneid(rs.getInt("telephoneid"));
						fmcb.setExternnumber(rs.getString("externnumber"));
						fmcb.setCalldelay(rs.getInt("calldelay"));
						fmcb.setUsevoicemailcheck(rs.getBoolean("usevoicemailcheck"));
						fmcb.setUsespecifiedperiod(rs.getBoolean("usespecifiedperiod"));
						fmcb.setActive(rs.getBoolean("active"));

						// Time frames are read on the same connection while the routing's result
						// set is still open.
						sql = "SELECT id,tfbegin,tfend,monday,tuesday,wednesday,thursday,friday,saturday,sunday FROM telephonemobileroutingtimeframe WHERE telephonemobileroutingid=?";
						try (PreparedStatement timeFrameStmt = con.prepareStatement(sql)) {
							timeFrameStmt.setInt(1, fmcb.getId());
							try (ResultSet timeFrameRs = timeFrameStmt.executeQuery()) {
								while (timeFrameRs.next()) {
									TimeFrame tf = new TimeFrame();
									tf.setId(timeFrameRs.getInt("id"));
									tf.setTimeBegin(timeFrameRs.getInt("tfbegin"));
									tf.setTimeEnd(timeFrameRs.getInt("tfend"));
									if (timeFrameRs.getBoolean("monday"))
										tf.getDays().add(DayOfWeek.MONDAY);
									if (timeFrameRs.getBoolean("tuesday"))
										tf.getDays().add(DayOfWeek.TUESDAY);
									if (timeFrameRs.getBoolean("wednesday"))
										tf.getDays().add(DayOfWeek.WEDNESDAY);
									if (timeFrameRs.getBoolean("thursday"))
										tf.getDays().add(DayOfWeek.THURSDAY);
									if (timeFrameRs.getBoolean("friday"))
										tf.getDays().add(DayOfWeek.FRIDAY);
									if (timeFrameRs.getBoolean("saturday"))
										tf.getDays().add(DayOfWeek.SATURDAY);
									if (timeFrameRs.getBoolean("sunday"))
										tf.getDays().add(DayOfWeek.SUNDAY);
									fmcb.addTimeFrame(tf);
								}
							}
						}
						return fmcb;
					}
				}
			}
		} catch (SQLException e) {
			log.error("getFMCBeansForAccount", e);
		}
		return null;
	}

	/**
	 * Loads the account's routings ordered by id, then the time frames of each routing with a new
	 * statement on the same connection.
	 */
	public List<FMCBean> getFMCBeansForAccount(int accountId) {
		ArrayList<FMCBean> ret = new ArrayList<FMCBean>();
		String sql = "SELECT DISTINCT tmr.id, t2t.useraccountid, t.id AS telephoneid, tmr.externnumber, tmr.calldelay, tmr.usevoicemailcheck, tmr.usespecifiedperiod, tmr.active "
				+ "FROM telephonemobilerouting tmr "
				+ "JOIN telephone t ON tmr.telephoneid=t.id "
				+ "JOIN telephonenumber2telephone t2t ON t2t.telephoneid=t.id "
				+ "WHERE t2t.useraccountid=? "
				+ "ORDER BY tmr.id";

		try (Connection con = getConnection(); PreparedStatement statement = con.prepareStatement(sql)) {
			statement.setInt(1, accountId);
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					FMCBean fmcb = new FMCBean();
					fmcb.setId(rs.getInt("id"));
					fmcb.setAccountid(rs.getInt("useraccountid"));
					fmcb.setTelephoneid(rs.getInt("telephoneid"));
					fmcb.setExternnumber(rs.getString("externnumber"));
					fmcb.setCalldelay(rs.getInt("calldelay"));
					fmcb.setUsevoicemailcheck(rs.getBoolean("usevoicemailcheck"));
					fmcb.setUsespecifiedperiod(rs.getBoolean("usespecifiedperiod"));
					fmcb.setActive(rs.getBoolean("active"));
					ret.add(fmcb);
				}

				sql = "SELECT id,tfbegin,tfend,monday,tuesday,wednesday,thursday,friday,saturday,sunday FROM telephonemobileroutingtimeframe WHERE telephonemobileroutingid=?";
				for (FMCBean fmcb :ret) {
					// One query per routing.
					try (PreparedStatement stmt = con.prepareStatement(sql)){
						stmt.setInt(1, fmcb.getId());
						try (ResultSet fmcbRs = stmt.executeQuery()) {
							while (fmcbRs.next()) {
								TimeFrame tf = new TimeFrame();
								tf.setId(fmcbRs.getInt("id"));
								tf.setTimeBegin(fmcbRs.getInt("tfbegin"));
								tf.setTimeEnd(fmcbRs.getInt("tfend"));
								if (fmcbRs.getBoolean("monday"))
									tf.getDays().add(DayOfWeek.MONDAY);
								if (fmcbRs.getBoolean("tuesday"))
									tf.getDays().add(DayOfWeek.TUESDAY);
								if (fmcbRs.getBoolean("wednesday"))
									tf.getDays().add(DayOfWeek.WEDNESDAY);
								if (fmcbRs.getBoolean("thursday"))
									tf.getDays().add(DayOfWeek.THURSDAY);
								if (fmcbRs.getBoolean("friday"))
									tf.getDays().add(DayOfWeek.FRIDAY);
								if (fmcbRs.getBoolean("saturday"))
									tf.getDays().add(DayOfWeek.SATURDAY);
								if (fmcbRs.getBoolean("sunday"))
									tf.getDays().add(DayOfWeek.SUNDAY);
								fmcb.addTimeFrame(tf);
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			log.error("getFMCBeansForAccount", e);
		}
		return ret;
	}

	/**
	 * Saves routings in one transaction. Existing ids are updated and their time frames
	 * synchronised. New routings are inserted for the telephone named 'FMC/' plus the external
	 * number. Failures roll back and are rethrown wrapped in an Exception. Events are sent only
	 * after the commit.
	 */
	public void updateFMCBeansForAccount(int accountId, List<FMCBean> modifiedFMCs, boolean useMetaUpdater) throws Exception {
		try (Connection con = getConnection()) {
			con.setAutoCommit(false);
			try {
				for (FMCBean fmcb : modifiedFMCs) {
					if (fmcb.getId() > 0) {// vorhandene mobile forwarding daten ändern
						String sql = "UPDATE telephonemobilerouting SET externnumber=?, calldelay=? ,usevoicemailcheck=?, usespecifiedperiod=?, active=? WHERE id=?";
						try (PreparedStatement stmt = con.prepareStatement(sql)) {
							stmt.setString(1, fmcb.getExternnumber());
							stmt.setInt(2, fmcb.getCalldelay());
							stmt.setBoolean(3, fmcb.isUsevoicemailcheck());
							stmt.setBoolean(4, fmcb.isUsespecifiedperiod());
							stmt.setBoolean(5, fmcb.isActive());
							stmt.setInt(6, fmcb.getId());
							stmt.executeUpdate();
						}

						// Collects the ids of frames that still exist after this save; the delete
						// below removes all other frames of the routing.
						Set<Integer> telephonemobileroutingidSet =  new HashSet<>();
						for (TimeFrame tf : fmcb.getTimeFrames()) {
							if (tf.getId() > 0) { // existierendes zeitfenster ändern...
								// A frame id that no longer matches a row is inserted as a new
								// frame.
								if (!updateFmcTimeframe(con, telephonemobileroutingidSet, tf)) {
									insertFmcTimeframe(con, fmcb, telephonemobileroutingidSet, tf);
								}
							} else
								insertFmcTimeframe(con, fmcb, telephonemobileroutingidSet, tf);
						}

						if (!telephonemobileroutingidSet.isEmpty()) {
							// The kept ids are integers read back from the database, so they are
							// joined into the SQL text rather than bound. The guard avoids an
							// empty "NOT IN ()" list; when no frame was kept, all frames of the
							// routing are deleted.
							sql = "DELETE FROM telephonemobileroutingtimeframe WHERE telephonemobileroutingid =? AND id NOT IN (" + StringParameter
									.join(telephonemobileroutingidSet) + ")";
							try (PreparedStatement stmt = con.prepareStatement(sql)) {
								stmt.setInt(1, fmcb.getId());
								stmt.executeUpdate();
							}
						} else {
							sql = "DELETE FROM telephonemobileroutingtimeframe WHERE telephonemobileroutingid =?";
							try (PreparedStatement stmt = con.prepareStatement(sql)) {
								stmt.setInt(1, fmcb.getId());
								stmt.executeUpdate();
							}
						}
					} else { // neues mobile forwarding anlegen
						String sql = "SELECT id FROM telephone WHERE telephone=?";
						try (PreparedStatement stmt = con.prepareStatement(sql)) {
							// A new routing needs an existing telephone row named 'FMC/' plus the
							// external number.
							stmt.setString(1, "FMC/" + fmcb.getExternnumber());
							int newTelephoneId = -1;
							ResultSet rs = stmt.executeQuery();
							if (rs.next()) {
								newTelephoneId = rs.getInt(1);
							}
							// When no such telephone exists, nothing is inserted and the bean's id
							// is left as it was.
							if (newTelephoneId > -1) {
								sql = "INSERT INTO telephonemobilerouting (telephoneid, externnumber, calldelay, usevoicemailcheck, usespecifiedperiod, active) VALUES(?,?,?,?,?,?) returning id;";
								int newTelephoneMobileRoutingId;
								try (PreparedStatement insertStmt = con.prepareStatement(sql)) {
									insertStmt.setInt(1, newTelephoneId);
									insertStmt.setString(2, fmcb.getExternnumber());
									insertStmt.setInt(3, fmcb.getCalldelay());
									insertStmt.setBoolean(4, fmcb.isUsevoicemailcheck());
									insertStmt.setBoolean(5, fmcb.isUsespecifiedperiod());
									insertStmt.setBoolean(6, fmcb.isActive());
									newTelephoneMobileRoutingId = -1;
									rs = insertStmt.executeQuery();
									if (rs.next()) {
										newTelephoneMobileRoutingId = rs.getInt(1);
									}
								}
								// The new id is written back to the bean before its frames are
								// inserted.
								if (newTelephoneMobileRoutingId > -1) {
									fmcb.setId(newTelephoneMobileRoutingId);
									for (TimeFrame tf : fmcb.getTimeFrames()) {
										sql = "INSERT INTO telephonemobileroutingtimeframe (telephonemobileroutingid, tfbegin, tfend, monday, tuesday, wednesday, thursday, friday, saturday, sunday) VALUES(?,?,?,?,?,?,?,?,?,?)";
										try (PreparedStatement insertStmt = con.prepareStatement(sql)) {
											insertStmt.setInt(1, newTelephoneMobileRoutingId);
											insertStmt.setInt(2, tf.getTimeBegin());
											insertStmt.setInt(3, tf.getTimeEnd());
											insertStmt.setBoolean(4, tf.getDays().contains(DayOfWeek.MONDAY));
											insertStmt.setBoolean(5, tf.getDays().contains(DayOfWeek.TUESDAY));
											insertStmt.setBoolean(6, tf.getDays().contains(DayOfWeek.WEDNESDAY));
											insertStmt.setBoolean(7, tf.getDays().contains(DayOfWeek.THURSDAY));
											insertStmt.setBoolean(8, tf.getDays().contains(DayOfWeek.FRIDAY));
											insertStmt.setBoolean(9, tf.getDays().contains(DayOfWeek.SATURDAY));
											insertStmt.setBoolean(10, tf.getDays().contains(DayOfWeek.SUNDAY));
											insertStmt.executeUpdate();
										}
									}
								}
							}
						}
					}
				}
				con.commit();
			} catch (Exception e) {
				rollback(con, e);
				throw new Exception("Unable to save iFMC for account: " + accountId, e);
			}
		} catch (SQLException e) {
			throw new Exception("Unable to save iFMC for account: " + accountId, e);
		}

		// Sends one FMC update event per submitted bean, then one FmcChangedEvent for the account,
		// and with useMetaUpdater a phone-data event.
		for (FMCBean fmcb : modifiedFMCs) {
			catConnectorPGSQL.getPhonesEventTrigger().sendFMCPhoneUpdatedEvent(accountId, fmcb.getTelephoneid());
		}
		if (modifiedFMCs != null && !modifiedFMCs.isEmpty() && getEventService() != null) {
			getEventService().publish(new FmcChangedEvent(accountId), log);
		}
		if (useMetaUpdater) {
			catConnectorPGSQL.getCallHandlingDataAccessLayer().sendPhoneDataChangedEvent(accountId);
		}
	}

	/**
	 * RETURNING id gives the new frame id, which is added to the keep set so the later delete
	 * spares it.
	 */
	private void insertFmcTimeframe(Connection con, FMCBean fmcb, Set<Integer> telephonemobileroutingidSet, TimeFrame tf) throws SQLException {
		String sql = "INSERT INTO telephonemobileroutingtimeframe (telephonemobileroutingid, tfbegin, tfend, monday, tuesday, wednesday, thursday, friday, saturday, sunday)"
				+ " VALUES(?,?,?,?,?,?,?,?,?,?) returning id;";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setInt(1, fmcb.getId());
			stmt.setInt(2, tf.getTimeBegin());
			stmt.setInt(3, tf.getTimeEnd());
			stmt.setBoolean(4, tf.getDays().contains(DayOfWeek.MONDAY));
			stmt.setBoolean(5, tf.getDays().contains(DayOfWeek.TUESDAY));
			stmt.setBoolean(6, tf.getDays().contains(DayOfWeek.WEDNESDAY));
			stmt.setBoolean(7, tf.getDays().contains(DayOfWeek.THURSDAY));
			stmt.setBoolean(8, tf.getDays().contains(DayOfWeek.FRIDAY));
			stmt.setBoolean(9, tf.getDays().contains(DayOfWeek.SATURDAY));
			stmt.setBoolean(10, tf.getDays().contains(DayOfWeek.SUNDAY));
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
				telephonemobileroutingidSet.add(rs.getInt(1));
		}
	}

	/**
	 * Returns whether a row with the frame's id was updated; only then is the id kept.
	 */
	private boolean updateFmcTimeframe(Connection con, Set<Integer> telephonemobileroutingidSet, TimeFrame tf) throws SQLException {
		String sql = "UPDATE telephonemobileroutingtimeframe SET tfbegin=?, tfend=?, monday=?, tuesday=?, wednesday=?, thursday=?, friday=?, saturday=?, sunday=? WHERE id=?";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setInt(1, tf.getTimeBegin());
			stmt.setInt(2, tf.getTimeEnd());
			stmt.setBoolean(3, tf.getDays().contains(DayOfWeek.MONDAY));
			stmt.setBoolean(4, tf.getDays().contains(DayOfWeek.TUESDAY));
			stmt.setBoolean(5, tf.getDays().contains(DayOfWeek.WEDNESDAY));
			stmt.setBoolean(6, tf.getDays().contains(DayOfWeek.THURSDAY));
			stmt.setBoolean(7, tf.getDays().contains(DayOfWeek.FRIDAY));
			stmt.setBoolean(8, tf.getDays().contains(DayOfWeek.SATURDAY));
			stmt.setBoolean(9, tf.getDays().contains(DayOfWeek.SUNDAY));
			stmt.setInt(10, tf.getId());
			int rowsUpdated = stmt.executeUpdate();
			if (rowsUpdated > 0) {
				telephonemobileroutingidSet.add(tf.getId());
				return true;
			}
			return false;
		}
	}

	/**
	 * Brings the doorline table in line with current. The same id updates the row in place. A
	 * different or missing current deletes all doorlines of the previous account, then inserts
	 * current if present and stores its new id on the bean. Both null does nothing.
	 */
	private void writeDoorline(DoorlineBean current, DoorlineBean previous, Connection con) throws SQLException {
        if (previous != null) {
            // If the id is the same, only an update is required
            if (current != null && previous.getId() == current.getId()) {
                String sql = "UPDATE doorline SET sipaccountid=?, cameraurl=?, dtmf=?, refreshrate=?, xsize=?, ysize=? WHERE id=?";
                try (PreparedStatement stmt = con.prepareStatement(sql)) {
                    stmt.setInt(1, current.getSipaccountid());
                    stmt.setString(2, current.getCameraurl());
                    stmt.setString(3, current.getDtmf());
                    stmt.setInt(4, current.getRefreshrate());
                    stmt.setInt(5, current.getXsize());
                    stmt.setInt(6, current.getYsize());
                    stmt.setInt(7, current.getId());
                    stmt.executeUpdate();
                }
                return;
            } else {
                String sql = "DELETE FROM doorline WHERE sipaccountid = ?";
                try (PreparedStatement stmt = con.prepareStatement(sql)) {
                    stmt.setInt(1, previous.getSipaccountid());
                    stmt.executeUpdate();
                }
            }
        }

        if (current != null) { // insert
            String sql = "INSERT INTO doorline (sipaccountid, cameraurl, dtmf, refreshrate, xsize, ysize) VALUES(?,?,?,?,?,?) returning id";
            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                stmt.setInt(1, current.getSipaccountid());
                stmt.setString(2, current.getCameraurl());
                stmt.setString(3, current.getDtmf());
                stmt.setInt(4, current.getRefreshrate());
                stmt.setInt(5, current.getXsize());
                stmt.setInt(6, current.getYsize());
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    int id = rs.getInt(1);
                    current.setId(id);
                }
            }
        }
    }

    /**
     * All doorlines with their account's username, ordered by id; empty on error.
     */
    public List<DoorlineBean> getDoorlines() {
        LinkedList<DoorlineBean> doorlines = new LinkedList<DoorlineBean>();
        final String sql = "SELECT d.id, d.sipaccountid, d.cameraurl, d.dtmf, d.refreshrate, d.xsize, d.ysize, s.username as sipname FROM doorline d JOIN sipaccount s ON d.sipaccountid = s.id ORDER BY d.id";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            final ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                DoorlineBean dl = new DoorlineBean();
                dl.setId(rs.getInt("id"));
                dl.setSipaccountid(rs.getInt("sipaccountid"));
                dl.setCameraurl(rs.getString("cameraurl"));
                dl.setDtmf(rs.getString("dtmf"));
                dl.setRefreshrate(rs.getInt("refreshrate"));
                dl.setYsize(rs.getInt("ysize"));
                dl.setXsize(rs.getInt("xsize"));
                dl.setSipname(rs.getString("sipname"));
                doorlines.add(dl);
            }
        } catch (Exception ex) {
            log.error("An error occured while fetching all doorlines:", ex);
        }
        return doorlines;
    }

    /**
     * Doorline of the exact username, or null when none exists or on error.
     */
    public DoorlineBean getDoorlineBean(String sipName) {
        final String sql = "SELECT d.id, d.sipaccountid, d.cameraurl, d.dtmf, d.refreshrate, d.xsize, d.ysize, s.username as sipname FROM doorline d JOIN sipaccount s ON d.sipaccountid = s.id WHERE s.username = ?";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, sipName);
            final ResultSet rs = ps.executeQuery();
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
            log.error("Could not get entry by sipaccount username: {}", sipName, ex);
        }
        return null;
    }

  /**
   * Doorline by its own id with the account's username, or null.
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

  /**
   * Finds, among the account's telephones, a phoneconfig of the given type, matched to accounts by
   * 'SIP/' || username with LIKE. There is no ORDER BY, so the first row is whatever the database
   * returns first. Returns null when none is found or on any error.
   */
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
    try (Connection con = getConnection();
        PreparedStatement ps = con.prepareStatement(sql);) {
      ps.setInt(1, accountId);
      ps.setInt(2, phoneDefaultSipId);
      ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        PhoneConfigBean pcb = new PhoneConfigBean();
        pcb.setId(rs.getInt("id"));
        pcb.setAccountPassword(encryptionComponent.decryptAes(rs.getString("accountPassword")));
        pcb.setAccountUsername(rs.getString("accountUsername"));
        pcb.setHost(rs.getString("host"));
        pcb.setLastfirmware(rs.getString("lastfirmware"));
        pcb.setLastprovisioning(Timestamp.valueOf(rs.getString("lastprovisioning")));
        pcb.setLocation(rs.getInt("location"));
        pcb.setMac(rs.getString("mac"));
        pcb.setModified(rs.getLong("modified"));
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
    // '<sips:' is checked before '<sip:'. The peer is the text between the prefix and the next
    // '@'; for example '<sip:17.app@host>' gives '17.app'.
    if (StringUtils.contains(registerString, "<sips:") && StringUtils.contains(registerString, "@")) {
      peerName = StringUtils.substringBetween(registerString, "<sips:", "@");
    } else if (StringUtils.contains(registerString, "<sip:") && StringUtils.contains(registerString, "@")) {
      peerName = StringUtils.substringBetween(registerString, "<sip:", "@");
    }
    if (null != peerName) {
      // The peer is returned only if it is the username of an account of phone type 132 or 133,
      // which deleteSipAccount treats as push client devices.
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
   * Empty list on error.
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
   * Telephone id 0 is excluded, and each telephone appears once.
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
   * Union of the accounts over all ids, one query each; an error for a single id is logged and
   * that id is skipped.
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
   * Distinct accounts linked to the number id; empty on error.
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
    // The upper-cased enum name must equal the stored manufacturer. encryptioncapable is compared
    // as the text 'true', as installPhoneDefaultSip writes it with Boolean.toString.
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

  /**
   * Only phones provisioned at least once are listed: createPhoneConfig stores lastprovisioning as
   * epoch 0, and the date check excludes those rows.
   */
  public List<PhoneListBean> getEncryptionCapablePhones(EncryptionCapablePhoneManufacturer manufacturer) {
    final List<PhoneListBean> phoneList = new ArrayList<>();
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
    // Reloads each phone's full SipPhoneBean by username, then rewrites the whole row with
    // transport 'tls,udp' and encryption 'yes', or with 'udp' and 'no'. There is no transaction
    // and no Asterisk reload, so after a failure the phones written before it stay changed.
    final List<SipPhoneBean> sipBeans = new ArrayList<>();
    for (PhoneListBean bean : phonesForEnableEncryption) {
      sipBeans.add(getPhoneSip(bean.getSipname()));
    }
    try (Connection con = getConnection()) {
      if (enableEncryption) {
        for (SipPhoneBean sipBean : sipBeans) {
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
    // Matches phone types whose configxml contains the manufacturer, ignoring case ('%name%' with
    // ILIKE). '%' or '_' in the argument act as wildcards.
    final List<Integer> sipAccountIds = new ArrayList<>();
    final String sql = "SELECT sa.id "
        + "FROM phoneconfig pc "
        + "LEFT JOIN phonedefaultsip pd ON pc.phoneid=pd.id "
        + "JOIN sipaccount sa ON pc.id=sa.phoneconfigid "
        + "WHERE pd.configxml ilike ?";
    try (Connection con = getConnection();
        PreparedStatement pstmt = con.prepareStatement(sql)) {
      pstmt.setString(1, "%" + manufacturer + "%");
      try (ResultSet rs = pstmt.executeQuery()) {
        while (rs.next()) {
          sipAccountIds.add(rs.getInt(1));
        }
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return sipAccountIds;
  }

  /**
   * Gets all configured phones of the given manufacturer.
   */
  public List<PhoneListBean> getConfiguredPhonesByManufacturer(String manufacturer) {
    // Same manufacturer match as getSipaccountIdsByManufacturer, returning list beans per account.
    final List<PhoneListBean> phoneList = new ArrayList<>();
    final String sql = "SELECT DISTINCT pc.id,  pc.lastfirmware, pd.name, pd.id as phonetypeid, sa.username, pc.host, pc.mac, pc.serveraddress, sa.ipui "
        + "FROM phoneconfig pc "
        + "LEFT JOIN phonedefaultsip pd ON pc.phoneid=pd.id "
        + "JOIN sipaccount sa ON pc.id=sa.phoneconfigid "
        + "WHERE pd.configxml ilike ?";

    try (Connection con = getConnection();
        PreparedStatement pstmt = con.prepareStatement(sql);) {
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
    // Copies a fixed list of columns from each provider's sipprovider row onto its linked
    // sipaccount rows, one UPDATE ... FROM per account. Errors are only logged.
    try (Connection con = getConnection();) {
      //Collect the sipaccount ids per provider id
      Map<Integer, List<Integer>> providerToSipaccounts = new HashMap<Integer, List<Integer>>();

      String sqlProviderConfigs = "SELECT providerid,sipaccountid from providerconfig";
      try (PreparedStatement pstmtProviderToSipaccounts = con.prepareStatement(sqlProviderConfigs);) {
        ResultSet resultSetProviderToSipaccounts = pstmtProviderToSipaccounts.executeQuery();
        while (resultSetProviderToSipaccounts.next()) {
          Integer providerId = resultSetProviderToSipaccounts.getInt("providerid");
          Integer sipaccount = resultSetProviderToSipaccounts.getInt("sipaccountid");

          List<Integer> sipaccounts = providerToSipaccounts.computeIfAbsent(providerId, k -> new ArrayList<Integer>());
          sipaccounts.add(sipaccount);
        }
      }
      // Copy the sipprovider values to the sipaccount rows
      StringBuilder sqlBuilder = new StringBuilder();
      sqlBuilder.append("UPDATE sipaccount SET ");
      // Builds 'UPDATE sipaccount SET type=s.type,host=s.host,...,outboundproxy=s.outboundproxy';
      // the comma is added only while more fields follow.
      final Iterator<String> iterator = Arrays.asList("type", "host", "dtmfmode", "callerid", "callgroup", "pickupgroup", "language", "permit", "deny", "authmode", "md5secret", "canreinvite", "nat",
          "disallow", "allow", "insecure", "trustrpid", "progressinband", "accountcode", "mailbox", "fromdomain", "fromuser", "mask", "port", "qualify", "defaultip", "rtptimeout", "rtpholdtimeout",
          "phonenumbertype", "formatoutgoing", "formatincoming", "outboundproxy").iterator();
      while (iterator.hasNext()) {
        String field = iterator.next();
        sqlBuilder.append(field).append("=s.").append(field);
        if (iterator.hasNext()) {
          sqlBuilder.append(",");
        }
      }
      // Binds the account id at 1 and the provider id at 2 for each pair collected above.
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

  /**
   * Returns the hosts of providers that authenticate by IP with empty secrets, except 'localhost'.
   * Hosts of FEDERATION type go to the first set and all others to the second.
   */
  public Pair<Set<String>, Set<String>> getFederationAndGatewayHosts() {
    Set<String> federations = new HashSet<>();
    Set<String> gateways = new HashSet<>();

    try (Connection con = getConnection();) {
      //Prepare SQL-Queries
      String sqlGetHostIps = "SELECT sa.host,pc.providertype FROM providerconfig pc join sipaccount sa on sa.id=pc.sipaccountid WHERE host!='localhost' AND secret='' AND md5secret='' AND authmode='ip'";
      try (PreparedStatement pstmtGetHostIps = con.prepareStatement(sqlGetHostIps)) {
        ResultSet resultSetGetHostIps = pstmtGetHostIps.executeQuery();
        while (resultSetGetHostIps.next()) {
          // Any provider type other than FEDERATION, including NULL, counts as a gateway.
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
    // Phoneconfigs reachable from a telephone id through the username. DISTINCT gives one bean per
    // phoneconfig even with several accounts.
    List<PhoneConfigBean> list = new ArrayList<>();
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
    // True when the telephone has no phoneconfig, allows multi-user login, has no user yet, or is
    // held only by this account. False when several phoneconfigs match or another account already
    // holds it.
    List<PhoneConfigBean> theConfigBean = getPhoneConfigBeansForPhoneId(phoneId);
    if (theConfigBean.size() > 1) {
      log.error("There should not be two phoneconfigs for the phoneId {}!", phoneId);
      return false; // should not happen
    }
    if (theConfigBean.isEmpty()) {
      return true;
    }
    // getFirst takes the single element, since the size check above leaves exactly one.
    if (theConfigBean.getFirst().isAllowMultiUserLogin()) {
      return true;
    }

    Set<Integer> assignedAccountIds = getUserAccountId4TelephoneIds(Collections.singleton(phoneId));
    if (assignedAccountIds.isEmpty()) {
      return true;
    } else if (assignedAccountIds.size() == 1 && assignedAccountIds.contains(accountId)) {
      return true;
    }
    return false;
  }
}
