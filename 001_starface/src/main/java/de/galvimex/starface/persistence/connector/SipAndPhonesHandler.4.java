package de.galvimex.starface.persistence.connector;
import callhandling.dataaccesslayer.events.PhoneAssignmentsChangedEvent;
import callhandling.dataaccesslayer.events.PhoneRemovedEvent;

import de.starface.bo.AsteriskBusinessObject;
import de.starface.bo.events.PushClientDeletedEvent;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.security.EncryptionComponent;
import de.starface.core.component.security.IpEntryBean;
import de.starface.core.component.security.SecurityComponent;
import de.starface.core.component.vcloud.VCloudComponent;
import de.galvimex.starface.persistence.connector.events.DoorlineChangedEvent;
import de.galvimex.starface.persistence.databean.config.phone.PhoneConfigBean;
import de.galvimex.starface.persistence.databean.config.phone.SipPhoneBean;
import de.galvimex.starface.persistence.hibernate.doorline.DoorlineBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import org.apache.commons.lang3.StringUtils;

public class SipAndPhonesHandler extends DatabaseHandlerAbstract
{
   @ComponentField
   CATConnectorPGSQL catConnectorPGSQL;

   @ComponentField
   SecurityComponent securityComponent;

   @ComponentField
   EncryptionComponent encryptionComponent;

   @ComponentField
   VCloudComponent vCloudComponent;

   @ComponentField
   AsteriskBusinessObject asteriskBusinessObject;

   private static final Pattern USERNAME_PATTERN = Pattern.compile("SIP/");

