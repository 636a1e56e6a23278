package de.galvimex.starface.persistence.connector;

import callhandling.dataaccesslayer.events.PhoneAddedEvent;
import callhandling.dataaccesslayer.events.PushClientChangedEvent;

import de.starface.bo.AsteriskBusinessObject;
import de.starface.bo.PhoneBusinessObject;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.security.EncryptionComponent;
import de.starface.core.component.security.IPasswordPolicy;
import de.starface.core.component.security.PasswordGenerator;
import de.starface.core.component.security.PasswordPolicyCategory;
import de.starface.core.component.security.SecurityComponent;
import de.galvimex.starface.helpers.EncryptionUtils;
import de.galvimex.starface.persistence.databean.config.phone.Autoprovisioningproperty;
import de.galvimex.starface.persistence.databean.config.phone.PhoneConfigBean;
import de.galvimex.starface.persistence.databean.config.phone.SipPhoneBean;
import de.galvimex.starface.persistence.hibernate.doorline.DoorlineBean;
import de.galvimex.starface.phonesetup.autoprov.AutoprovisioningPropertyKeys;
import de.galvimex.starface.phonesetup.autoprov.snom.SnomDectPhoneTypeIdMatcher;
import de.galvimex.starface.util.CATFormatter;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles SIP accounts for phones and DECT handsets, the push-notification columns of the
 * telephone table, and autoprovisioning properties. Each public method opens its own connection
 * unless it is given one.
 */
public class SipAndPhonesHandler extends DatabaseHandlerAbstract {
    //region fields
    @ComponentField
    SecurityComponent securityComponent;
    @ComponentField
    EncryptionComponent encryptionComponent;
    @ComponentField
    AsteriskBusinessObject asteriskBusinessObject;

    public enum DeviceFunctionType {Phone, Ipc, Fax}
    //endregion

