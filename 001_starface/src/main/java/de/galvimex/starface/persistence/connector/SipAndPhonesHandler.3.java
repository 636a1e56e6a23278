package de.galvimex.starface.persistence.connector;
import callhandling.dataaccesslayer.events.PhoneDataChangedEvent;

import de.starface.bo.AsteriskBusinessObject;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.concurrent.ExecutorComponent;
import de.starface.core.component.config.ConfigComponent;
import de.galvimex.starface.persistence.connector.events.DoorlineChangedEvent;
import de.galvimex.starface.persistence.databean.config.phone.Autoprovisioningproperty;
import de.galvimex.starface.persistence.databean.config.phone.PhoneConfigBean;
import de.galvimex.starface.persistence.databean.config.phone.SipPhoneBean;
import de.galvimex.starface.persistence.hibernate.doorline.DoorlineBean;
import de.galvimex.starface.phonesetup.autoprov.AutoprovisioningPropertyKeys;
import de.galvimex.starface.phonesetup.dom.PhoneConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads and writes SIP accounts, phone configs, telephone rows, doorlines, autoprovisioning
 * properties and the phonedefaultsip table. Each public method gets its own connection from
 * getConnection; the private helpers that take a Connection run inside the caller's transaction.
 */
public class SipAndPhonesHandler extends DatabaseHandlerAbstract {

    public enum DeviceFunctionType {
        Phone,
        Ipc,
        Fax
    }

    @ComponentField ExecutorComponent      executorComponent;
    @ComponentField CATConnectorPGSQL      catConnectorPGSQL;
    @ComponentField
    ConfigComponent configComponent;
    @ComponentField AsteriskBusinessObject asteriskBusinessObject;

