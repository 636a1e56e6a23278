/*
 * Stores and reads call groups through JDBC: their logicalgroup and account rows, member links in
 * account2parent, each member's login flag and hunting position, and the group numbers copied onto
 * members' phones in telephonenumber2telephone. Public methods get a connection from
 * getConnection(). The ones that write turn off auto-commit, pass that one connection to private
 * Impl helpers, then commit or call the inherited rollback. Helpers record the affected user and
 * group account ids in a ChangedIds object, and its events go out only after the transaction block
 * (a rollback returns first). Two Guava caches keyed by account id, each expiring ten minutes
 * after load, sit in front of the membership and account-to-group lookups.
 */
package de.galvimex.starface.persistence.connector;

import callhandling.dataaccesslayer.events.GroupAssignmentsChangedEventTrigger;
import callhandling.dataaccesslayer.events.UserAssignmentsChangedEventTrigger;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import de.starface.bo.GroupBusinessObject;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.annotation.SubComponentField;
import de.starface.integration.queue.ApiQueueEvents;
import de.starface.integration.uci.java.v30.types.QueueSetting;
import de.galvimex.starface.module.core.runtime.licensing.ModuleLicenser;
import de.galvimex.starface.persistence.connector.events.NumberFunctionEvent;
import de.galvimex.starface.persistence.connector.federation.SiteAccountPermission;
import de.galvimex.starface.persistence.databean.config.phone.PhoneBeanLite;
import de.galvimex.starface.persistence.databean.core.ExtendedGroup;
import de.galvimex.starface.persistence.databean.core.Group;
import de.galvimex.starface.persistence.databean.core.GroupUserSetting;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.galvimex.starface.persistence.databean.core.UserData;
import de.galvimex.starface.persistence.databean.voicemail.VoicemailuserBean;
import de.galvimex.starface.util.PositionableUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class GroupHandler extends DatabaseHandlerAbstract {

    /**
     * Name given to the placeholder phone bean (id 0) that createGroup passes when it binds the
     * new group's numbers, so the numbers are stored without a real device.
     */
    private static final String TELEPHONE_DEFAULT = "SIP/default";
    /**
     * Account type id written for every group account by createGroupAccount and updateGroupImpl;
     * isGroupAccountId tests the literal 5, so the two must change together.
     */
    private static final int ACCOUNT_TYPE_GROUP = 5;

    /**
     * ChangedIds.sendEvents hands this trigger the sets of user account ids whose group
     * assignments or assignment settings changed.
     */
    @SubComponentField(0)
    GroupAssignmentsChangedEventTrigger userEventTrigger;
    /**
     * ChangedIds.sendEvents hands this trigger the sets of group account ids whose member
     * assignments or member settings changed.
     */
    @SubComponentField(1)
    UserAssignmentsChangedEventTrigger groupEventTrigger;
    /**
     * Collaborators set by the component framework; no method checks them for null, so they must
     * be injected before any call.
     */
    @ComponentField
    CATConnectorPGSQL catConnectorPGSQL;
    @ComponentField
    VoiceboxHandler voiceboxHandler;
    @ComponentField
    PersonAndAccountHandler personAndAccountHandler;
    @ComponentField
    GroupBusinessObject groupBusinessObject;
    @ComponentField
    WireSettingsHandler wireSettingsHandler;
    @ComponentField
    SipAndPhonesHandler sipAndPhonesHandler;

    /**
     * Maps an account id to the group account ids (account2parent.parentid) it belongs to. The
     * loader catches SQL errors and returns an empty set, so a failed read is cached as "no
     * groups" until expiry. saveGroupAssignmentImpl, both remove helpers and
     * saveGroupUserSettingImpl invalidate the affected account's entry.
     */
    LoadingCache<Integer, Set<Integer>> accountId2GroupsCache = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES).build(new CacheLoader<>() {
                @Override
                public Set<Integer> load(Integer accountId) {
                    return getGroupsWhereAccountIsMember(accountId);
                }
            });

    /**
     * Optional is needed because a Guava loader may not return null; accounts that are not groups
     * are cached as Optional.empty(). Nothing in this class invalidates the map, so entries leave
     * only on expiry, ten minutes after loading.
     */
    LoadingCache<Integer, Optional<Group>> accountId2GroupCache = CacheBuilder.newBuilder()
            .expireAfterWrite(10, TimeUnit.MINUTES).build(new CacheLoader<>() {
                @Override
                public Optional<Group> load(Integer accountId) {
                    Group group = getGroupForAccount(accountId);
                    return Optional.ofNullable(group);
                }
            });

    /**
     * Finds the account's primary internal number, then the name of a service bound to that
     * number. It returns "" when the number id is below 1, when no service row exists, or when SQL
     * fails, so callers cannot tell these three cases apart.
     */
    public String getServiceNameForGroup(int accountid) {
        int phonenumberid = catConnectorPGSQL.getPrimaryInternPhoneNumberId4Account(accountid);
        if (phonenumberid < 1)
            return "";
        // With LIMIT 1 and no ORDER BY, the database picks which row comes back when several
        // services are bound to the number.
        String sql = "SELECT name FROM service s JOIN telephonenumber2service t2s ON s.id=t2s.serviceid WHERE t2s.telephonenumberid=? LIMIT 1";
        try (Connection con = getConnection()) {
            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                stmt.setInt(1, phonenumberid);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString(1);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("", e);
        }

        return "";
    }

    /**
     * Keeps only the text after the last dot: "a.b.queue" gives "queue". A name without a dot
     * gives lastIndexOf -1, so substring(0) returns the whole name.
     */
    public String getShortServiceName(int accountid) {
        String serviceName = getServiceNameForGroup(accountid);
        if (serviceName.isEmpty())
            return "";

        serviceName = serviceName.substring(serviceName.lastIndexOf('.') + 1);
        return serviceName;
    }

    /**
     * Uses the caller's connection and lets SQLException propagate. It returns -1 when the user is
     * not a member; if several rows match, the loop keeps the last one the driver returns.
     */
    public int getAccount2ParentId(int useraccountId, int groupAccountId, Connection con) throws SQLException {
        String sql = "SELECT id FROM account2parent WHERE parentid=? AND accountid=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, groupAccountId);
            ps.setInt(2, useraccountId);
            try (ResultSet rs = ps.executeQuery()) {
                int account2parentId = -1;
                while (rs.next()) {
                    account2parentId = rs.getInt(1);
                }
                return account2parentId;
            }
        }
    }

    /**
     * Checks name uniqueness without regard to case while skipping the group's own row, so
     * renaming a group to its own name still passes. An SQL error is logged and also gives true.
     */
    public boolean isGroupDescriptionAvailable(int groupId, String description) {
        String sql = "SELECT id, description FROM logicalgroup WHERE lower(description) = lower(?) AND id != ? LIMIT 1";

        try (Connection con = getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setString(1, description);
                ps.setInt(2, groupId);
                try (ResultSet result = ps.executeQuery()) {
                    if (result.next()) {
                        return false;
                    }
                }
            }
        } catch (SQLException e) {
            log.error("getGroups by expression", e);
        }

        return true;
    }

    /**
     * Same case-insensitive check with no row excluded, for names of new groups; an SQL error also
     * reports the name as available.
     */
    public boolean isGroupDescriptionAvailable(String description) {
        String sql = "SELECT id, description FROM logicalgroup WHERE lower(description) = lower(?) LIMIT 1";

        try (Connection con = getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setString(1, description);
                try (ResultSet result = ps.executeQuery()) {
                    if (result.next()) {
                        return false;
                    }
                }
            }
        } catch (SQLException e) {
            log.error("isGroupDescriptionAvailable(description)", e);
        }

        return true;
    }

    /**
     * Reads the member's loggedon flag for one group. It returns false when the account is not a
     * member and when the query fails.
     */
    public boolean getGroupLoginStateFor(int agentAccountId, int groupAccountId) {
        String sql = "SELECT loggedon FROM account2parent a2p WHERE a2p.parentid = ? AND a2p.accountid = ?";
        try (Connection con = getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setInt(1, groupAccountId);
                ps.setInt(2, agentAccountId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return rs.getBoolean("loggedon");
                    }
                }
            }
        } catch (SQLException e) {
            log.error(e);
        }

        return false;
    }

    /**
     * Binds every number that sits on the group's members' phones
     * (telephonenumber2telephone.groupaccountid) to the single service called serviceName. Within
     * one READ_COMMITTED transaction it notes whether a current binding is service 13, deletes all
     * bindings of those numbers, resolves the name to an id and inserts one binding per distinct
     * number. Blank names and ids below 1 return at once, with no event.
     */
    public void setServiceName4Group(int accountid, String serviceName) {
        if (StringUtils.isBlank(serviceName) || accountid < 1) {
            return;
        }

        // Stays 0 when no service has this name; then the old bindings are only deleted and the
        // numbers are left without any service.
        int serviceId = 0;

        // Set inside the transaction but used only after commit, so no queue-removed event goes
        // out for a change that was rolled back.
        boolean sendRemoveEvent = false;
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

                // Only column 1 (serviceid) is read; the other selected columns are not used.
                String sql1 = "SELECT serviceid, extention, t.id FROM telephonenumber2service t2s JOIN telephonenumber t ON t.id=t2s.telephonenumberid WHERE telephonenumberid IN (SELECT t2t.telephonenumberid FROM telephonenumber2telephone t2t WHERE groupaccountid=?)";
                try (PreparedStatement ps = con.prepareStatement(sql1)) {
                    ps.setInt(1, accountid);
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            // 13 is the id the later check marks as callqueue. If old and new
                            // service are both 13, removed and changed events are both sent, in
                            // that order.
                            if (rs.getInt(1) == 13)
                                sendRemoveEvent = true;
                        }
                    }
                }
                // Deleting all bindings first means each number ends with exactly the one binding
                // inserted below, even if it had several before.
                String sql2 = "DELETE FROM telephonenumber2service WHERE telephonenumberid IN (SELECT t2t.telephonenumberid FROM telephonenumber2telephone t2t WHERE groupaccountid=?)";
                try (PreparedStatement ps = con.prepareStatement(sql2)) {
                    ps.setInt(1, accountid);
                    ps.executeUpdate();
                }
                String sql3 = "SELECT id FROM service WHERE name=? LIMIT 1";
                try (PreparedStatement ps = con.prepareStatement(sql3)) {
                    ps.setString(1, serviceName);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            serviceId = rs.getInt(1);
                        }
                    }
                }
                if (serviceId > 0) {
                    String sql4 = "SELECT DISTINCT telephonenumberid, extention FROM telephonenumber2telephone t2t JOIN telephonenumber t ON t2t.telephonenumberid=t.id WHERE groupaccountid=?";

                    try (PreparedStatement ps = con.prepareStatement(sql4)) {
                        ps.setInt(1, accountid);
                        try (ResultSet rs = ps.executeQuery()) {
                            // Prepared once and re-executed for each row of the open result set on
                            // the same connection; a distinct number id yields one INSERT.
                            String sql5 = "INSERT INTO telephonenumber2service (telephonenumberid,serviceid) VALUES(?,?)";
                            try (PreparedStatement ps2 = con.prepareStatement(sql5)) {
                                while (rs.next()) {
                                    ps2.setInt(1, rs.getInt(1));
                                    ps2.setInt(2, serviceId);
                                    ps2.executeUpdate();
                                }
                            }
                        }
                    }
                }
                con.commit();
            } catch (Exception e) {
                // The early return skips every event below, because listeners must not see a
                // change that was rolled back.
                rollback(con, e);
                return;
            }
        } catch (SQLException e) {
            // If getConnection itself fails, control reaches the code below with sendRemoveEvent
            // false and serviceId 0, so only the NumberFunctionEvent is published.
            log.error(e);
        }

        // The queue events run after the connection has been closed and the transaction committed;
        // the NumberFunctionEvent follows in every case that reaches here.
        if (sendRemoveEvent) {
            catConnectorPGSQL.getCallHandlingDataAccessLayer().sendQueueRemovedEvent(accountid);
        }

        if (serviceId == 13) // callqueue=13
        {
            catConnectorPGSQL.getCallHandlingDataAccessLayer().sendQueueChangedEvent(accountid);
        }
        eventService.publish(new NumberFunctionEvent(accountid), log);
    }

    /**
     * Guava hands the same Set instance to every caller until the entry expires or is invalidated,
     * so callers must not modify it.
     */
    public Set<Integer> getGroupsWhereAccountIsMemberCached(int accountId) {
        return accountId2GroupsCache.getUnchecked(accountId);
    }

    /**
     * Opens its own connection. An SQL error is logged and gives a fresh empty set, which the
     * cache loader stores like a real result.
     */
    public Set<Integer> getGroupsWhereAccountIsMember(int accountId) {
        try (Connection con = getConnection()) {
            return getGroupsWhereAccountIsMember(accountId, con);
        } catch (SQLException e) {
            log.error("", e);
            return new HashSet<>();
        }
    }

    /**
     * Returns group account ids (parentid), not logicalgroup ids; the HashSet merges duplicate
     * membership rows.
     */
    public Set<Integer> getGroupsWhereAccountIsMember(int accountId, Connection con) throws SQLException {
        HashSet<Integer> ret = new HashSet<>();
        String sql = "SELECT parentid FROM account2parent WHERE accountid=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, accountId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ret.add(rs.getInt(1));
                }
            }
        }
        return ret;
    }

    /**
     * @param accountId        the account id that should be assigned to or removed
     *                         from groups
     * @param addGroupIds      the ids of the groups the given person should be
     *                         assigned to
     * @param removeGroupIds   the ids of the groups the given person should be
     *                         removed from
     * @return Whether or not the accounts assignment were changed successful.
     */
    public boolean changeGroupAssignmentsForAccount(int accountId, List<Integer> addGroupIds,
                                                    List<Integer> removeGroupIds) {
        // All argument checks throw before a connection is opened. Additions run before removals
        // in one transaction, so a group listed in both ends up removed.
        if (accountId < 1) {
            log.debug("changeGroupAssignmentsForAccount: Called with illegal argument accountId=" + accountId);
            throw new IllegalArgumentException("accountId must be positive!");
        }

        if (addGroupIds == null) {
            log.debug("changeGroupAssignmentsForAccount: Called with illegal argument addGroupIds=null");
            throw new IllegalArgumentException("null is not a legal List!");
        }

        if (removeGroupIds == null) {
            log.debug("changeGroupAssignmentsForAccount: Called with illegal argument removeGroupIds=null");
            throw new IllegalArgumentException("null is not a legal List!");
        }

        // Collects ids from both steps; events are sent only if commit succeeded, because the
        // failure paths return false first.
        final ChangedIds changedIds = new ChangedIds();

        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);

                if (!addGroupIds.isEmpty()) {
                    addGroupAssignmentsForAccountImpl(changedIds, accountId, addGroupIds, con);
                }

                if (!removeGroupIds.isEmpty()) {
                    removeGroupAssignmentsForAccountImpl(changedIds, accountId, removeGroupIds, con);
                }

                con.commit();
            } catch (Exception e) {
                rollback(con, e);
                return false;
            }
        } catch (SQLException e) {
            log.error(e);
            return false;
        }

        changedIds.sendEvents();

        return true;
    }

    /**
     * For each group, inserts the membership and then re-saves every member setting already in the
     * group. The re-save does not change loggedon or position, but it puts those users and the
     * group into the settings sets of ChangedIds. getGroupUserSettingListForGroupId opens a
     * separate connection, so it sees only committed rows: the membership just inserted is not in
     * that list. A null list (read failure) skips the re-save for that group only.
     */
    private void addGroupAssignmentsForAccountImpl(final ChangedIds changedIds, final int accountId,
                                                   final Collection<Integer> addGroupIds, final Connection con) throws SQLException {
        // Assertions run only with -ea; callers have already rejected non-positive ids.
        assert accountId >= 0;
        assert con != null;
        try {
            for (final int groupId : addGroupIds) {
                saveGroupAssignmentImpl(changedIds, accountId, groupId, con);
                final List<GroupUserSetting> groupUserSettingList = getGroupUserSettingListForGroupId(groupId);
                if (groupUserSettingList == null) {
                    continue;
                }
                for (final GroupUserSetting userSetting : groupUserSettingList) {
                    saveGroupUserSettingImpl(changedIds, userSetting, con, true);
                }
            }
        } catch (final SQLException e) {
            log.error("addGroupAssignmentsForAccountImpl", e);
            throw e;
        }
    }

    /**
     * @param logicalGroupId   the id of the group whose member assignments should
     *                         be changed
     * @param addAccountIds    the ids of the accounts that should be added to the
     *                         group as members
     * @param removeAccountIds the ids of the accounts that should be removed from
     *                         the group as members
     * @return Whether or not the member assignments were changed successful.
     */
    public boolean changeMemberAssignmentsForGroup(int logicalGroupId, final Collection<Integer> addAccountIds,
                                                   final Collection<Integer> removeAccountIds, final Collection<GroupUserSetting> changedSettings) {
        // Membership additions, removals and setting saves share one transaction. Settings run
        // last, so a setting for an account removed in the same call updates no row.
        if (logicalGroupId < 1) {
            log.debug("changeMemberAssignmentsForGroup: Called with illegal argument groupId=" + logicalGroupId);
            throw new IllegalArgumentException("groupId must be positive!");
        }
        if (addAccountIds == null) {
            log.debug("changeMemberAssignmentsForGroup: Called with illegal argument addAccountIds=null");
            throw new IllegalArgumentException("null is not a legal List!");
        }
        if (removeAccountIds == null) {
            log.debug("changeMemberAssignmentsForGroup: Called with illegal argument removeAccountIds=null");
            throw new IllegalArgumentException("null is not a legal List!");
        }
        if (changedSettings == null) {
            log.debug("changeMemberAssignmentsForGroup: Called with illegal argument changedSettings=null");
            throw new IllegalArgumentException("null is not a legal List!");
        }

        // Events for all three steps are gathered here and sent once after commit.
        final ChangedIds changedIds = new ChangedIds();

        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);

                if (!addAccountIds.isEmpty()) {
                    addMemberAssignmentsForGroupImpl(changedIds, logicalGroupId, addAccountIds, con);
                }
                if (!removeAccountIds.isEmpty()) {
                    removeMemberAssignmentsForGroupImpl(changedIds, logicalGroupId, removeAccountIds, con);
                }
                if (!changedSettings.isEmpty()) {
                    saveGroupUserSettingsImpl(changedIds, changedSettings, con);
                }

                con.commit();

                // The lookups in resetDisplayNumbers are not given this transaction's connection,
                // so running it after commit lets them see the removed memberships. An exception
                // from it is still caught below, which returns false and skips the events even
                // though the commit has already happened.
                resetDisplayNumbers(removeAccountIds);

            } catch (final Exception e) {
                rollback(con, e);
                return false;
            }
        } catch (SQLException e) {
            log.error(e);
            return false;
        }

        changedIds.sendEvents();

        return true;
    }

    /**
     * For each removed account, clears its display number to 0 (inactive) when the number is no
     * longer among the display numbers the account may use. Example: account 42 shows number id 7,
     * a number of the group it just left; its list now holds only id 3, noneMatch is true, and 0
     * is saved.
     */
    private void resetDisplayNumbers(final Collection<Integer> removeAccountIds) {
        for (final int accountId : removeAccountIds) {
            final int displayNumberId = catConnectorPGSQL.getDisplayNumberIdForAccountId(accountId);
            // if the removed account has the group number of the old group as display
            // number then the displaynumber needs to be set to 0 - means inactive
            final boolean numberIsUnavailable = catConnectorPGSQL.getNumberDisplayList4AccountId(accountId).stream()
                    .noneMatch(pnb -> pnb.getId() == displayNumberId);
            if (numberIsUnavailable) {
                catConnectorPGSQL.saveDisplayNumberIdForAccountId(accountId, 0, true);
            }
        }
    }

    /**
     * Inserts one membership per account through saveGroupAssignmentImpl, which also copies the
     * group's numbers to the member's phones. Member settings are not touched here; the caller
     * passes them separately.
     */
    private void addMemberAssignmentsForGroupImpl(final ChangedIds changedIds, final int groupId,
                                                  final Collection<Integer> addAccountIds, final Connection con) throws SQLException {
        assert groupId > 0;
        assert con != null;
        try {
            for (final int accountId : addAccountIds) {
                saveGroupAssignmentImpl(changedIds, accountId, groupId, con);
            }
        } catch (final SQLException e) {
            log.error("addMemberAssignmentsForGroupImpl", e);
            throw e;
        }
    }

    /**
     * Creates the group account, the logicalgroup row pointing to it, the required internal number
     * and an optional external number, all in one READ_COMMITTED transaction. An
     * IllegalArgumentException from the number helpers is rolled back and rethrown so callers can
     * report bad input; any other failure returns null.
     */
    public ExtendedGroup createGroup(ExtendedGroup groupData) {
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

                // The account must exist first: both the logicalgroup row and the number
                // assignments refer to its generated id.
                int accountId = createGroupAccount(groupData, con);
                int groupId = createLogicalGroup(groupData, con, accountId);
                // local group so telephone = "SIP/default"
                PhoneBeanLite emptyPhone = new PhoneBeanLite();
                emptyPhone.setId(0);
                emptyPhone.setName(TELEPHONE_DEFAULT);
                catConnectorPGSQL.saveInternalPhoneNumberAssignmentImpl(accountId, 0, groupData.getIntPhoneNumber(),
                        emptyPhone, con);
                if (groupData.getExtPhoneNumber() != null) {
                    catConnectorPGSQL.saveExternalPhoneNumberAssignmentsImpl(accountId, 0,
                            Collections.singletonList(groupData.getExtPhoneNumber()),
                            Collections.singletonList(emptyPhone), con);
                }

                // The ids are written into groupData before commit, so if commit fails, the
                // caller's object still holds ids of rows that were rolled back.
                groupData.setAccountId(accountId);
                groupData.setId(groupId);
                con.commit();
            } catch (IllegalArgumentException iae) {
                rollback(con, iae);
                throw iae;
            } catch (Exception e) {
                rollback(con, e);
                return null;
            }
        } catch (SQLException e) {
            log.error(e);
            return null;
        }

        return groupData;
    }

    /**
     * Reads the generated logicalgroup id from the first generated-key column; the driver has to
     * support RETURN_GENERATED_KEYS.
     */
    private int createLogicalGroup(ExtendedGroup groupData, Connection con, int accountId) throws SQLException {
        String sql = "INSERT INTO logicalgroup (accountid,description,chatgroup) VALUES (?,?,?)";
        int generatedId;
        try (PreparedStatement ps = con.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, accountId);
            ps.setString(2, groupData.getDescription());
            ps.setBoolean(3, groupData.isActivatechat());
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                generatedId = rs.getInt(1);
            }
        }
        return generatedId;
    }

    /**
     * Stores the description as the account comment, the login number as login and an empty
     * password; returns the generated account id.
     */
    private int createGroupAccount(ExtendedGroup groupData, Connection con) throws SQLException {
        // create account
        String sql = "INSERT INTO account (accounttypeid, comment, login, password) VALUES (?,?,?,?)";
        int generatedId;
        try (PreparedStatement ps = con.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, ACCOUNT_TYPE_GROUP);
            ps.setString(2, groupData.getDescription());
            ps.setString(3, groupData.getLoginNumber());
            ps.setString(4, "");
            ps.executeUpdate();
            // get id from new account
            try (ResultSet rs = ps.getGeneratedKeys()) {
                rs.next();
                generatedId = rs.getInt(1);
            }
        }
        return generatedId;
    }

    /**
     * Needs groupData with accountId and internal number already set, as createGroup leaves it. It
     * returns the new voicemail user id, or -1 when anything fails and the transaction is rolled
     * back.
     */
    public int createVoiceboxForGroup(ExtendedGroup groupData) {

        int voicemailUserId = -1;
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

                String context = "default";

                // Draws mailbox numbers until one is not yet used in the "default" context. Each
                // existence check runs on the transaction's connection, but the counter comes from
                // voiceboxHandler.
                String mailbox = String.valueOf(voiceboxHandler.getNextVoicemailnumberId());

                while (voiceboxHandler.existsVoicemailUserImpl(context, mailbox, con)) {
                    mailbox = String.valueOf(voiceboxHandler.getNextVoicemailnumberId());
                }

                VoicemailuserBean vmub = new VoicemailuserBean();
                vmub.setMailbox(mailbox);
                vmub.setEmail("");
                vmub.setStamp(new Timestamp(System.currentTimeMillis()));
                // A null internal number throws here; catch(Exception) rolls back and the method
                // returns -1.
                vmub.setMailboxname("mailbox " + groupData.getIntPhoneNumber().getPhoneNumber());
                vmub.setFullname(groupData.getDescription());
                vmub.setContext(context);

                voiceboxHandler.createVoiceMailUserAssignmentImpl(groupData.getAccountId(), vmub, con);
                con.commit();
                // Read after commit, on the assumption that createVoiceMailUserAssignmentImpl set
                // the id on the bean.
                voicemailUserId = vmub.getVoicemailuserId();
            } catch (Exception e) {
                rollback(con, e);
            }
        } catch (SQLException e) {
            log.error(e);
        }

        return voicemailUserId;
    }

    /**
     * Rewrites the logicalgroup row, then updates the group's account row if it exists, or
     * recreates it with the group's own account id. Both paths reset the password to "" and copy
     * the login number from groupData.
     */
    private void updateGroupImpl(ExtendedGroup groupData, Connection con) throws SQLException {
        assert groupData.getAccountId() > 0;
        assert groupData.getId() > 0;
        assert con != null;

        if (log.isDebugEnabled()) {
            log.debug("Saving Group with ID: " + groupData.getId());
        }

        // update group
        String sql = "UPDATE logicalgroup set accountid=?, description=?, chatgroup=? WHERE id=?";
        log.debug("updateGroupImpl: group id: " + groupData.getId() + " name: " + groupData.getDescription() + " "
                + sql);

        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, groupData.getAccountId());
            ps.setString(2, groupData.getDescription());
            ps.setBoolean(3, groupData.isActivatechat());
            ps.setInt(4, groupData.getId());
            ps.executeUpdate();
        }

        // The branch decides between UPDATE and an INSERT with an explicit id, which keeps
        // logicalgroup.accountid pointing to a real account row.
        if (personAndAccountHandler.existsAccountLoginImpl(groupData.getAccountId(), con)) {
            sql = "UPDATE account set login = ?, password=? where id=?";
            if (log.isDebugEnabled())
                log.debug("updateGroupImpl: " + sql);

            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setString(1, groupData.getLoginNumber());
                ps.setString(2, "");
                ps.setInt(3, groupData.getAccountId());

                // update account
                ps.executeUpdate();
            }
        } else {
            sql = "INSERT INTO account (id, accounttypeid, comment, login, password) VALUES (?,?,?,?,?)";
            if (log.isDebugEnabled())
                log.debug("createGroup: " + sql);

            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setInt(1, groupData.getAccountId());
                ps.setInt(2, ACCOUNT_TYPE_GROUP);
                ps.setString(3, groupData.getDescription());
                ps.setString(4, groupData.getLoginNumber());
                ps.setString(5, "");
                // create account
                ps.executeUpdate();
            }
        }
    }

    /**
     * Returns Integer.MIN_VALUE only on SQL errors. The IllegalArgumentException thrown by the
     * overload for id < 1 or for a group with no row is not caught here.
     */
    public int getAccountIdForGroupId(final int groupId) {
        try (final Connection con = getConnection()) {
            return getAccountIdForGroupId(groupId, con);
        } catch (final SQLException e) {
            log.error("getAccountIdForGroupId", e);
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Turns the MIN_VALUE sentinel of the Impl lookup into an IllegalArgumentException, so a
     * missing group makes this overload throw.
     */
    public int getAccountIdForGroupId(final int groupId, final Connection con) throws SQLException {
        if (groupId < 1) {
            log.debug("getAccountIdForGroupId: Called with illegal argument groupId=" + groupId);
            throw new IllegalArgumentException("personId must be positive!");
        }
        final int accountId = getAccountIdForGroupIdImpl(groupId, con);
        if (Integer.MIN_VALUE == accountId) {
            log.debug("getAccountIdForGroupId: Called with illegal Argument groupId=" + groupId);
            throw new IllegalArgumentException("There is no account assigned to the person.");
        }
        return accountId;
    }

    /**
     * Returns null on SQL errors.
     */
    @Nullable
    public List<UserData> getAvailableUsersForGroupId(final int groupId) {
        try (final Connection con = getConnection()) {
            return getAvailableUsersForGroupIdImpl(groupId, con);
        } catch (final SQLException e) {
            log.error("getAvailableUsersForGroupId", e);
            return null;
        }
    }

    /**
     * Returns null both for an unknown group id and for an SQL error; the id must be positive
     * (checked only by assertion).
     */
    @Nullable
    public ExtendedGroup getGroupById(int groupId) {
        try (Connection con = getConnection()) {
            return getGroupByIdImpl(groupId, con);
        } catch (SQLException e) {
            log.error("getGroupById", e);
        }
        return null;
    }

    /**
     * The LEFT JOIN lets a group whose account row is missing still load, with an empty login
     * number.
     */
    @Nullable
    private ExtendedGroup getGroupByIdImpl(int groupId, Connection con) throws SQLException {
        assert groupId > 0;
        assert con != null;

        ExtendedGroup group = null;
        String sql = "SELECT lg.id, lg.accountid, lg.description, lg.chatgroup, a.id AS accountloginid, a.login ,a.password FROM logicalgroup lg LEFT JOIN account a ON lg.accountid=a.id WHERE lg.id = ?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, groupId);

            if (log.isDebugEnabled())
                log.debug("getGroupByIdImpl: " + sql);

            try (ResultSet result = ps.executeQuery()) {
                if (result.next()) {
                    group = new ExtendedGroup();
                    group.setId(result.getInt("id"));
                    group.setAccountId(result.getInt("accountid"));
                    group.setDescription(result.getString("description"));
                    // The if/else below always replaces this value: the login number ends as
                    // account.login, or "" when login is NULL.
                    group.setLoginNumber("" + result.getInt("accountloginid"));
                    group.setActivatechat(result.getBoolean("chatgroup"));
                    if (null != result.getObject("login"))
                        group.setLoginNumber(result.getString("login"));
                    else
                        group.setLoginNumber("");
                }
            }
        } catch (SQLException e) {
            log.error("getGroupByIdImpl", e);
            throw e;
        }
        return group;
    }

    /**
     * Throws for non-positive ids. It returns null on SQL errors and when the person has no
     * account.
     */
    @Nullable
    public List<Group> getGroupsForPersonId(final int personId) {
        if (personId < 1) {
            log.debug("getGroupsForPersonId: Called with illegal argument personId=" + personId);
            throw new IllegalArgumentException("personId must be positive!");
        }
        List<Group> groups = null;
        try (final Connection con = getConnection()) {
            groups = getGroupsForPersonIdImpl(personId, con);
        } catch (final SQLException e) {
            log.error("getGroupsForPersonId", e);
        }
        return groups;
    }

    /**
     * Keeps the agent's queue settings whose queue account id is among the licensed queues, in the
     * agent's order. Example: agent queues for accounts 10, 20 and 30 with licensed [20, 30]
     * return the settings for 20 and 30.
     */
    public ArrayList<QueueSetting> getIQueuesForUser(final int accountId) {
        final ArrayList<QueueSetting> iQueuesForUser = new ArrayList<>(0);

        // componentProvider comes from the superclass; the agent's queue settings come from the
        // queue API component.
        final List<QueueSetting> agentsQueues = componentProvider.fetch(ApiQueueEvents.class)
                .getAgentsQueueSettings(accountId);
        final ArrayList<Integer> licensedQueues = getLicensedQueues();

        if (licensedQueues.isEmpty() || agentsQueues.isEmpty())
            return iQueuesForUser;

        for (final QueueSetting aq : agentsQueues) {
            for (final int lq : licensedQueues) {
                if (aq.getAccountId() == lq)
                    iQueuesForUser.add(aq);
            }
        }
        return iQueuesForUser;
    }

    /**
     * Treats the first N queues by id as licensed, where N is the module licence count, raised to
     * at least 0. Example: N = 2 with queue rows (id 1, account 100), (id 2, account 200), (id 3,
     * account 300) gives [100, 200]. Whether a queue is licensed therefore depends on its creation
     * order.
     */
    private ArrayList<Integer> getLicensedQueues() {
        final ArrayList<Integer> accountIds = new ArrayList<>(0);
        final ModuleLicenser moduleLicenser = StarfaceComponentProvider.getInstance().fetch(ModuleLicenser.class);
        int limit = moduleLicenser.getNumberOfAllowedInstances("87304610-ccc6-492d-b6ef-6d280bb7e642");
        // A negative count would make LIMIT invalid; 0 returns no rows, so no queue is licensed.
        limit = Math.max(0, limit);
        final String sql = "SELECT accountid FROM queue ORDER BY id LIMIT ?";

        try (final Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, limit);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    accountIds.add(rs.getInt("accountid"));
                }
            }
        } catch (SQLException e) {
            // On failure the list read so far (possibly empty) is returned.
            log.error("Counting queues failed." + e);
        }
        return accountIds;
    }

    /**
     * Builds the query from fixed fragments, and every caller value goes in as a parameter. With
     * useRange, UPPER(description) must be at least rangeFrom and below rangeTo; only the column
     * is upper-cased, so bounds should be upper-case. Example: "A" and "D" match "alpha" and
     * "Cargo" but not "Delta". A non-blank search adds description ILIKE %term%, where % and _ in
     * the term act as wildcards.
     */
    public List<ExtendedGroup> getGroupList(final boolean useRange, final String rangeFrom, final String rangeTo,
                                            String searchTerm, final String orderCol, final boolean orderAsc) {

        // check for legal value on rangeFrom parameter
        if (useRange && rangeFrom == null) {
            if (log.isDebugEnabled()) {
                log.debug("getGroupList: Called with illegal argument rangeFrom=null");
            }
            throw new IllegalArgumentException("When using ranges, rangeFrom must not be null.");
        }

        // check for legal value on rangeTo parameter
        if (useRange && rangeTo == null) {
            if (log.isDebugEnabled()) {
                log.debug("getGroupList: Called with illegal argument rangeTo=null");
            }
            throw new IllegalArgumentException("When using ranges, rangeTo must not be null.");
        }

        // Used in both the select list and the range clause, so range filtering and ordering by
        // description2 compare the same upper-case form.
        final String replacedDescripton = " UPPER(description) ";

        // The INNER JOIN with accountid > 0 leaves out groups that have no account row. The
        // unqualified primary number columns come from whichever joined table defines them.
        String sql = "SELECT l.id, l.accountid, l.description, l.chatgroup, "
                + " int.id as intNumberId, int.extention AS intNumber, "
                + "ext.id AS extNumberId, ext.extention AS extNumber, "
                + "nb.exitcode AS extExitCode, nb.countrycode AS extNationalPrefix, nb.localareacode AS extLocalPrefix, "
                + replacedDescripton + " AS description2"
                + " FROM ((logicalgroup AS l INNER JOIN account ON l.accountid = account.id AND l.accountid > 0)"
                + " LEFT JOIN telephonenumber AS int ON int.id = primaryinternalnumberid)" + " LEFT JOIN telephonenumber AS ext ON ext.id = primaryexternalnumberid"
                + " LEFT JOIN numberblocks AS nb ON ext.numberblockid = nb.id";

        final boolean useSearch = StringUtils.isNotBlank(searchTerm);

        // WHERE is added once; AND is added only when both clauses are present.
        if (useRange || useSearch)
            sql += " WHERE";

        if (useRange) {
            // Blank bounds throw here, after the earlier null checks; the null checks alone would
            // let "" through.
            if (StringUtils.isBlank(rangeFrom)) {
                throw new IllegalArgumentException("No legal rangeFrom given.");
            }
            if (StringUtils.isBlank(rangeTo)) {
                throw new IllegalArgumentException("No legal rangeTo given.");
            }
            sql += replacedDescripton + ">= ? AND" + replacedDescripton + " < ?";
        }

        if (useSearch) {
            if (useRange)
                sql += " AND ";
            sql += " description ILIKE ?";
        }

        final String direction = orderAsc ? "ASC" : "DESC";
        if (StringUtils.isNotBlank(orderCol)) {
            // Unknown orderCol values add no ORDER BY, so row order is left to the database; only
            // these four keys and ASC/DESC reach the SQL.
            switch (orderCol) {
                case "description":
                    sql += " ORDER BY description2 " + direction;
                    break;
                case "intPhoneNumber":
                    sql += " ORDER BY int.extention " + direction;
                    break;
                case "extPhoneNumber":
                    sql += " ORDER BY ext.extention " + direction;
                    break;
                case "id":
                    sql += " ORDER BY l.id " + direction;
                    break;
                default:
                    break;
            }
        }

        final List<ExtendedGroup> l = new LinkedList<>();
        try (final Connection con = getConnection(); PreparedStatement s = con.prepareStatement(sql)) {
            if (log.isDebugEnabled())
                log.debug("getGroupList: " + sql);

            // Parameters are bound in the same order the clauses were added: range bounds first,
            // then the search pattern.
            int parameterIndex = 1;
            if (useRange) {
                s.setString(parameterIndex++, rangeFrom);
                s.setString(parameterIndex++, rangeTo);
            }

            if (useSearch) {
                s.setString(parameterIndex, "%" + searchTerm + "%");
            }

            try (ResultSet result = s.executeQuery()) {
                while (result.next()) {
                    ExtendedGroup group = new ExtendedGroup();
                    group.setDescription(result.getString("description"));
                    group.setAccountId(result.getInt("accountid"));
                    // Runs one more location lookup for every group row.
                    group.setNameSpace(personAndAccountHandler.getLocationName4accountId(group.getAccountId()));
                    group.setId(result.getInt("id"));
                    group.setActivatechat(result.getBoolean("chatgroup"));
                    String phoneNumber = result.getString("intNumber");
                    // A number bean is built only when the group has that number, so the int or
                    // ext number stays unset otherwise.
                    if (phoneNumber != null) {
                        PhoneNumberBeanLite number = new PhoneNumberBeanLite();
                        number.setId(result.getInt("intNumberId"));
                        number.setPhoneNumber(phoneNumber);
                        number.setType(CATConnectorPGSQL.TelephoneNumberType.INTERNAL);
                        group.setIntPhoneNumber(number);
                    }
                    phoneNumber = result.getString("extNumber");
                    if (phoneNumber != null) {
                        PhoneNumberBeanLite number = new PhoneNumberBeanLite();
                        number.setId(result.getInt("extNumberId"));
                        number.setExitCode(result.getString("extExitCode"));
                        number.setNationalPrefix(result.getString("extNationalPrefix"));
                        number.setLocalPrefix(result.getString("extLocalPrefix"));
                        number.setPhoneNumber(phoneNumber);
                        number.setType(CATConnectorPGSQL.TelephoneNumberType.EXTERNAL);
                        // Fills in default national and local prefixes for external numbers whose
                        // number block leaves them empty.
                        wireSettingsHandler.setDefaultNationalAndLocalPrefixIfUnset(number);
                        group.setExtPhoneNumber(number);
                    }
                    l.add(group);
                }
            }
        } catch (final SQLException e) {
            // Rows read before an error stay in the list, so a partial result can come back with
            // only a log entry.
            log.error("getGroupList", e);
        }
        if (log.isDebugEnabled()) {
            log.debug("getGroupList: Returning " + l.size() + " groups.");
        }
        return l;
    }

    /**
     * Returns null on SQL errors.
     */
    @Nullable
    public List<Group> getGroups() {
        List<Group> groups = null;
        try (final Connection con = getConnection()) {
            groups = getGroupsImpl(con);
        } catch (final SQLException e) {
            log.error("getGroups", e);
        }
        return groups;
    }

    /**
     * Sets only accountId and description; id keeps the Group default. String.format turns "abc"
     * into "%abc%", and a null expression into "%null%".
     */
    public List<Group> getGroups(final String expression, final int limit, final int offset) {
        List<Group> groups = new ArrayList<>();

        String sql = "SELECT accountid, description FROM logicalgroup WHERE (description ILIKE ?) LIMIT ? OFFSET ?";

        try (final Connection con = getConnection(); PreparedStatement s = con.prepareStatement(sql);) {
            s.setString(1, String.format("%%%s%%", expression));
            s.setInt(2, limit);
            s.setInt(3, offset);

            if (log.isDebugEnabled())
                log.debug("getGroups by expression: " + sql);

            try (ResultSet result = s.executeQuery()) {
                while (result.next()) {
                    Group group = new Group();
                    group.setAccountId(result.getInt("accountid"));
                    group.setDescription(result.getString("description"));
                    groups.add(group);
                }
            }
        } catch (SQLException e) {
            log.error("getGroups by expression", e);
        }
        return groups;
    }

    /**
     * Ids of groups that do not exist are skipped; the HashSet merges repeated ids.
     */
    private Collection<Integer> getAccountIdsForGroupIdsImpl(final Collection<Integer> groupIds,
                                                             final Connection con) throws SQLException {
        final Collection<Integer> groupAccountIds = new HashSet<>();
        for (final int groupId : groupIds) {
            final int groupAccountId = getAccountIdForGroupIdImpl(groupId, con);
            if (groupAccountId != Integer.MIN_VALUE) {
                groupAccountIds.add(groupAccountId);
            }
        }
        return groupAccountIds;
    }

    /**
     * Integer.MIN_VALUE marks a missing group; callers check for that sentinel.
     */
    private int getAccountIdForGroupIdImpl(final int groupId, final Connection con) throws SQLException {
        assert groupId > 0;
        assert con != null;
        try {
            final String sql = "SELECT accountid FROM logicalgroup WHERE id = ?";
            if (log.isDebugEnabled())
                log.debug("getAccountIdForGroupIdImpl: " + sql);
            try (final PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setInt(1, groupId);
                try (final ResultSet r = ps.executeQuery()) {
                    if (r.next()) {
                        return r.getInt("accountid");
                    }
                    return Integer.MIN_VALUE;
                }
            }
        } catch (final SQLException e) {
            log.error("getAccountIdForGroupIdImpl", e);
            throw e;
        }
    }

    /**
     * Memberships store the group's account id as parentid, so groups are matched on
     * logicalgroup.accountid. It returns null when the person has no account.
     */
    @Nullable
    private List<Group> getGroupsForPersonIdImpl(final int personId, final Connection con) throws SQLException {
        assert personId > 0;
        assert con != null;
        try {
            final int accountId = personAndAccountHandler.getAccountIdForPersonIdImpl(personId, con);
            if (accountId < 0) {
                return null;
            }
            final String sql = "SELECT id, accountid, description FROM logicalgroup WHERE accountid IN (SELECT parentid FROM account2parent WHERE accountid = ?)";
            try (final PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setInt(1, accountId);
                if (log.isDebugEnabled())
                    log.debug("getGroupsForPersonIdImpl: " + sql);
                try (final ResultSet result = ps.executeQuery()) {
                    return groupsFromLogicalGroups(result);
                }
            }
        } catch (final SQLException e) {
            log.error("getGroupsForPersonIdImpl", e);
            throw e;
        }
    }

    /**
     * Reads the result set to its end; the caller owns and closes it.
     */
    private List<Group> groupsFromLogicalGroups(final ResultSet result) throws SQLException {
        final List<Group> groups = new LinkedList<>();
        while (result.next()) {
            final Group group = new Group();
            group.setId(result.getInt("id"));
            group.setAccountId(result.getInt("accountid"));
            group.setDescription(result.getString("description"));
            groups.add(group);
        }
        return groups;
    }

    /**
     * Lists persons with an account that are not yet members of this group, are of type PERSON or
     * REMOTE_PERSON with active=1, and are not remote accounts whose permissions lack "Export".
     * For an unknown group the account id is MIN_VALUE, so no one is excluded as a member.
     */
    private List<UserData> getAvailableUsersForGroupIdImpl(final int groupId, final Connection con)
            throws SQLException {
        assert con != null;
        try {
            final int accountId = getAccountIdForGroupIdImpl(groupId, con);
            final String sql = "SELECT id FROM person WHERE accountid > 0 AND accountid NOT IN (" //
                    + "SELECT accountid FROM account2parent WHERE parentid = ?" //
                    + ") " //
                    + "AND accountid NOT IN(SELECT accountid FROM remote_account WHERE permissions NOT LIKE ?) " //
                    + "AND accountid IN (SELECT id FROM account WHERE active=1 AND (accounttypeid=? OR accounttypeid=?))";
            try (final PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setInt(1, accountId);
                ps.setString(2, String.format("%%%s%%", SiteAccountPermission.Export.name()));
                ps.setInt(3, PersonAndAccountHandler.AccountType.PERSON.getDbId());
                ps.setInt(4, PersonAndAccountHandler.AccountType.REMOTE_PERSON.getDbId());

                if (log.isDebugEnabled()) {
                    log.debug("getAvailableUsersForGroupIdImpl: " + sql);
                }
                final List<UserData> users = new LinkedList<>();

                try (final ResultSet result = ps.executeQuery()) {
                    while (result.next()) {
                        // Runs one user-data query and one location lookup for each candidate; the
                        // loaded UserData is used without a null check.
                        final UserData userData = personAndAccountHandler.getUserDataByPersonIdImpl(result.getInt("id"),
                                con);
                        userData.setNameSpace(
                                personAndAccountHandler.getLocationName4accountId(userData.getAccountId()));
                        users.add(userData);
                    }
                }
                return users;
            }
        } catch (final SQLException e) {
            log.error("getAvailableUsersForGroupIdImpl", e);
            throw e;
        }
    }

    /**
     * Does nothing, and records no event, when the group id is unknown. Otherwise it stores the
     * membership under the group's account id, copies the group's numbers to the member's phones,
     * invalidates the member's cache entry and records both ids as assignment changes.
     */
    private void saveGroupAssignmentImpl(final ChangedIds changedIds, final int accountId, final int groupId,
                                         final Connection con) throws SQLException {
        assert accountId > 0;
        assert groupId > 0;
        assert con != null;
        try {
            final Group group = getGroupByIdImpl(groupId, con);
            if (group == null) {
                return;
            }
            final String sql = "INSERT INTO account2parent (accountid, parentid) VALUES (?, ?)";
            try (final PreparedStatement ps = con.prepareStatement(sql);) {
                ps.setInt(1, accountId);
                ps.setInt(2, group.getAccountId());

                if (log.isDebugEnabled())
                    log.debug("saveGroupAssignmentImpl: SQL1 " + sql);

                ps.executeUpdate();
            }
            activateGroupNumbersForNewMember(accountId, group.getAccountId(), con);
            accountId2GroupsCache.invalidate(accountId);
            changedIds.groupAccountIdsAssignments.add(group.getAccountId());
            changedIds.userAccountIdsAssignments.add(accountId);
        } catch (final SQLException e) {
            log.error("saveGroupAssignmentImpl", e);
            throw e;
        }
    }

    /**
     * For each group, hunting positions are first renumbered without the leaving account: it gets
     * Integer.MAX_VALUE and the others get 0, 1, … in list order. Example: A(0), B(1), C(2) with B
     * leaving gives A 0, B MAX_VALUE, C 1. Then the group's numbers are removed from the account's
     * phones and the memberships are deleted.
     */
    private void removeGroupAssignmentsForAccountImpl(final ChangedIds changedIds, final int accountId,
                                                      final List<Integer> removeGroupIds, final Connection con) throws SQLException {
        assert accountId >= 0;
        assert con != null;

        if (!removeGroupIds.isEmpty()) {
            try {
                for (final int groupId : removeGroupIds) {
                    int position = 0;
                    // The settings list comes from a separate connection, so it reflects committed
                    // data. A null list skips renumbering for that group only; the deletions below
                    // still include it.
                    final List<GroupUserSetting> groupUserSettingList = getGroupUserSettingListForGroupId(groupId);
                    if (groupUserSettingList == null)
                        continue;
                    for (final GroupUserSetting userSetting : groupUserSettingList) {
                        if (userSetting.getUserData().getAccountId() == accountId)
                            userSetting.setCallHuntingPosition(Integer.MAX_VALUE);
                        else
                            userSetting.setCallHuntingPosition(position++);
                        saveGroupUserSettingImpl(changedIds, userSetting, con, true);
                    }
                }

                // Unknown group ids drop out here, so they get no deletions and no events.
                final Collection<Integer> removeGroupAccountIds = getAccountIdsForGroupIdsImpl(removeGroupIds, con);

                // Remove the group numbers from the telephone number to telephone assignment.
                final List<Integer> numberIds = new ArrayList<>();
                final List<Integer> parentIds = new ArrayList<>();

                for (final int id : removeGroupAccountIds) {
                    parentIds.add(id);
                    // All numbers of each group account are gathered, and the DELETE below filters
                    // only by the user account and these number ids.
                    final List<PhoneNumberBean> groupNumbers = catConnectorPGSQL.getNumberList4AccountId(id, null, true,
                            false);
                    for (final PhoneNumberBean number : groupNumbers) {
                        numberIds.add(number.getId());
                    }
                }

                // Placeholder lists are built from the list sizes; both DELETEs are guarded by
                // non-empty checks, so an empty IN () is never executed.
                final String removeGroupNumbersSqlInQuestionMarks = String.join(",",
                        numberIds.stream().map(v -> "?").toList());
                final String removeGroupNumbersSQL = "DELETE FROM telephonenumber2telephone WHERE useraccountid =? AND telephonenumberid IN ("
                        + removeGroupNumbersSqlInQuestionMarks + ")";

                final String removeFromAccount2ParentSQLQuestionMarks = String.join(",",
                        parentIds.stream().map(v -> "?").toList());
                final String removeFromAccount2ParentSQL = "DELETE FROM account2parent WHERE accountid =? AND parentid IN ("
                        + removeFromAccount2ParentSQLQuestionMarks + ")";

                log.debug("removeGroupAssignmentsForAccountImpl: removing group numbers:\n" + removeGroupNumbersSQL);
                if (!numberIds.isEmpty()) {
                    try (final PreparedStatement stmt = con.prepareStatement(removeGroupNumbersSQL)) {
                        int parameterIndex = 1;
                        stmt.setInt(parameterIndex++, accountId);
                        for (final Integer numberId : numberIds) {
                            stmt.setInt(parameterIndex++, numberId);
                        }
                        stmt.executeUpdate();
                    }
                }

                log.debug("removeGroupAssignmentsForAccountImpl: removing group association:\n"
                        + removeFromAccount2ParentSQL);
                if (!parentIds.isEmpty()) {
                    try (final PreparedStatement stmt = con.prepareStatement(removeFromAccount2ParentSQL)) {
                        int parameterIndex = 1;
                        stmt.setInt(parameterIndex++, accountId);
                        for (final Integer parentId : parentIds) {
                            stmt.setInt(parameterIndex++, parentId);
                        }
                        stmt.executeUpdate();
                    }
                }

                accountId2GroupsCache.invalidate(accountId);
                changedIds.userAccountIdsAssignments.add(accountId);
                changedIds.groupAccountIdsAssignments.addAll(removeGroupAccountIds);
            } catch (final SQLException e) {
                log.error("removeGroupAssignmentsForAccountImpl", e);
                throw e;
            }
        }
    }

    /**
     * Removes the listed accounts' number rows for this group and their memberships. Unlike the
     * per-account removal, hunting positions of the remaining members are not renumbered. An
     * unknown group makes getAccountIdForGroupId throw IllegalArgumentException, which the
     * caller's catch rolls back.
     */
    private void removeMemberAssignmentsForGroupImpl(final ChangedIds changedIds, final int groupId,
                                                     final Collection<Integer> removeAccountIds, final Connection con) throws SQLException {
        assert groupId >= 0;
        assert con != null;

        if (!removeAccountIds.isEmpty()) {
            try {
                final int groupAccountId = getAccountIdForGroupId(groupId, con);
                // Both statements share the same placeholder list: parameter 1 is the group
                // account id and the removed accounts start at 2. Example: removing {5, 9} gives
                // "?,?" with 1 = group, 2 = 5, 3 = 9.
                final String sqlAccountIdsInQuestionMarks = removeAccountIds.stream().map(v -> "?")
                        .collect(Collectors.joining(","));
                // Filtering by groupaccountid keeps numbers the accounts received from other
                // groups.
                final String numbersSQL = "DELETE FROM telephonenumber2telephone WHERE groupaccountid=? AND useraccountid IN ("
                        + sqlAccountIdsInQuestionMarks + ")";
                final String deleteAccountToParent = "DELETE FROM account2parent WHERE parentId = ? AND accountid IN ("
                        + sqlAccountIdsInQuestionMarks + ")";

                try (PreparedStatement deleteNumberStmt = con.prepareStatement(numbersSQL);
                     PreparedStatement deleteAccountParentStmt = con.prepareStatement(deleteAccountToParent)) {
                    deleteNumberStmt.setInt(1, groupAccountId);
                    int paramIndex = 2;
                    for (final int removeAccountId : removeAccountIds) {
                        deleteNumberStmt.setInt(paramIndex, removeAccountId);
                        deleteAccountParentStmt.setInt(paramIndex, removeAccountId);
                        paramIndex++;
                    }
                    deleteNumberStmt.executeUpdate();

                    // Parameter 1 can be bound after the others; only the binding before execution
                    // matters.
                    deleteAccountParentStmt.setInt(1, groupAccountId);
                    log.debug("removeMemberAssignmentsForGroupImpl: " + deleteAccountToParent);
                    deleteAccountParentStmt.executeUpdate();
                }

                for (final int tempAccountId : removeAccountIds) {
                    accountId2GroupsCache.invalidate(tempAccountId);
                }
                changedIds.groupAccountIdsAssignments.add(groupAccountId);
                changedIds.userAccountIdsAssignments.addAll(removeAccountIds);
            } catch (final SQLException e) {
                log.error("removeMemberAssignmentsForGroupImpl", e);
                throw e;
            }
        }
    }

    /**
     * Returns null on SQL errors. An unknown group throws IllegalArgumentException, which is not
     * caught here.
     */
    @Nullable
    public List<GroupUserSetting> getGroupUserSettingListForGroupId(final int groupId) {
        try (final Connection con = getConnection()) {
            return getGroupUserSettingListForGroupIdImpl(groupId, con);
        } catch (final SQLException e) {
            log.error("getGroupUserSettingListForGroupId", e);
            return null;
        }
    }

    /**
     * userId is a person id. Rows are ordered by group account, and a new setting starts each time
     * the group id changes. If a user had two membership rows in one group, only the first row's
     * id is kept, and the second condition below ignores the other row's values.
     */
    private List<GroupUserSetting> getGroupUserSettingListForUserIdImpl(final int userId, final Connection con)
            throws SQLException {
        assert con != null;
        assert userId >= 0;
        final UserData userData = personAndAccountHandler.getUserDataByPersonIdImpl(userId, con);
        if (userData == null) {
            throw new IllegalArgumentException("There is no user with id=" + userId);
        }
        try {
            final String sql = "SELECT lg.id AS groupid, a2p.loggedon, a2p.position, a2p.id AS membershipid " +
                    "FROM logicalgroup lg JOIN account2parent a2p ON a2p.parentid = lg.accountid WHERE a2p.accountid = ? ORDER BY lg.accountid, a2p.accountid";
            if (log.isDebugEnabled())
                log.debug("getGroupUserSettingListForUserIdImpl: " + sql);

            try (final PreparedStatement stmt = con.prepareStatement(sql)) {
                stmt.setInt(1, userData.getAccountId());
                // Uses execute and then getResultSet, which gives the same result set as
                // executeQuery for this SELECT.
                stmt.execute();

                final List<GroupUserSetting> list = new ArrayList<>();
                try (final ResultSet rs = stmt.getResultSet()) {
                    int lastGroupId = Integer.MIN_VALUE;
                    GroupUserSetting groupUserSetting = null;

                    while (rs.next()) {
                        final int account2parentId = rs.getInt("membershipid");
                        final int groupId = rs.getInt("groupid");

                        if (groupId != lastGroupId) {
                            lastGroupId = groupId;
                            groupUserSetting = new GroupUserSetting();
                            groupUserSetting.setUserData(userData);
                            // Loads the full group with one more query for each group the user
                            // belongs to.
                            groupUserSetting.setGroup(getGroupByIdImpl(groupId, con));
                            groupUserSetting.setAccount2parentId(account2parentId);
                            list.add(groupUserSetting);
                        }
                        if (groupUserSetting != null && groupUserSetting.getAccount2parentId() == account2parentId) {
                            groupUserSetting.setAvailable(rs.getBoolean("loggedon"));
                            groupUserSetting.setCallHuntingPosition(rs.getInt("position"));
                        }
                    }
                }
                return list;
            }
        } catch (final SQLException e) {
            log.error("getGroupUserSettingListForUserIdImpl", e);
            throw e;
        }
    }

    /**
     * Returns null on SQL errors. An unknown person throws IllegalArgumentException, which is not
     * caught here.
     */
    @Nullable
    public List<GroupUserSetting> getGroupUserSettingListForUserId(final int userId) {
        try (final Connection con = getConnection()) {
            return getGroupUserSettingListForUserIdImpl(userId, con);
        } catch (final SQLException e) {
            log.error("getGroupUserSettingListForUserId", e);
            return null;
        }
    }

    /**
     * Maps a group account id back to the logicalgroup id; gives -1 both when no row exists and on
     * errors.
     */
    public int getGroupIdForGroupAccountId(int groupAccountId) {
        final String sql = "SELECT id FROM logicalgroup WHERE accountid = ?";
        try (final Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, groupAccountId);
            stmt.execute();

            try (final ResultSet rs = stmt.getResultSet()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return -1;
            }
        } catch (final SQLException e) {
            log.error("getGroupIdForGroupAccountId: " + e);
            return -1;
        }
    }

    public boolean isGroupAccountId(int accountId) {
        try (final Connection con = getConnection()) {
            return isGroupAccountId(accountId, con);
        } catch (SQLException e) {
            log.error("isGroupAccountId: " + e);
            return false;
        }
    }

    /**
     * The literal 5 equals ACCOUNT_TYPE_GROUP; true when an account row of that type exists.
     */
    public boolean isGroupAccountId(int accountId, Connection con) throws SQLException {
        final String sql = "SELECT id FROM account WHERE id = ? AND accounttypeid = 5";
        try (final PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, accountId);
            stmt.execute();
            try (final ResultSet rs = stmt.getResultSet()) {
                return rs.next();
            }
        }
    }

    /**
     * Events are sent only when useChangedIdsForReload is true and no rollback happened. If
     * getConnection fails, the sets are still empty when sendEvents runs.
     */
    public void saveGroupUserSettings(final List<GroupUserSetting> groupUserSettings,
                                      final boolean useChangedIdsForReload) {
        final ChangedIds changeIds = new ChangedIds();
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);

                saveGroupUserSettingsImpl(changeIds, groupUserSettings, con);

                con.commit();
            } catch (Exception e) {
                rollback(con, e);
                return;
            }
        } catch (SQLException e) {
            log.error(e);
        }
        if (useChangedIdsForReload) {
            changeIds.sendEvents();
        }
    }

    /**
     * Stops at the first failing setting and passes the exception up, so the caller's rollback
     * also undoes the settings already saved.
     */
    private void saveGroupUserSettingsImpl(final ChangedIds changedIds,
                                           final Collection<GroupUserSetting> groupUserSettings, final Connection con) throws SQLException {
        for (final GroupUserSetting gus : groupUserSettings) {
            saveGroupUserSettingImpl(changedIds, gus, con, true);
        }
    }

    public void saveGroupUserSetting(GroupUserSetting gus) {
        saveGroupUserSetting(gus, true);
    }

    /**
     * The flag only decides whether the group's account id joins groupAccountIdsSettings; user ids
     * are always recorded, and events are sent after any commit.
     */
    public void saveGroupUserSetting(final GroupUserSetting gus, final boolean sendGroupChangedEvents) {
        final ChangedIds changeIds = new ChangedIds();
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);

                saveGroupUserSettingImpl(changeIds, gus, con, sendGroupChangedEvents);

                con.commit();
            } catch (Exception e) {
                rollback(con, e);
                return;
            }
        } catch (final SQLException e) {
            log.error(e);
        }
        changeIds.sendEvents();
    }

    /**
     * Non-static, so sendEvents can reach the handler's triggers. It keeps separate sets for
     * assignment changes and settings changes of groups and users, and each set merges repeated
     * ids within one transaction.
     */
    private class ChangedIds {

        private final Set<Integer> groupAccountIdsAssignments = new HashSet<>();
        private final Set<Integer> groupAccountIdsSettings = new HashSet<>();
        private final Set<Integer> userAccountIdsAssignments = new HashSet<>();
        private final Set<Integer> userAccountIdsSettings = new HashSet<>();

        /**
         * An account that is in an assignment set is taken out of the matching settings set, so it
         * gets only the assignment event. Example: group account 100 in both sets is notified only
         * as an assignment change.
         */
        private void clearDuplicates() {
            groupAccountIdsSettings.removeAll(groupAccountIdsAssignments);
            userAccountIdsSettings.removeAll(userAccountIdsAssignments);
        }

        /**
         * Group-data-changed events go only to groups with settings-only changes, and before the
         * trigger calls; the triggers receive the sets even when they are empty.
         */
        void sendEvents() {
            clearDuplicates();
            for (final Integer groupId : groupAccountIdsSettings) {
                catConnectorPGSQL.getGroupDataSavedEventTrigger().sendGroupDataChangedEvent(groupId);
            }
            userEventTrigger.sendGroupAssignmentsChangedEvents(userAccountIdsAssignments);
            userEventTrigger.sendGroupAssignmentsSettingsChangedEvents(userAccountIdsSettings);
            groupEventTrigger.sendUserAssignmentsChangedEvents(groupAccountIdsAssignments);
            groupEventTrigger.sendUserAssignmentsSettingsChangedEvents(groupAccountIdsSettings);
        }
    }

    /**
     * Updates the row by (group account, user account) instead of the stored account2parent id. If
     * the user is not a member, no row changes and no error is raised, yet the ids are still
     * recorded for events.
     */
    private void saveGroupUserSettingImpl(final ChangedIds changedIds, final GroupUserSetting gus, final Connection con,
                                          final boolean sendGroupChangedEvents) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("saveGroupUserSetting for group " + gus.getGroup().getDescription() + " and accountid "
                    + gus.getUserData().getAccountId() + " called");
        }

        final String updateSql = "UPDATE account2parent SET loggedon=?, position=? WHERE parentid=? AND accountid=?";
        try (final PreparedStatement ps = con.prepareStatement(updateSql);) {
            ps.setBoolean(1, gus.isAvailable());
            ps.setInt(2, gus.getCallHuntingPosition());
            ps.setInt(3, gus.getGroup().getAccountId());
            ps.setInt(4, gus.getUserData().getAccountId());

            ps.executeUpdate();
        }

        // A failure to invalidate the cache is only logged, so it cannot roll back the
        // transaction.
        try {
            accountId2GroupsCache.invalidate(gus.getUserData().getAccountId());
        } catch (Exception e) {
            log.error("Could not update accountId2GroupsCache: " + gus);
        }
        changedIds.userAccountIdsSettings.add(gus.getUserData().getAccountId());
        if (sendGroupChangedEvents) {
            changedIds.groupAccountIdsSettings.add(gus.getGroup().getAccountId());
        }
    }

    /**
     * Returns null for accounts that are not groups; that null is cached as Optional.empty for ten
     * minutes.
     */
    @Nullable
    public Group getGroupForAccountCached(final int accountId) {
        return accountId2GroupCache.getUnchecked(accountId).orElse(null);
    }

    /**
     * Returns null both when no group has this account and when SQL fails.
     */
    @Nullable
    public Group getGroupForAccount(final int accountId) {
        try (final Connection con = getConnection()) {
            return getGroupForAccount(accountId, con);
        } catch (final SQLException e) {
            log.error("getGrouForAccount(..)", e);
            return null;
        }
    }

    /**
     * The account id in the result is the argument, not a column; only id and description are
     * read.
     */
    @Nullable
    public Group getGroupForAccount(final int accountId, final Connection con) throws SQLException {
        final String sql = "SELECT id,description FROM logicalgroup WHERE accountid=? LIMIT 1";
        try (final PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, accountId);
            try (final ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                final Group ret = new Group();
                ret.setAccountId(accountId);
                ret.setDescription(rs.getString("description"));
                ret.setId(rs.getInt("id"));
                return ret;
            }
        }
    }

    /**
     * A non-positive id is only logged and an empty transaction is committed. Failures are rolled
     * back and swallowed, so the caller cannot tell success from failure. No events are sent and
     * no cache is invalidated.
     */
    public void updateGroup(ExtendedGroup groupData) {
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);

                if (groupData.getId() > 0) {
                    updateGroupImpl(groupData, con);
                } else {
                    log.error("Invalide groupId " + groupData.getId());
                }

                con.commit();
            } catch (Exception e) {
                rollback(con, e);
            }
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Catches every exception and returns an empty list, which looks the same as a group with no
     * members.
     */
    public List<Integer> getAccountsForGroup(int groupAccountId) {

        try (Connection con = getConnection()) {
            return getAccountsForGroup(groupAccountId, con);
        } catch (Exception e) {
            log.warn("Exception while getting member ids of a group", e);
            return new ArrayList<>();
        }
    }

    /**
     * DISTINCT makes each member account appear once, whatever its account type.
     */
    public List<Integer> getAccountsForGroup(int groupAccountId, Connection con) throws SQLException {

        final String sql = "SELECT DISTINCT accountid FROM account2parent WHERE parentid=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, groupAccountId);
            ArrayList<Integer> ret = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    ret.add(rs.getInt(1));
            }
            return ret;
        }
    }

    /**
     * Loads every logicalgroup row with no filter or ordering.
     */
    private List<Group> getGroupsImpl(final Connection con) throws SQLException {
        assert con != null;
        final String sql = "SELECT id, accountid, description FROM logicalgroup";
        if (log.isDebugEnabled()) {
            log.debug("getGroupsImpl: " + sql);
        }
        try (final PreparedStatement ps = con.prepareStatement(sql); final ResultSet result = ps.executeQuery();) {
            return groupsFromLogicalGroups(result);
        } catch (final SQLException e) {
            log.error("getGroupsImpl", e);
            throw e;
        }
    }

    /**
     * The inner join on person keeps only members that have a person row. The list then goes
     * through PositionableUtils.sort and normalize, and removeGroupAssignmentsForAccountImpl uses
     * the resulting order when it renumbers positions.
     */
    private List<GroupUserSetting> getGroupUserSettingListForGroupIdImpl(final int groupId, final Connection con)
            throws SQLException {
        assert con != null;
        assert groupId >= 0;
        final ExtendedGroup group = getGroupByIdImpl(groupId, con);
        if (group == null) {
            throw new IllegalArgumentException("There is no group with id=" + groupId);
        }
        try {
            final String sql = "SELECT pers.id AS personid, a2p.id AS membershipid, a2p.loggedon, a2p.position " +
                    "FROM logicalgroup lg JOIN account2parent a2p ON a2p.parentid = lg.accountid JOIN person AS pers ON pers.accountid=a2p.accountid  WHERE lg.id=? ORDER BY lg.accountid, a2p.accountid";
            if (log.isDebugEnabled()) {
                log.debug("getGroupUserSettingListForGroupIdImpl: " + sql);
            }
            try (final PreparedStatement stmt = con.prepareStatement(sql)) {
                stmt.setInt(1, groupId);
                stmt.execute();

                final List<GroupUserSetting> list = new ArrayList<>();
                try (final ResultSet rs = stmt.getResultSet()) {
                    int lastUserId = Integer.MIN_VALUE;
                    GroupUserSetting groupUserSetting = null;

                    while (rs.next()) {
                        final int account2parentId = rs.getInt("membershipid");
                        final int userId = rs.getInt("personid");

                        if (userId != lastUserId) {
                            lastUserId = userId;
                            groupUserSetting = new GroupUserSetting();
                            groupUserSetting.setUserData(personAndAccountHandler.getUserDataByPersonIdImpl(userId, con));
                            groupUserSetting.setAccount2parentId(account2parentId);
                            groupUserSetting.setGroup(group);
                            list.add(groupUserSetting);
                        }
                        // Values are taken only from rows that carry the membership id stored for
                        // this person, so a second membership row in the same group is ignored.
                        if (groupUserSetting != null && groupUserSetting.getAccount2parentId() == account2parentId) {
                            groupUserSetting.setAvailable(rs.getBoolean("loggedon"));
                            groupUserSetting.setCallHuntingPosition(rs.getInt("position"));
                        }
                    }
                }
                PositionableUtils.sort(list);
                PositionableUtils.normalize(list);
                return list;
            }
        } catch (final SQLException e) {
            log.error("getGroupUserSettingListForGroupIdImpl", e);
            throw e;
        }
    }

    /**
     * @param accountId The account ID.
     * @return a list of GroupUserSettings of all groups the user with the given
     * account ID is a member of, or null on a database error.
     */
    @Nullable
    public List<GroupUserSetting> getPossibleGroupLoginSubscriptions4AccountId(final int accountId) {
        // The cached person id is narrowed to int before the lookup. An account with no user makes
        // the called method throw, while the javadoc mentions only null.
        final long personId = personAndAccountHandler.getPersonidForAccountIdCached(accountId);
        return getGroupUserSettingListForUserId((int) personId);
    }

    /**
     * Varargs convenience; the result has person accounts plus the members of group accounts,
     * without the groups themselves.
     */
    public Collection<Integer> getTransitiveUserAccounts(Integer... mixedAccounts) {
        return getTransitiveUserAccounts(Arrays.asList(mixedAccounts));
    }

    public Collection<Integer> getTransitiveUserAccounts(Collection<Integer> mixedAccounts) {
        return getTransitiveAccounts(mixedAccounts, false);
    }

    /**
     * Varargs convenience; the result also contains the group account ids themselves.
     */
    public Collection<Integer> getTransitiveAccounts(Integer... mixedAccounts) {
        return getTransitiveAccounts(Arrays.asList(mixedAccounts));
    }

    public Collection<Integer> getTransitiveAccounts(Collection<Integer> mixedAccounts) {
        return getTransitiveAccounts(mixedAccounts, true);
    }

    /**
     * Expands one level: persons are kept, groups add their member ids, id 0 and other account
     * types are dropped. Example: [0, 7 (person), 12 (group with members 7 and 8)] gives {7, 8},
     * or {7, 8, 12} with includeGroups. Members of a group are not expanded again, and each group
     * opens its own connection.
     */
    private Set<Integer> getTransitiveAccounts(Collection<Integer> mixedAccounts, boolean includeGroups) {
        final Set<Integer> transitiveAccounts = new HashSet<>();
        for (final int accountId : mixedAccounts) {
            if (accountId == 0) {
                continue;
            }

            final PersonAndAccountHandler.AccountType type = personAndAccountHandler
                    .getAccountTypeByAccountId(accountId);

            if (type == PersonAndAccountHandler.AccountType.PERSON) {
                transitiveAccounts.add(accountId);
                continue;
            }

            if (type == PersonAndAccountHandler.AccountType.GROUP) {
                if (includeGroups) {
                    transitiveAccounts.add(accountId);
                }
                transitiveAccounts.addAll(getAccountsForGroup(accountId));
            }
        }
        return transitiveAccounts;
    }

    /**
     * Inserts rows only if some group of the user already has a row for this number. The user gets
     * one row for each phone, or a single row with telephoneid 0 when the user has no phone. Ids
     * come from the telephonenumber2telephone sequence.
     */
    private void activateGroupNumberForUsersPhone(int groupId, int userId, int telephoneNumberId, Connection con)
            throws SQLException {

        if (isUserMemberOfGroupWithNumber(userId, telephoneNumberId, con)) {
            List<Integer> phoneIds = sipAndPhonesHandler.getUsersPhoneIds(userId, con);
            String sql = "INSERT INTO telephonenumber2telephone (groupaccountid, useraccountid, telephoneid, telephonenumberid, id) values (?,?,?,?,(SELECT nextval('telephonenumber2telephone_id_seq')))";
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setInt(1, groupId);
                ps.setInt(2, userId);
                ps.setInt(4, telephoneNumberId);
                if (phoneIds.isEmpty()) {
                    ps.setInt(3, 0);
                    ps.execute();
                } else {
                    for (Integer telephoneId : phoneIds) {
                        ps.setInt(3, telephoneId);
                        ps.execute();
                    }
                }
            } catch (SQLException e) {
                log.error("Could not activate GroupNumber with id " + telephoneNumberId + " for user " + userId, e);
                throw e;
            }
        }

    }

    /**
     * Deletes the user's row for this group and number only when the same membership check passes;
     * an error in that check skips the delete.
     */
    private void deactivateGroupNumberForUsersPhone(int groupId, int userId, int telephoneNumberId, Connection con)
            throws SQLException {

        String sql = "DELETE FROM telephonenumber2telephone WHERE groupaccountid = ? AND useraccountid = ? AND telephonenumberid = ?";
        if (isUserMemberOfGroupWithNumber(userId, telephoneNumberId, con)) {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setInt(1, groupId);
                ps.setInt(2, userId);
                ps.setInt(3, telephoneNumberId);
                ps.execute();
            }
        }
    }

    /**
     * groupId here is the group account id, because getAccountsForGroup matches it against
     * parentid. Each member is checked and activated on the caller's connection.
     */
    public void activateGroupNumbersForGroupMembersPhones(int groupId, int telephoneNumberId, Connection con)
            throws SQLException {

        List<Integer> userIdsInGroup = getAccountsForGroup(groupId, con);

        for (Integer userId : userIdsInGroup) {
            activateGroupNumberForUsersPhone(groupId, userId, telephoneNumberId, con);
        }
    }

    /**
     * Same account-id convention; removes this number from every member's phones of the group.
     */
    public void deactivateGroupNumbersForGroupMembersPhones(int groupId, int telephoneNumberId, Connection con)
            throws SQLException {

        List<Integer> userIdsInGroup = getAccountsForGroup(groupId, con);

        for (Integer userId : userIdsInGroup) {
            deactivateGroupNumberForUsersPhone(groupId, userId, telephoneNumberId, con);
        }
    }

    /**
     * Joins number rows to the user's memberships through the group account. SQL errors are logged
     * and give false, so activation or deactivation is skipped without an error reaching the
     * caller.
     */
    private boolean isUserMemberOfGroupWithNumber(int userId, int telephoneNumberId, Connection con) {
        String sql = "Select telephonenumberid from telephonenumber2telephone t2t join account2parent a2p on t2t.groupaccountid = a2p.parentid where telephonenumberid = ? and a2p.accountid = ?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, telephoneNumberId);
            ps.setInt(2, userId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            log.error("Unable to determine if User " + userId + " may utilize the groupnumber with id " + telephoneNumberId, e);
        }
        return false;
    }

    /**
     * groupId is the group account id, which saveGroupAssignmentImpl passes. The numbers come from
     * the group's existing telephonenumber2telephone rows, so a group whose numbers have no rows
     * gives the new member nothing. Accounts of type 10 get one row per number on their
     * primarytelephoneid; other accounts get one row per phone, or one row with telephoneid 0.
     */
    private void activateGroupNumbersForNewMember(int userId, int groupId, Connection con) throws SQLException {
        String isRemoteAccountSql = "SELECT id, accounttypeid, primarytelephoneid FROM account WHERE accounttypeid = 10 AND id = ?";
        String getNumbersSql = "SELECT DISTINCT telephonenumberid FROM telephonenumber2telephone WHERE groupaccountid = ?";
        String insertNumberSql = "INSERT INTO telephonenumber2telephone (groupaccountid, useraccountid, telephoneid, telephonenumberid, id) values (?,?,?,?,(SELECT nextval('telephonenumber2telephone_id_seq')))";
        boolean isRemoteAccount = false;
        try (PreparedStatement isRemoteAccountStatement = con.prepareStatement(isRemoteAccountSql);
             PreparedStatement getNumberStatement = con.prepareStatement(getNumbersSql);
             PreparedStatement insertNumberStatement = con.prepareStatement(insertNumberSql);
        ) {
            int primaryRemotePhone = 0;
            isRemoteAccountStatement.setInt(1, userId);
            ResultSet rs = isRemoteAccountStatement.executeQuery();
            if (rs.next()) {
                isRemoteAccount = true;
                primaryRemotePhone = rs.getInt("primarytelephoneid");
            }
            if (isRemoteAccount) {
                getNumberStatement.setInt(1, groupId);
                try (ResultSet rs1 = getNumberStatement.executeQuery()) {
                    while (rs1.next()) {

                        final int numberId = rs1.getInt(1);
                        insertNumberStatement.setInt(1, groupId);
                        insertNumberStatement.setInt(2, userId);
                        insertNumberStatement.setInt(3, primaryRemotePhone);
                        insertNumberStatement.setInt(4, numberId);
                        insertNumberStatement.executeUpdate();
                    }
                }

            } else {
                // Group and user parameters stay the same for every insert, so they are bound once
                // before the loop; the number and phone are rebound for each row.
                List<Integer> phoneIds = sipAndPhonesHandler.getUsersPhoneIds(userId, con);
                getNumberStatement.setInt(1, groupId);
                insertNumberStatement.setInt(1, groupId);
                insertNumberStatement.setInt(2, userId);
                try (ResultSet rs1 = getNumberStatement.executeQuery()) {
                    while (rs1.next()) {
                        int numberId = rs1.getInt(1);
                        insertNumberStatement.setInt(4, numberId);
                        if (phoneIds.isEmpty()) {
                            insertNumberStatement.setInt(3, 0);
                            insertNumberStatement.executeUpdate();
                        } else {
                            for (Integer phoneId : phoneIds) {
                                insertNumberStatement.setInt(3, phoneId);
                                insertNumberStatement.executeUpdate();
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            log.error("Could not activate telephonenumbers of group " + groupId + " for user " + userId, e);
            throw e;
        }
    }

    /**
     * Removes the group's number rows for every member and phone at once; groupId is matched
     * against groupaccountid. Runs on the caller's connection and rethrows errors.
     */
    void deactivateAllNumbersOfGroup(int groupId, Connection con) throws SQLException {
        String sql = "DELETE FROM telephonenumber2telephone WHERE groupaccountid = ?";
        try (PreparedStatement statement = con.prepareStatement(sql)) {
            statement.setInt(1, groupId);
            statement.executeUpdate();
        } catch (SQLException e) {
            log.error("Could not deactivate all telephonenumbers of group " + groupId, e);
            throw e;
        }
    }

}