    //region public
    public Map<String, PhoneConfigBean> installDectHandsets(int phoneDefaultId, String phoneName, String ip, String mac, String serverIp, boolean protectPhone, List<String> ipuis, DeviceFunctionType deviceFunctionType, boolean forceActive, boolean allowEncryption) {
        // A null or empty list returns an immutable empty map before any lookup, so callers must
        // not add to the result in that case.
        if (ipuis == null || ipuis.isEmpty())
            return Collections.emptyMap();
        Map<String, PhoneConfigBean> configMap = new HashMap<>(ipuis.size());

        // The MAC is reduced to its plain form before the lookup, so the same format is used for
        // finding existing handsets and for creating a new phone config.
        mac = CATFormatter.formatMacPlain(mac);
        Map<String, PhoneConfigBean> configuredIPUIs = getConfiguredIPUIs(mac); //essential partial redundant query to detect which ipuis are unconfigured
        PhoneConfigBean phoneConfigTemplateBean = null;
        // New handsets get positions after the highest one in use. For example, with configured
        // positions 1, 2 and 4, two new handsets get 5 and 6. With nothing configured they start
        // at 1.
        int maxPos = 0;
        for (PhoneConfigBean pcb : configuredIPUIs.values()) {
            maxPos = Math.max(maxPos, pcb.getPosition());
        }
        List<String> ipuisYetToConfigure = findUnconfiguredButRequestedSipPhoneIPUIS(ipuis, configuredIPUIs);

        // Any existing handset config will do as the template. Only its id is used, as the
        // phoneconfigid that links the new SIP accounts to the same base station.
        if (!configuredIPUIs.isEmpty()) {
            phoneConfigTemplateBean = new ArrayList<>(configuredIPUIs.values()).get(0);
        }

        // configMap is still empty here. Only handsets created in this call are ever put into it,
        // so already configured ones are not returned.
        if (ipuisYetToConfigure.isEmpty()) { //our job is done (already)
            configuredIPUIs.entrySet().removeIf(entry -> !ipuis.contains(entry.getKey()));
            return configMap;
        }

        // The accounts, the new phone config and the PINs share one connection with manual commit.
        // Any exception inside goes to rollback, while connection errors are only logged, so the
        // caller gets configMap in every case.
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            try {
                // If no handset is configured yet, fall back to any config for this MAC, and
                // create one in the same transaction only when there is none at all.
                if (phoneConfigTemplateBean == null) {
                    HashMap<Integer, PhoneConfigBean> tmpPhoneConfigs = getPhoneConfigForMac(mac);
                    if (!tmpPhoneConfigs.isEmpty()){
                        phoneConfigTemplateBean = new ArrayList<>(tmpPhoneConfigs.values()).get(0);
                    }else {
                        phoneConfigTemplateBean = createPhoneConfig(phoneDefaultId, ip, serverIp, mac, con);
                    }
                }
                SipPhoneBean sipPhoneTemplateBean = getPhoneDefaultSip(phoneDefaultId);

                // Without the default SIP template nothing can be created, so the method returns
                // before touching any handset.
                if (sipPhoneTemplateBean == null) {
                    log.error("DefaultPhoneSip not found: {}", phoneDefaultId);
                    return configMap;
                }

                IPasswordPolicy passwordPolicy = securityComponent.getPasswordPolicy(PasswordPolicyCategory.SIP);

                // forceActive overrides suspended provisioning. The flag is set on the shared
                // template so that every account created below carries it.
                boolean suspended = isSuspendedProvisioningActive() && !forceActive;
                sipPhoneTemplateBean.setSuspended(suspended);
                List<Autoprovisioningproperty> specificDectPins = new ArrayList<>(ipuisYetToConfigure.size());
                for (String ipui : ipuisYetToConfigure) {
                    // IPUIs are lowercased before use, so the keys of the returned map and the
                    // stored ipui values are lowercase.
                    ipui = StringUtils.lowerCase(ipui);
                    // Incremented before use, so the first new handset gets maxPos + 1.
                    maxPos++;
                    PhoneConfigBean phoneConfigworkBean = createSipAccount(phoneName, protectPhone, deviceFunctionType, allowEncryption, phoneConfigTemplateBean, con, sipPhoneTemplateBean, passwordPolicy, suspended, maxPos, ipui);
                    configMap.put(ipui, phoneConfigworkBean);
                    //push PhoneConfig to Asterisk
                    asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(phoneConfigworkBean.getAccountUsername(), false);
                    //set a random 4 digit registration pin for Snom DECT types
                    if (SnomDectPhoneTypeIdMatcher.isSnomDectType(phoneDefaultId)){
                        // "%04d" keeps leading zeros, so a draw of 42 becomes "0042". The PIN
                        // always has four digits, from 0000 to 9999.
                        specificDectPins.add(new Autoprovisioningproperty(phoneConfigworkBean.getId(), AutoprovisioningPropertyKeys.SNOM_DECT_REGISTRATION_PIN.getKey(), String.format("%04d", new SecureRandom().nextInt(10000))));
                    }
                }
                // The PINs are written with forceCreate true on the same connection, so a missing
                // property row is inserted rather than skipped.
                if (!specificDectPins.isEmpty()) {
                    saveAutoprovisioningProperties(specificDectPins, true, con);
                }
            } catch (Exception e1) {
                rollback(con, e1);
            }
        } catch (SQLException e) {
            log.error(e);
        }
        return configMap;
    }

    /**
     * Handsets without an IPUI are left out. Collectors.toMap throws IllegalStateException if two
     * configs for the MAC share an IPUI.
     */
    public Map<String, PhoneConfigBean> getConfiguredIPUIs(String mac) {
        HashMap<Integer, PhoneConfigBean> configs = getPhoneConfigForMac(mac);
        if (configs == null || configs.isEmpty())
            return Collections.emptyMap();
        return configs.values().stream().filter(pc -> StringUtils.isNotBlank(pc.getIpui())).collect(Collectors.toMap(PhoneConfigBean::getIpui, Function.identity()));
    }

    /**
     * The row is inserted with a placeholder username first, because the real account name is
     * built from the generated row id afterwards.
     */
    private PhoneConfigBean createSipAccount(String phoneName, boolean protectPhone, DeviceFunctionType deviceFunctionType, boolean allowEncryption, PhoneConfigBean phoneConfigTemplateBean, Connection con, SipPhoneBean sipPhoneTemplateBean, IPasswordPolicy passwordPolicy, boolean suspended, Integer position, String ipui) throws Exception {
        String username;
        // The plain password is kept for the SIP and phone beans. Only its AES-encrypted form is
        // written to the secret column.
        String password = PasswordGenerator.generatePassword(passwordPolicy);
        String md5secret;

        if (StringUtils.equals(sipPhoneTemplateBean.getUsemd5secret(), "yes")) {
            // A fixed "dummy" user is used here, the actual account name is set afterwards
            md5secret = encryptionComponent.encryptAes(EncryptionUtils.generateAsteriskMD5Secret("dummy", password, log));
        } else {
            // Only the exact template value "yes" enables an MD5 secret. Anything else stores an
            // empty string.
            md5secret = "";
        }

        // Keeps only ASCII letters, digits and dots. For example, "Hall M85 #2" becomes
        // "HallM852".
        String defusedPhoneName = phoneName.replaceAll("[^0-9a-zA-Z\\.]", "");

        // -1 marks "no id returned". It turns into an exception that reaches the caller's
        // rollback.
        int sipaccountid = -1;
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
            if (sipaccountid < 0)
                throw new IllegalStateException("No new sippaccount row created");
        }
        // Published as soon as the row exists, before the account name and phone settings are
        // written.
        eventService.publishAsync(new PhoneAddedEvent(), log);

        //create and save the account name
        username = createAndSaveSipAccountName(defusedPhoneName, con, sipaccountid);

        //generate new SipPhoneBeans
        SipPhoneBean sipPhoneWorkBean = createAndComplementSipPhoneBean(phoneConfigTemplateBean.getId(), sipPhoneTemplateBean, password, sipaccountid, username, allowEncryption, ipui);
        PhoneConfigBean phoneConfigworkBean = createAndComplementPhoneConfigBean(protectPhone, phoneConfigTemplateBean, password, username, ipui);

        // The doorline is looked up by the final account name, not by the placeholder.
        DoorlineBean doorline = getDoorlineBean(username);
        updateSipPhoneImpl(phoneConfigworkBean, sipPhoneWorkBean, doorline, deviceFunctionType, true, con);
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
        // 0 means no telephone row was found. Nothing is written in that case.
        int telephoneId = 0;
        boolean reloadPushClient = false;
        boolean hasPushDataChanged = false;

        try (Connection con = getConnection()) {

            // A phone config maps to its telephone row through "SIP/" plus the account username.
            // Only the first matching row is used.
            String sql = "SELECT t.id, t.pushservice, t.pushtoken FROM telephone t JOIN sipaccount s ON t.telephone = 'SIP/' || s.username WHERE s.phoneconfigid=?";
            try (PreparedStatement stm = con.prepareStatement(sql)) {
                stm.setInt(1, phoneconfigid );
                try (ResultSet rs = stm.executeQuery()) {
                    if (rs.next()) {
                        telephoneId = rs.getInt(1);
                        // StringUtils.equals treats two nulls as equal, so null input matching a
                        // stored NULL counts as unchanged.
                        if (!StringUtils.equals(pushService, rs.getString("pushservice")) || !StringUtils.equals(pushToken, rs.getString("pushtoken"))) {
                            hasPushDataChanged = true;
                        }
                    }
                }
            }

            if (telephoneId > 0) {

                //we need to make sure that this push token is only attached to this phone
                sql = "UPDATE telephone SET pushService=NULL, pushToken=NULL, pushnotificationtoken=NULL WHERE pushService=? AND pushToken=? AND id!=? RETURNING id";
                try (PreparedStatement stm = con.prepareStatement(sql)) {
                    // null becomes "", which an SQL equality never matches against NULL columns. A
                    // null service or token therefore clears only rows that store empty strings.
                    stm.setString(1, StringUtils.defaultString(pushService));
                    stm.setString(2, StringUtils.defaultString(pushToken));
                    stm.setInt(3, telephoneId);
                    try (ResultSet rs = stm.executeQuery()) {
                        while (rs.next()) {
                            // Every other phone that lost the token gets its own change event,
                            // even when this phone's data is unchanged.
                            eventService.publish(new PushClientChangedEvent(rs.getInt("id")), log);
                        }
                    }
                    // The own row is rewritten only when service or token differ. The removal from
                    // other phones above runs regardless.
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

        // The event for this phone is published after the connection is closed, and only if its
        // row was actually updated.
        if (reloadPushClient) {
            eventService.publish(new PushClientChangedEvent(telephoneId), log);
        }
    }

    /**
     * Clears push tokens for a phone
     * @param telephoneName  value of the "telephone" column
     */
    public void clearPushTokensForPhoneName(String telephoneName) {
        // LIKE lets "%" and "_" in the name act as wildcards. All matching rows are cleared, but
        // only the first returned id gets an event.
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
        Set<Integer> changedPhoneIds = new HashSet<>();

        try (Connection con = getConnection()) {

            // Without a push service, the token is not removed from other phones but is still
            // written to this one.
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
                // The phone id is reported only if a telephone row with that id exists.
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
        Set<Integer> changedPhoneIds = new HashSet<>();

        try (Connection con = getConnection()) {

            // Same rule as the chat-only variant: the removal from other phones is skipped when
            // pushService is null or empty.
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
        // Only pushNotificationToken is cleared here. The VoIP path also clears pushService and
        // pushToken. A null token matches no rows.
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

            // The ResultSet is closed together with its statement when the try block ends.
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
            // null when no telephone row has this id. The null after the catch covers failures.
            return null;
        } catch (Exception ex) {
            log.error("Could not get push notification settings for phone {}", phoneId, ex);
        }
        return null;
    }


    public void updateAutoprovisioningProperties(String key, String newValue) {
        // Sets the value for this key on every SIP account that has it. No rows are inserted.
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
     * Runs in its own transaction. Errors for single properties are logged inside the loop, so the
     * commit still runs for the rest.
     */
    public void saveAutoprovisioningProperties(Collection<Autoprovisioningproperty> collection, boolean forceCreate) {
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

    public void saveAutoprovisioningProperties(Collection<Autoprovisioningproperty> collection, boolean forceCreate, Connection con) throws SQLException {
        // The key is matched with LIKE, so "%" or "_" in a key can update several properties.
        final String updateSql = "UPDATE autoprovisioningproperties SET value = ? WHERE sipaccountid = ? AND key LIKE ?";
        // Positional insert in the order sipaccountid, key, value.
        final String insertSql = "INSERT INTO autoprovisioningproperties VALUES (?,?,?)";
        try (PreparedStatement update = con.prepareStatement(updateSql);
             PreparedStatement insert = con.prepareStatement(insertSql)) {
            for (Autoprovisioningproperty prop : collection) {
                try {
                    update.setString(1, prop.getValue());
                    update.setInt(2, prop.getSipaccountid());
                    update.setString(3, prop.getKey());
                    // An insert happens only when no row was updated and the caller asked for
                    // creation.
                    if (update.executeUpdate() == 0 && forceCreate) {
                        insert.setInt(1, prop.getSipaccountid());
                        insert.setString(2, prop.getKey());
                        insert.setString(3, prop.getValue());
                        insert.execute();
                    }
                } catch (SQLException e) {
                    log.error("Could not save {}\n", prop, e);
                }
            }
        }
    }


    /**
     * Loescht eine Eigenschaft fuer ein bestimmtes Sip-Konto.<br>
     * Die Eigenschaft wird nur geloescht, wenn sie dort vorhanden ist. Ist das nicht der Fall, wird einfach nichts getan
     */
    public void deleteAutoprovisioningPropertyForSipAccount(int sipAccountId, String key) {
        // The key is matched exactly here, unlike the LIKE match used when saving.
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
     * Single-account form of the group call.
     */
    public void openProvisioningWindow(int sipAccountId, boolean forceCreate) {
        openProvisioningWindowForGroup(Collections.singletonList(sipAccountId), forceCreate);
    }
    //endregion

}