    /**
     * Matches the literal "SIP/" prefix so it can be stripped from peer names, e.g.
     * "SIP/17.Office" becomes "17.Office".
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("SIP/");

    /**
     * Registers the current time plus autoprov.sip-credentials.window.seconds seconds
     * (default would be 600) as a time in which the credentials of given sipAccountIds are provisionable.
     *
     * @param sipAccountList ids of the sipaccounts for which the window is opened
     * @param forceCreate passed on to the saving of the autoprovisioning properties
     */
    public void openProvisioningWindowForGroup(List<Integer> sipAccountList, boolean forceCreate) {
        // With the default of 600 seconds the window is ten minutes.
        int timeWindowSeconds = configComponent.getSetupValueAsInt("autoprov.sip-credentials.window.seconds", 600);
        String windowKey = AutoprovisioningPropertyKeys.SIP_CREDENTIALS_PROVISIONING_WINDOW.getKey();
        // The end of the window is stored as epoch milliseconds in decimal text. With the default,
        // that is now plus 600000 ms.
        String endTimeString = String.valueOf(System.currentTimeMillis() + (timeWindowSeconds * 1000));

        Collection<Autoprovisioningproperty> properties = new ArrayList<>();
        // There is one property per account, and all of them share the same end time. A null id in
        // the list throws NullPointerException when unboxed.
        for (Integer integer : sipAccountList) {
            int sipAccountId = integer;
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
        // Creation is always forced here, so the "false" value is written even if no row exists
        // yet.
        boolean forceCreate = true;
        List<Autoprovisioningproperty> propertiesToUpdate =
                List.of(new Autoprovisioningproperty(sipaccountId,
                        AutoprovisioningPropertyKeys.PHONE_WEB_CREDENTIALS_PROVISIONED.getKey(),
                        "false"));
        saveAutoprovisioningProperties(propertiesToUpdate, forceCreate);
    }

    /**
     * Never returns null. An SQL error gives an empty map, which looks the same as an account that
     * has no properties.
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
        try (Connection con = getConnection()) {
            // Only rows still marked "UPDATE" are rewritten. After one run they hold a timestamp,
            // so calling this again does not move their window.
            String sql = "UPDATE autoprovisioningproperties SET VALUE = ? WHERE key = ? AND VALUE = ?";
            // The setting must parse as a long. A NumberFormatException is not caught by the
            // SQLException handler.
            long interval = Long.parseLong(
                    configComponent.getSetupValueForKey("autoprov.sip-credentials.window.fw-update.seconds", "1200"));
            // The multiplication is done in long. The default of 1200 seconds adds 1200000 ms to
            // now.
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
                    // The map is keyed by property key. If an account has two rows with the same
                    // key, the row read last wins.
                    props.put(prop.getKey(), prop);
                }
            }
        }
        return props;
    }

    public Optional<String> getAutoprovisioningPropertyValue(
            int sipAccountId,
            @Nonnull AutoprovisioningPropertyKeys key) {
        String sql = "SELECT value from autoprovisioningproperties WHERE sipaccountid = ? AND key = ?";

        try (Connection con = getConnection();
             PreparedStatement s = con.prepareStatement(sql)) {
            s.setInt(1, sipAccountId);
            s.setString(2, key.getKey());
            try (ResultSet rs = s.executeQuery()) {
                // If several rows match, only the first row returned is used.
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

    private SipPhoneBean createAndComplementSipPhoneBean(
            int phoneConfigId,
            SipPhoneBean sipPhoneTemplateBean,
            String password,
            int sipaccountid,
            String username,
            boolean allowEncryption,
            String ipui)
            throws CloneNotSupportedException {
        // The template is cloned so it stays unchanged and can be reused for further phones.
        SipPhoneBean sipPhoneWorkBean = sipPhoneTemplateBean.clone(); // Workbean for sipphone table creation. Must set phoneconfigid, sipaccountid and password
        sipPhoneWorkBean.setPhoneConfigId(phoneConfigId);
        sipPhoneWorkBean.setUsername(username);
        sipPhoneWorkBean.setPassword(password); // Set user password
        sipPhoneWorkBean.setSipaccountid(sipaccountid);
        sipPhoneWorkBean.setIpui(ipui);

        // Special treatment for Phones that don't support encryptions
        if (!allowEncryption) {
            sipPhoneWorkBean.setEncryption("no");
            sipPhoneWorkBean.setTransport("udp");
        }
        return sipPhoneWorkBean;
    }

    private PhoneConfigBean createAndComplementPhoneConfigBean(
            boolean protectPhone,
            PhoneConfigBean phoneConfigTemplateBean,
            String password,
            String username,
            String ipui) {
        PhoneConfigBean phoneConfigworkBean = phoneConfigTemplateBean.clone(); // Workbean for phoneconfig table creation

        // The phone's own login is set only when the phone is protected. The account credentials
        // below are always set.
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

        // At this point the username is e.g. "17.Office" for account 17 and name "Office".
        // Anything longer than 40 characters has already been cut at 40.
        try (PreparedStatement stmt = con.prepareStatement("UPDATE sipaccount SET username=? WHERE id=?")) {
            stmt.setString(1, username);
            stmt.setInt(2, sipaccountid);
            stmt.executeUpdate();
        }
        // This commits everything still uncommitted on the given connection, not just this update.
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

        DoorlineBean oldDoorline;
        try (Connection con = getConnection()) {
            // Auto-commit is off, so the telephone row, phone config, SIP account and doorline are
            // written in one transaction.
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            try {
                // Old and new names are the same, so an existing telephone row for this username
                // is updated in place instead of duplicated.
                writeTelephoneTable("SIP/" + sipData.getUsername(), "SIP/" + sipData.getUsername(), deviceFunctionType,
                        con);
                writePhoneConfig(phoneConfig, con);

                // The id is reset to -1 before insertSip. From here on only the id returned by
                // insertSip is used.
                sipData.setSipaccountid(-1);
                sipData.setPhoneConfigId(phoneConfig.getId());
                sipData.setSuspended(isSuspendedProvisioningActive());

                int sipAccountId = insertSip(sipData, con);

                if (doorline != null) {
                    doorline.setSipaccountid(sipAccountId);
                }

                // The previous doorline is looked up by username without passing the transaction's
                // connection.
                oldDoorline = getDoorlineBean(sipData.getUsername());
                writeDoorline(doorline, oldDoorline, con);
                con.commit();
            } catch (Exception e) {
                // Any exception, including runtime ones, rolls back the whole insert, and nothing
                // is published.
                rollback(con, e);
                return false;
            }
        } catch (SQLException e) {
            log.error(e);
            return false;
        }

        // Events and the Asterisk reload run only after a successful commit and after the
        // connection is closed.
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
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            try {
                // updateSipPhoneImpl commits on its own. An exception thrown after that commit
                // still leads here and returns false, while the database changes stay.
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
     * Returns true only if every phone's update matched a row. An empty list returns true and
     * skips the reload.
     */
    public boolean updateSipPhoneSuspendedStatusAndReloadAsterisk(List<SipPhoneBean> sipPhones) {
        int count = 0;
        ArrayList<String> peers = new ArrayList<>();
        try (Connection con = getConnection()) {
            for (SipPhoneBean sipPhone : sipPhones) {
                // The peer is added before its update runs, so the reload also covers phones whose
                // update failed or threw.
                peers.add(sipPhone.getUsername());
                if (updateSipPhoneSuspendStatusImp(sipPhone, con)) {
                    count++;
                }
            }
        } catch (Exception e) {
            log.error("updateSipPhone", e);
        }
        boolean success = count == sipPhones.size();
        // The reload also runs after an exception part way through, for the peers collected so
        // far.
        if (!sipPhones.isEmpty()) {
            asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(peers, false);
        }
        return success;
    }

    public boolean updateSipPhoneSuspendedStatusAndReloadAsterisk(SipPhoneBean sipPhone) {
        boolean success = false;
        try (Connection con = getConnection()) {
            success = updateSipPhoneSuspendStatusImp(sipPhone, con);
        } catch (Exception e) {
            log.error("updateSipPhone", e);
        }
        // Asterisk is reloaded only when a sipaccount row was actually updated.
        if (success) {
            asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(sipPhone.getUsername(), false);
        }
        return success;
    }

    private boolean updateSipPhoneSuspendStatusImp(SipPhoneBean sipPhone, Connection con) throws SQLException {
        String sql = "UPDATE sipaccount SET suspended=? WHERE id=?";
        int ret = 0;
        try (PreparedStatement s = con.prepareStatement(sql)) {
            s.setBoolean(1, sipPhone.isSuspended());
            s.setInt(2, sipPhone.getSipaccountid());
            ret = s.executeUpdate();
        }
        // Returns false when no sipaccount row has this id.
        return ret > 0;
    }

    private boolean updateSipPhoneImpl(
            PhoneConfigBean phoneConfig,
            SipPhoneBean sipData,
            DoorlineBean doorline,
            DeviceFunctionType deviceFunctionType,
            boolean reloadAaterisk,
            Connection con)
            throws Exception {
        // A negative sipaccountid marks a bean that was never inserted (insert uses -1), so it
        // cannot be updated.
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

        // A missing or blank username counts as a missing account. The exception makes the caller
        // roll back.
        if (StringUtils.isBlank(oldUsername)) {
            throw new Exception("sipaccount with id=" + sipData.getSipaccountid() + " not exists");
        }
        // Create relation to SIP table with Phoneconfig

        writeTelephoneTable("SIP/" + oldUsername, "SIP/" + sipData.getUsername(), deviceFunctionType, con);
        writePhoneConfig(phoneConfig, con);

        sipData.setPhoneConfigId(phoneConfig.getId());
        int sipAccountId = writeSip(sipData, con);

        // The account id from writeSip is written back into the caller's phoneConfig and doorline.
        phoneConfig.setSipAccountId(sipAccountId);

        if (doorline != null)
            doorline.setSipaccountid(sipAccountId);

        // The old doorline is found by the old username, because the rename may already have
        // changed the name.
        DoorlineBean oldDoorline = getDoorlineBean(oldUsername);

        writeDoorline(doorline, oldDoorline, con);
        // The commit comes before the events and the Asterisk reload, so listeners only see
        // committed data.
        con.commit();

        provideDoorlineChangeEvent(doorline, oldDoorline);

        eventService.publish(
                new PhoneDataChangedEvent(sipAccountId, "SIP/" + oldUsername, "SIP/" + sipData.getUsername()), log);

        // config saving
        asteriskBusinessObject.saveSipConfigForSipPhoneAndReload(oldUsername, sipData.getUsername(), reloadAaterisk);
        return true;
    }

    private void provideDoorlineChangeEvent(DoorlineBean doorline, DoorlineBean oldDoorline) {
        // If old and new are the same doorline (same id), the old one is left out and the event
        // carries only the new one.
        if ((doorline != null) && (oldDoorline != null) && (oldDoorline.getId() == doorline.getId())) {
            oldDoorline = null;
        }

        eventService.publish(new DoorlineChangedEvent(doorline, oldDoorline), log);
    }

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

    public void newUserEventSipRegistration(String peer, String host) {
        // Runs on the executor, so the caller returns before the host is written. Database errors
        // are only logged.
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

    private void updateSipHost(String sipUsername, String ip) {
        // Updates every phoneconfig linked to an account with this username.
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

    private void writeTelephoneTable(String oldTelephone, String newTelephone, DeviceFunctionType deviceFunctionType,
                                     Connection con) throws SQLException {
        String sql = "SELECT id FROM telephone WHERE telephone=?";
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, oldTelephone);

            ResultSet rs = stmt.executeQuery();
            // An id of -1 means no telephone row exists under the old name.
            int id = -1;
            if (rs.next()) {
                id = rs.getInt(1);
            }
            stmt.close();

            if (id < 0) {
                sql = "INSERT INTO telephone (telephone,description) VALUES(?,?)";
                try (PreparedStatement insertStmt = con.prepareStatement(sql)) {
                    insertStmt.setString(1, newTelephone);
                    // The description is the enum name, e.g. "Phone", "Ipc" or "Fax".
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

    private void installPhoneDefaultSip(PhoneConfig conf, boolean overwrite) {
        // The properties are copied so the config's own map is not changed. The fixed keys put
        // below override equal keys from the SIP properties.
        Map<String, String> columns = new HashMap<>(conf.getSipProperties().getProperties());
        columns.put("name", conf.getPhoneName());
        columns.put("configxml", conf.getFile().getName());
        columns.put("manufacturer", conf.getManufacturer());
        columns.put("encryptioncapable", Boolean.toString(conf.isEncryptionCapable()));

        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement("SELECT name FROM phonedefaultsip WHERE id = ?")) {
            stmt.setInt(1, conf.getDbID());
            ResultSet rs = stmt.executeQuery();
            // An existing row is changed only when overwrite is set. Otherwise it is left as it
            // is.
            if (rs.next()) {
                // update preferences, only if it should be done
                if (overwrite) {
                    StringBuilder builder = new StringBuilder("UPDATE phonedefaultsip SET ");
                    boolean first = true;
                    // The map keys become column names in the SQL text. The parameter loop must
                    // walk the same unchanged map so the values line up with their columns.
                    for (Map.Entry<String, String> entry : columns.entrySet()) {
                        if (first) {
                            first = false;
                        } else {
                            builder.append(',');
                        }
                        builder.append(entry.getKey());
                        builder.append("=?");
                    }
                    // editable is written into the SQL as a literal true or false, not as a
                    // parameter.
                    builder.append(",editable=");
                    builder.append(conf.isEditable());
                    builder.append(" WHERE id = ?");
                    try (PreparedStatement updateStmt = con.prepareStatement(builder.toString())) {
                        int index = 1;
                        for (Map.Entry<String, String> entry : columns.entrySet()) {
                            updateStmt.setString(index++, entry.getValue());
                        }
                        // The id is bound at position size+1. With 3 columns, the values take
                        // parameters 1 to 3 and the id takes 4.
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
                    // On insert the id is parameter 1, so the values start at 2. With 3 columns
                    // they take parameters 2 to 4.
                    insertStmt.setInt(1, conf.getDbID());
                    int index = 2;
                    for (Map.Entry<String, String> entry : columns.entrySet()) {
                        insertStmt.setString(index++, entry.getValue());
                    }
                    insertStmt.executeUpdate();
                }
            }
        } catch (SQLException e) {
            // An error is logged per config, and the loop in installPhoneDefaultSips goes on with
            // the next one.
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
        deletePhoneDefaultSip(120);

        removeDeprecatedPhoneConfigIds(configs.stream().map(PhoneConfig::getDbID).toList());
    }

    /**
     * Removes dbIDs from the database from standard devices, that do no longer exist
     *
     * @param activeConfigIds
     *            List of currently existing ids found in xml-files
     */
    void removeDeprecatedPhoneConfigIds(List<Integer> activeConfigIds) {
        // Ids 1 to 999 are standard configs. Id 0 and ids from 1000 up are never touched here.
        final int standardSipId = 0;
        final int minimumCustomConfigId = 1000;
        // The active ids go into the SQL as a comma list, e.g. [3, 5, 7] becomes "3,5,7". The list
        // is expected to hold at least one id.
        String activeIds = StringUtils.join(activeConfigIds.toArray(), ",");

        // Phone configs are moved back to id 0 before the defaults are deleted, so no phone config
        // is left pointing at a removed default. With active ids [3, 5], phoneid 7 becomes 0 and
        // phoneid 1200 is kept.
        String update = "UPDATE phoneconfig SET phoneid = "+standardSipId+
                " WHERE phoneid > 0 AND phoneid < "+minimumCustomConfigId+" AND phoneid NOT IN (" +
                activeIds +
            ")";
        executeDbUpdate(update, "updatePhoneConfigRemoveDeprecatedConfigs");

        String delete = "DELETE FROM phonedefaultsip  WHERE id > 0 AND id < "+minimumCustomConfigId+" AND id NOT IN (" +
                        activeIds + ")";

        executeDbUpdate(delete, "deleteFromPhoneDefaultSipDeprecatedConfigs");
    }
}