   /**
    * Failures are only logged, so the caller cannot tell whether the update ran.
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
    * Each account is deleted without its own reload. The SIP config is then rewritten and reloaded
    * once for every username that was removed.
    */
   public void deleteAllSipAccountsForMac(String mac)
   {
      List<String> phonesToDelete = new ArrayList<>();
      // get a list of phones for removal
      HashMap<Integer, PhoneConfigBean> allTheAccounts = getPhoneConfigForMac(mac);
      for (PhoneConfigBean theAccount : allTheAccounts.values())
      {
         // Only accounts whose deletion committed are added, so a failed account is not passed to
         // the reload.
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
    * Returns true only after the commit. It returns false for ids of zero or below and for any
    * SQLException, which is logged and followed by a rollback.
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
         // All statements up to the commit form one transaction, so a failure part way through
         // leaves sipaccount, phoneconfig and telephone rows as they were.
         con.setAutoCommit(false);
         con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
         try
         {
            int phoneConfigId;
            // Reads every SIP account on the same phoneconfig as the given one, including the
            // given one itself. The map size later decides whether the phoneconfig is deleted with
            // it.
            try (PreparedStatement fetchSipAccounts = con.prepareStatement("SELECT id, username, phoneconfigid from sipaccount where phoneconfigid = (SELECT phoneconfigid from sipaccount where id =?)"))
            {

               fetchSipAccounts.setInt(1, sipaccountId);
               try (ResultSet rs = fetchSipAccounts.executeQuery())
               {
                  phoneConfigId = 0;
                  while (rs.next())
                  {
                     sipAccountId2PhoneName.put(rs.getInt(1), rs.getString(2));
                     // Doorlines are looked up by username before the delete, so they can still be
                     // found and reported afterwards.
                     DoorlineBean doorline = getDoorlineBean(rs.getString(2));
                     if (doorline != null) {
                        deletedDoorlines.add(doorline);
                     }
                     // All rows share one phoneconfigid, so keeping the last row's value is
                     // enough. It stays 0 when nothing matches.
                     phoneConfigId = rs.getInt(3);
                  }
               }
            }

            // The sipaccount row is deleted before the phoneconfig row that it references.
            try (PreparedStatement deleteFromSipAccount = con.prepareStatement("DELETE FROM sipaccount WHERE id = ?"))
            {
               deleteFromSipAccount.setInt(1, sipaccountId);
               deleteFromSipAccount.executeUpdate();
            }

            // look up the telephone of the deleted sip account
            String phonename = "SIP/" + sipAccountId2PhoneName.get(sipaccountId);
            // The telephone is matched by "SIP/" plus the username. A result of 0 means no
            // telephone was found, and the whole telephone cleanup below is skipped.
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
            // The phoneconfig and its IP whitelist entry are removed only when this was the last
            // SIP account on that phone. A phone with two accounts keeps both.
            if (sipAccountId2PhoneName.size() == 1)
            {
               try (PreparedStatement deleteFromPhoneConfig = con.prepareStatement("DELETE FROM phoneconfig WHERE id = ?"))
               {
                  deleteFromPhoneConfig.setInt(1, phoneConfigId);
                  deleteFromPhoneConfig.executeUpdate();
               }
               if (StringUtils.isNotEmpty(phoneIp))
               {
                  // On vCloud, a whitelist entry that never expires is kept even when the phone
                  // goes. Elsewhere the IP is always removed.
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
            // Collects every account that had a number on the deleted telephone, so each can be
            // notified after the commit.
            Set<Integer> updatedAccounts = new HashSet<>();
            if (telephoneId > 0)
            {
               List<Integer> accountIds;
               // These are the accounts whose primary telephone is the one being deleted.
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
                  for (int accountId : accountIds)
                  {
                     fetchNewPrimaryPhone.setInt(1, accountId);
                     fetchNewPrimaryPhone.setInt(2, telephoneId);
                     // Telephone id 0 is excluded as a candidate, because 0 is the value stored
                     // when no other phone is left.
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
               // The account and number pairs are read while they still reference this telephone,
               // before deletetelephone runs.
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

               // For each pair, removes the row for the same account and number that sits on
               // telephone id 0.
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
                  deletePhoneStmt.setInt(1, telephoneId);
                  deletePhoneStmt.executeQuery();
               }
            }
            log.debug("deleteSipAccount: Committing statements.");
            // Everything after this point runs only once the data is committed, so listeners see
            // the new state.
            con.commit();
            // only after successful commit(!) do the event triggering(!)
            primaryPhoneChangedEventTrigger.run();
            if (telephoneId > 0)
            {
               for (Integer accountId : updatedAccounts)
               {
                  eventService.publishAsync(new PhoneAssignmentsChangedEvent(accountId), log);
                  if (pushDeviceDeleted)
                  {
                     eventService.publishAsync(new PushClientDeletedEvent(accountId), log);
                  }
               }
            }
            if (!deletedDoorlines.isEmpty()) {
               // Unlike the other events, this one is published synchronously.
               eventService.publish(new DoorlineChangedEvent(null, deletedDoorlines), log);
            }
            if (rewriteAndReloadSipAndIax)
            {
               String deletedPhone = sipAccountId2PhoneName.get(sipaccountId);
               asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(deletedPhone, true);
            }
            // Published even when no telephone row was found. The name is the same "SIP/" form
            // that was used for the lookup.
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
      // This is reached only after a logged SQLException.
      return false;
   }


   /**
    * Method used to cleanup unassigned softphones.
    */
   public void deleteUnassignedSoftphones(@Nonnull List<String> phoneNames)
   {
      // This connection is used only for the lookups. Each deleteSipAccount call opens its own
      // connection and runs its own transaction.
      try (Connection con = getConnection())
      {
         for (String phoneName : phoneNames)
         {
            // Removes every "SIP/" in the name, not only a leading one. For example, "SIP/1001"
            // becomes "1001".
            String username = USERNAME_PATTERN.matcher(phoneName).replaceAll("");
            try (PreparedStatement delSipaccount = con.prepareStatement("SELECT id FROM sipaccount WHERE username = ?"))
            {
               delSipaccount.setString(1, username);
               ResultSet rs = delSipaccount.executeQuery();
               while (rs.next())
               {
                  // No SIP reload is triggered here, so callers must rewrite the config themselves
                  // if they need it.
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
      int telephoneId = 0;
      // Matching uses LIKE, so "%" or "_" in a phone name act as wildcards. Only the first match
      // is used, and 0 is returned when there is none.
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

   public SipPhoneBean getPhoneDefaultSip(int id)
   {
      // Returns null when no row exists for the id. The context is always "dialstart" and ipui is
      // always null.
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
               spb.setIpui(null);
               spb.setContext("dialstart");
               spb.setMd5secret(rs.getString("md5secret"));
               // The shared filler reads the same column names from phonedefaultsip that it reads
               // from the joined query in getPhoneSipBaseSQL.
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

   public List<SipPhoneBean> getPhoneSips(int phoneConfigId)
   {
      // The list is empty when nothing matches or when the query fails.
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

   public SipPhoneBean getPhoneSip(String sipUsername)
   {
      SipPhoneBean result = null;
      // Matching uses LIKE, and the query has no ORDER BY. When several rows match, which one is
      // returned is not fixed.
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

   private String getPhoneSipBaseSQL()
   {
      // The trailing space lets callers append a WHERE clause directly. pd.id is aliased as pdid
      // so that "id" refers to sa.id from sa.*. Because of the LEFT JOIN, phones without a default
      // entry get null pd columns, which read as 0 for pdid and false for the booleans.
      return "SELECT pd.id as pdid,pd.name,sa.*,pd.editable, pd.usemd5secret,pd.encryptioncapable, pd.manufacturer FROM phoneconfig pc " +
         "JOIN sipaccount sa ON pc.id=sa.phoneconfigid " +
         "LEFT JOIN phonedefaultsip pd ON pc.phoneid=pd.id ";
   }

   private void fillSipPhoneBeanForActivePhones(SipPhoneBean spb, ResultSet rs) throws SQLException
   {
      // The bean id is the phonedefaultsip id, while the SIP account id is stored separately as
      // sipaccountid.
      spb.setId(rs.getInt("pdid"));
      spb.setIpui(rs.getString("ipui"));
      spb.setSuspended(rs.getBoolean("suspended"));
      spb.setSipaccountid(rs.getInt("id"));
      spb.setContext(rs.getString("context"));
      spb.setPhoneConfigId(rs.getInt("phoneconfigid"));
      spb.setUsername(rs.getString("username"));
      // Secrets are stored encrypted and are decrypted here, so the bean holds plain values.
      spb.setPassword(encryptionComponent.decryptAes(rs.getString("secret")));
      spb.setMd5secret(encryptionComponent.decryptAes(rs.getString("md5secret")));
      fillCommonSipPhoneBeanProperties(spb, rs);
   }

   /**
    * Shared by the phonedefaultsip row and the active-phone join, so every column read here must
    * exist in both result sets.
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
      // Blank input, and a name that is blank after removing "SIP/", both return null without a
      // query. For example, "SIP/" alone returns null.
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
      // Matching uses LIKE and takes the first row. A NULL location is returned as 0, not null,
      // because that is how getInt reports SQL NULL.
      String sql = "SELECT location " +
         "FROM sipaccount s " +
         "JOIN phoneconfig p ON s.phoneconfigid = p.id " +
         "WHERE s.username LIKE ?";

      try (Connection con = getConnection()) {
         try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, phoneName);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
               return rs.getInt(1);
            }
            log.error("Could not find a location for phone {}", phoneName);
         }
      } catch (Exception e) {
         // Any exception, not only an SQLException, is logged here and turned into null.
         log.error("Error while retrieving the location for phone {}:\n {}", phoneName, e.getMessage());
      }
      return null;
   }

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
         // Returns null on error, the same as when nothing is found, so callers cannot tell the
         // two cases apart.
         log.error("getPhoneConfig", e);
         return null;
      }
   }
}
