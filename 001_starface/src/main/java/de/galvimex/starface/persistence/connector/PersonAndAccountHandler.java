/*
 * Reads and writes accounts, persons, per-person data values, permissions and user license
 * assignments in a relational database through plain JDBC, serving logins, user lists, admin
 * contacts, account removal and license checks. Most public methods open their own connection with
 * getConnection(), run their SQL, log any SQLException and return a fallback such as an empty
 * collection, null, 0, -1 or an empty string, so a caller often cannot tell a database error from
 * a missing row. Multi-step writes are split into a public wrapper that turns autocommit off, sets
 * READ COMMITTED, calls an Impl method that takes the Connection, commits, and on failure calls
 * the inherited rollback. Change events are raised through eventService or injected triggers once
 * the corresponding rows have been written. Two Guava loading caches keyed by account id, one for
 * the sAMAccountName and one for the person id, sit in front of the matching lookups and are
 * shared by all callers of the handler.
 */
package de.galvimex.starface.persistence.connector;

import callhandling.dataservicelayer.postgresql.gateway.QueuePostgreSqlGateway;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import de.starface.bo.ConferenceBusinessObject;
import de.starface.bo.callhandling.updater.events.metaupdater.ReloadAllForwardsEvent;
import de.starface.bo.license.UserLicenseType;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.config.ConfigComponent;
import de.starface.core.component.security.EncryptionComponent;
import de.starface.core.component.security.LoginIdGenerator;
import de.starface.csta.CstaPbxComponent;
import de.starface.db.api.persistors.account2pushKey.Account2PushKeyPersistor;
import de.starface.db.api.persistors.permission.Account2permissionPersistor;
import de.starface.db.helper.PreparedStatementSetter;
import de.starface.domainobjects.Account2PushKey;
import de.starface.domainobjects.Account2permission;
import de.starface.domainobjects.mutables.CallForwardBean;
import de.starface.integration.openfire.AccountService;
import de.starface.license.manager.LicenseComponent;
import de.starface.middleware.callforward.CallForwardMiddleware;
import de.starface.rest.license.api.impl.UnavailableLicenseException;
import de.starface.rest.permissions.model.PermissionInfo;
import de.galvimex.starface.federation.FederationManager;
import de.galvimex.starface.filters.i18nFilter;
import de.galvimex.starface.helpers.CallHandlingUtils;
import de.galvimex.starface.db.helpers.EncryptionUtils;
import de.galvimex.starface.helpers.PINHelper;
import de.galvimex.starface.persistence.connector.events.AccountRemovedEvent;
import de.galvimex.starface.persistence.connector.events.DoNotDisturbSettingChangedEvent;
import de.galvimex.starface.persistence.connector.events.GroupRemovedEvent;
import de.galvimex.starface.persistence.connector.events.PermissionSettingChangedEvent;
import de.galvimex.starface.persistence.connector.events.UserRemovedEvent;
import de.galvimex.starface.persistence.connector.federation.SiteAccountPermission;
import de.galvimex.starface.persistence.databean.config.phone.FMCBean;
import de.galvimex.starface.persistence.databean.config.phone.PhoneBeanLite;
import de.galvimex.starface.persistence.databean.core.Account;
import de.galvimex.starface.persistence.databean.core.Accountlogin;
import de.galvimex.starface.persistence.databean.core.ExtendedUserData;
import de.galvimex.starface.persistence.databean.core.Group;
import de.galvimex.starface.persistence.databean.core.Permission;
import de.galvimex.starface.persistence.databean.core.PermissionSetting;
import de.galvimex.starface.persistence.databean.core.Person;
import de.galvimex.starface.persistence.databean.core.PersonData;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.galvimex.starface.persistence.databean.core.SimpleAdminInfoBean;
import de.galvimex.starface.persistence.databean.core.UserData;
import de.galvimex.starface.persistence.databean.core.UserFilter;
import de.galvimex.starface.persistence.databean.voicemail.VoicemailuserBean;
import de.galvimex.starface.persistence.hibernate.HibernateConnector;
import de.galvimex.starface.util.Message;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.HashSetValuedHashMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Database access for persons, accounts, permissions and user licenses.
 */
public class PersonAndAccountHandler extends de.galvimex.starface.persistence.connector.DatabaseHandlerAbstract {
    @ComponentField
    protected FederationManager federationManager;

    /**
     * Supplies the person-data change trigger, the number-assignment event trigger and the
     * telephone-number persistence calls used by user creation and by the extended user view.
     */
    @ComponentField
    CATConnectorPGSQL catConnectorPGSQL;

    /**
     * Supplies setup values such as 'lang' and the admin and SMTP sender addresses used as
     * fallbacks when the database has no suitable value.
     */
    @ComponentField
    ConfigComponent configComponent;

    /**
     * Creates, looks up and deletes voiceboxes for user creation and account removal, and
     * refreshes a voicebox's e-mail after a user is saved.
     */
    @ComponentField
    VoiceboxHandler voiceboxHandler;

    @ComponentField
    HibernateConnector hibernateConnector;

    /**
     * Source of the full-user and light-user quotas that every license check in this class
     * compares against.
     */
    @ComponentField
    LicenseComponent licenseComponent;

    /**
     * Answers membership questions during removal (groups an account belongs to, members of a
     * group), deactivates a removed group's numbers, resolves group descriptions for names and
     * lists queues for the queue widget check.
     */
    @ComponentField
    GroupHandler groupHandler;

    /**
     * Used here only to delete the queue row of a removed group inside the removal transaction.
     */
    @ComponentField
    QueuePostgreSqlGateway queueHandler;

    /**
     * Provides the exit, country and local area code defaults applied to external numbers whose
     * prefixes are unset.
     */
    @ComponentField
    WireSettingsHandler wireSettingsHandler;

    /**
     * Reads and deletes the call forwards bound to the telephone numbers of a removed account.
     */
    @ComponentField
    CallForwardMiddleware callForwardMiddleware;

    /**
     * Gives the XMPP domain that is appended to the login and the sAMAccountName when chat rows of
     * a removed user are matched.
     */
    @ComponentField
    OpenfireDataHandler openfireDataHandler;

    /**
     * Backs getPermissions, checkPermission, savePermissions and the permission cleanup during
     * removal; other methods that need permission data join the account2permission table in SQL
     * instead.
     */
    @ComponentField
    Account2permissionPersistor account2permissionPersistor;

    /**
     * Told about each removed person account so that conferences can be adjusted before the
     * account row is deleted.
     */
    @ComponentField
    ConferenceBusinessObject conferenceBO;

    /**
     * Stores and reads per-account push keys; removal deletes the key of a removed person account.
     */
    @ComponentField
    Account2PushKeyPersistor account2PushKeyPersistor;

    /**
     * Encrypts and decrypts passwords
     */
    @ComponentField
    EncryptionComponent encryptionComponent;

    /**
     * Notified with each removed account id after the removal transaction has committed.
     */
    @ComponentField
    CstaPbxComponent cstaPbxComponent;

    /**
     * Caches the sAMAccountName per account id: at most 10000 entries, each dropped 10 minutes
     * after it was loaded. The loader is the uncached lookup, which yields an empty string both
     * for an unknown account and for a database error, and that value is cached like any other.
     * Every setter below calls invalidateAll, because they change rows by login and cannot tell
     * which account id keys are affected.
     */
    LoadingCache<Integer, String> accountId2SamAccountNameCache = CacheBuilder.newBuilder().maximumSize(10000).expireAfterWrite(10, TimeUnit.MINUTES).build(new CacheLoader<>() {
        @Override
        public String load(Integer accountId) {
            return getSamAccountNameForAccountId(accountId);
        }
    });

    /**
     * Caches the person id per account id: at most 10000 entries, each expiring 60 minutes after
     * loading. The loader returns 0 when no person row exists or the query fails, and that 0 is
     * cached too, so a person created for an account after a miss reads as 0 until the entry
     * expires or is evicted; no method of this class invalidates this cache.
     */
    LoadingCache<Integer, Integer> accountId2PersonIdCache = CacheBuilder.newBuilder().maximumSize(10000).expireAfterWrite(60, TimeUnit.MINUTES).build(new CacheLoader<>() {
        @Override
        public Integer load(Integer accountId) {
            return getPersonidForAccountid(accountId);
        }
    });

    /**
     *
     * @param localUsers a map having as Key = users (login name) and value = email.
     * @return a map having as Key = emails and value user (login name).
     */
    public Map<String, String> invertAndDeduplicateLoginToEmailMap(Map<String, String> localUsers) {
        // Inverts the login-to-address map while removing every address shared by two or more
        // logins. Addresses are compared in lower case, so logins 'anna' and 'ben' whose values
        // differ only in letter case collide: the second put returns 'anna', the address lands in
        // duplicateKeys and is removed after the loop, so neither login can be mapped. A third
        // login with the same address just re-adds it to the set. Values must be non-null, since
        // toLowerCase is called on each.
        Map<String, String> mailToUserMap = new HashMap<>();
        Set<String> duplicateKeys = new HashSet<>();

        for (Map.Entry<String, String> entry : localUsers.entrySet()) {
            String normalisedMailAddress = entry.getValue().toLowerCase();
            String user = entry.getKey();

            // put returns the login previously stored under this address, which detects a
            // collision without a second lookup; the later login overwrites the earlier one only
            // until the removal after the loop.
            String previousUser = mailToUserMap.put(normalisedMailAddress, user);
            if (previousUser != null) {
                duplicateKeys.add(normalisedMailAddress);
                log.atWarn().log("Users {} and {} have the same email address {} and can thus not be uniquely mapped to a remote user.", previousUser, user, normalisedMailAddress);
            }
        }
        // now remove all keys that linked to multiple users
        duplicateKeys.forEach(mailToUserMap::remove);

        return mailToUserMap;
    }

    /**
     * Retrieve login to email map, inverts it and deduplicates the result
     *
     * @return the resulting map
     */
    public Map<String, String> getUniqueEMailToUserMap() {
        // On a database error getLoginToEMailMap returns whatever rows it had read, possibly none,
        // so the result here can be empty without any exception reaching the caller.
        Map<String, String> loginToEMail = getLoginToEMailMap();
        return invertAndDeduplicateLoginToEmailMap(loginToEMail);
    }

    /**
     * The types of accounts together with their id in the database
     *
     */
    public enum AccountType {
        /**
         * The constants carry the accounttypeid values used by the account queries of this class,
         * declared out of numeric order: ids 0 to 6, 10 and 11. Ids 7, 8, 9 and anything else have
         * no constant, so getByDbId rejects them.
         */
        PERSON(1),
        GROUP(5),
        ROOT(0),
        SERVICE(3),
        ORAGANIZATION(2),
        HOST(4),
        ROOM(6),
        REMOTE_PERSON(10),
        REMOTE_GROUP(11);

        /**
         * the id of the account type in the database
         */
        private final int dbId;

        /**
         * Creates a new AccountType with the given database id
         *
         * @param dbId the database id of this type
         */
        AccountType(int dbId) {
            this.dbId = dbId;
        }

        /**
         * Returns the database id of this type
         *
         * @return the database id
         */
        public int getDbId() {
            return this.dbId;
        }

        /**
         * Linear scan over the nine constants; an id with no constant throws
         * IllegalArgumentException instead of returning null. getAccountTypeByAccountId catches
         * that and returns null, whereas extractFromAccount lets it propagate, so one unknown
         * accounttypeid discards the whole list built there.
         */
        public static AccountType getByDbId(int dbId){
            for (AccountType type: AccountType.values()) {
                if(type.getDbId() == dbId) {
                    return type;
                }
            }
            throw new IllegalArgumentException("There is no AccountType with dbId="+dbId);
        }
    }

    /**
     * This method provides all local accounts of the given type, remote groups excluded.
     *
     * @param type the AccountType, or <code>null</code> for all types except remote persons
     * @return a list of objects Account, empty on error
     */
    public List<de.galvimex.starface.persistence.databean.core.Account> getLocalAccounts(AccountType type) {
        // Catches every Exception, including a failure to obtain the connection, logs it and
        // returns an empty list; since the Impl also swallows query errors, an empty result can
        // mean no accounts, an unknown type id in a row, or a database problem.
        try (
                Connection con = getConnection()) {
            return getLocalAccountsImpl(con, type);
        } catch (java.lang.Exception e) {
            log.error(e, e);
            return new ArrayList<de.galvimex.starface.persistence.databean.core.Account>(0);
        }
    }

    /**
     * Private worker on a caller-supplied connection; every exception from building or running the
     * query is caught below, so it does not throw.
     */
    private List<Account> getLocalAccountsImpl(Connection con, AccountType type) {


        // Returned unchanged when the query or the row mapping fails; ret is replaced only after
        // extractFromAccount finishes, so the result is either complete or empty.
        List<Account> ret = new ArrayList<Account>();

        String baseSelect = "SELECT id, accounttypeid, createdate, expiredate FROM account WHERE ";
        // The type filter is combined with an exclusion of REMOTE_GROUP, so requesting
        // AccountType.REMOTE_GROUP binds 11 to both placeholders and matches no row; any other
        // type, e.g. PERSON, binds 1 and 11 and returns exactly the accounts with type 1.
        String sqlSelectFromAccountWithType = baseSelect + " accounttypeid=? AND accounttypeid<>?";
        // Without a type both remote kinds are excluded: the placeholders get 10 and 11, so root,
        // person, organization, service, host, group and room accounts remain.
        String sqlSelectFromAccountNoActualType = baseSelect + " accounttypeid <> ? AND accounttypeid<>?";

        try {
            if (Objects.nonNull(type)) {
                try (PreparedStatement stmt = con.prepareStatement(sqlSelectFromAccountWithType)) {
                    stmt.setInt(1, type.getDbId());
                    stmt.setInt(2, AccountType.REMOTE_GROUP.getDbId());
                    ret = extractFromAccount(stmt.executeQuery());
                }
            } else {
                try (PreparedStatement stmt = con.prepareStatement(sqlSelectFromAccountNoActualType)) {
                    stmt.setInt(1, AccountType.REMOTE_PERSON.getDbId());
                    stmt.setInt(2, AccountType.REMOTE_GROUP.getDbId());
                    ret = extractFromAccount(stmt.executeQuery());
                }
            }

        } catch (Exception e) {
            // Logged at info level only; the empty list from above is returned, including when
            // AccountType.getByDbId threw for an unknown type id in some row.
            log.info("Error during fetching data from account table:", e);
        }

        return ret;
    }

    /**
     * Maps each row by column position, which must match the order id, accounttypeid, createdate,
     * expiredate of the SELECT built above. The ResultSet is not closed here; JDBC closes it with
     * its statement when the caller's try-with-resources ends.
     */
    private List<Account> extractFromAccount(ResultSet rs) throws SQLException {
        List<Account> result = new ArrayList<>();
        while (rs.next()) {
            int id = rs.getInt(1);
            AccountType t = AccountType.getByDbId(rs.getInt(2));
            Date createDate = rs.getDate(3);
            Date expireDate = rs.getDate(4);
            result.add(new Account(id, t, createDate, expireDate));
        }
        return result;
    }

    /**
     * The accounttypeid of the Account with the given ID
     *
     * @param accountId an int, must not be negative.
     * @return an instance of AccountType, <code>null</code> if unknown or on error
     */
    public de.galvimex.starface.persistence.connector.PersonAndAccountHandler.AccountType getAccountTypeByAccountId(int accountId) {
        // Checked before any connection is opened; zero passes, negative ids throw
        // IllegalArgumentException straight to the caller.
        if (accountId < 0) {
            throw new IllegalArgumentException(accountId + " is not a legal account id.");
        }

        // Only SQLException is caught, from getConnection or the query; it yields null, the same
        // value as an unknown account or an unknown type id, so null alone does not tell which
        // case occurred.
        try (
                Connection con = getConnection()) {
            return getAccountTypeByAccountId(accountId, con);
        } catch (java.sql.SQLException e) {
            log.error("getAccountTypeByAccountId" , e);
        }

        return null;
    }

    /**
     * Checks whether an account with the given ID exists.
     * @param accountId account ID
     * @return true if an account with this ID exists, false otherwise
     */
    public boolean accountIdExists(int accountId) {
        try (Connection con = getConnection()) {
            // EXISTS always produces exactly one row, so rs.next() is only a guard and the boolean
            // column carries the answer.
            try (PreparedStatement preparedStatement = con.prepareStatement("select exists(select 1 from account where id=? limit 1)")) {
                preparedStatement.setInt(1, accountId);
                try (ResultSet rs = preparedStatement.executeQuery()) {
                    return rs.next() && rs.getBoolean(1);
                }
            }
        } catch (SQLException e) {
            // Unlike most lookups here, a database error is not turned into false but rethrown as
            // IllegalStateException, so callers cannot mistake an outage for a missing account.
            log.error("accountIdExists", e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes the caller's connection so removeAccountImpl can read the type inside its own
     * transaction; it repeats the negative-id check because the public overload is bypassed.
     */
    private AccountType getAccountTypeByAccountId(int accountId, Connection con) throws SQLException {
        if (accountId < 0) {
            throw new IllegalArgumentException(accountId + " is not a legal account id.");
        }

        String sql = "SELECT accounttypeid FROM account WHERE id = ?";

        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, accountId);

            log.debug("getAccountTypeByAccountId: {}", sql);
            try (ResultSet r = stmt.executeQuery()) {
                if (r.next()) {
                    try {
                        // An accounttypeid without a matching constant is logged as a warning and
                        // treated like a missing row, so the method returns null;
                        // removeAccountImpl then handles such an account in its non-person branch.
                        return AccountType.getByDbId(r.getInt("accounttypeid"));
                    } catch (IllegalArgumentException ex){
                        log.warn("getAccountTypeByAccountId detected nonsense in DB", ex);
                    }
                }
            }
        }

        return null;
    }

    /**
     * the method generates a login ID which does not exist in the DB
     *
     * @return <code>null</code> if a suitable random login ID could not be generated
     */
    @Nullable
    public String getRandomLoginId() {
        // loop runs until a login number is found that does not already exist

        String loginId = LoginIdGenerator.generateLoginId();
        // runs counts regenerations. Each candidate is checked with personId -1:
        // getAccountLoginAvailable treats a login as free only when no account has it, because a
        // joined person or group id read from the row is not -1 and an account without one reads
        // as 0. After the initial check plus 100000 regenerations, 100001 checks in all, the loop
        // gives up with null. A database error in the check also reads as taken, so a lasting
        // outage ends in that null too.
        int runs = 0;

        // make sure the generated login ID is unique
        while (!getAccountLoginAvailable(loginId, -1)) {
            if (runs == 100000) {
                loginId = null;
                log.error("Maximum runs to generate random 'unique' login ID exceeded!");
                break;
            }

            loginId = LoginIdGenerator.generateLoginId();
            ++runs;
        }

        // Logs how many generated ids were already in use before a free one was found or the loop
        // gave up.
        if (runs > 0) {
            log.debug("Generating a random login ID yielded {} duplicate(s)", runs);
        }

        return loginId;
    }

    /**
     * queries the database and composes a List of simplified user data
     *
     * @return List(UserData), possibly empty on error
     */
    public List<UserData> getSimpleUserList() {
        // Lists only persons with a positive account id whose account has type PERSON, sorted by
        // family name and then first name; each UserData carries just the two names, the account
        // id and the person id, and its other fields stay at their defaults.
        String sql = "SELECT familyname, firstname,p.id,p.accountid FROM (person AS p INNER JOIN account ON p.accountid = account.id AND p.accountid > 0 AND account.accounttypeid = ?) order by familyname asc, firstname asc";
        log.debug("getSimpleUserList: {}", sql);
        List<UserData> l = new ArrayList<>();
        try (
                Connection con = getConnection();
                PreparedStatement s = con.prepareStatement(sql)) {
            log.debug("getUserList: {}", sql);
            s.setInt(1, AccountType.PERSON.getDbId());

            try (
                    ResultSet result = s.executeQuery()) {
                while (result.next()) {
                    UserData row = new UserData();
                    row.setFamilyName(result.getString("familyname"));
                    row.setFirstName(result.getString("firstname"));
                    row.setAccountId(result.getInt("accountid"));
                    row.setId(result.getInt("id"));
                    l.add(row);
                }
            }
        } catch (SQLException sqle) {
            log.error("getSimpleUserList", sqle);
        }
        log.debug("getSimpleUserList: Returning {} users.", l.size());
        return l;
    }

    public Map<String, String> getLoginToEMailMap() {
        final int dataDefaultId = 4;
        // value != '' excludes empty values and, by SQL comparison rules, NULL values too, so
        // every map value is a non-null, non-empty string. When a login has several rows of
        // data-default id 4, for example under different groupings, the last row read overwrites
        // the earlier ones, and without ORDER BY which row that is is not fixed.
        String sql = "SELECT login, value FROM account a, person as p, persondata as d " + "WHERE datadefaultid = ? AND value != '' AND p.accountid = a.id AND p.id = personid;";
        Map<String, String> loginToEmail = new HashMap<>();
        try (
                Connection con = getConnection();
                PreparedStatement s = con.prepareStatement(sql)) {
            log.debug("getLoginToEMailMap: {}", sql);
            s.setInt(1, dataDefaultId);

            try (
                    ResultSet result = s.executeQuery()) {
                while (result.next()) {
                    String login = result.getString("login");
                    String mail = result.getString("value");
                    loginToEmail.put(login, mail);
                }
            }
        } catch (SQLException sqle) {
            log.error("getLoginToEMailMap", sqle);
        }
        log.debug("getLoginToEMailMap: Returning {} users.", loginToEmail.size());

        return loginToEmail;
    }

    /**
     * looks up the sAMAccountname, if present, of the given login
     *
     * @param login
     * @return the samaccountname, an empty String ("") if none is found or on error
     */
    public String getSamAccountNameOfLogin(final String login) {
        String sAMAccountName = "";

        // The login is matched with =, which compares text case-sensitively, and only the first
        // returned row is read; on a miss or an error the empty string initialised above is
        // returned.
        String sql = "SELECT samaccountname FROM account WHERE login = ?";

        try (
                Connection con = getConnection();
                PreparedStatement ps = con.prepareStatement(sql)) {

            log.debug("getSamAccountNameOfLogin: {}", sql);

            ps.setString(1, login);

            try (
                    ResultSet result = ps.executeQuery()) {
                if (result.next()) {
                    sAMAccountName = result.getString("samaccountname");
                }
            }
        } catch (SQLException sqle) {
            log.error("getSamAccountNameOfLogin", sqle);
        }
        log.debug("getSamAccountNameOfLogin: sAMAccountName for login {} is {}", login, sAMAccountName);

        return sAMAccountName;
    }

    /**
     * looks up the sAMAccountname, if present, of the given accountId from cache
     *
     * @param accountId
     * @return the samaccountname, an empty String ("") if none is found or on error
     */
    public String getSamAccountNameForAccountIdCached(final int accountId) {
        // getUnchecked would wrap a loader exception, but the loader catches SQLException itself,
        // so a database error arrives here as a cached empty string rather than an exception.
        return accountId2SamAccountNameCache.getUnchecked(accountId);
    }

    /**
     * looks up the sAMAccountname, if present, of the given accountId
     *
     * @param accountId
     * @return the samaccountname, an empty String ("") if none is found or on error
     */
    private String getSamAccountNameForAccountId(final int accountId) {
        // Uncached lookup used as the cache loader and also called directly by the chat cleanup
        // during account removal, which therefore reads the current column value rather than a
        // cached one.
        String sAMAccountName = "";

        String sql = "SELECT samaccountname FROM account WHERE id = ?";

        try (Connection con = getConnection();
             PreparedStatement s = con.prepareStatement(sql)) {

            log.debug("getSamAccountNameFoAccountId: {}", sql);

            s.setInt(1, accountId);

            try (ResultSet result = s.executeQuery()) {
                if (result.next()) {
                    sAMAccountName = result.getString("samaccountname");
                }
            }
        } catch (SQLException sqle) {
            log.error("getSamAccountNameFoAccountId", sqle);
        }
        log.debug("getSamAccountNameFoAccountId: sAMAccountName for accountId {} is {}", accountId, sAMAccountName);

        return sAMAccountName;
    }

    /**
     * looks up the login, if present, of the given samaccountname
     *
     * @param sAMAccountName
     * @return the login, an empty String ("") if none is found or on error
     */
    public String getLoginOfSamAccountName(final String sAMAccountName) {
        String login = "";
        // Both sides are lower-cased, so 'Abc' and 'abc' find the same account; if several
        // accounts differ only in case, the first row returned is used and no order is specified.
        // A null argument throws NullPointerException from toLowerCase, which the SQLException
        // handler does not catch.
        String sql = "SELECT login FROM account WHERE LOWER(samaccountname) = ?";

        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, sAMAccountName.toLowerCase());

            log.debug("getLoginOfSamAccountName: {}", sql);

            try (ResultSet result = ps.executeQuery()) {
                if (result.next()) {
                    login = result.getString("login");
                }
            }
        } catch (SQLException sqle) {
            log.error("getSamAccountNameOfLogin", sqle);
        }
        log.debug("getSamAccountNameOfLogin: login for sAMAccountName {} is {}", sAMAccountName, login);

        return login;
    }

    /**
     * looks up the accountId of the given samaccountname
     *
     * @param sAMAccountName the samaccountname
     * @return the account id, -1 if no accountId is present or on error
     */
    public int getAccountIdForSamAccountName(final String sAMAccountName) {
        // Same case-insensitive match as getLoginOfSamAccountName, returning the id of the first
        // matching row; -1 covers both no match and a database error.
        int accountId = -1;
        String sql = "SELECT id FROM account WHERE LOWER(samaccountname) = ?";

        try (Connection con = getConnection();
             PreparedStatement s = con.prepareStatement(sql)) {

            s.setString(1, sAMAccountName.toLowerCase());

            log.debug("getAccountIdOfSamAccountName: {}", sql);

            try (ResultSet result = s.executeQuery()) {
                if (result.next()) {
                    accountId = result.getInt(1);
                }
            }
        } catch (SQLException sqle) {
            log.error("getAccountIdOfSamAccountName", sqle);
        }
        log.debug("getAccountIdOfSamAccountName: accountId for sAMAccountName {} is {}", sAMAccountName, accountId);

        return accountId;
    }

    /**
     * deletes a samaccountname referenced by its login
     *
     * @param login a {@link String}
     */
    public void resetSamAccountNameOfLogin(final String login) {
        // Stores the empty string, which getAllSamAccountNames filters out;
        // setSamAccountNameOfLogin clears the cache only after a successful update, and the call
        // below clears it even when that update failed and was only logged.
        setSamAccountNameOfLogin(login, "");
        // Invalidate the entire Cache as we just changed a value!
        accountId2SamAccountNameCache.invalidateAll();
    }

    /**
     * resets all samaccountnames of all accounts
     */
    public void resetAllSamAccountNames() {
        // Blanks the column on every account row. invalidateAll sits inside the try after
        // executeUpdate, so the cache is cleared only when the update succeeded.
        final String sql = "UPDATE account SET samaccountname = '';";
        try (Connection con = getConnection();
             PreparedStatement s = con.prepareStatement(sql)) {

            log.debug("setSamAccountNamOfLoginImpl: Execute sql: {}", sql);

            s.executeUpdate();
            // Invalidate the entire Cache as we just changed everything!
            accountId2SamAccountNameCache.invalidateAll();
        } catch (SQLException e) {
            log.error("resetSamAccountNames", e);
        }
    }

    /**
     * set a samaccountname referenced by its login
     *
     * @param login           the account to look for
     * @param sAMAAccountName the samaccountname to set
     */
    public void setSamAccountNameOfLogin(final String login, final String sAMAAccountName) {

        // Matches the login exactly; when no row matches, executeUpdate returns 0 and nothing
        // reports it. The whole cache is cleared because it is keyed by account id and this method
        // knows only the login.
        final String sql = "UPDATE account SET samaccountname = ? WHERE login = ?;";
        try (Connection con = getConnection();
             PreparedStatement s = con.prepareStatement(sql)) {

            s.setString(1, sAMAAccountName);
            s.setString(2, login);

            log.debug("setSamAccountNamOfLoginImpl: Execute sql: {}", sql);

            s.executeUpdate();
            // Invalidate the entire Cache as we just changed a value!
            accountId2SamAccountNameCache.invalidateAll();
        } catch (SQLException e) {
            log.error("resetSamAccountNames", e);
        }

    }

    /**
     * returns all non-empty samaccountnames
     *
     * @return a {@link List} of {@link String}s or an empty List
     */
    public List<String> getAllSamAccountNames() {
        List<String> samAccountNames = new ArrayList<>();

        // NOT LIKE '' without wildcards acts as <> '', and NULL values fail the comparison, so
        // only non-empty names are returned, in no specified order.
        final String sql = "SELECT samaccountname FROM account WHERE samaccountname NOT LIKE '';";
        try (Connection con = getConnection();
             PreparedStatement s = con.prepareStatement(sql);
             ResultSet result = s.executeQuery()) {

            log.debug("getAllSamAccountNames: Execute sql: {}", sql);

            while (result.next()) {
                samAccountNames.add(result.getString(1));
            }
        } catch (SQLException sqle) {
            log.error("getAllSamAccountNames", sqle);
        }
        log.debug("samAccountNames returned: {}", samAccountNames);
        return samAccountNames;
    }

    /**
     * returns all account login names
     *
     * @return a {@link List} of {@link String}s or an empty List
     */
    public List<String> getAllLocalLoginNames() {
        List<String> loginNames = new ArrayList<>();

        // No accounttypeid or id filter is applied, so every account row contributes its login,
        // whatever its type.
        final String sql = "SELECT login FROM account";
        try (Connection con = getConnection();
             PreparedStatement s = con.prepareStatement(sql);
             ResultSet result = s.executeQuery()) {

            log.debug("getAllLocalLoginNames: Execute sql: {}", sql);

            while (result.next()) {
                loginNames.add(result.getString(1));
            }
        } catch (SQLException sqle) {
            log.error("getAllLocalLoginNames", sqle);
        }
        log.debug("logins returned: {}", loginNames);

        return loginNames;
    }

    /**
     * Authentification
     *
     * @param login
     * @param password
     * @return the account id on success, -1 if the password does not match, 0 on error
     */
    public long authenticate(String login, String password) {

        // Return convention: 0 on SQLException or NoSuchAlgorithmException, -1 when the password
        // check fails, otherwise the stored account id. If several rows share the login, the loop
        // keeps the last one. With no row, the stored password stays the empty string and
        // accountId stays 0, and that pair still goes through loginWithPassword.
        long retval = 0L;

        long accountId = 0;
        String pwfromdb = "";

        String sql = "SELECT ID, PASSWORD FROM account WHERE LOGIN = ?";
        logAuthenticateMessageIfDebugEnabled(sql);

        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {

            stmt.setString(1, login);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    accountId = rs.getLong(1);
                    pwfromdb = rs.getString(2);
                }
            }

            // The second argument is an empty string here; authenticateSHA1 passes the client's
            // public key in that position and authenticateMD5 passes '*', so the three entry
            // points differ in that value and in their failure results.
            final boolean match = encryptionComponent.loginWithPassword(login, "", pwfromdb, password);

            if (match) {
                retval = accountId;
            } else {
                retval = -1;
            }

        } catch (SQLException | NoSuchAlgorithmException sqle) {
            retval = 0;
            log.error("authenticate", sqle);
        }

        logAuthenticateMessageIfTraceEnabled(retval);
        return retval;
    }

    private void logAuthenticateMessageIfTraceEnabled(long retVal) {
        log.trace("authenticate: Returning {}", retVal);
    }

    /**
     * The login is used as a LIKE pattern, so '%' or '_' inside it act as wildcards and can match
     * other logins; when several rows match, the last one read wins. -1 means no match or a
     * database error, and checkPermission(String, Permission) turns that -1 into an
     * IllegalArgumentException.
     */
    public int getAccountId4Login(String login) {
        String sql = "SELECT id FROM account WHERE login LIKE(?)";
        int id = -1;
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, login);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    id = rs.getInt(1);
                }
            }
        } catch (SQLException sqle) {
            id = -1;
            log.error("getAccountId4Login", sqle);
        }
        return id;
    }

    /**
     * looks up email address of admin, when accountID has admin permissions
     *
     * @param accountId
     * @return the emailadress of the account, or of the first admin if the account has no admin permission
     */
    public String getAdminMailAddress(int accountId) {
        // checkPermission throws IllegalArgumentException for an id below 1 before anything else
        // happens. An administrator gets the address from getAccountloginByAccountId, which is the
        // empty string when the person has no data-default 4 row; any other account gets the first
        // administrator's address instead.
        if (checkPermission(accountId, Permission.ADMINISTRATION)) {
            Accountlogin accountlogin = getAccountloginByAccountId((long) accountId);
            return accountlogin.getEmail();
        } else {
            return getFirstAdminsEmail();
        }
    }

    /**
     * Returns the e-mail address of the first administrator. If no administrator has an e-mail address, the person e-mail of the first
     * admin account is looked up.
     *
     * @return email address
     */
    public String getFirstAdminsEmail() {
        // Prefers the lowest account id among accounts with permission id 30 and a non-empty
        // address. Only if there is none does it fall back to the person e-mail of the first
        // ADMINISTRATION account; getAccountIdForFirstAdmin throws IndexOutOfBoundsException when
        // that list is empty, which also happens after a database error.
        List<String> emails = getAdminMailAdresses();

        if (emails.isEmpty()) {
            return getEmailOfPersonForAccountId(getAccountIdForFirstAdmin());
        }

        return emails.get(0);
    }

    /**
     * @param forceIncludeDefaultLocale if true, a key representing the default locale is guaranteed
     * @return a map linking the admin's language to one or multiple email addresses
     */
    public Map<Locale, Set<String>> getLocalizedAdminMailAddresses(boolean forceIncludeDefaultLocale) {
        // The default locale comes from the 'lang' setup value, 'en' when unset; Locale.of with a
        // single argument treats the whole string as a language code.
        Locale defaultLocale = Locale.of(configComponent.getSetupValueForKey("lang", "en"));

        HashMap<Locale, Set<String>> languageMapping = new HashMap<>();

        // Returns one row per account with permission id 30 and per combination of its
        // data-default 4 and 13 rows; the LEFT JOINs keep accounts lacking either value, with NULL
        // in that column.
        String sql = "SELECT pemail.value AS email, plang.value as language FROM ((person INNER JOIN account ON person.accountid = account.id AND account.id > 0)" +
                " INNER JOIN account2permission AS a2p ON a2p.accountid = account.id" +
                " AND a2p.permissionid = 30)" +
                " LEFT JOIN persondata as pemail ON person.id = pemail.personid AND pemail.datadefaultid = 4" +
                " LEFT JOIN persondata as plang ON person.id = plang.personid AND plang.datadefaultid = 13" +
                " ORDER BY account.id;";

        try (Connection con = getConnection();
             PreparedStatement s = con.prepareStatement(sql);
             ResultSet r = s.executeQuery()) {

            while (r.next()) {
                String email = r.getString(1);
                String lang = r.getString(2);
                // A blank stored language falls back to the same setup value as the default
                // locale, so such administrators share the default key. Example with setup 'en':
                // rows (a1, 'de'), (a2, ''), (a3, 'de') give {de: {a1, a3}, en: {a2}}.
                if (StringUtils.isBlank(lang)) {
                    lang = configComponent.getSetupValueForKey("lang", "en");
                }
                Locale adminsLocale = Locale.of(lang);
                // Each locale gets its own mutable HashSet on first use, so repeated addresses
                // collapse within one locale.
                if (languageMapping.get(adminsLocale) == null) {
                    Set<String> mailAddresses = new HashSet<>();
                    languageMapping.put(adminsLocale, mailAddresses);
                }
                languageMapping.get(adminsLocale).add(email);
            }

            // Reached only when the query returned no administrator rows. The admin address setup
            // value is tried first, then the SMTP sender address; if both are blank the map stays
            // empty.
            if (languageMapping.isEmpty()) {
                // as a fallback, use the system setting
                String emailAddress = configComponent.getSetupValueForKey("starface.admin.mailaddress", "");
                if (StringUtils.isBlank(emailAddress)) {
                    emailAddress = configComponent.getSetupValueForKey("smtp.sender-address", "");
                }

                if (StringUtils.isNotBlank(emailAddress)) {
                    // Collections.singleton is immutable, unlike the HashSets built from query
                    // rows, so callers must not add to the sets they receive.
                    languageMapping.put(defaultLocale, Collections.singleton(emailAddress));
                }
            }

            // Adds an immutable empty set under the default locale only when that key is absent,
            // so callers can rely on the key without checking.
            if (forceIncludeDefaultLocale && !languageMapping.containsKey(defaultLocale)) {
                languageMapping.put(defaultLocale, Collections.emptySet());
            }
        } catch (SQLException sqle) {
            // On a database error the partial map built so far is returned, and neither the setup
            // fallback nor the forced default key is applied, since both sit inside the try.
            log.error("getLocalizedAdminMailAddresses", sqle);
        }


        return languageMapping;
    }

    /**
     * @return Lists all mail addresses of users with admin permission, ordered by account id.
     */
    public List<String> getAdminMailAdresses() {
        List<String> emails = new ArrayList<>();

        // The WHERE condition on persondata.value discards the NULL rows produced by the LEFT
        // JOIN, so accounts with permission id 30 but no non-empty data-default 4 value are left
        // out; an account with several such values appears once per value, ordered by account id.
        // Errors yield the list collected so far.
        String sql = "SELECT persondata.value AS email FROM ((person INNER JOIN account ON person.accountid = account.id AND account.id > 0)" + " INNER JOIN account2permission AS a2p ON a2p.accountid = account.id" + " AND a2p.permissionid = 30)" + " LEFT JOIN persondata ON person.id = persondata.personid" + " AND persondata.datadefaultid = 4" + " WHERE persondata.value <> ''" + " ORDER BY account.id";

        try (Connection con = getConnection();
             PreparedStatement s = con.prepareStatement(sql);
             ResultSet r = s.executeQuery()) {

            while (r.next()) {
                emails.add(r.getString(1));
            }

        } catch (SQLException sqle) {
            log.error("getFirstAdminEmail", sqle);
        }

        return emails;
    }

    public int getAdminCount() {
        // Counts person rows with a positive id and account id whose account holds permission id
        // 11; the WHERE test on account2permission.permissionid drops the unmatched rows the LEFT
        // JOIN would keep, so it behaves like an inner join.
        String sql = "SELECT count(person.id) FROM person" + " LEFT JOIN account2permission" + " ON person.accountid = account2permission.accountid" + " WHERE person.id > 0" + " AND person.accountid > 0" + " AND account2permission.permissionid = 11";

        try (Connection con = getConnection();
             PreparedStatement s = con.prepareStatement(sql);
             ResultSet r = s.executeQuery()) {

            // COUNT always yields one row, so the cursor is advanced without checking; 0 is
            // returned on any SQLException, which looks the same as no matches.
            r.next();
            return r.getInt(1);

        } catch (SQLException sqle) {
            log.error("getUserCount", sqle);
        }

        return 0;
    }

    /**
     * looks up the login of the account with the given id
     *
     * @param accountid an int
     * @return the login, <code>null</code> if not found or on error
     */
    public String getLoginIdByAccountId(int accountid) {
        String loginId = null;
        String sql = "SELECT login FROM account WHERE id = ?";
        try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
            // The int id is bound with setLong; the loop keeps the last login if several rows came
            // back, and null covers both a missing account and a database error.
            pstmt.setLong(1, accountid);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    loginId = rs.getString("login");
                }
            }
        } catch (SQLException e) {
            log.warn("getLoginIdByAccountId", e);
        }
        return loginId;
    }

    /**
     * looks up login info by account id
     *
     * @param accountId
     * @return a Accountlogin Object
     */
    public Accountlogin getAccountloginByAccountId(long accountId) {
        // All fields start from defaults (id 0, empty strings, epoch dates) and are overwritten
        // only by a returned row, so a missing account and a failed query both yield an
        // Accountlogin with id 0.
        Accountlogin sysacc = new Accountlogin();

        String Login = "";
        String Password = "";
        int accountid = 0;
        Date Loginfrom = new Date(0);
        Date Loginto = new Date(0);

        String email = "";
        String firstname = "";
        String lastname = "";

        String samaccountname = "";

        // The condition datadefaultid=4 sits in WHERE, not in the join, so an account whose person
        // has no data-default 4 row returns no row at all and the defaults remain; with several
        // such rows the last one read wins.
        String sql = "SELECT a.id, login, password, loginfrom, loginto, value, firstname, familyname, samaccountname  FROM account a JOIN person p ON a.id=p.accountid LEFT JOIN persondata pd ON p.id=pd.personid " + "WHERE a.id = ? " + "AND datadefaultid=4";
        log.debug("getAccountloginById: {}", sql);

        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setLong(1, accountId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    accountid = rs.getInt(1);
                    Login = rs.getString(2);
                    // The stored password column is passed through encryptionComponent.decryptAes
                    // before it reaches the bean.
                    Password = encryptionComponent.decryptAes(rs.getString(3));
                    Loginfrom = rs.getDate(4);
                    Loginto = rs.getDate(5);
                    email = rs.getString(6);
                    firstname = rs.getString(7);
                    lastname = rs.getString(8);
                    samaccountname = rs.getString("samaccountname");
                }
            }

        } catch (SQLException sqle) {
            log.error("getAccountloginById", sqle);
        }

        // setAll receives the local variables even after a failure, so a failed query still
        // returns a bean holding the defaults.
        sysacc.setAll(accountid, Login, Password, Loginfrom, Loginto);
        sysacc.setEmail(email);
        sysacc.setFirstname(firstname);
        sysacc.setLastname(lastname);
        sysacc.setSamAccountName(samaccountname);

        return sysacc;
    }

    /**
     * looks up a current email address of any locally known Starface users (EMail Address is a person data)
     *
     * @param email a String
     * @return <code>List(Integer)</code> of accountIds on success, empty List on error
     * @deprecated use {@link #getLocalAccountsForEMail(String)}
     */

    @Deprecated
    public List<Integer> getAccountIdsForEMail(String email) {
        List<Integer> ret = new ArrayList<>();

        // A null address returns the empty list before a connection is opened; the address is
        // lower-cased and compared with lower(pd.value), which makes the match case-insensitive.
        if (email == null) return ret;
        email = email.toLowerCase();

        // Unlike getLocalAccountsForEMail, no accountid > 0 or proxy-account filter is applied;
        // the pd conditions in WHERE make the LEFT JOIN act as an inner join, and DISTINCT removes
        // duplicates caused by several groupings.
        String sql = "SELECT distinct accountid FROM person as p LEFT JOIN PERSONDATA as pd ON p.id=pd.personid WHERE pd.datadefaultid = ? AND lower(pd.value) = ?";

        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, CATConnectorPGSQL.DataDefault.EMAIL.getDbId());
            stmt.setString(2, email);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    ret.add(rs.getInt(1));
                }
            }
        } catch (SQLException sqle) {
            log.error("getPersonsAll", sqle);
        }
        return ret;
    }

    /**
     * looks up a current email address of Local Starface users (EMail Address is a person data)
     *
     * @param email a String
     * @return <code>List(Integer)</code> of accountIds on success, empty List on error
     */
    public List<Integer> getLocalAccountsForEMail(String email) {

        List<Integer> ret = new ArrayList<Integer>();
        // Keeps only accounts with a positive id, de-duplicated and sorted ascending. The address
        // must be non-null: toLowerCase is called on it after the connection is opened, and that
        // NullPointerException is not caught.
        String sql = "SELECT distinct p.accountid FROM person as p LEFT JOIN persondata AS pd ON p.id=pd.personid " + " WHERE pd.datadefaultid = ? AND LOWER(pd.\"value\") = ? AND p.accountid > 0 order by p.accountid";

        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, CATConnectorPGSQL.DataDefault.EMAIL.getDbId());
            stmt.setString(2, email.toLowerCase());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Integer accountid = rs.getInt(1);
                    // Each row costs one federationManager.isProxyAccount call; accounts for which
                    // it returns true are dropped.
                    if (!federationManager.isProxyAccount(accountid))
                        ret.add(accountid);
                }
            }
        } catch (SQLException sqle) {
            log.error("getLocalAccountsForEMail", sqle);
        }
        return ret;
    }

    /**
     * the method retrieves an instance of person with the given accountid
     *
     * @param accountId
     * @return instance of Person
     */
    public Person getPersonForAccountById(int accountId) {
        // The account id parameter is reused to hold the cached person id. An account without a
        // person maps to 0, and getPersonById then runs with id 0, returning a default Person
        // unless a person row with id 0 exists.
        accountId = getPersonidForAccountIdCached(accountId);
        return getPersonById(accountId);
    }

    /**
     * the method retrieves personId from cache for given accountid
     *
     * @param accountId
     * @return personId or 0 in case of errors
     */
    public int getPersonidForAccountIdCached(int accountId) {
        // getUnchecked loads on a miss; since the loader reports both no person and a database
        // error as 0, callers test for a positive value, as getCallWaitingIndication and
        // getPhonePIN do.
        return accountId2PersonIdCache.getUnchecked(accountId);
    }

    /**
     * This Method Provides the personId for a given account ID, when it exists
     *
     * @param accountId an int
     * @param connection an {@link java.sql.Connection} object
     * @return an int
     */
    public int getPersonidForAccountid(int accountId, final Connection connection) {
        // Runs on the caller's connection and does not close it; with several persons for one
        // account the last row read wins, and 0 means none or an error.
        int personId = 0;
        String sql = "SELECT ID FROM PERSON WHERE ACCOUNTID = ?";

        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setInt(1, accountId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    personId = rs.getInt(1);
                }
            }
        } catch (SQLException sqle) {
            log.error("getPersonidForAccountIdCached", sqle);
        }

        return personId;
    }

    /**
     * This Method Provides the personId for a given account ID, when it exists
     *
     * @param accountid an int
     * @return an int
     */
    public int getPersonidForAccountid(int accountid) {
        // Opens a connection just for this lookup; 0 is also returned when getConnection or
        // closing fails.
        try (final Connection con = getConnection()) {
            return getPersonidForAccountid(accountid, con);
        } catch (SQLException e) {
            log.error(e);
        }
        return 0;
    }

    /**
     * the method retrieves person with the given personid
     *
     * @param personid
     * @return instance of Person
     */
    public Person getPersonById(int personid) {
        // Builds the Person from the last matching row or leaves it at its defaults; persondata is
        // then read on a second connection, opened after the first is closed, using p.getId(),
        // which is the default id when no row was found.
        Person p = new Person();
        String sql = "SELECT ID, ACCOUNTID, FAMILYNAME,FIRSTNAME FROM PERSON WHERE id=?";
        logSqlIfDebugEnabled(sql);
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setLong(1, personid);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    int accountid = rs.getInt(2);
                    String familyname = rs.getString(3);
                    String firstname = rs.getString(4);
                    p.setAll(id, accountid, familyname, firstname);
                }
            }
        } catch (SQLException sqle) {
            log.error("getPersonById", sqle);
        }
        p.setPersondata(getPersonDataForPersonId(p.getId()));
        return p;
    }

    /**
     * logs the SQL statement on the debug level
     */
    private void logSqlIfDebugEnabled(String sql) {
        log.debug("KONTROLLE: SQL = {}", sql);
    }

    /**
     * This Method retrieves an List of persons with last name/firstname starting with the expression
     *
     * @param expression a String that the last name or firstname of the person starts with
     * @return a instance List(Person) of Person
     */
    public List<Person> getPersonsByName(String expression, int limit, int offset) {
        // Each name is matched as a case-insensitive prefix with ILIKE on either first or family
        // name. The expression is not escaped, so '%' and '_' in it act as wildcards. DISTINCT
        // runs over account id and both names; person ids are not read, and without ORDER BY the
        // rows picked by LIMIT and OFFSET come in no specified order.
        List<Person> list = new ArrayList<>();
        String sql = "SELECT distinct ACCOUNTID, FIRSTNAME, FAMILYNAME FROM PERSON where " +
                "ACCOUNTID > 0 " +
                " AND (FIRSTNAME ILIKE ? OR FAMILYNAME ILIKE ?) " +
                "LIMIT ? OFFSET ?";
        log.debug("getPersonByName{}", sql);

        String search = expression + "%";

        try (Connection con = getConnection();
             PreparedStatement st = con.prepareStatement(sql)) {
            st.setString(1, search);
            st.setString(2, search);
            st.setInt(3, limit);
            st.setInt(4, offset);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    Person person = new Person();
                    person.setAccountid(rs.getInt(1));
                    person.setFirstname(rs.getString(2));
                    person.setFamilyname(rs.getString(3));
                    list.add(person);
                }
            }
        } catch (SQLException sqle) {
            log.error("getPersonByAccountid", sqle);
        }
        return list;
    }

    public String getEmailOfPersonForAccountId(int accountId) {
        // Looks the person up by account and reads its grouping-0 EMAIL value; an account without
        // a person uses person id 0 for that read, which gives null unless such a row exists.
        Person person = getPersonByAccountid(accountId);
        return getPersonData(person.getId(), CATConnectorPGSQL.DataDefault.EMAIL, 0);
    }

    /**
     * the method retrieves an instance of person with the given accountid
     *
     * @param searchaccountid
     * @return instance of Person, an empty Person on query error, <code>null</code> if no connection could be obtained
     */
    public Person getPersonByAccountid(int searchaccountid) {
        // Returns null only when getConnection or closing the connection throws; query failures
        // inside the overload still produce an empty Person.
        Person p = null;
        try (Connection connection = getConnection()) {
            p = getPersonByAccountid(searchaccountid, connection);
        } catch (SQLException e) {
            log.error(e);
        }
        return p;
    }

    /**
     * the method retrieves an instance of person with the given accountid
     *
     * @param searchaccountid
     * @param connection
     * @return instance of Person, an empty Person on error
     */
    public Person getPersonByAccountid(int searchaccountid, final Connection connection) {
        // Reads on the caller's connection; the last matching row wins. setAll runs only after the
        // query succeeded, so on SQLException the fresh Person is returned untouched, and on no
        // match it gets id 0, account id 0 and empty names. getNameForAccountId relies on account
        // id > 0 as its found test.
        Person p = new Person();

        int id = 0;
        int accountid = 0;
        String familyname = "";
        String firstname = "";

        String sql = "SELECT ID, ACCOUNTID, FAMILYNAME,FIRSTNAME FROM PERSON WHERE accountid = ?";
        log.debug("getPersonByAccountid {}", sql);

        try {
            try (PreparedStatement stmt = connection.prepareStatement(sql)) {
                stmt.setInt(1, searchaccountid);
                try (ResultSet rs = stmt.executeQuery()) {
                    while (rs.next()) {
                        id = rs.getInt(1);
                        accountid = rs.getInt(2);
                        familyname = rs.getString(3);
                        firstname = rs.getString(4);
                    }
                }
            }
            p.setAll(id, accountid, familyname, firstname);
        } catch (SQLException sqle) {
            log.error("getPersonByAccountid", sqle);
        }

        return p;
    }

    /**
     * Collects all known persons together with all their additional information
     *
     * @param withRemoteGroups also include groups form remote accounts
     * @return List of all users with all informations joined; Empty List on Error
     */
    public List<Person> getPersonsWithValidAccount(boolean withRemoteGroups) {
        // Delegates with withNameSpace set, so each new person also triggers a federation lookup
        // for its site name.
        return getPersonsWithValidAccount(withRemoteGroups, true);
    }

    /**
     * Collects all known persons together with all their additional information
     *
     * @param withRemoteGroups also include groups form remote accounts
     * @param withNameSpace also look up the location name of each account
     * @return List of all users with all informations joined; Empty List on Error
     */
    public List<Person> getPersonsWithValidAccount(boolean withRemoteGroups, boolean withNameSpace) {
        // Keyed by person id so the one-row-per-persondata result of the LEFT JOIN folds back into
        // a single Person each.
        Map<Integer, Person> persons = new HashMap<Integer, Person>();

        String withRemoteGroupsCondition;
        if (withRemoteGroups) {
            withRemoteGroupsCondition = "";
        } else {
            // The extra placeholder exists only when remote groups are excluded, which is why
            // parameter 3 is bound only in that case below.
            withRemoteGroupsCondition = "AND accounttypeid<>?";
        }

        // Accounts qualify when they have type PERSON or when their remote_account permissions
        // contain the Export name; the optional type exclusion sits inside the parenthesised OR
        // branch, so it restricts only the Export match. Example without remote groups: type 1
        // accounts pass, and an Export account passes unless its type is 11.
        String sql = "SELECT p.id, ACCOUNTID, FAMILYNAME, FIRSTNAME, DATADEFAULTID, " + "VALUE FROM person as p LEFT JOIN PERSONDATA as pd ON p.id=pd.personid " + "WHERE p.accountid <> 0 " + "AND p.accountid IN (SELECT id FROM account LEFT JOIN remote_account AS ra ON account.id=ra.accountid WHERE accounttypeid = ? OR (permissions LIKE ? " + withRemoteGroupsCondition + "))";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, AccountType.PERSON.getDbId());
            stmt.setString(2, "%" + SiteAccountPermission.Export.name() + "%");

            if (!withRemoteGroups) {
                stmt.setInt(3, AccountType.REMOTE_GROUP.getDbId());
            }

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    int id = rs.getInt(1);
                    int accountid = rs.getInt(2);
                    String familyname = rs.getString(3);
                    String firstname = rs.getString(4);
                    // A person without persondata still yields one row with NULLs from the LEFT
                    // JOIN; getLong and getString turn those into data-default id 0 and a null
                    // value, so such a person receives one PersonData(0, null).
                    long datadefaultid = rs.getLong(5);
                    String value = rs.getString(6);

                    if (persons.containsKey(id)) {
                        persons.get(id).addPersondata(new PersonData((int) datadefaultid, value));
                    } else {
                        Person p = new Person();
                        p.setAll(id, accountid, familyname, firstname);
                        p.addPersondata(new PersonData((int) datadefaultid, value));
                        if (withNameSpace) {
                            // The site name lookup runs once per person, not per row; it gives
                            // null for accounts the federation cache has no site for.
                            p.setNameSpace(getLocationName4accountId((int) p.getAccountid()));
                        }
                        persons.put(id, p);

                    }

                }
            }
        } catch (SQLException sqle) {
            log.error("getPersonsWithValidAccount", sqle);
        }
        // The Vector is filled from HashMap values, so its order follows the map, not the SQL; on
        // error the persons collected before the failure are returned.
        return new Vector<Person>(persons.values());
    }

    /**
     * Retrieves the location name of a possibly remote account.
     *
     * @param accountId accountId
     * @return the site name or null if no information about remote account could be found
     */
    public String getLocationName4accountId(int accountId) {
        // A blank or missing site uuid and a blank site name both give null, so null does not
        // separate a local account from an unnamed site.
        String siteUuid = federationManager.getFederationCache().getSiteUuid4ProxyAccountId(accountId);
        if (StringUtils.isNotBlank(siteUuid)) {
            String siteName = federationManager.getFederationCache().getSiteName(siteUuid);
            if (StringUtils.isNotBlank(siteName)) {
                return siteName;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Provides a ID of the account, given through the personId, if the account exists
     *
     * @param personId an int, must be larger than 0
     * @return the account ID or {@link Integer#MIN_VALUE} on database error
     * @throws IllegalArgumentException if no account is assigned to the person or in case of illegal argument
     */
    public int getAccountIdForPersonId(int personId) {
        // Three outcomes: IllegalArgumentException for ids below 1 or when no person row exists,
        // the account id on success, and Integer.MIN_VALUE only on a database error. The exception
        // thrown inside the try is not an SQLException, so it passes the catch and reaches the
        // caller.
        if (personId < 1) {
            log.debug("getAccountIdForPersonId: Called with illegal argument personId={}", personId);
            throw new IllegalArgumentException("personId must be positive!");
        }

        try (Connection con = getConnection()) {
            int accountId = getAccountIdForPersonIdImpl(personId, con);

            if (Integer.MIN_VALUE == accountId) {
                log.debug("getAccountIdForPersonId: Called with illegal Argument personId={}", personId);
                throw new IllegalArgumentException("There is no account assigned to the person.");
            }
            return accountId;
        } catch (SQLException sqle) {
            log.error("getAccountIdForPersonId", sqle);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * This method returns whether the login is available, i.e. unused or used by the given person.
     *
     * @param loginNumber String
     * @return an boolean.
     */
    public boolean getAccountLoginAvailable(String loginNumber, int personId) {
        boolean ret = false;
        // Left-joins each account with that login to the union of persons and groups, tagged
        // 'person' or 'group'; an account with neither gets a NULL personid, which getInt reads as
        // 0.
        String sql = "select a.id as accountid,a.login,foo.id as personid,foo.accounttype from account as a" + " left join (select id, accountid , 'person' as accounttype from person" + " union select id, accountid, 'group' as accounttype from logicalgroup)" + " as foo on foo.accountid=a.id " + "where login = ?";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, loginNumber);
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first row counts. Examples: an unused login gives true; a login owned
                // by person 17 gives true for personId 17 and false for 5. The tag is not checked,
                // so a group whose id equals personId also counts as the owner. Any SQLException
                // leaves false, i.e. unavailable.
                ret = !rs.next() || rs.getInt("personid") == personId;
            }
        } catch (SQLException sqle) {
            log.error("getAccountLoginAvailable", sqle);
        }
        return ret;
    }

    /**
     * This method returns true or false corresponding to setting in personData
     *
     * @param accountId account ID
     * @return true if enabled, false otherwise
     */
    public boolean getCallWaitingIndication(int accountId) {
        // Throws IllegalStateException when the cached person id is not positive, which also
        // happens when the person lookup failed and 0 was cached.
        int personId = getPersonidForAccountIdCached(accountId);
        if (personId <= 0) {
            throw new IllegalStateException("No person for accountId " + accountId + " found");
        }
        String callWaitingIndication = getPersonData(personId, CATConnectorPGSQL.DataDefault.CALL_WAITING_INDICATION, 0);
        // Only the exact string '1' means enabled; a missing row, a null value or any other text
        // gives false.
        return "1".equals(callWaitingIndication);
    }


    /**
     * this method changes cwi setting
     * @param accountId account ID
     * @param active active
     * @param useMetaUpdater whether a person data changed event is sent
     * @return res: true on success, false on error.
     */
    public boolean setCallWaitingIndication(final int accountId, final boolean active, final boolean useMetaUpdater) {
        // Stores '1' or '0' under grouping 0, the values the getter compares with; savePersonData
        // sends the change event for accountId only after a successful commit and only when
        // useMetaUpdater is set.
        int personId = getPersonidForAccountIdCached(accountId);
        final String cwiStr = active ? "1" : "0";
        return savePersonData(personId, cwiStr, CATConnectorPGSQL.DataDefault.CALL_WAITING_INDICATION, 0, useMetaUpdater, accountId);
    }

    /**
     * returns phone PIN, or generates new one
     * @param accountId account ID
     * @return returns phone PIN, the method will never return null
     */
    public String getPhonePIN(int accountId) {
        // Same positive person id check as getCallWaitingIndication.
        int personId = getPersonidForAccountIdCached(accountId);
        if (personId <= 0) {
            throw new IllegalStateException("No person for accountId " + accountId + " found");
        }
        String phonePIN = getPersonData(personId, CATConnectorPGSQL.DataDefault.PHONE_PIN, 0);
        if (phonePIN == null) {
            // A PIN generated here is returned but not stored, so until savePhonePIN persists one,
            // each call can return a different value; an empty stored string is returned as is.
            phonePIN = PINHelper.generateRandomPIN();
        }
        return phonePIN;
    }

    /**
     * this method changes the phone PIN of a user
     * @param accountId account ID
     * @param phonePIN phone PIN
     * @param useMetaUpdater whether a person data changed event is sent
     * @return res: true on success, false on error.
     */
    public boolean savePhonePIN(final int accountId, final String phonePIN, final boolean useMetaUpdater) {
        // A null phonePIN reaches savePersonDataImpl, which deletes the stored PIN row instead of
        // writing one.
        int personId = getPersonidForAccountIdCached(accountId);
        return savePersonData(personId, phonePIN, CATConnectorPGSQL.DataDefault.PHONE_PIN, 0, useMetaUpdater, accountId);
    }

    /**
     * Inserts a new persondata reccord into the DB or updates existing
     *
     * @param personId the users personId, no negative value
     * @param value persondata value
     * @param dataDefault persondata type
     * @param grouping persondata grouping
     * @param useMetaUpdater whether a person data changed event is sent
     * @param accountId the users accountId, no negative value
     * @return true on success, false on error.
     */
    public boolean savePersonData(final int personId, final String value, final CATConnectorPGSQL.DataDefault dataDefault, final int grouping, final boolean useMetaUpdater, final int accountId) {

        // The write runs in its own transaction: autocommit off, READ COMMITTED, one commit. Any
        // Exception in between is rolled back through the inherited rollback and reported as
        // false; an SQLException from getConnection or close is logged and also gives false.
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

                savePersonDataImpl(personId, value, dataDefault.getDbId(), grouping, con);

                con.commit();

            } catch (java.lang.Exception e) {
                rollback(con, e);
                return false;
            }
        } catch (SQLException sqle) {
            log.error(sqle);
            return false;
        }
        // The change event is sent only after the commit and only when requested, so listeners get
        // no event for a rolled-back write.
        if (useMetaUpdater) {
            catConnectorPGSQL.getPersonDataSavedEventTrigger().sendPersonDataChangedEvent(accountId);
        }
        return true;
    }

    /**
     * This method puts new or updates a exsisting personData in the table persondata; a <code>null</code> value removes it
     *
     * @param personId      int
     * @param value         String
     * @param dataDefaultId int, must correspond to an existing datadefault id
     * @param grouping      int
     */
    public void savePersonDataImpl(int personId, String value, int dataDefaultId, int grouping, Connection con) throws SQLException {
        // Upsert keyed by (personid, datadefaultid, grouping) on the caller's connection; a null
        // value deletes the matching rows instead, while an empty string is stored like any other
        // value.
        if (value == null) {
            removePersonDataImpl(personId, dataDefaultId, grouping, con);
            return;
        }

        try (
                PreparedStatement preparedStatement = con.prepareStatement("SELECT value FROM persondata WHERE personid = ?" + " AND datadefaultid = ? AND grouping =  ?")) {
            preparedStatement.setInt(1, personId);
            preparedStatement.setInt(2, dataDefaultId);
            preparedStatement.setInt(3, grouping);

            try (
                    ResultSet result = preparedStatement.executeQuery()) {
                // An existing row is updated, which changes every row with the same key triple;
                // otherwise one row is inserted. Both run in the caller's transaction, which
                // decides on commit or rollback.
                if (result.next()) {
                    try (PreparedStatement preparedUpdate = con.prepareStatement("UPDATE persondata SET value = ? WHERE personid = ?" + "\t AND datadefaultid = ? AND grouping = ?")) {
                        preparedUpdate.setString(1, value);
                        preparedUpdate.setInt(2, personId);
                        preparedUpdate.setInt(3, dataDefaultId);
                        preparedUpdate.setInt(4, grouping);

                        preparedUpdate.executeUpdate();
                    }
                } else {
                    try (PreparedStatement preparedInsert = con.prepareStatement("INSERT INTO persondata (personid,value,datadefaultid,grouping) VALUES " + "(?, ?, ?, ?)")) {
                        preparedInsert.setInt(1, personId);
                        preparedInsert.setString(2, value);
                        preparedInsert.setInt(3, dataDefaultId);
                        preparedInsert.setInt(4, grouping);

                        preparedInsert.executeUpdate();
                    }
                }
            }
        } catch (SQLException sqle) {
            log.error("savePersonDataImpl", sqle);
            throw sqle;
        }
    }

    /**
     * The language of the person
     *
     * @param personId the person id
     * @return the language of the person
     */
    public String getLanguageForPerson(int personId) {
        // Returns null when the person has no grouping-0 LANGUAGE value or the read failed.
        return getPersonData(personId, CATConnectorPGSQL.DataDefault.LANGUAGE, 0);
    }

    /**
     * @param accountid the an accountid
     * @return the value assigned to the account, from setup if unset, 'en' if that is also unset
     */
    @Nonnull
    public String getLanguageForAccount(int accountid) {
        // Fallback chain: cached person id, that person's LANGUAGE value, the 'lang' setup value,
        // then 'en'. Example: an account without a person maps to person id 0; if person 0 has no
        // LANGUAGE value, the setup value is returned.
        String lang = getLanguageForPerson(getPersonidForAccountIdCached(accountid));
        if (StringUtils.isBlank(lang)) {
            lang = configComponent.getSetupValueForKey("lang", "en");
        }
        return lang;
    }

    /**
     * selects lang for Account
     * @param accountId account ID
     * @return the value assigned to the account, from setup if unset, 'en' if that is also unset
     */
    @Nonnull
    public Locale getLocaleForAccount(int accountId) {
        String lang = getLanguageForAccount(accountId);
        // Locale.of with one argument takes the string as a language code, e.g. 'de' gives a
        // locale with language de and no country.
        return Locale.of(lang);
    }

    /**
     * This method reads the value from table persondata with given dataDefault and grouping
     *
     * @param personId      int
     * @param dataDefault DataDefault
     * @param grouping      int
     * @return the value, <code>null</code> if not found or on error
     */
    public String getPersonData(int personId, CATConnectorPGSQL.DataDefault dataDefault, int grouping) {
        // Wraps getPersonDataImpl with its own connection; null stands for both a missing row and
        // an SQLException.
        String value = null;

        try (Connection con = getConnection()) {
            value = getPersonDataImpl(personId, dataDefault, grouping, con);
        } catch (SQLException sqle) {
            log.error("getPersonData", sqle);
        }

        return value;
    }

    /**
     * Deletes every row with the key triple; a missing row is not an error, and failures are
     * logged and rethrown so the caller's transaction can roll back.
     */
    private void removePersonDataImpl(int personId, int dataDefaultId, int grouping, Connection con) throws SQLException {
        String sql = "DELETE FROM persondata WHERE personid = ? AND datadefaultid = ? AND grouping = ?";

        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, personId);
            stmt.setInt(2, dataDefaultId);
            stmt.setInt(3, grouping);

            log.debug("removePersonDataImpl: {}", sql);
            stmt.executeUpdate();
        } catch (SQLException sqle) {
            log.error("removePersonDataImpl", sqle);
            throw sqle;
        }
    }

    /**
     * Reads only the first row if a key triple occurs more than once, and no ORDER BY fixes which
     * one; errors are rethrown so callers sharing the connection can abort.
     */
    private String getPersonDataImpl(int personId, CATConnectorPGSQL.DataDefault dataDefault, int grouping, Connection con) throws SQLException {
        String value = null;

        String sql = "SELECT value FROM persondata WHERE personid = ? AND datadefaultid = ?" + " AND grouping = ?";

        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, personId);
            stmt.setInt(2, dataDefault.getDbId());
            stmt.setInt(3, grouping);
            log.debug("getPersonDataImpl: {}", sql);
            try (ResultSet result = stmt.executeQuery()) {
                if (result.next()) {
                    value = result.getString("value");
                }
            }
        } catch (SQLException sqle) {
            log.error("getPersonDataImpl", sqle);
            throw sqle;
        }

        return value;
    }

    /**
     * Collects all know PersonData to the given personid
     *
     * @param personId a person id
     * @return Vector of corresponding PersonData
     */
    public List<PersonData> getPersonDataForPersonId(int personId) {
        // Returns every grouping of every data-default of the person, sorted by data-default id;
        // on error the rows read so far are returned.
        Vector<PersonData> v = new Vector<PersonData>();
        String sql = "SELECT value,grouping,datadefaultid FROM persondata where personid = ? order by datadefaultid asc";
        logSqlIfDebugEnabled(sql);
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, personId);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    PersonData pd = new PersonData();
                    pd.setValue(rs.getString("value"));
                    pd.setGrouping(rs.getInt("grouping"));
                    pd.setDataDefaultId(rs.getInt("datadefaultid"));
                    v.add(pd);
                }
            }
        } catch (SQLException sqle) {
            log.error("getPersonDataForPersonId", sqle);
        }
        return v;
    }

    /**
     * collects information about a user, identified by personId
     *
     * @param personId an int, must be larger than 0
     * @return collected User-Information or <code>null</code> on Error
     * @throws IllegalArgumentException if userId is not larger than 0
     */
    public UserData getUserDataByPersonId(int personId) {
        // Only the id range is checked up front; an SQLException from the connection or query
        // gives null, as does an id with no person row.
        if (personId < 1) {
            log.warn("getUserDataById: Called with illegal argument userId={}", personId);
            throw new IllegalArgumentException("userId must be positive!");
        }

        try (Connection con = getConnection()) {
            return getUserDataByPersonIdImpl(personId, con);
        } catch (SQLException sqle) {
            log.error("getUserDataById", sqle);
        }

        return null;
    }

    /**
     * collects information about a user, identified by userId
     *
     * @param userId an int, must be larger than 0
     * @return collected User-Information or <code>null</code> on Error
     * @throws IllegalArgumentException if userId is not larger than 0
     */
    public ExtendedUserData getExtendedUserDataById(int userId) {
        // userId is passed to the Impl, which matches it against person.accountid and also loads
        // the number lists with it as an account id, so callers must pass an account id. An
        // SQLException yields null.
        if (userId < 1) {
            log.warn("getExtendedUserDataById: Called with illegal argument userId={}", userId);
            throw new IllegalArgumentException("userId must be positive!");
        }

        try (Connection con = getConnection()) {
            return getExtendedUserDataByIdImpl(userId, con);
        } catch (SQLException sqle) {
            log.error("getExtendedUserDataById", sqle);
        }

        return null;
    }

    /**
     * The asserts only run with assertions enabled; without them the id goes straight into the
     * query.
     */
    UserData getUserDataByPersonIdImpl(int personId, Connection con) throws SQLException {
        assert personId > 0;
        assert con != null;

        return getUserDataImpl(con, personId);
    }

    /**
     * One query over person joined with account by person id, then four grouping-0 persondata
     * reads on the same connection. The password column is copied as stored, and null persondata
     * values are set as null. Returns null when no person row matches.
     */
    private UserData getUserDataImpl(Connection con, int fieldValue) throws SQLException {

        String sql = "SELECT person.id as personId, person.uuid as personUuid, accountid, " + "familyname, firstname, " + " login, password, faxcoverpage, emailfaxjournal, missedcallreport, " + "active, licensetype,  createdate, idpfallbackallowed FROM " + "(person INNER JOIN account ON person.accountid = account.id) WHERE person.id = ?";


        try (PreparedStatement s = con.prepareStatement(sql)) {

            s.setInt(1, fieldValue);

            log.debug("getUserDataByIdImpl: {}", sql);

            try (ResultSet result = s.executeQuery()) {
                if (result.next()) {
                    UserData userData = new UserData();
                    userData.setAccountId(result.getInt("accountid"));

                    // The active column is an integer; only 1 counts as active.
                    userData.setActive(result.getInt("active") == 1 ? true : false);
                    userData.setFamilyName(result.getString("familyname"));
                    userData.setFirstName(result.getString("firstname"));
                    userData.setLoginNumber(result.getString("login"));
                    userData.setPassword(result.getString("password"));

                    userData.setFaxcoverpage(result.getBoolean("faxcoverpage"));
                    userData.setEmailfaxjournal(result.getBoolean("emailfaxjournal"));
                    userData.setMissedCallReport(result.getBoolean("missedcallreport"));

                    int personId = result.getInt("personId");
                    userData.setId(personId);
                    userData.setUuid(result.getString("personUuid"));
                    // licensetype text is converted through UserLicenseType.get, and createdate
                    // through getCreatedateAsInstant with its fixed zone.
                    userData.setLicenseType(UserLicenseType.get(result.getString("licensetype")));
                    userData.setCreatedAt(getCreatedateAsInstant(result));
                    userData.setIdpFallbackAllowed(result.getBoolean("idpfallbackallowed"));

                    String email = getPersonDataImpl(personId, CATConnectorPGSQL.DataDefault.EMAIL, 0, con);
                    userData.setEmail(email);

                    String language = getPersonDataImpl(personId, CATConnectorPGSQL.DataDefault.LANGUAGE, 0, con);
                    userData.setLanguage(language);

                    String faxCallerId = getPersonDataImpl(personId, CATConnectorPGSQL.DataDefault.FAX_CALLER_ID, 0, con);
                    userData.setFaxCallerId(faxCallerId);
                    
                    String faxHeader = getPersonDataImpl(personId, CATConnectorPGSQL.DataDefault.FAX_HEADER, 0, con);
                    userData.setFaxHeader(faxHeader);

                    log.trace("getUserDataByIdImpl: Loaded user with userId={}", personId);
                    return userData;
                }
            }
        } catch (SQLException sqle) {
            log.error("getUserDataByIdImpl", sqle);
            throw sqle;
        }

        return null;
    }

    /**
     * One wide query fetches the person, account, primary internal and external numbers with their
     * number block prefixes, the primary telephone and the EMAIL value; all joins past account are
     * LEFT JOINs, so each of these may be NULL. Only the first row is read, so a person with
     * several EMAIL rows shows one of them.
     */
    private ExtendedUserData getExtendedUserDataByIdImpl(int userId, Connection con) throws SQLException {
        assert userId > 0;
        assert con != null;

        ExtendedUserData userData = null;


        String sql = "SELECT accountid ,familyname, firstname, login, password, dnd, active, licenseType, " + "\tpersondata.value AS email, int.id AS intNumberId, int.extention AS intNumber, person.uuid AS personuuid, " + "ext.id AS extNumberId, ext.extention AS extNumber, nb.exitcode AS extExitCode, nb.countrycode AS extNationalPrefix, nb.localareacode AS extLocalPrefix, " + "telephone, telephone.id AS telephoneId, person.id AS personId, missedcallreport, faxcoverpage, " + " emailfaxjournal, createdate, idpFallbackAllowed " + " FROM ((person INNER JOIN account ON person.accountid = account.id) LEFT JOIN telephonenumber AS int ON int.id = primaryinternalnumberid) LEFT JOIN telephonenumber AS ext ON ext.id = primaryexternalnumberid LEFT JOIN numberblocks AS nb ON ext.numberblockid = nb.id LEFT JOIN telephone ON telephone.id = primarytelephoneid LEFT JOIN persondata ON person.id = personid AND datadefaultid = ? WHERE person.accountid = ?";

        // Prepared together with the main statement and executed only once the account id is known
        // from the first row.
        String voicemailSql = "SELECT voicemailuserid FROM account2voicemailuser WHERE accountid = ?";

        try (PreparedStatement s = con.prepareStatement(sql);
             PreparedStatement voicemailStmt = con.prepareStatement(voicemailSql)) {
            s.setInt(1, CATConnectorPGSQL.DataDefault.EMAIL.getDbId());
            s.setInt(2, userId);

            log.debug("getExtendedUserDataByIdImpl: {}", sql);

            try (ResultSet result = s.executeQuery()) {
                if (result.next()) {
                    userData = new ExtendedUserData();
                    userData.setFamilyName(result.getString("familyname"));
                    userData.setFirstName(result.getString("firstname"));
                    userData.setLoginNumber(result.getString("login"));
                    userData.setPassword(result.getString("password"));
                    userData.setEmail(result.getString("email"));
                    userData.setDnd(result.getBoolean("dnd"));
                    userData.setActive(result.getInt("active") == 1 ? true : false);
                    userData.setUuid(result.getString("personuuid"));
                    userData.setLicenseType(UserLicenseType.get(result.getString("licensetype")));
                    userData.setCreatedAt(getCreatedateAsInstant(result));
                    userData.setMissedCallReport(result.getBoolean("missedcallreport"));
                    userData.setFaxcoverpage(result.getBoolean("faxcoverpage"));
                    userData.setEmailfaxjournal(result.getBoolean("emailfaxjournal"));
                    userData.setIdpFallbackAllowed(result.getBoolean("idpfallbackallowed"));

                    String phoneNumber = result.getString("intNumber");
                    // Internal and external number beans are built only when the joined extension
                    // is present; otherwise that field of the bean stays unset.
                    if (null != phoneNumber) {

                        PhoneNumberBeanLite number = new PhoneNumberBeanLite();
                        number.setId(result.getInt("intNumberId"));
                        number.setPhoneNumber(phoneNumber);
                        number.setType(CATConnectorPGSQL.TelephoneNumberType.INTERNAL);

                        userData.setIntPhoneNumber(number);
                    }
                    phoneNumber = result.getString("extNumber");
                    if (null != phoneNumber) {

                        PhoneNumberBeanLite number = new PhoneNumberBeanLite();
                        number.setId(result.getInt("extNumberId"));
                        number.setExitCode(result.getString("extExitCode"));
                        number.setNationalPrefix(result.getString("extNationalPrefix"));
                        number.setLocalPrefix(result.getString("extLocalPrefix"));
                        number.setPhoneNumber(phoneNumber);
                        number.setType(CATConnectorPGSQL.TelephoneNumberType.EXTERNAL);
                        // The one-argument overload is used here, while getUserList fetches the
                        // wire defaults once and passes them to the two-argument overload for
                        // every row.
                        wireSettingsHandler.setDefaultNationalAndLocalPrefixIfUnset(number);

                        userData.setExtPhoneNumber(number);
                    }

                    String phoneName = result.getString("telephone");
                    if (null != phoneName) {

                        PhoneBeanLite phone = new PhoneBeanLite();
                        phone.setId(result.getInt("telephoneId"));
                        phone.setName(phoneName);

                        userData.setPhone(phone);
                    }

                    int personId = result.getInt("personId");
                    userData.setId(personId);

                    int accountId = result.getInt("accountid");
                    userData.setAccountId(accountId);
                    log.debug("getExtendedUserDataByIdImpl: {}", sql);

                    // The account id comes from a row matched with person.accountid = userId and
                    // userId > 0, so the id check inside getPermissions passes.
                    userData.setPermissions(getPermissions(accountId));

                    // voicemail permission check
                    voicemailStmt.setInt(1, accountId);
                    // Any account2voicemailuser row adds Permission.VOICEMAIL; getPermissions
                    // builds a fresh set per call, so this addition stays inside this
                    // ExtendedUserData and is not stored.
                    try (ResultSet resultSet = voicemailStmt.executeQuery()) {
                        if (resultSet.next()) {
                            userData.getPermissions().add(Permission.VOICEMAIL);
                        }
                    }

                    String language = getPersonDataImpl(personId, CATConnectorPGSQL.DataDefault.LANGUAGE, 0, con);
                    userData.setLanguage(language);

                    String faxCallerId = getPersonDataImpl(personId, CATConnectorPGSQL.DataDefault.FAX_CALLER_ID, 0, con);
                    // Fax caller id and header are set only when non-blank, leaving the bean's
                    // defaults otherwise; getUserDataImpl sets them as read, including null.
                    if (StringUtils.isNotBlank(faxCallerId)) {
                        userData.setFaxCallerId(faxCallerId);
                    }
                    
                    String faxHeader = getPersonDataImpl(personId, CATConnectorPGSQL.DataDefault.FAX_HEADER, 0, con);
                    if (StringUtils.isNotBlank(faxHeader)) {
                        userData.setFaxHeader(faxHeader);
                    }
                }
            }
        } catch (SQLException sqle) {
            log.error("getExtendedUserDataByIdImpl", sqle);
            throw sqle;
        }

        // Skipped when no row matched, so null is returned without these calls; otherwise the
        // number lists are loaded after both statements are closed, with userId used as the
        // account id.
        if (userData != null) {
            // load all telephone number assignments
            userData.setExternalNumbers(catConnectorPGSQL.getExtNumberList4AccountId(userId, true));
            userData.setInternalNumbers(catConnectorPGSQL.getIntNumberList4AccountId(userId, true));
        }
        return userData;
    }

    /**
     * Counts distinct numbers assigned to the account directly, i.e. rows with groupaccountid 0;
     * COUNT always returns a row, so -1 appears only on an SQLException.
     */
    public int getUsersPhonenumberCount(int id) {
        String sql = "SELECT COUNT(DISTINCT telephonenumberid) FROM telephonenumber2telephone " + "WHERE useraccountid= ? AND groupaccountid = 0";

        int count = -1;

        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, id);

            try (ResultSet result = stmt.executeQuery()) {
                if (result.next()) {
                    count = result.getInt(1);
                }
            }
        } catch (SQLException sqle) {
            log.error("getUsersPhonenumberCount ", sqle);
        }

        return count;
    }

    /**
     * queries the database and composes a List of the data of all users
     *
     * @return the user data, possibly empty on error
     */
    public List<ExtendedUserData> getUserList() {
        // No range, search, filter or ordering: every person account is returned, without an ORDER
        // BY clause.
        return getUserList(false, null, null, null, null, false);
    }

    /**
     * The range bounds are passed only when useRange is set; searchTerm is passed either way, and
     * the remaining filter fields stay at UserFilter's defaults.
     */
    private List<ExtendedUserData> getUserList(boolean useRange, String rangeFrom, String rangeTo, String searchTerm, String orderCol, boolean orderAsc) {
        return getUserList(new UserFilter() //
                .rangeFrom(useRange ? rangeFrom : null) //
                .rangeTo(useRange ? rangeTo : null) //
                .searchTerm(searchTerm), orderCol, orderAsc);
    }

    /**
     * queries the database and composes a List of user data
     *
     * @param filter
     * @param orderCol
     * @param orderAsc
     * @return the user data matching the filter, possibly empty on error
     */
    public List<ExtendedUserData> getUserList(UserFilter filter, String orderCol, boolean orderAsc) {
        // The SQL is assembled piece by piece and every appended '?' gets a matching setter in
        // preparedParams in the same order; the loop after prepareStatement binds setter i at JDBC
        // index i + 1. Example: a range plus a search term add four placeholders, bound as
        // rangeFrom, rangeTo and the wrapped search term twice, at indexes 1 to 4.
        List<PreparedStatementSetter> preparedParams = new ArrayList<>();

        // Base query: person accounts with a positive id and type PERSON, left-joined to their
        // primary internal and external numbers, number block and primary telephone. 'WHERE 1=1'
        // lets every optional filter below start with AND.
        String sql = "SELECT familyname, firstname, dnd, active," + " int.id as intNumberId, int.extention AS intNumber," + " ext.id AS extNumberId, ext.extention AS extNumber, nb.exitcode AS extExitCode," + " nb.countrycode AS extNationalPrefix, nb.localareacode AS extLocalPrefix," + " tel.id AS telephoneId, tel.telephone, p.id, account.licensetype, " + " p.accountid, account.login, p.uuid, faxcoverpage, emailfaxjournal, missedcallreport, " + " account.createdate, account.idpFallbackAllowed " + " FROM ((((person AS p INNER JOIN account ON p.accountid = account.id AND p.accountid > 0 " + "AND account.accounttypeid = " + AccountType.PERSON.getDbId() + ") LEFT JOIN telephonenumber AS int ON int.id = primaryinternalnumberid)" + " LEFT JOIN telephone as tel ON tel.id = primarytelephoneid) LEFT JOIN telephonenumber AS ext ON ext.id = primaryexternalnumberid" + " LEFT JOIN numberblocks AS nb ON ext.numberblockid = nb.id) " + "WHERE 1=1";

        if (!StringUtils.isBlank(filter.getRangeFrom()) && !StringUtils.isBlank(filter.getRangeTo())) {
            // Applied only when both bounds are non-blank: family names are upper-cased and
            // compared with rangeFrom inclusive and rangeTo exclusive, while the bounds are bound
            // unchanged. Example: 'A' and 'D' select names starting with A, B or C in any case.
            sql += " AND UPPER(familyname) >= ? AND UPPER(familyname) < ?";
            preparedParams.add((prep, i) -> prep.setString(i, filter.getRangeFrom()));
            preparedParams.add((prep, i) -> prep.setString(i, filter.getRangeTo()));
        }

        if (!StringUtils.isBlank(filter.getSearchTerm())) {
            // Substring match with ILIKE on either name; the term is not escaped, so '%' and '_'
            // in it act as wildcards.
            sql += " AND (familyname ILIKE ? OR firstname ILIKE ?)";
            preparedParams.add((prep, i) -> prep.setString(i, "%" + filter.getSearchTerm() + "%"));
            preparedParams.add((prep, i) -> prep.setString(i, "%" + filter.getSearchTerm() + "%"));
        }

        if (filter.getCreatedFrom() != null) {
            // createdFrom is inclusive and createdTo exclusive; both Instants are converted to
            // Timestamps for binding.
            sql += " AND createdate >= ?";
            preparedParams.add((prep, i) -> prep.setTimestamp(i, Timestamp.from(filter.getCreatedFrom())));
        }

        if (filter.getCreatedTo() != null) {
            sql += " AND createdate < ?";
            preparedParams.add((prep, i) -> prep.setTimestamp(i, Timestamp.from(filter.getCreatedTo())));
        }

        if (filter.getGroupIds() != null && !filter.getGroupIds().isEmpty()) {
            // Restricts to accounts with an account2parent row for one of the given parents. The
            // list starts with -1 followed by one placeholder per group id; e.g. ids [5, 9]
            // produce 'in(-1, ?, ?)' bound with 5 and 9.
            sql += " and account.id in (select a2p.accountid from account2parent a2p where a2p.parentid "
                    + " in(-1" + StringUtils.repeat(", ?", filter.getGroupIds().size()) + "))";
            filter.getGroupIds().forEach((groupId) -> preparedParams.add((prep, i) -> prep.setInt(i, groupId)));
        }

        if (filter.getAdminPermission() != null) {
            // true keeps accounts holding the ADMINISTRATION permission id, false keeps accounts
            // without it through NOT IN; null leaves the filter out.
            final String adminBoolOperator = filter.getAdminPermission() ? "" : " not ";
            sql += " and account.id " + adminBoolOperator + " in (select accountid from account2permission ap where ap.permissionid = ?)";
            preparedParams.add((prep, i) -> prep.setInt(i, Permission.ADMINISTRATION.getPermissionid()));
        }

        if (filter.getIdpFallbackAllowed() != null) {
            sql += " and account.idpFallbackAllowed = ?";
            preparedParams.add((prep, i) -> prep.setBoolean(i, filter.getIdpFallbackAllowed()));
        }
        if (filter.getAccountActive() != null) {
            sql += " and account.active = ?";
            // Bound as 1 or 0 because the active column is an integer, the same encoding read back
            // by row.setActive below.
            preparedParams.add((prep, i) -> prep.setInt(i, filter.getAccountActive() ? 1 : 0));
        }

        // The ORDER BY text comes from a fixed set of strings and is appended last, after every
        // WHERE condition.
        sql += getOrderByClauseForUsersList(orderCol, orderAsc);

        List<ExtendedUserData> l = new ArrayList<ExtendedUserData>();

        try (Connection con = getConnection()) {
            // All user-to-phone assignments are loaded once per call on the same connection and
            // used below to decide whether a row's primary phone is assigned to that user.
            final Map<Integer, Set<String>> phone2Account = loadAllPhonesForAccounts(con);

            log.debug("getUserList: {}", sql);

            try (PreparedStatement prep = con.prepareStatement(sql)) {
                // Setters are applied strictly in list order, so the positions of '?' in the SQL
                // and of setters in the list must stay aligned when filters are added or
                // reordered.
                for (int i = 0; i < preparedParams.size(); i++) {
                    preparedParams.get(i).accept(prep, i + 1);
                }
                try (ResultSet result = prep.executeQuery()) {
                    // Exit, country and local area code defaults are fetched once for the whole
                    // result instead of once per row.
                    final Map<WireConfig, String> numberDefaults = wireSettingsHandler.getConfigValues(WireConfig.EXIT_CODE, WireConfig.COUNTRY_AREA_CODE, WireConfig.LOCAL_AREA_CODE);
                    while (result.next()) {
                        ExtendedUserData row = new ExtendedUserData();
                        row.setFamilyName(result.getString("familyname"));
                        row.setFirstName(result.getString("firstname"));

                        row.setAccountId(result.getInt("accountid"));

                        row.setLoginNumber(result.getString("login"));

                        row.setUuid(result.getString("uuid"));

                        row.setFaxcoverpage(result.getBoolean("faxcoverpage"));
                        row.setEmailfaxjournal(result.getBoolean("emailfaxjournal"));
                        row.setMissedCallReport(result.getBoolean("missedcallreport"));

                        row.setActive(result.getInt("active") == 1 ? true : false);
                        row.setLicenseType(UserLicenseType.get(result.getString("licensetype")));
                        row.setCreatedAt(getCreatedateAsInstant(result));
                        row.setIdpFallbackAllowed(result.getBoolean("idpfallbackallowed"));

                        String phoneNumber = result.getString("intNumber");
                        if (null != phoneNumber) {
                            PhoneNumberBeanLite number = new PhoneNumberBeanLite();
                            number.setId(result.getInt("intNumberId"));
                            number.setPhoneNumber(phoneNumber);
                            number.setType(CATConnectorPGSQL.TelephoneNumberType.INTERNAL);

                            row.setIntPhoneNumber(number);
                        }
                        phoneNumber = result.getString("extNumber");
                        if (null != phoneNumber) {

                            PhoneNumberBeanLite number = new PhoneNumberBeanLite();
                            number.setExitCode(result.getString("extExitCode"));
                            number.setNationalPrefix(result.getString("extNationalPrefix"));
                            number.setLocalPrefix(result.getString("extLocalPrefix"));
                            number.setId(result.getInt("extNumberId"));
                            number.setPhoneNumber(phoneNumber);
                            number.setType(CATConnectorPGSQL.TelephoneNumberType.EXTERNAL);
                            wireSettingsHandler.setDefaultNationalAndLocalPrefixIfUnset(number, numberDefaults);

                            row.setExtPhoneNumber(number);
                        }

                        String phoneName = result.getString("telephone");
                        if (null != phoneName) {
                            // the primary phone is only set if it is assigned to the user, looked up in the preloaded map
                            final Set<String> usersPhones = phone2Account.get(row.getAccountId());
                            // Example: account 7 with primary telephone 'Desk' but the assignment
                            // set {'Desk2'} gets no phone; an account with no assignments has no
                            // set and likewise gets none.
                            if (usersPhones != null && usersPhones.contains(phoneName)) {
                                PhoneBeanLite phone = new PhoneBeanLite();
                                phone.setId(result.getInt("telephoneId"));
                                phone.setName(phoneName);
                                row.setPhone(phone);
                            }

                        }
                        int personId = result.getInt("id");
                        row.setId(personId);

                        row.setDnd(result.getBoolean("dnd"));

                        // Four persondata reads per row on the shared connection, so N users cost
                        // 4N extra queries; fax values are set only when non-blank.
                        String email = getPersonDataImpl(personId, CATConnectorPGSQL.DataDefault.EMAIL, 0, con);
                        row.setEmail(email);

                        String language = getPersonDataImpl(personId, CATConnectorPGSQL.DataDefault.LANGUAGE, 0, con);
                        row.setLanguage(language);

                        String faxCallerId = getPersonDataImpl(personId, CATConnectorPGSQL.DataDefault.FAX_CALLER_ID, 0, con);
                        if (StringUtils.isNotBlank(faxCallerId)) {
                            row.setFaxCallerId(faxCallerId);
                        }

                        String faxHeader = getPersonDataImpl(personId, CATConnectorPGSQL.DataDefault.FAX_HEADER, 0, con);
                        if (StringUtils.isNotBlank(faxHeader)) {
                            row.setFaxHeader(faxHeader);
                        }

                        l.add(row);
                    }
                }
            }
        } catch (SQLException sqle) {
            log.error("getUserList", sqle);
        }
        log.debug("getUserList: Returning {} users.", l.size());
        return l;
    }

    /**
     * Extract the created_date time from resultset as instant
     * @param result the SQL resultset
     * @return the createddate as instant
     * @throws SQLException if the field wasn't part of the select statement
     */

    private static Instant getCreatedateAsInstant(ResultSet result) throws SQLException {
        // createdate is read as a LocalDateTime and converted with the Europe/Berlin offset valid
        // at that wall time, so winter values get +01:00 and summer values +02:00; for a wall time
        // in a transition gap or overlap ZoneRules.getOffset gives the offset in force before the
        // transition. A NULL column gives null.
        return Optional.ofNullable(result.getObject("createdate", LocalDateTime.class))
                .map(ldt -> ldt.toInstant(ZoneId.of("Europe/Berlin").getRules().getOffset(ldt)))
                .orElse(null);
    }

    /**
     * Reads all phones assigned to user accounts at once.
     *
     * @param conn db conn
     * @return - Map with key:value mapping: accountId to set of phone names
     * @throws SQLException in case of an underlying problem
     */
    private static Map<Integer, Set<String>> loadAllPhonesForAccounts(Connection conn) throws SQLException {
        // Pairs of user account and telephone name from telephonenumber2telephone, limited to
        // positive account and telephone ids; DISTINCT removes repeats, and the map collects each
        // account's phone names into a set.
        final String sql = " SELECT distinct t2t.useraccountid, t.telephone " + " FROM telephonenumber2telephone t2t " + "  JOIN telephone t ON t.id = t2t.telephoneid " + " WHERE " + " t2t.useraccountid > 0 and t2t.telephoneid > 0 order by useraccountid";
        final Map<Integer, Set<String>> phone2Account;
        try (PreparedStatement statement = conn.prepareStatement(sql)) {
            try (ResultSet result = statement.executeQuery()) {
                phone2Account = new HashMap<>();
                while (result.next()) {
                    final Integer accountId = result.getInt("useraccountid");
                    final String phone = result.getString("telephone");
                    phone2Account.computeIfAbsent(accountId, HashSet::new).add(phone);
                }
                return phone2Account;
            }
        }

    }

    /**
     * Only six known column keys map to ORDER BY text; the caller's orderCol itself never becomes
     * part of the SQL. Example: ('phone', false) gives ' ORDER BY telephone DESC, familyName DESC,
     * firstName DESC'. A blank or unknown key yields an empty string, so no ORDER BY is added, and
     * the direction is DESC unless orderAsc is set.
     */
    private String getOrderByClauseForUsersList(String orderCol, boolean orderAsc) {
        String direction = "DESC";
        if (orderAsc) {
            direction = "ASC";
        }
        if (StringUtils.isNotBlank(orderCol)) {
            switch (orderCol) {
                case "familyName":
                    return " ORDER BY familyName " + direction + ", firstName " + direction;
                case "firstName":
                    return " ORDER BY firstName " + direction + ", familyName " + direction;
                case "intPhoneNumber":
                    return " ORDER BY int.extention " + direction + ", familyName " + direction + ", firstName " + direction;
                case "extPhoneNumber":
                    return " ORDER BY ext.extention " + direction + ", familyName " + direction + ", firstName " + direction;
                case "phone":
                    return " ORDER BY telephone " + direction + ", familyName " + direction + ", firstName " + direction;
                case "id":
                    return " ORDER BY p.id " + direction + ", familyName " + direction + ", firstName " + direction;
                default:
                    // ignore
                    break;
            }
        }
        return "";
    }

    /**
     * Takes a person id, not an account id. Ids below 1 return null without a query, as do a
     * missing row and a database error; otherwise the result is the first name and family name
     * joined by one space.
     */
    public String getUserNameById(int userId) {
        if (userId < 1) {
            log.warn("getUserNameById: Called with illegal argument userId={}", userId);
            return null;
        }

        String sql = "SELECT familyname, firstname FROM person WHERE id = ?";

        String userName = null;
        try (Connection con = getConnection();
             PreparedStatement s = con.prepareStatement(sql)) {

            log.debug("getUserNameById: {}", sql);

            s.setInt(1, userId);

            try (ResultSet result = s.executeQuery()) {
                if (result.next()) {
                    userName = result.getString("firstname") + " " + result.getString("familyname");
                }
            }
        } catch (SQLException sqle) {
            log.error("getUserNameById", sqle);
        }
        log.debug("getUserNameById: Returning {}", userName);
        return userName;
    }

    /**
     * Inserts when the id is negative and updates otherwise; an id of 0 is excluded only by an
     * assert. It runs on the caller's transaction and throws instead of rolling back; a license
     * shortage is reported as an SQLException carrying the localized 'license.error.insufficient'
     * text, so the wrapper's rollback undoes every statement of the call.
     */
    private UserData saveUserDataImpl(UserData userData, Connection con) throws SQLException, NoSuchAlgorithmException {
        assert con != null;
        assert userData != null;
        assert userData.getId() != 0;

        try {
            // if no id is set (negative): persist new person in db
            if (userData.getId() < 0) {

                int accountId = Integer.MIN_VALUE;
                int personId = Integer.MIN_VALUE;

                // For a new user the account does not exist yet, so nothing is added to the count
                // and the limit is lowered by one: with 10 licenses of the type, 9 active holders
                // pass (9 <= 9) and 10 fail. A NONE license skips the check.
                if (userData.getLicenseType() != UserLicenseType.NONE &&   // check if we have the max number of license types for a given license type, failing only if this is the one exceeding the count
                        !hasAvailableLicense(con, new ArrayList<>(), new ArrayList<>(), userData.getLicenseType(), getMaxLicensesCount(userData.getLicenseType()) - 1)) {
                    String errorText = Message.getMessage(i18nFilter.getLocale(), "license.error.insufficient");
                    throw new SQLException(errorText);
                }

                // RETURNING id hands back the generated account id from the same statement. The
                // comment column receives userData.getName(), the password is stored through
                // encryptLoginPassword, and passwordchangerequired starts as true for every new
                // account.
                String sql = "INSERT INTO account (accounttypeid, comment, login, password, " + "passwordchangerequired, licensetype) VALUES (?,?,?,?,?,?) returning id;";
                log.debug("saveUserDataImpl#account: {}", sql);
                try (PreparedStatement stmt = con.prepareStatement(sql)) {
                    stmt.setInt(1, AccountType.PERSON.getDbId());
                    stmt.setString(2, userData.getName());
                    stmt.setString(3, userData.getLoginNumber());
                    stmt.setString(4, encryptionComponent.encryptLoginPassword(userData.getPassword()));
                    stmt.setBoolean(5, true);
                    stmt.setString(6, userData.getLicenseType().getType());

                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            accountId = rs.getInt(1);
                        }
                    }
                }

                // The person row is linked to the new account id; its own generated id comes back
                // through RETURNING.
                sql = "INSERT INTO person (accountid, familyname, firstname) VALUES (?,?,?) returning id;";
                log.debug("saveUserDataImpl#person: {}", sql);
                try (PreparedStatement stmt = con.prepareStatement(sql)) {
                    stmt.setInt(1, accountId);
                    stmt.setString(2, userData.getFamilyName());
                    stmt.setString(3, userData.getFirstName());

                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            personId = rs.getInt(1);
                        }
                    }
                }

                // Persondata for the new person: the given e-mail (a null one only triggers a
                // delete that finds nothing), the call-waiting default value, then language, fax
                // fields and a random phone PIN.
                savePersonDataImpl(personId, userData.getEmail(), CATConnectorPGSQL.DataDefault.EMAIL.getDbId(), 0, con);
                savePersonDataImpl(personId, CATConnectorPGSQL.DataDefault.CALL_WAITING_INDICATION.getDefaultValue(), CATConnectorPGSQL.DataDefault.CALL_WAITING_INDICATION.getDbId(), 0, con);

                sql = "INSERT INTO personacl (personid,acaccountid) Values(?,'0')";
                log.debug("saveUserDataImpl#personacl: {}", sql);
                try (PreparedStatement stmt = con.prepareStatement(sql)) {
                    stmt.setInt(1, personId);

                    stmt.executeUpdate();
                }

                savePersonDataImpl(personId, userData.getLanguage(), CATConnectorPGSQL.DataDefault.LANGUAGE.getDbId(), 0, con);
                savePersonDataImpl(personId, userData.getFaxCallerId(), CATConnectorPGSQL.DataDefault.FAX_CALLER_ID.getDbId(), 0, con);
                savePersonDataImpl(personId, userData.getFaxHeader(), CATConnectorPGSQL.DataDefault.FAX_HEADER.getDbId(), 0, con);
                savePersonDataImpl(personId, PINHelper.generateRandomPIN(), CATConnectorPGSQL.DataDefault.PHONE_PIN.getDbId(), 0, con);

                sql = "UPDATE account SET faxcoverpage = ?, emailfaxjournal = ?, missedcallreport = ? WHERE id = ?";
                try (PreparedStatement stmt = con.prepareStatement(sql)) {
                    stmt.setBoolean(1, userData.getFaxcoverpage());
                    stmt.setBoolean(2, userData.getEmailfaxjournal());
                    stmt.setBoolean(3, userData.getMissedCallReport());
                    stmt.setInt(4, accountId);

                    stmt.executeUpdate();
                }

                // update input user data
                userData.setId(personId);
                // The generated ids are written back into the caller's object, which saveUserData
                // then returns.
                userData.setAccountId(accountId);

            } else { // update existing person in DB

                // For an existing user the account id is merged into the counted set through the
                // UNION in hasAvailableLicense, so it counts once whether or not it already holds
                // the type. With 10 licenses: 10 active holders including this user pass, while 10
                // other holders plus this user make 11 and fail.
                if (userData.getLicenseType() != UserLicenseType.NONE &&
                        !hasAvailableLicense(con, Collections.singletonList(userData.getAccountId()), Collections.emptyList(), userData.getLicenseType(), getMaxLicensesCount(userData.getLicenseType()))) {
                    String errorText = Message.getMessage(i18nFilter.getLocale(), "license.error.insufficient");
                    throw new SQLException(errorText);
                }

                String sql = "UPDATE person SET familyName = ?, firstName = ? WHERE id = ?";
                log.debug("saveUserData#person: {}", sql);
                try (PreparedStatement stmt = con.prepareStatement(sql)) {
                    stmt.setString(1, userData.getFamilyName());
                    stmt.setString(2, userData.getFirstName());
                    stmt.setInt(3, userData.getId());

                    stmt.executeUpdate();
                }

                // The stored password is read first so it can be compared with the incoming value
                // below.
                String oldPass = "";
                sql = "SELECT password from account WHERE id = ?";
                try (PreparedStatement stmt = con.prepareStatement(sql);) {
                    stmt.setInt(1, userData.getAccountId());
                    try (ResultSet resultSet = stmt.executeQuery()) {
                        while (resultSet.next()) {
                            oldPass = resultSet.getString("password");
                        }
                    }
                }

                // If the incoming password equals the stored column value it is written back
                // unchanged; any other value is encrypted first. Callers that want to keep a
                // password therefore pass the stored form, which getUserDataImpl and
                // getExtendedUserDataByIdImpl supply.
                sql = "UPDATE account SET login = ?, password = ?, comment = ?," + " licenseType = ? WHERE id = ?";

                try (PreparedStatement stmt = con.prepareStatement(sql)) {
                    stmt.setString(1, userData.getLoginNumber());

                    // improbable but we don't want to encrypt twice password
                    if (!oldPass.equals(userData.getPassword())) {
                        stmt.setString(2, encryptionComponent.encryptLoginPassword(userData.getPassword()));

                    } else {
                        stmt.setString(2, userData.getPassword());

                    }

                    stmt.setString(3, userData.getName());
                    stmt.setString(4, userData.getLicenseType().getType());
                    stmt.setInt(5, userData.getAccountId());

                    stmt.executeUpdate();
                }

                sql = "UPDATE account SET faxcoverpage = ?, emailfaxjournal = ?, missedcallreport = ? WHERE id = ?";
                try (PreparedStatement stmt = con.prepareStatement(sql)) {
                    stmt.setBoolean(1, userData.getFaxcoverpage());
                    stmt.setBoolean(2, userData.getEmailfaxjournal());
                    stmt.setBoolean(3, userData.getMissedCallReport());
                    stmt.setInt(4, userData.getAccountId());

                    stmt.executeUpdate();
                }

                // Unlike the insert path, the phone PIN and call-waiting value are left alone;
                // null e-mail, language or fax values delete the existing rows.
                savePersonDataImpl(userData.getId(), userData.getEmail(), CATConnectorPGSQL.DataDefault.EMAIL.getDbId(), 0, con);
                savePersonDataImpl(userData.getId(), userData.getLanguage(), CATConnectorPGSQL.DataDefault.LANGUAGE.getDbId(), 0, con);
                savePersonDataImpl(userData.getId(), userData.getFaxCallerId(), CATConnectorPGSQL.DataDefault.FAX_CALLER_ID.getDbId(), 0, con);
                savePersonDataImpl(userData.getId(), userData.getFaxHeader(), CATConnectorPGSQL.DataDefault.FAX_HEADER.getDbId(), 0, con);
            }
        } catch (java.sql.SQLException sqle) {
            log.error("saveUserDataImpl", sqle);
            throw sqle;
        }
        return userData;
    }

    /**
     * Saves the internal number with the user's phone under group account 0 and its initial
     * service, then the external number or an empty list, then the primary phone.
     * userData.getPhone() must be non-null, since its id is read. The returned Runnable raises the
     * primary phone change; the public caller runs it only after commit.
     */
    private Runnable createPhoneNumberAssignmentsForUser(ExtendedUserData userData, Connection con) throws SQLException {
        assert con != null;
        assert userData != null;

        final Runnable primaryPhoneChangedEventTrigger;
        catConnectorPGSQL.saveInternalPhoneNumberAssignmentImpl(0, userData.getAccountId(), userData.getIntPhoneNumber(), userData.getPhone(), con);
        CATConnectorPGSQL.saveInitialServiceForTelephonenumberImpl(userData.getIntPhoneNumber(), con);

        if (userData.getExtPhoneNumber() != null) {
            catConnectorPGSQL.saveExternalPhoneNumberAssignmentsImpl(0, userData.getAccountId(), Collections.singletonList(userData.getExtPhoneNumber()), Collections.singletonList(userData.getPhone()), con);
        } else {
            catConnectorPGSQL.saveExternalPhoneNumberAssignmentsImpl(0, userData.getAccountId(), Collections.emptyList(), Collections.emptyList(), con);
        }
        primaryPhoneChangedEventTrigger = catConnectorPGSQL.savePrimaryTelephoneId4AccountImpl(userData.getAccountId(), userData.getPhone().getId(), con);
        return primaryPhoneChangedEventTrigger;
    }

    /**
     * Picks the next voicemail number and keeps drawing new ones while the 'default' context
     * already has a box with it, then builds the bean, assigns it to the account and updates its
     * e-mail, all in one transaction. The outer con variable exists because the try-with-resources
     * variable is out of scope in the catch, which needs it for rollback. Returns -1 on any
     * failure, otherwise the id held by the bean after the assignment call.
     */
    public int createVoiceboxForUser(UserData userData, String internalPhoneNumber) {
        VoicemailuserBean vmub = new VoicemailuserBean();

        Connection con = null;
        try (Connection c = getConnection()) {
            con = c;
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            String context = "default";
            String mailbox = String.valueOf(voiceboxHandler.getNextVoicemailnumberIdImpl(con));
            while (voiceboxHandler.existsVoicemailUserImpl(context, mailbox, con)) {
                mailbox = String.valueOf(voiceboxHandler.getNextVoicemailnumberIdImpl(con));
            }
            vmub.setMailbox(mailbox);
            vmub.setEmail("");
            vmub.setStamp(new Timestamp(System.currentTimeMillis()));
            vmub.setMailboxname("mailbox " + internalPhoneNumber);
            vmub.setFullname(userData.getFirstName() + " " + userData.getFamilyName());
            vmub.setContext(context);
            voiceboxHandler.createVoiceMailUserAssignmentImpl(userData.getAccountId(), vmub, con);
            voiceboxHandler.updateEmailForAccount(userData.getAccountId(), con);
            con.commit();
        } catch (java.lang.Exception e) {
            rollback(con, e);
            return -1;
        }

        return vmub.getVoicemailuserId();
    }

    /**
     * Updates a user in the database. If <code>userData.id</code> is less than 0, inserts the user into DB.
     *
     * @param userData
     * @return the saved user data, or an empty Optional on error
     */
    public Optional<UserData> saveUserData(UserData userData, boolean useMetaUpdater) {
        // Null data is rejected with IllegalArgumentException before any connection is opened.
        if (userData == null) {
            log.debug("saveUserData: Called with illegal argument userData=null.");
            throw new IllegalArgumentException("Null is not a legal UserData!");
        }

        try (
                Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                saveUserDataImpl(userData, con);
                // The first commit makes the user rows durable before the voicebox e-mail update
                // and the change event; an exception raised after this point rolls back only work
                // done since the commit, and the method then returns an empty Optional.
                con.commit();
                voiceboxHandler.updateEmailForAccount(userData.getAccountId(), con);
                if (useMetaUpdater) {
                    catConnectorPGSQL.getPersonDataSavedEventTrigger().sendPersonDataChangedEvent(userData.getAccountId());
                }

                // The second commit covers the voicebox e-mail update made on the same connection.
                con.commit();
            } catch (java.lang.Exception e) {
                rollback(con, e);
                return Optional.empty();
            }
        } catch (SQLException sqle) {
            log.error(sqle);
            return Optional.empty();
        }

        log.debug("saveUserData: Returning userData with userData.id={}", userData.getId());
        return Optional.of(userData);
    }

    /**
     * update updateIdpFallbackAllowed for specific userId
     *
     * @param accountid             account id
     * @param idpFallbackAllowed boolean
     */
    public boolean updateIdpFallbackAllowed(final int accountid, final boolean idpFallbackAllowed) {
        // The extra condition idpFallbackAllowed != ? turns a no-op into 0 updated rows, so true
        // means the value actually changed. Example: setting true on an account already true
        // updates nothing and returns false, as do an unknown id and any exception.
        try(Connection con = getConnection();
            PreparedStatement pstmt = con.prepareStatement("UPDATE account SET idpFallbackAllowed = ? WHERE id = ? and idpFallbackAllowed != ?")){
            pstmt.setBoolean(1, idpFallbackAllowed);
            pstmt.setInt(2, accountid);
            pstmt.setBoolean(3, idpFallbackAllowed);
            return pstmt.executeUpdate() == 1;
        } catch (Exception e){
            log.error("Failed to update idpFallbackAllowed", e);
        }
        return false;
    }

    /**
     * Change required state of passwordchangerequired for specific userId
     *
     * @param accountid             account id
     * @param required passwordchangerequired
     */
    public void updatePasswordChangeRequired(final int accountid, final boolean required) {

        // Errors are only logged, and the debug line below runs whether or not the update happened
        // or matched a row.
        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement("UPDATE account SET passwordchangerequired = ? WHERE id = ?")) {
            pstmt.setBoolean(1, required);
            pstmt.setInt(2, accountid);
            pstmt.executeUpdate();
        } catch (Exception e) {
            log.error("Failed to update passwordchangerequired", e);
        }
        log.debug("updatePasswordChangeRequired for user with accountid={}", accountid);
    }

    /**
     * Check if passwordchange is required for account
     *
     * @param accountid             account id
     */
    public boolean isPasswordChangeRequired(final int accountid) {
        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement("SELECT passwordchangerequired FROM account WHERE id = ?")) {
            pstmt.setInt(1, accountid);
            try (ResultSet res = pstmt.executeQuery()) {
                // The cursor is advanced without checking; for an unknown account no row is
                // current, the read fails, and the catch turns that, like any other error, into
                // false.
                res.next();
                return res.getBoolean(1);
            }
        } catch (Exception e) {
            log.error("isPasswordChangeRequired", e);
        }
        return false;
        
    }

    /**
     * Inserts entries into all necessary tables to make a user a fully usable user.
     *
     * @param userData
     * @return false on error, true otherwise
     */
    public boolean createPhoneNumberAssignmentsForUser(ExtendedUserData userData) {
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                // Runs the assignment statements in one transaction; the primary phone trigger
                // runs only after the commit, so it does not fire for rolled-back changes, and an
                // exception anywhere in between rolls back and returns false.
                final Runnable primaryPhoneChangedEventTrigger = createPhoneNumberAssignmentsForUser(userData, con);

                log.debug("createPhoneNumberAssignmentsForUser: Committing statements.");
                con.commit();
                primaryPhoneChangedEventTrigger.run();
            } catch (java.lang.Exception e) {
                rollback(con, e);
                return false;
            }
        } catch (SQLException sqle) {
            log.error(sqle);
        }

        log.debug("createPhoneNumberAssignmentsForUser: successful, triggering sendNumberAssignmentsChangedEvents for userData account id {}", userData.getAccountId());
        // The number assignment event is raised for the account once execution has passed the
        // transaction block.
        catConnectorPGSQL.numbersEventTrigger.sendNumberAssignmentsChangedEvents(userData.getAccountId());
        return true;
    }

    /**
     * Deletes each given account with its dependent data on the caller's connection and returns
     * what the caller publishes afterwards. Seven statements are prepared once and re-bound per
     * id. The method commits the connection itself before touching the file system, so voicebox
     * folders are removed only for committed deletions.
     */
    private RemovedRemoteAccountInformations removeAccountImpl(List<Integer> removeAccountIds, boolean removeVoiceboxes, Connection con) throws SQLException {
        RemovedRemoteAccountInformations removedRemoteAccountInformations = new RemovedRemoteAccountInformations();
        List<VoiceboxHandler.VoiceBoxContext> voiceboxContextsToRemove = new ArrayList<>();
        try (PreparedStatement userPhoneNumberStatement = con.prepareStatement("SELECT DISTINCT telephonenumberid, telephoneid FROM telephonenumber2telephone WHERE " + "useraccountid=? AND groupaccountid=0");
             PreparedStatement userTelephonenumber2serviceStatement = con.prepareStatement("DELETE FROM telephonenumber2service WHERE telephonenumberid IN " + "(SELECT telephonenumberid FROM telephonenumber2telephone WHERE useraccountid=? AND groupaccountid=0)");
             PreparedStatement phoneNumberStatement = con.prepareStatement("SELECT DISTINCT telephonenumberid FROM telephonenumber2telephone WHERE groupaccountid=?");
             PreparedStatement telephonenumber2serviceStatement = con.prepareStatement("DELETE FROM telephonenumber2service WHERE telephonenumberid IN " + "(SELECT telephonenumberid FROM telephonenumber2telephone WHERE groupaccountid=?)");
             PreparedStatement deletePersonStatement = con.prepareStatement("DELETE FROM person WHERE id IN (SELECT personid FROM personacl WHERE " + "acaccountid = ?)");
             PreparedStatement accountStatement = con.prepareStatement("DELETE FROM account WHERE id = ?");
             PreparedStatement fmcPhoneStatement = con.prepareStatement("DELETE FROM telephone where id=? AND description ILIKE 'FMC'")) {

            for (Integer removeAccountId : removeAccountIds) {

                // Ids below 1 are skipped with an error log rather than failing the batch; the log
                // prints the whole list, not the rejected id.
                if (removeAccountId < 1) {
                    log.error("removeAccount: Called with illegal argument accountId={}", removeAccountIds);
                    continue;
                }

                if (removeVoiceboxes) {
                    // delete the voiceboxes that have only this account assigned
                    List<Integer> voiceboxIdsToRemove = voiceboxHandler.getVoicemailboxIdsThatHaveOneAccountAssigned(removeAccountId, con);
                    for (Integer voiceboxId : voiceboxIdsToRemove) {
                        // The voicebox context is captured before the box is deleted so its folder
                        // can still be located after commit; a box without a context throws
                        // IllegalArgumentException, which aborts the whole removal and makes the
                        // caller roll back.
                        VoiceboxHandler.VoiceBoxContext ub = voiceboxHandler.getVoiceBoxContext(voiceboxId, con);
                        if (ub == null) {
                            throw new IllegalArgumentException("No voicebox with id " + voiceboxId + " found");
                        } else {
                            voiceboxContextsToRemove.add(ub);
                        }
                        voiceboxHandler.deactivateVoicemailboxFromAccount(removeAccountId, voiceboxId);
                        voiceboxHandler.deleteVoiceBoxImpl(voiceboxId, con);
                    }
                }

                // The type decides the cleanup path: PERSON accounts take the first branch;
                // groups, other types and a null type from an unreadable row take the else branch.
                AccountType accountType = getAccountTypeByAccountId(removeAccountId, con);

                if (accountType == AccountType.PERSON) {
                    // Chat rows are matched through the login and sAMAccountName, which are read
                    // on separate connections from the account row, so this has to happen before
                    // that row is deleted at the end of the loop.
                    deleteChatDataFromUser(con, removeAccountId);

                    // Service rows are removed through a subquery on telephonenumber2telephone,
                    // and the number and phone ids are read from the same table, so both must run
                    // before removePhoneNumberAssignmentsFromTelephonesByUserId deletes those
                    // assignment rows.
                    userTelephonenumber2serviceStatement.setInt(1, removeAccountId);

                    userTelephonenumber2serviceStatement.executeUpdate();
                    userPhoneNumberStatement.setInt(1, removeAccountId);
                    userPhoneNumberStatement.execute();

                    List<Integer> phonenumberIds = new ArrayList<>();
                    List<Integer> telephoneIds = new ArrayList<>();
                    try (ResultSet rs = userPhoneNumberStatement.getResultSet()) {
                        while (rs.next()) {
                            phonenumberIds.add(rs.getInt("telephonenumberid"));
                            telephoneIds.add(rs.getInt("telephoneid"));
                        }
                    }

                    List<CallForwardBean> forwards = new ArrayList<>();
                    for (Integer phoneNumberId : phonenumberIds) {
                        forwards.addAll(callForwardMiddleware.getCallForwardsForTelephoneNumberId(phoneNumberId));
                    }
                    // Call forwards of every directly assigned number are collected first and
                    // deleted in one call.
                    callForwardMiddleware.deleteCallForwards(forwards);

                    account2PushKeyPersistor.removeAccount2PushKey4Account(removeAccountId);

                    removePhoneNumberAssignmentsFromTelephonesByUserId(removeAccountId, con);
                    // Group memberships are read before the account is deleted so the
                    // UserRemovedEvent can name the groups the user belonged to.
                    Collection<Integer> memberGroups = groupHandler.getGroupsWhereAccountIsMember(removeAccountId, con);
                    removedRemoteAccountInformations.getEvents().put(removeAccountId, new UserRemovedEvent(removeAccountId, memberGroups));

                    // remove phone if it is a FMC phone.
                    for (Integer telephoneId : telephoneIds) {
                        // Each of the user's telephones is deleted only if its description matches
                        // 'FMC'; ILIKE without wildcards is a case-insensitive equality, so other
                        // phones stay.
                        fmcPhoneStatement.setInt(1, telephoneId);
                        fmcPhoneStatement.execute();
                    }

                    conferenceBO.updateConferencesForUserThatHasToBeDeleted(removeAccountId);

                    account2permissionPersistor.removeAccount2permissions(account2permissionPersistor.getAccount2permissionByAccountId(removeAccountId));

                } else {

                    // For groups and other accounts the group-side rows are used: service rows of
                    // numbers assigned with groupaccountid equal to the account, then the forwards
                    // of those numbers.
                    telephonenumber2serviceStatement.setInt(1, removeAccountId);
                    telephonenumber2serviceStatement.executeUpdate();
                    phoneNumberStatement.setInt(1, removeAccountId);
                    phoneNumberStatement.execute();

                    List<CallForwardBean> forwards = new ArrayList<>();
                    try (ResultSet rs = phoneNumberStatement.getResultSet()) {
                        while (rs.next()) {
                            forwards.addAll(callForwardMiddleware.getCallForwardsForTelephoneNumberId(rs.getInt("telephonenumberid")));
                        }
                    }
                    callForwardMiddleware.deleteCallForwards(forwards);
                    if (accountType == AccountType.GROUP) {

                        // Members are read before deletion so GroupRemovedEvent can list them; the
                        // group's numbers are deactivated, its queue deleted, and its id recorded
                        // for the settings update after commit.
                        Collection<Integer> groupMembers = groupHandler.getAccountsForGroup(removeAccountId, con);
                        removedRemoteAccountInformations.getEvents().put(removeAccountId, new GroupRemovedEvent(removeAccountId, groupMembers));
                        groupHandler.deactivateAllNumbersOfGroup(removeAccountId, con);

                        queueHandler.deleteQueueByAccountIdImpl(removeAccountId, con);

                        removedRemoteAccountInformations.getRemovedGroups().add(removeAccountId);
                    } else {
                        // Any other account type, and a null type, gets a plain
                        // AccountRemovedEvent created as an anonymous subclass.
                        AccountRemovedEvent event = new AccountRemovedEvent(removeAccountId) {
                            private static final long serialVersionUID = -1999447069299837114L;
                        };
                        removedRemoteAccountInformations.getEvents().put(removeAccountId, event);
                    }
                }

                // Persons are deleted through personacl rows whose acaccountid is the removed
                // account, then the account row itself.
                deletePersonStatement.setInt(1, removeAccountId);
                accountStatement.setInt(1, removeAccountId);

                log.debug("removePerson: {}", deletePersonStatement);
                log.debug("removeAccount: {}", accountStatement);

                deletePersonStatement.executeUpdate();

                // When no account row was deleted, the event for that id is dropped, so only
                // accounts whose row this loop actually deleted are announced and returned.
                if (accountStatement.executeUpdate() < 1) {
                    removedRemoteAccountInformations.getEvents().remove(removeAccountId);
                }

            }
        }

        // The commit happens here, before folder deletion; the public callers commit again
        // afterwards, when no further statements have run.
        con.commit();


        // Folder deletion failures are only logged; the database removal is already committed at
        // this point.
        for (VoiceboxHandler.VoiceBoxContext voiceBoxContext : voiceboxContextsToRemove) {
            try {
                voiceboxHandler.deleteVoiceBoxFolder(voiceBoxContext.getId(), voiceBoxContext);
            } catch (IOException e) {
                log.error("remove account: failed to delete voicemailfolder for voiceboxId: {}", voiceBoxContext.getId());
            }

        }
        return removedRemoteAccountInformations;
    }

    /**
     * Order matters: conversations are found through ofconparticipant rows, so message history and
     * conversations are deleted before the participant rows that identify them.
     */
    private void deleteChatDataFromUser(Connection con, Integer removeAccountId) throws SQLException {
        deleteChatMessageHistoryForUser(con, removeAccountId);
        deleteChatConversationForUser(con, removeAccountId);
        deleteChatParticipantForUser(con, removeAccountId);
    }

    private void deleteChatMessageHistoryForUser(Connection con, int accountId) throws SQLException {

        try {
            final String xmppDomain = openfireDataHandler.getXmppDomain();
            final String loginId = getLoginIdByAccountId(accountId);
            final String samAccountName = getSamAccountNameForAccountId(accountId);

            // Messages are matched on fromjid or tojid with ILIKE, i.e. case-insensitively,
            // against login@domain and, when present, sAMAccountName@domain; the two extra
            // placeholders exist only with a non-blank sAMAccountName and are bound only then.
            String sql = "DELETE FROM ofmessagearchive WHERE fromjid ILIKE ? OR tojid ILIKE ?";
            if (StringUtils.isNotBlank(samAccountName)) {
                sql += " OR fromjid ILIKE ? OR tojid ILIKE ?";
            }

            try (PreparedStatement ps = con.prepareStatement(sql)) {
                final String loginIdJidSearchTerm = loginId + "@" + xmppDomain;
                ps.setString(1, loginIdJidSearchTerm);
                ps.setString(2, loginIdJidSearchTerm);
                if (StringUtils.isNotBlank(samAccountName)) {
                    final String activeDirectoryJidSearchTerm = samAccountName + "@" + xmppDomain;
                    ps.setString(3, activeDirectoryJidSearchTerm);
                    ps.setString(4, activeDirectoryJidSearchTerm);
                }
                ps.execute();
            }
        } catch (SQLException e) {
            log.error("Error while deleting Chat-Message History for AccountId {}", accountId, e);
            throw e;
        }
    }

    private void deleteChatParticipantForUser(Connection con, int accountId) throws SQLException {

        try {
            final String xmppDomain = openfireDataHandler.getXmppDomain();
            final String loginId = getLoginIdByAccountId(accountId);
            final String samAccountName = getSamAccountNameForAccountId(accountId);


            // Participant rows are matched with = on bareJID, so unlike the message archive the
            // comparison is case-sensitive.
            String sql = "DELETE FROM ofconparticipant WHERE bareJID=?";
            if (StringUtils.isNotBlank(samAccountName)) {
                sql += " OR bareJID=?";
            }

            try (PreparedStatement ps = con.prepareStatement(sql)) {
                final String loginIdJidSearchTerm = loginId + "@" + xmppDomain;
                ps.setString(1, loginIdJidSearchTerm);
                if (StringUtils.isNotBlank(samAccountName)) {
                    final String activeDirectoryJidSearchTerm = samAccountName + "@" + xmppDomain;
                    ps.setString(2, activeDirectoryJidSearchTerm);
                }
                ps.execute();
            }
        } catch (SQLException e) {
            log.error("Error while deleting Chat-conversation participant for AccountId {}", accountId, e);
            throw e;
        }
    }

    private void deleteChatConversationForUser(Connection con, int accountId) throws SQLException {

        try {
            final String xmppDomain = openfireDataHandler.getXmppDomain();
            final String loginId = getLoginIdByAccountId(accountId);
            final String samAccountName = getSamAccountNameForAccountId(accountId);

            // The closing parenthesis is appended after the optional second condition so that both
            // JIDs sit inside the same subquery.
            String sql = "DELETE FROM ofconversation WHERE conversationID IN " +
                    "(SELECT conversationID FROM ofconparticipant WHERE bareJID = ?";
            if (StringUtils.isNotBlank(samAccountName)) {
                sql += " OR bareJID=?";
            }
            sql += ")";
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                final String loginIdJidSearchTerm = loginId + "@" + xmppDomain;
                ps.setString(1, loginIdJidSearchTerm);
                if (StringUtils.isNotBlank(samAccountName)) {
                    final String activeDirectoryJidSearchTerm = samAccountName + "@" + xmppDomain;
                    ps.setString(2, activeDirectoryJidSearchTerm);
                }
                ps.execute();
            }
        } catch (SQLException e) {
            log.error("Error while deleting Chat-conversation for AccountId {}", accountId, e);
            throw e;
        }
    }

    /**
     * Publishes the outcome of a committed removal. CallHandlingUtils.updateGroupSettings runs for
     * each removed group first; then every event is handled: group events also delete the queue
     * sound folder named after the account id, each account is reported to cstaPbxComponent, and
     * the event is published. One ReloadAllForwardsEvent follows. The returned ids are the event
     * keys, in HashMap order.
     */
    private ArrayList<Integer> sendRemovedAccountEvents(RemovedRemoteAccountInformations removedRemoteAccountInformations) {
        if (removedRemoteAccountInformations == null) {
            return new ArrayList<>(0);
        }

        Map<Integer, AccountRemovedEvent> events = removedRemoteAccountInformations.getEvents();
        List<Integer> removedGroups = removedRemoteAccountInformations.getRemovedGroups();

        for (Integer removedGroupAccountId : removedGroups) {
            CallHandlingUtils.updateGroupSettings(eventService, removedGroupAccountId);
        }

        for (AccountRemovedEvent accountRemovedEvent : events.values()) {
            if (accountRemovedEvent instanceof GroupRemovedEvent) {
                //delete queue sound folder
                File queueDir = new File("/var/spool/asterisk/sounds/queue/" + accountRemovedEvent.getAccountId());

                if (queueDir.exists()) {
                    try {
                        FileUtils.deleteDirectory(queueDir);
                    } catch (IOException e) {
                        log.error("Unable to delete directory: {}", queueDir.getAbsolutePath());
                    }
                }
            }
            cstaPbxComponent.accountUpdated(accountRemovedEvent.getAccountId());
            eventService.publish(accountRemovedEvent, log);
        }
        eventService.publish(new ReloadAllForwardsEvent(), log);
        return new ArrayList<>(events.keySet());
    }

    /**
     * Collects per-removal results: one event per account id, where a later put for the same id
     * replaces the earlier one, and the ids of removed groups. Both collections are mutable and
     * handed out directly.
     */
    private final static class RemovedRemoteAccountInformations {
        final Map<Integer, AccountRemovedEvent> events = new HashMap<>();
        final List<Integer> removedGroups = new ArrayList<>();

        public Map<Integer, AccountRemovedEvent> getEvents() {
            return events;
        }

        public List<Integer> getRemovedGroups() {
            return removedGroups;
        }
    }

    /**
     * Removes the given accounts from the database.
     *
     * @param removeAccountIds accountId to remove
     * @return list of the removed accountIds, empty on error
     */
    public List<Integer> removeAccount(List<Integer> removeAccountIds, boolean removeVoiceboxes) {
        // Runs the removal on a fresh connection with autocommit off; on failure everything not
        // yet committed is rolled back and the empty list is returned without any event. Events
        // are sent only after that connection is closed.
        RemovedRemoteAccountInformations removedRemoteAccountInformations;
        try (
                Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                removedRemoteAccountInformations = removeAccountImpl(removeAccountIds, removeVoiceboxes, con);
                con.commit();
            } catch (java.lang.Exception e) {
                rollback(con, e);
                return new ArrayList<Integer>(0);
            }
        } catch (SQLException sqle) {
            log.error(sqle);
            return new ArrayList<Integer>(0);
        }

        return sendRemovedAccountEvents(removedRemoteAccountInformations);

    }

    /**
     * Removes the given accounts from the database.
     *
     * @param removeAccountIds accountId to remove
     * @return list of the removed accountIds, empty on error
     */
    public List<Integer> removeAccount(List<Integer> removeAccountIds, boolean removeVoiceboxes, Connection con) {
        // Uses the caller's connection, commits it and leaves it open; the caller must have turned
        // autocommit off for the rollback on failure to undo anything.
        RemovedRemoteAccountInformations removedRemoteAccountInformations;
        try {
            removedRemoteAccountInformations = removeAccountImpl(removeAccountIds, removeVoiceboxes, con);
            con.commit();
        } catch (java.lang.Exception e) {
            rollback(con, e);
            return new ArrayList<>(0);
        }

        return sendRemovedAccountEvents(removedRemoteAccountInformations);

    }

    /**
     * Deletes every assignment row with this user account id, whatever its groupaccountid.
     */
    private void removePhoneNumberAssignmentsFromTelephonesByUserId(int userId, Connection con) throws SQLException {
        String sql = "DELETE FROM telephonenumber2telephone WHERE useraccountid = ?";

        try (PreparedStatement statement = con.prepareStatement(sql)) {
            statement.setInt(1, userId);

            statement.executeUpdate();
        }
    }

    /**
     * This method checks whether an account with the given accountId exists in the database.
     *
     * @param accountId an int
     * @param con       {@link Connection}
     * @return a boolean
     * @throws SQLException
     */
    boolean existsAccountLoginImpl(int accountId, Connection con) throws SQLException {
        // Package-private existence check on a shared connection; returns true as soon as one row
        // exists and rethrows errors so the caller's transaction can abort.
        assert con != null;
        assert accountId > 0;

        String sql = "SELECT true AS exists FROM account WHERE id = ?";

        try (
                PreparedStatement stmt = con.prepareStatement(sql)) {

            log.debug("existsAccountLoginImpl:{}", sql);

            stmt.setInt(1, accountId);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return true;
                }
            }
        } catch (SQLException sqle) {
            log.error("existsAccountLoginImpl", sqle);
            throw sqle;
        }

        return false;
    }

    /**
     * Provides a ID of the account, given through the personId, if the account exists
     *
     * @param personId      an int, must be larger than 0
     * @param con           {@link Connection}
     * @return the account ID or Integer.MIN_VALUE if no such accountId could be found
     * @throws SQLException
     */
    int getAccountIdForPersonIdImpl(int personId, Connection con) throws SQLException {
        // Integer.MIN_VALUE marks a missing person row; getAccountIdForPersonId turns it into an
        // IllegalArgumentException.
        assert personId > 0;
        assert con != null;

        String sql = "SELECT accountid FROM person WHERE id = ?";

        try {
            try (
                    PreparedStatement s = con.prepareStatement(sql)) {
                log.debug("getAccountIdForPersonIdImpl: {}", sql);

                s.setInt(1, personId);

                try (ResultSet r = s.executeQuery()) {
                    if (r.next()) {
                        return r.getInt("accountid");
                    } else {
                        return Integer.MIN_VALUE;
                    }
                }
            }
        } catch (SQLException sqle) {
            log.error("getAccountIdForPersonIdImpl", sqle);
            throw sqle;
        }
    }


    /**
     * this method compares the login with db data.
     *
     * @param login     a string.
     * @param secret    a string, password
     * @param publickey key
     * @return an account ID. <code>0</code> on failure.
     */
    public long authenticateSHA1(String login, String secret, String publickey) {
        // Returns the account id only when loginWithPassword accepts the secret with the given
        // public key, else 0. If the lookup failed, accountId is already 0 and an empty stored
        // value is checked, so the result is 0 whatever the check says.
        boolean matches = false;

        long accountId = 0;
        String hashedDBPassword = "";

        String sql = "SELECT id,password FROM account WHERE login = ?";
        logAuthenticateMessageIfDebugEnabled(sql);

        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {

            stmt.setString(1, login);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    accountId = rs.getInt(1);
                    hashedDBPassword = rs.getString(2);
                }
            }
        } catch (SQLException sqle) {
            accountId = 0;
            log.error("authenticate", sqle);
        }

        // The trace line logs the looked-up id before the password is verified, so it can show an
        // id for a failed login.
        logAuthenticateMessageIfTraceEnabled(accountId);

        try {
            matches = encryptionComponent.loginWithPassword(login, publickey, hashedDBPassword, secret);
        } catch (NoSuchAlgorithmException e) {
            log.error("authenticate", e);
        }

        if (!matches) {
            accountId = 0;
        }
        return accountId;
    }

    /**
     * this method compares the login with db data.
     *
     * @param secret login and password, separated by ':'
     * @return an account ID. <code>0</code> on failure.
     */
    public long authenticateMD5(String secret) {
        // The secret is split on ':'; 'user:pass' gives login 'user' and password 'pass',
        // 'user:pa:ss' gives the password 'pa' only, and a secret without ':' throws
        // ArrayIndexOutOfBoundsException.
        String login = secret.split(":")[0];
        String secretPass = secret.split(":")[1];
        // The fixed '*' goes into loginWithPassword's second argument, where authenticateSHA1
        // passes the public key and authenticate an empty string.
        String salt = "*";
        boolean matches = false;

        long accountId = 0;
        String hashedDBPassword = "";

        String sql = "SELECT ID,password FROM account WHERE login = ?";
        logAuthenticateMessageIfDebugEnabled(sql);

        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {

            stmt.setString(1, login);

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    accountId = rs.getLong(1);
                    hashedDBPassword = rs.getString(2);
                }
            }
        } catch (SQLException sqle) {
            accountId = 0;
            log.error("authenticate", sqle);
        }

        logAuthenticateMessageIfTraceEnabled(accountId);

        try {
            matches = encryptionComponent.loginWithPassword(login, salt, hashedDBPassword, secretPass);
        } catch (NoSuchAlgorithmException e) {
            log.error("authenticate", e);
        }

        if (!matches) {
            accountId = 0;
        }
        return accountId;
    }

    private void logAuthenticateMessageIfDebugEnabled(String sql) {
        log.debug("authenticate: {}", sql);
    }

    /**
     * A missing account, a false value and a database error all give false.
     */
    public boolean isEmailfaxjournalEnabledForAccountId(int accountid) {
        boolean ret = false;
        String sql = "select emailfaxjournal from account where id = ?";

        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, accountid);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    if (rs.getBoolean("emailfaxjournal"))
                        ret = true;
                }
            }
        } catch (SQLException sqle) {
            log.error("isEmailfaxjournalEnabledForAccountId", sqle);
        }

        return ret;
    }

    /**
     * Same pattern as the e-mail fax journal flag: missing account, false value and database error
     * all give false.
     */
    public boolean isFaxcoverpageEnabledForAccountId(int accountid) {
        boolean ret = false;
        String sql = "select faxcoverpage from account where id = ?";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, accountid);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    if (rs.getBoolean("faxcoverpage"))
                        ret = true;
                }
            }
        } catch (SQLException sqle) {
            log.error("isFaxcoverpageEnabledForAccountId", sqle);
        }

        return ret;
    }

    /**
     * Returns whether the given user is currently configured to be ignoring incoming call attempts
     *
     * @param accountid account id
     * @return true if the given user is set to be ignoring incoming call attempts. False otherwise
     */
    public boolean getDNDStateForAccountId(int accountid) {
        // A missing account reads as not in do-not-disturb, as does a database error.
        boolean ret = false;
        String sql = "select dnd from account where id = ?";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, accountid);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    if (rs.getBoolean("dnd"))
                        ret = true;
                }
            }
        } catch (SQLException sqle) {
            log.error("getDNDStateForAccountId", sqle);
        }

        return ret;
    }

    /**
     * Sets the Do-Not-Disturb (dnd) Setting for a given account.
     *
     * @param accountId ID of the account for which the dnd setting should be set
     * @param newDNDState The new value of the dnd setting. true = do not disturb
     */
    public void setDNDStateForAccountId(int accountId, boolean newDNDState) {
        // The event is published only when the update ran without an exception; an id with no
        // account row updates nothing but still publishes, since executeUpdate's count is not
        // inspected.
        try (Connection con = getConnection()) {
            setDNDStateForAccountIdImpl(accountId, newDNDState, con);
        } catch (java.lang.Exception e) {
            log.error("setDNDStateForAccountId", e);
            return;
        }
        eventService.publish(new DoNotDisturbSettingChangedEvent(accountId, newDNDState), log);
    }

    private void setDNDStateForAccountIdImpl(int accountid, boolean newDNDState, Connection con) throws SQLException {
        String sql = "update account set dnd = ? where id = ?";

        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setBoolean(1, newDNDState);
            stmt.setInt(2, accountid);
            stmt.executeUpdate();
        }
    }

    /**
     * Returns the number of person accounts without the root account
     *
     * @return number of non-root accounts
     */
    public int getAccountCountWithoutRoot() {
        // Counts accounts of type PERSON except id 0, active or not.
        String sql = "SELECT count(*) FROM account WHERE id<>0 and accounttypeid =" + AccountType.PERSON.getDbId();
        try (Connection con = getConnection()) {
            try (PreparedStatement pst = con.prepareStatement(sql);
                 ResultSet rs = pst.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException sqle) {
            log.error("getAccountCountWithoutRoot", sqle);
        }
        return 0;
    }

    /**
     * Returns the number of person accounts without the root account for licenceType
     *
     * @return number of non-root accounts
     */
    public int getAccountsCountWithoutRoot(String licenceType) {
        // Counts every PERSON account except id 0 with the given license type, inactive ones
        // included; hasAvailableLicense, by contrast, counts only active accounts.
        String sql = "SELECT count(*) FROM account WHERE id<>0 and accounttypeid=" + AccountType.PERSON.getDbId() + " and licensetype=?";
        try (Connection con = getConnection()) {
            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                stmt.setString(1, licenceType);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            }
        } catch (SQLException sqle) {
            log.error("getAccountsCountWithoutRoot for licenseType", sqle);
        }
        return 0;
    }

    /**
     * Returns the number of active person accounts without a user or user light license
     *
     * @return number of non-root accounts without license
     */
    public int getAccountCountWithoutLicenseAssignment() {
        // Counts active PERSON accounts whose license type is neither USER nor USERLIGHT; the two
        // constants are concatenated into the SQL text instead of being bound.
        String sql = "SELECT count(*) FROM account WHERE id<>0 and accounttypeid=" + AccountType.PERSON.getDbId() + " and active=1 and licensetype <> '" + UserLicenseType.USER + "' and licensetype <> '" + UserLicenseType.USERLIGHT + "'";
        try (Connection con = getConnection()) {
            try (PreparedStatement pst = con.prepareStatement(sql);
                 ResultSet rs = pst.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1);
                }
            }
        } catch (SQLException sqle) {
            log.error("getAccountCountWithoutRoot", sqle);
        }
        return 0;
    }

    /**
     * Returns whether a new account could be added or not, considering the available user and user light licenses
     * and the accounts that have no license assigned yet.
     *
     * @return true = a new account could be added
     */
    public boolean canAddNewAccount() {
        // Available counts may be negative when a quota is exceeded. If accounts with license NONE
        // exist, the sum of the non-negative available counts must exceed their number. Example:
        // USER 3 available, USERLIGHT -1, two NONE accounts: 2 < 3 gives true; with three NONE
        // accounts it gives false. Without NONE accounts one free license of either kind suffices.
        int availableUser = getAvailableLicensesCount(UserLicenseType.USER);
        int availableUserLight = getAvailableLicensesCount(UserLicenseType.USERLIGHT);
        int accountsWithNone = getAccountsCountWithoutRoot(UserLicenseType.NONE.getType());
        if (accountsWithNone > 0) {
            //all none accounts are assigned to USER or USERLIGHT
            //check only if there are enough license for a last none account
            int remainingLicenses = Math.max(availableUser, 0);
            remainingLicenses += Math.max(availableUserLight, 0);
            return accountsWithNone < remainingLicenses;
        }

        return availableUser > 0|| availableUserLight > 0;
    }

    /**
     * Any row in the v_shortdial view with this key means it exists; a database error reads as not
     * existing.
     */
    public boolean shortDialExists(String key) {
        String sql = "SELECT true FROM v_shortdial where shortdial=?";
        try (Connection con = getConnection()) {
            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                stmt.setString(1, key);
                try (ResultSet result = stmt.executeQuery()) {
                    if (result.next()) {
                        return true;
                    }
                }
            }
        } catch (SQLException sqle) {
            log.error("SELECT rufnummer FROM v_shortdial where shortdial={};", key);
            log.error("shortDialExists", sqle);
        }
        return false;
    }


    /**
     * Returns the text produced by the database function getfreeshortdial; when it yields no row
     * or fails, the fixed fallback '999' is returned, which callers cannot tell from a real
     * result.
     */
    public String getFreeShortDial() {
        String sql = "SELECT getfreeshortdial FROM getfreeshortdial()";
        try (Connection con = getConnection()) {
            try (PreparedStatement stmt = con.prepareStatement(sql);
                 ResultSet result = stmt.executeQuery()) {
                if (result.next()) {
                    return result.getString("getfreeshortdial");
                }
            }
        } catch (SQLException sqle) {
            log.error("SELECT getfreeshortdial FROM getfreeshortdial()");
            log.error("shortDialExists", sqle);
        }
        return "999";
    }

    /**
     * Collects the names of all the permissions of a specific accountId
     *
     * @param accountId account Id
     * @return Set of permission names
     */
    public Set<String> getPermissionNames(final int accountId) {
        // Ids below 1 throw IllegalArgumentException; names keep the insertion order of
        // getPermissions.
        validateAccountIDArgument(accountId, "getPermissionNames");

        final Set<String> permissions = new LinkedHashSet<>();
        for (Permission permission : getPermissions(accountId)) {
            permissions.add(permission.getName());
        }
        return permissions;
    }

    /**
     * Counts account2permission rows whose permission name equals this permission's name; 0 on any
     * error, including an empty result.
     */
    public int countSettedPermission(Permission permission) {
        String sql = "SELECT count(*) FROM account2permission ap JOIN permission p ON ap.permissionid = p.id WHERE p.permission = ?";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, permission.getName());
            try (ResultSet rs = stmt.executeQuery()) {
                rs.next();
                return rs.getInt(1);
            }
        } catch (SQLException sqle) {
            log.error("getPermissions", sqle);
        }
        return 0;
    }

    /**
     * Groups the assignment counts by permission name; names that Permission.getPermission does
     * not know are skipped. A database error gives an immutable empty map, success a mutable
     * HashMap.
     */
    public Map<Permission, Integer> getSettedPermission( ) {
        String sql = "select count(*) as count, p.permission FROM account2permission ap JOIN permission p ON ap.permissionid = p.id GROUP BY p.permission;";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            final Map<Permission, Integer> map = new HashMap<>();
            while (rs.next()) {
                final Permission permission = Permission.getPermission(rs.getString(2));
                if (permission == null) {
                    continue;
                }

                map.put(permission, rs.getInt(1));
            }
            return map;
        } catch (SQLException sqle) {
            log.error("getPermissions", sqle);
        }
        return Collections.emptyMap();
    }

    /**
     * Account ids ascending, without account 0; a database error gives an immutable empty list.
     */
    public List<Integer> getAccountsWithPermission(int permissionId) {
        try (final Connection con = getConnection()) {
            return getAccountsWithPermissionImpl(permissionId, con);
        } catch (SQLException e) {
            log.error(e, e);
        }
        return Collections.emptyList();
    }

    private List<Integer> getAccountsWithPermissionImpl(int permissionId, Connection con) throws SQLException {
        String sql = "SELECT accountid FROM account2permission WHERE " + "permissionid=? AND accountid <> 0 ORDER BY accountid";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, permissionId);
            ArrayList<Integer> ret = new ArrayList<>();
            try (ResultSet resultSet = ps.executeQuery()) {
                while (resultSet.next()) {
                    ret.add(resultSet.getInt(1));
                }
            }
            return ret;
        }
    }

    /**
     * Each ADMIN_USER account is mapped to a person id through the cache and then to a display
     * name; accounts without a person map to 0, for which getUserNameById returns null, so they
     * are skipped like blank names.
     */
    public List<String> getAdminNamesForLicenseAssignment() {
        List<String> userNames = new ArrayList<>();
        getAccountsWithPermission(Permission.ADMIN_USER.getPermissionid()).forEach(integer -> {
            int personId = getPersonidForAccountIdCached(integer);
            String userName = getUserNameById(personId);
            if (StringUtils.isNotBlank(userName)) {
                userNames.add(userName);
            }
        });

        return userNames;
    }

    /**
     * Collects all the permissions of a specific accountId
     *
     * @param accountId account Id
     * @return Set(Permission)
     */
    public Set<Permission> getPermissions(final int accountId) {
        // Reads the assignment rows through the persistor; ids without a Permission constant are
        // dropped. The set is new on every call, so callers may add to it without affecting stored
        // permissions, as getExtendedUserDataByIdImpl does.
        validateAccountIDArgument(accountId, "getPermissions");

        // Get permissionIds for specified accountId
        final List<Account2permission> cachedPermissions = account2permissionPersistor.getAccount2permissionByAccountId(accountId);

        final Set<Permission> permissions = new LinkedHashSet<>();
        for (Account2permission account2permission : cachedPermissions) {

            final Permission permission = Permission.getPermission(account2permission.getPermissionid());

            if (permission != null) {
                permissions.add(permission);
            }
        }
        return permissions;
    }

    /**
     * Gets the detailed description of all permissions.
     *
     * @return map permissionId -> permissionDescription
     */
    public Map<Integer, PermissionInfo> getPermissionDescriptions() {
        final String sql = "SELECT id, permission, description, parentid FROM permission";

        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {

            final Map<Integer, PermissionInfo> permissionInfoMap = new HashMap<>();
            while (rs.next()) {
                final int id = Integer.parseInt(rs.getString("id"));
                final int parentId = rs.getInt("parentid");
                final PermissionInfo permissionInfo = new PermissionInfo().id(id)
                        .permission(rs.getString("permission"))
                        .description(rs.getString("description"))
                        .parentId(parentId == 0 ? null : parentId);
                permissionInfoMap.put(id, permissionInfo);
            }

            return permissionInfoMap;
        } catch (SQLException sqle) {
            log.error("getPermissionDescriptions", sqle);
        }
        return Collections.emptyMap();
    }

    /**
     * Adds or removes a Permission for a specified Account
     *  @param accountId         The Account ID to which the permission is to be added/removed
     * @param permission        The Permission to add/remove
     * @param enablePermission <code>true</code> adds the permission, <code>false</code> removes the permission.
     * @return true if a permission was changed
     */
    public boolean savePermission(int accountId, Permission permission, boolean enablePermission) {
        // Wraps the single permission in a set and takes the multi-account path, so event
        // publishing and IFMC handling are the same.
        return savePermissions(accountId, Collections.singleton(permission), enablePermission);
    }

    /**
     *
     * @param accountId   The Account ID to which the permissions are to be set
     * @param permissions The Permissions to set
     * @param enablePermission  Boolean value to add or remove the permission
     * @return true if a permission was changed
     */
    public boolean savePermissions(int accountId, Set<Permission> permissions, boolean enablePermission){
        // One account maps to the whole set; HashSetValuedHashMap drops duplicate permissions.
        MultiValuedMap<Integer, Permission> accountToPermissionSet = new HashSetValuedHashMap<>();
        accountToPermissionSet.putAll(accountId, permissions);
        return savePermissions(accountToPermissionSet, enablePermission);
    }

    /**
     * Adds or removes Permissions for a specified Accounts
     *
     * @param accountsToPermissions  Multivalued Map with account IDs to Permissions
     * @param enablePermission  Boolean value to add or remove the permission
     * @return true if a permission was changed
     */
    public boolean savePermissions(MultiValuedMap<Integer, Permission> accountsToPermissions, final boolean enablePermission) {
        // Processes one account at a time: every permission is validated, the assignment rows are
        // saved or removed through the persistor, and the settings are remembered only when the
        // persistor reports a change. A single PermissionSettingChangedEvent covering all changed
        // accounts is published at the end, and the return value says whether anything changed.
        boolean permissionsChanged = false;
        MultiValuedMap<Integer, PermissionSetting> accounts2PermissionSettings = new HashSetValuedHashMap<>();
        for (Map.Entry<Integer, Collection<Permission>> account2Permissions : accountsToPermissions.asMap().entrySet()) {
            final int accountId = account2Permissions.getKey();
            final Collection<Permission> permissions = account2Permissions.getValue();

            // An invalid account id or a null permission throws IllegalArgumentException out of
            // the method, since validation sits outside the try.
            validateAccountIDArgument(accountId, "savePermission");

            final List<Account2permission> account2PermissionList = new ArrayList<>();
            final Set<PermissionSetting> permissionSettings = new HashSet<>();
            for (Permission permission : permissions) {
                validateArgumentForNonNull(permission, "savePermission");
                account2PermissionList.add(new Account2permission(accountId, permission.getPermissionid()));
                permissionSettings.add(new PermissionSetting(permission, enablePermission));
            }

            try {
                int changedValues;
                if (enablePermission) {
                    changedValues = account2permissionPersistor.saveAccount2permissions(account2PermissionList);
                } else {
                    changedValues = account2permissionPersistor.removeAccount2permissions(account2PermissionList);
                    // Removing IFMC from an account that actually lost it also deactivates that
                    // account's FMC phones.
                    if (changedValues > 0 && permissions.contains(Permission.IFMC)) {
                        // deactivate the users ifmc phones
                        disableUsersIfmcPhones(accountId);
                    }
                }


                if (changedValues > 0) {
                    accounts2PermissionSettings.putAll(accountId, permissionSettings);
                    permissionsChanged = true;
                }
            } catch (Exception e) {
                // An exception stops the loop: later accounts are not processed, but changes
                // already made are still published below.
                log.error("Could not set permission permissions for account {}", accountId, e);
                break;
            }
        }

        if (permissionsChanged) {
            eventService.publish(new PermissionSettingChangedEvent(accounts2PermissionSettings), log);
            return true;
        }
        return false;
    }

    /**
     * The phone handler is fetched through componentProvider at call time. Every FMC bean of the
     * account is set inactive and all are written back in one call; a failure there is only
     * logged, so the permission change stands.
     */
    private void disableUsersIfmcPhones(final int accountId) {
        SipAndPhonesHandler sap = componentProvider.fetch(SipAndPhonesHandler.class);
        List<FMCBean> fmcBeans = sap.getFMCBeansForAccount(accountId);
        for (FMCBean fmc : fmcBeans) {
            // deactivate all
            fmc.setActive(false);
        }
        try {
            sap.updateFMCBeansForAccount(accountId, fmcBeans, false);
        } catch (Exception e) {
            log.error("Unable to deactivate FMC Phones", e);
        }
    }

    /**
     * This method checks if the account, given through the login, has been granted a specific permission
     *
     * @param login      loginId of account
     * @param permission a Permission
     * @return a boolean. <code>true</code> on success.
     */
    public boolean checkPermission(String login, Permission permission) {
        // An unknown login resolves to -1, which the int overload rejects with
        // IllegalArgumentException.
        return checkPermission(getAccountId4Login(login), permission);
    }

    /**
     * This method checks if the account, given through the accountId, has been granted the permission to administrate the telephone system
     *
     * @param accountId account identification to check
     * @return a boolean. <code>true</code> if account has administrative rights
     */
    public boolean hasAdminPermission(int accountId) {
        // Swallows every exception, including the IllegalArgumentException for ids below 1, and
        // reports false.
        try {
            return checkPermission(accountId, Permission.ADMINISTRATION);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean hasQueueWidgetPermission(int accountId) {
        // Derived from the queues the group handler lists for the account, not from a stored
        // permission.
        return !groupHandler.getIQueuesForUser(accountId).isEmpty();
    }

    /**
     * This method checks if the account, given through the accountId, has been granted a specific permission
     *
     * @param accountId  accountId, must be larger than 0
     * @param permission a Permission
     * @return a boolean. <code>true</code> on success.
     * @throws IllegalArgumentException if the accountId is not larger than 0 or the permission object is null
     */
    public boolean checkPermission(int accountId, Permission permission) {
        // Both arguments are validated, then the persistor answers for the permission id.
        validateAccountIDArgument(accountId, "getPermission");
        validateArgumentForNonNull(permission, "getPermission");

        return account2permissionPersistor.containsPermission(accountId, permission.getPermissionid());
    }

    /**
     * Shared guard: ids below 1 are logged at debug level under the caller's tag and rejected with
     * IllegalArgumentException.
     */
    private void validateAccountIDArgument(int accountId, String message) {
        if (accountId < 1) {
            log.debug("{}: Called with illegal argument accountId={}", message, accountId);
            throw new IllegalArgumentException(accountId + " is not a legal account id!");
        }
    }

    private void validateArgumentForNonNull(Permission permission, String message) {
        if (permission == null) {
            log.debug("{}: Called with illegal argument permission=null", message);
            throw new IllegalArgumentException("Null is not a legal Argument!");
        }
    }

    /**
     * Falls back to defaultValue for a null id or when neither a person nor a group is found.
     */
    public String getNameForAccountIdOrDefault(Integer accountId, String defaultValue) {
        return getNameForAccountId(accountId).orElse(defaultValue);
    }

    /**
     * Looks up the name of the person or the description of the group of the given account.
     *
     * @param accountId the account id, may be <code>null</code>
     * @return the name, or an empty Optional if none was found
     */
    public Optional<String> getNameForAccountId(Integer accountId) {
        // A person counts as found when its account id is positive, because getPersonByAccountid
        // returns a Person with account id 0 on a miss; the name is getVorname() and getNachname()
        // joined by a space. Otherwise the group description is used.
        if (accountId != null) {
            final Person person = getPersonByAccountid(accountId);
            if (person.getAccountid() > 0) {
                return Optional.of(person.getVorname() + " " + person.getNachname());
            }
            final Group group = groupHandler.getGroupForAccount(accountId);
            if (group != null) {
                return Optional.of(group.getDescription());
            }
        }
        return Optional.empty();
    }

    /**
     * Up to 1000 ids, each accepted by NumberUtils.isCreatable, are looked up in one IN query with
     * one placeholder per id. Result keys are rebuilt with String.valueOf, so an input '007' comes
     * back under key '7'; an empty input set skips the query and returns an empty map, as does a
     * database error.
     */
    public Map<String, String> getPersonUuidsForPersonIds(final Set<String> personIds) {
        checkPersonIdsAreNumericAndMaxSizeIs1000(personIds);

        final Map<String, String> personIdToUuidMap = new HashMap<>();
        final List<Integer> nonBlankPersonIds = personIds.stream()
                .filter(StringUtils::isNotBlank)
                .map(Integer::parseInt)
                .toList();
        final String placeHolders = nonBlankPersonIds.stream().map(personId -> "?").collect(Collectors.joining(","));
        final String sql = "SELECT id AS personId, uuid FROM person WHERE id IN (" + placeHolders + ")";
        if (!nonBlankPersonIds.isEmpty()) {
            try (final Connection con = getConnection();
                 final PreparedStatement statement = con.prepareStatement(sql)) {
                for (int personIdIndex = 0; personIdIndex < nonBlankPersonIds.size(); personIdIndex++) {
                    statement.setInt(personIdIndex + 1, nonBlankPersonIds.get(personIdIndex));
                }

                statement.execute();

                try (ResultSet result = statement.getResultSet()) {
                    while (result.next()) {
                        String uuid = result.getString("uuid");
                        Integer personId = result.getInt("personId");
                        personIdToUuidMap.put(String.valueOf(personId), uuid);
                    }
                }
            } catch (SQLException e) {
                log.error("PersonAndAccountHandler.getPersonUuidsForPersonIds", e);
            }
        }

        return personIdToUuidMap;
    }

    /**
     * Same validation, placeholders and key rebuilding as getPersonUuidsForPersonIds; only persons
     * with a positive account id are mapped, through the inner join with account.
     */
    public Map<String, String> getUsersLoginIdForPersonIds(final Set<String> personIds) {
        checkPersonIdsAreNumericAndMaxSizeIs1000(personIds);

        final Map<String, String> personIdToLoginIdMap = new HashMap<>();
        final List<Integer> nonBlankPersonIds = personIds.stream()
                .filter(StringUtils::isNotBlank)
                .map(Integer::parseInt)
                .toList();

        final String placeHolders = nonBlankPersonIds.stream().map(personId -> "?").collect(Collectors.joining(","));
        final String sql = "SELECT p.id AS personId, a.login AS loginId FROM person p INNER JOIN account a ON p.accountid = a.id WHERE p.accountId > 0 AND p.id IN (" + placeHolders + ")";
        if (!nonBlankPersonIds.isEmpty()) {
            try (final Connection con = getConnection();
                 final PreparedStatement statement = con.prepareStatement(sql)) {
                for (int personIdIndex = 0; personIdIndex < nonBlankPersonIds.size(); personIdIndex++) {
                    statement.setInt(personIdIndex + 1, nonBlankPersonIds.get(personIdIndex));
                }

                statement.execute();

                try (ResultSet result = statement.getResultSet()) {
                    while (result.next()) {
                        String loginId = result.getString("loginId");
                        Integer personId = result.getInt("personId");

                        personIdToLoginIdMap.put(String.valueOf(personId), loginId);
                    }
                }
            } catch (SQLException e) {
                log.error("PersonAndAccountHandler.getUsersLoginIdForPersonIds", e);
            }
        }

        return personIdToLoginIdMap;
    }

    /**
     * The size is checked before any element; an element that isCreatable rejects, such as a blank
     * string or null, throws IllegalArgumentException.
     */
    private static void checkPersonIdsAreNumericAndMaxSizeIs1000(Set<String> personIds) {
        if (personIds.size() > 1000) {
            throw new IllegalArgumentException("max fetch size is 1000 but was: " + personIds.size());
        }
        for (String personId : personIds) {
            if (!NumberUtils.isCreatable(personId)) {
                throw new IllegalArgumentException("personId must be numeric but was '" + personId + "'");
            }
        }
    }

    /**
     * Sets a users active status.
     *
     * @param accountId the accounts ID
     * @param active active
     */
    public void setAccountActive(final int accountId, final boolean active) {
        // Stores 1 or 0 in the integer active column; no event is published and errors are only
        // logged.
        final String sql = "UPDATE account SET active=? WHERE id=?";
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, active ? 1 : 0);
            ps.setInt(2, accountId);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error(e, e);
        }
    }

    /**
     * return all admins that have an email address, with name, address and language
     *
     * @param onlyActiveAccounts if true, only active accounts will be returned
     * @return list of admins, empty if none or on error
     */
    public List<SimpleAdminInfoBean> getAdminNamesAndEmailAddresses(final boolean onlyActiveAccounts) {
        // Lists accounts with permission id 30 that have a non-empty data-default 4 value, with
        // their data-default 13 value; DISTINCT removes exact duplicates, but an account with
        // several such values still yields several beans.
        final List<SimpleAdminInfoBean> list = new ArrayList<>();

        String sql = "SELECT DISTINCT a2p.accountid, familyname, firstname, p1.value as email, account.active, p2.value as language " + "FROM  ((person INNER JOIN account ON person.accountid = account.id AND account.id > 0) " + "INNER JOIN account2permission AS a2p ON a2p.accountid = account.id  " + "AND a2p.permissionid = 30) " + "LEFT JOIN persondata AS p1 ON person.id = p1.personid AND p1.datadefaultid = 4 " + "LEFT JOIN persondata AS p2 ON person.id = p2.personid AND p2.datadefaultid = 13 " + "WHERE p1.value <> '' ";

        if (onlyActiveAccounts) {
            // The active column is compared with the literal '1'.
            sql += " AND account.active = '1' ";
        }

        try (Connection con = getConnection();
             PreparedStatement statement = con.prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {

            final Locale defaultLanguage = i18nFilter.getLocale();
            while (resultSet.next()) {
                // Blank languages fall back to i18nFilter's locale, whereas
                // getLocalizedAdminMailAddresses falls back to the 'lang' setup value.
                String userLanguageStr = StringUtils.trimToEmpty(resultSet.getString("language"));
                final Locale userLanguage;
                if (StringUtils.isBlank(userLanguageStr)) {
                    userLanguage = defaultLanguage;
                } else {
                    userLanguage = Locale.of(userLanguageStr);
                }
                list.add(new SimpleAdminInfoBean(resultSet.getInt("accountid"), resultSet.getString("firstname"), resultSet.getString("familyname"), resultSet.getString("email"), resultSet.getBoolean("active"), userLanguage));

            }
            return list;
        } catch (SQLException sqle) {
            log.error("getAdminNamesAndEmailAddresses", sqle);
        }

        return Collections.emptyList();
    }

    /**
     * This Method Provides all accountIds for a given AccountType
     *
     * @param type the AccountType
     * @return Set of all accountIds of the given type
     */
    public Set<Integer> getAccountIdsByAccountType(AccountType type) {
        // Any exception from the Impl is logged and turned into an empty set.
        try {
            return getAccountIdsByAccountTypeImpl(type);
        } catch (java.lang.Exception e) {
            log.error(e, e);
        }

        return new HashSet<Integer>(0);
    }

    /**
     * This method provides the ids of all active accounts of the given account type
     *
     * @param type the AccountType
     * @return set of active account ids
     */
    public Set<Integer> getActiveAccountIdsByAccountType(AccountType type) throws SQLException, RuntimeException {
        // Unlike the sibling above, SQLException propagates to the caller; a null type throws
        // NullPointerException at getDbId.
        String sql = "SELECT id FROM account WHERE active=1 and accounttypeid=?";
        Set<Integer> result = new HashSet<>();

        try (Connection con = getConnection();
             PreparedStatement pst = con.prepareStatement(sql)) {
            pst.setInt(1, type.getDbId());
            try (ResultSet rs = pst.executeQuery()) {
                while (rs.next()) {
                    result.add(rs.getInt(1));
                }
            }
        }
        return result;
    }

    /**
     * Returns a non-blank login or throws: IndexOutOfBoundsException when the ADMINISTRATION list
     * is empty, NullPointerException when the first admin's login is missing or blank.
     */
    @Nullable
    public String getLoginIdForFirstAdminAccount() throws NullPointerException {
        String loginId = null;

        Integer accountId = getAccountIdForFirstAdmin();
        if (accountId != null) {
            loginId = getLoginIdByAccountId(accountId);
        }

        if (StringUtils.isBlank(loginId)) {
            throw new NullPointerException("No first admin login id detected!");
        }

        return loginId;
    }

    /**
     * A null type selects the four kinds PERSON, GROUP, REMOTE_PERSON and REMOTE_GROUP; a given
     * type selects only that one. Errors propagate to the public wrapper.
     */
    private Set<Integer> getAccountIdsByAccountTypeImpl(AccountType type) throws SQLException {
        Set<Integer> ret = new HashSet<Integer>();
        String sql;
        if (type != null) {
            sql = "SELECT id FROM account WHERE accounttypeid=?";
        } else {
            sql = "SELECT id FROM account WHERE " + "(accounttypeid=? OR accounttypeid=? OR " + "accounttypeid=? OR accounttypeid=?)";
        }

        try (Connection con = getConnection();
             PreparedStatement pst = con.prepareStatement(sql)) {
            if (type != null) {
                pst.setInt(1, type.getDbId());
            } else {
                pst.setInt(1, AccountType.PERSON.getDbId());
                pst.setInt(2, AccountType.GROUP.getDbId());
                pst.setInt(3, AccountType.REMOTE_PERSON.getDbId());
                pst.setInt(4, AccountType.REMOTE_GROUP.getDbId());
            }

            try (ResultSet rs = pst.executeQuery()) {
                while (rs.next()) {
                    ret.add(rs.getInt(1));
                }
            }
        }

        return ret;
    }

    /**
     * @return the first account with admin rights
     */
    private Integer getAccountIdForFirstAdmin() {
        // The list is ordered by account id, so index 0 is the lowest id; an empty list, also
        // returned after a database error, makes get(0) throw IndexOutOfBoundsException.
        List<Integer> adminIds = getAccountsWithPermission(Permission.ADMINISTRATION.getPermissionid());
        //directly return first account Id or RuntimeException if none exists
        return adminIds.get(0);
    }

    /**
     * @param licenseType the license type
     * @return Number of available licenses. If less than 0 then we have exceeded the limit.
     */
    public int getAvailableLicensesCount(UserLicenseType licenseType) {
        // Negative when the quota is exceeded. Example: 10 full licenses and 12 PERSON accounts of
        // type USER, active or not, give -2.
        int usedLicenses = getAccountsCountWithoutRoot(licenseType.getType());
        int totalLicenses = getMaxLicensesCount(licenseType);

        return totalLicenses - usedLicenses;
    }

    /**
     * USERLIGHT uses the light quota; every other type, NONE included, uses the full-user quota.
     */
    private int getMaxLicensesCount(UserLicenseType licenseType) {
        if (licenseType == UserLicenseType.USERLIGHT) {
            // lite user license quota
            return licenseComponent.getMaxLightUsers();
        } else {
            // full user license quota
            return licenseComponent.getMaxFullUsers();
        }
    }

    /**
     * True when at least one license of the type is still free by the counts above.
     */
    public boolean hasAvailableLicense(UserLicenseType licenseType) {
        return getAvailableLicensesCount(licenseType) > 0;
    }

    /**
     * Checks the quota with this account counted once through the UNION; USER compares with the
     * full quota and any other type with the light one.
     */
    private boolean hasAvailableLicense(Connection con, int userId, UserLicenseType licenseType) throws SQLException {
        return hasAvailableLicense(con, Collections.singletonList(userId), null, licenseType, licenseType == UserLicenseType.USER ? licenseComponent.getMaxFullUsers() : licenseComponent.getMaxLightUsers());
    }

    /**
     * Counts active PERSON accounts, except id 0, that hold licenseType, minus the ids in
     * otherLicenseTypeList, plus the ids in licenseTypeList, and compares the count with
     * maxLicensesNumber using <=. UNION removes duplicates, so an id already holding the type
     * counts once, and the added ids are not filtered by active state or type.
     */
    private boolean hasAvailableLicense(Connection con, List<Integer> licenseTypeList, List<Integer> otherLicenseTypeList, UserLicenseType licenseType, int maxLicensesNumber) throws SQLException {
        String removeIdsChangingLicense = "";
        boolean isLicenseNotEmpty = otherLicenseTypeList != null && !otherLicenseTypeList.isEmpty();
        List<Integer> distinctOtherLicenseTypeList = List.of();
        // Distinct ids only; each becomes one placeholder inside 'AND a.id not in (...)', which
        // removes accounts moving to the other type from the count.
        if (isLicenseNotEmpty) {
            distinctOtherLicenseTypeList = otherLicenseTypeList.stream().distinct().toList();
            removeIdsChangingLicense = distinctOtherLicenseTypeList.stream()
                            .map(value -> "?")
                            .collect(Collectors.joining(",", "AND a.id not in (", ")"));
        }
        String addNewUsersWithSameTypeWithoutDuplicates = "";
        List<Integer> distinctLicenseTypeList = List.of();
        boolean isLicenseTypeNotEmpty = licenseTypeList != null && !licenseTypeList.isEmpty();
        // Each distinct id becomes a placeholder in an UNNEST(ARRAY[...]) list that is UNIONed
        // with the selected ids.
        if (isLicenseTypeNotEmpty) {
            distinctLicenseTypeList = licenseTypeList.stream().distinct().toList();
            addNewUsersWithSameTypeWithoutDuplicates = distinctLicenseTypeList.stream()
                            .map(value -> "?")
                            .collect(Collectors.joining(",", "UNION SELECT * FROM (SELECT UNNEST(ARRAY[", "])) as tempList"));
        }

        final String queryPattern = "SELECT COUNT(*) FROM (SELECT a.id FROM account a where a.id<>0 AND a.active=1 AND a.accounttypeid=" + AccountType.PERSON.getDbId() + " AND a.licensetype=? %s %s) as tempResult";

        // String.format only inserts placeholder text; all values are bound afterwards. Parameter
        // order follows the SQL: the license type, then the excluded ids, then the added ids.
        final String query = String.format(queryPattern, removeIdsChangingLicense, addNewUsersWithSameTypeWithoutDuplicates);

        try (PreparedStatement statement = con.prepareStatement(query)) {
            int parameterIndex = 1;
            statement.setString(parameterIndex++, licenseType.getType());
            if (isLicenseNotEmpty) {
                for (Integer id : distinctOtherLicenseTypeList) {
                    statement.setInt(parameterIndex++, id);
                }
            }

            if (isLicenseTypeNotEmpty) {
                for (Integer type : distinctLicenseTypeList) {
                    statement.setInt(parameterIndex++, type);
                }
            }

            try (ResultSet rs = statement.executeQuery()) {
                if (rs.next()) {
                    // Example from setUserLicenses: USER holders {3, 4, 5}, USER targets [1, 2],
                    // USERLIGHT targets [3], full quota 4. Excluding 3 leaves {4, 5}, the union
                    // adds 1 and 2, and 4 <= 4 passes.
                    return rs.getInt(1) <= maxLicensesNumber;
                }
            }
        } catch (SQLException e) {
            log.error(e, e);
            throw e;
        }

        return false;
    }

    /**
     * Sets a users license type.
     *
     * @param accountId   the accounts ID
     * @param licenseType license type
     */
    public void setUserLicense(int accountId, UserLicenseType licenseType) throws SQLException, UnavailableLicenseException {
        // Check and update run in one transaction. An UnavailableLicenseException is thrown before
        // anything is written and is not caught here; an SQLException is rolled back and rethrown.
        final String sql = "UPDATE account SET licenseType=? WHERE id=?";
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            try {
                if (!hasAvailableLicense(con, accountId, licenseType)) {
                    throw new UnavailableLicenseException("There are no available licenses!");
                }

                ps.setString(1, licenseType.getType());
                ps.setInt(2, accountId);
                ps.executeUpdate();
                con.commit();
            } catch (SQLException e) {
                log.error(e);
                rollback(con, e);
                throw e;
            }
        }
    }

    /**
     * Sets user licenses type in relation to how many free licenses are available.
     *
     * @param userLicensedUsers      list of users that should be licensed
     * @param userLightLicensedUsers list of users that should be light licensed
     * @param ignoreLicenseCount     if true, the licenses are set without checking the number of available licenses
     * @throws UnavailableLicenseException if there are not enough licenses available
     */
    public void setUserLicenses(List<Integer> userLicensedUsers, List<Integer> userLightLicensedUsers, boolean ignoreLicenseCount) throws SQLException, UnavailableLicenseException {
        // Nothing happens when both lists are null or empty. Otherwise both quotas are checked,
        // each with the other list's ids excluded from its count, unless ignoreLicenseCount is
        // set; both updates then commit together or roll back together.
        if ((null == userLicensedUsers || userLicensedUsers.isEmpty()) && (null == userLightLicensedUsers || userLightLicensedUsers.isEmpty())) {
            return;
        }

        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            try {
                if (!ignoreLicenseCount &&
                        (!hasAvailableLicense(con, userLicensedUsers, userLightLicensedUsers, UserLicenseType.USER, licenseComponent.getMaxFullUsers()) || !hasAvailableLicense(con, userLightLicensedUsers, userLicensedUsers, UserLicenseType.USERLIGHT, licenseComponent.getMaxLightUsers()))) {
                    throw new UnavailableLicenseException("There are no available licenses!");
                }

                setUserLicenses(con, userLicensedUsers, UserLicenseType.USER);
                setUserLicenses(con, userLightLicensedUsers, UserLicenseType.USERLIGHT);

                con.commit();
            } catch (java.sql.SQLException e) {
                rollback(con, e);
                throw e;
            }
        }
    }

    /**
     * Duplicates are removed before placeholders are built; index 1 holds the license type and the
     * users follow from index 2. Example: [4, 4, 7] gives 'IN (?,?)' bound with 4 and 7. Runs
     * inside the caller's transaction.
     */
    void setUserLicenses(Connection con, List<Integer> users, UserLicenseType licenseType) throws SQLException {
        if (null == users || users.isEmpty()) {
            return;
        }

        final List<Integer> uniqueUsers = users.stream().distinct().toList();

        final String placeHolders = uniqueUsers.stream().map(userId -> "?").collect(Collectors.joining(","));
        final String sql = "UPDATE account SET licensetype = ? WHERE id IN (" + placeHolders + ")";

        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            int parameterInxex = 1;
            stmt.setString(parameterInxex, licenseType.getType());
            for (Integer uniqueUser : uniqueUsers) {
                parameterInxex++;
                stmt.setInt(parameterInxex, uniqueUser);
            }
            stmt.executeUpdate();
        }
    }

    /**
     * retrieves a map with users that have full or light licenses
     *
     * @return a map, containing full license ids and light license ids
     * @throws SQLException on underlying SQL errors
     */
    public Map<UserLicenseType, List<Integer>> getLicenseTypeAssignment() throws SQLException {
        // Both reads share one READ COMMITTED transaction, committed before the map is built; the
        // map has exactly the keys USER and USERLIGHT and lists active PERSON accounts only.
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            try {
                List<Integer> lightLicenseUserIds = getLicenseTypeUserIds(con, UserLicenseType.USERLIGHT);
                List<Integer> fullLicenseUserIds = getLicenseTypeUserIds(con, UserLicenseType.USER);
                con.commit();
                Map<UserLicenseType, List<Integer>> licenseAssignment = new HashMap<>();
                licenseAssignment.put(UserLicenseType.USER, fullLicenseUserIds);
                licenseAssignment.put(UserLicenseType.USERLIGHT, lightLicenseUserIds);
                return licenseAssignment;

            } catch (SQLException e) {
                rollback(con, e);
                throw e;
            }
        }
    }

    /**
     * Active PERSON accounts except id 0 that hold the given type, in no specified order.
     */
    private List<Integer> getLicenseTypeUserIds(Connection con, UserLicenseType licenseType) throws SQLException {
        final String sql = "SELECT id FROM account WHERE id<>0 and active=1 and accounttypeid=" + AccountType.PERSON.getDbId() + " and licensetype = ?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, licenseType.getType());
            List<Integer> userIds = new ArrayList<>(0);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    userIds.add(rs.getInt("id"));
                }
            }
            return userIds;
        }
    }

    /**
     * Returns assigned license of given user
     *
     * @param accountId account ID of user
     * @return assigned license type, NONE if the account doesn't exist
     * @throws SQLException if assigned license type couldn't be read
     */
    public UserLicenseType getAssignedLicense(Integer accountId) throws SQLException {
        // Returns the type from the first row; NONE when the id is not a PERSON account. A null id
        // throws NullPointerException when unboxed for setInt; SQL errors are logged and rethrown.
        final String sql = "SELECT licensetype FROM account WHERE accounttypeid=" + AccountType.PERSON.getDbId() + " and id=?";
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, accountId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String licenseType = rs.getString("licenseType");
                    return UserLicenseType.get(licenseType);
                }
            }
        } catch (SQLException e) {
            log.error(e, e);
            throw e;
        }

        return UserLicenseType.NONE;
    }

    /**
     * Returns if user is active
     *
     * @param userId account ID of user
     *
     * @return true if the user is active
     * @throws SQLException
     */
    public boolean isActiveByAccountId(Integer userId) throws SQLException{
        // Same lookup pattern; only 1 counts as active, and a missing PERSON account gives false.
        final String sql = "SELECT active FROM account WHERE accounttypeid=" + AccountType.PERSON.getDbId() + " and id=?";
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int active = rs.getInt("active");
                    return active == 1;
                }
            }
        } catch (SQLException e) {
            log.error(e, e);
            throw e;
        }

        return false;
    }

    /**
     * generates a new push key and saves it for the given Account
     *
     * @param accountId the id of the account for which the keys should be generated
     */
    public void createNewPushKeys4AccountId(final int accountId) {
        // A NoSuchAlgorithmException while creating the key is logged and nothing is saved.
        try {
            String pushKey = EncryptionUtils.createNewPushKeyAsString();
            account2PushKeyPersistor.saveAccount2PushKey(Collections.singletonList(new Account2PushKey(accountId, pushKey)));
        } catch (NoSuchAlgorithmException e) {
            log.error("Could not create PushKeyPair for Account{}", accountId, e);
        }
    }

    /**
     * returns the keys for a given accountId if for non, creates and saves new Keys
     *
     * @param accountId the id of the account for which the keys should be generated
     */
    public Account2PushKey getPushKey(int accountId) {
        // When no key exists, one is created and stored, AccountService is told the login whose
        // key changed, and the key is read again; if creation failed the second read can still be
        // null.
        Account2PushKey pushKey = account2PushKeyPersistor.getAccount2PushKey4AccountId(accountId);
        if (pushKey == null) {
            createNewPushKeys4AccountId(accountId);
            // notifies the openfire AccountService about the new push key of that account
            componentProvider.fetch(AccountService.class).pushUpdated(getLoginIdByAccountId(accountId));
            pushKey = account2PushKeyPersistor.getAccount2PushKey4AccountId(accountId);
        }
        return pushKey;
    }

    /**
     * @param accountId the accountid for which the last known ad hash is requested
     * @return last known hash of ad user or empty optional in case there was no known hash yet or another error occurred
     */
    public Optional<String> getLastADHash(int accountId) {
        // A missing account, a blank stored value and a database error all give an empty Optional.
        String sql = "SELECT lastADHash FROM account WHERE id=?";
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, accountId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String lastAdHash = rs.getString("lastADHash");
                    if(!StringUtils.isBlank(lastAdHash)){
                        return Optional.of(lastAdHash);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("Could not fetch lastADHash", e);
        }
        return Optional.empty();
    }

    /**
     * @param accountId the accountid for which the hash is updated
     * @param lastADHash last known hash of ad user or empty for resetting
     */
    public void setLastADHash(int accountId, String lastADHash) {
        // The value is stored as given, so an empty string or null resets it, and getLastADHash
        // treats both as absent; errors are only logged.
        String sql = "UPDATE account SET lastADHash=? WHERE id=?";
        try (Connection con = getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, lastADHash);
            ps.setInt(2, accountId);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Could not update lastADHash", e);
        }
    }


}
