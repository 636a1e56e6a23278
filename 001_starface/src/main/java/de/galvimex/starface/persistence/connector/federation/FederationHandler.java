/*
 * Keeps the database side of a network of linked phone-system sites: one row per site, each backed
 * by a generated SIP peer line and number block; local proxy accounts that mirror the users and
 * groups a partner site exports, with their phone numbers and SIP dial strings; and, per site,
 * which local accounts may be exported. Public methods open a connection, turn off autocommit,
 * pass it to private helpers that take a Connection, and commit or hand it to rollback. Events to
 * the call handling are sent only after a commit. The local site UUID is cached in a field by the
 * startup path and is read by most permission and site methods, so they expect that startup to
 * have run.
 */
package de.galvimex.starface.persistence.connector.federation;

import de.starface.ch.processing.model.enums.NumberFormat;
import de.starface.core.asterisk.config.StarfaceSettingsCache;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.config.ConfigComponent;
import de.galvimex.starface.config.intercon.rights.PermissionBean;
import de.galvimex.starface.config.wire.forms.LineType;
import de.galvimex.starface.config.wire.forms.WireUnitBean;
import de.galvimex.starface.helpers.CallHandlingUtils;
import de.galvimex.starface.helpers.network.NetworkConfigurationComponent;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL;
import de.galvimex.starface.persistence.connector.CATConnectorPGSQL.DataDefault;
import de.galvimex.starface.persistence.connector.DatabaseHandlerAbstract;
import de.galvimex.starface.persistence.connector.GroupHandler;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler;
import de.galvimex.starface.persistence.connector.PersonAndAccountHandler.AccountType;
import de.galvimex.starface.persistence.connector.RoutingHandler;
import de.galvimex.starface.persistence.connector.WireConfig;
import de.galvimex.starface.persistence.connector.WireSettingsHandler;
import de.galvimex.starface.persistence.connector.WireSettingsHandler.ProviderType;
import de.galvimex.starface.persistence.connector.changescontainer.FederationUpdateDBChangesContainer;
import de.galvimex.starface.persistence.databean.config.line.SipProviderBean;
import de.galvimex.starface.persistence.databean.config.routing.LcrRuleBean;
import de.galvimex.starface.persistence.databean.core.Account;
import de.galvimex.starface.persistence.databean.core.ExtendedGroup;
import de.galvimex.starface.persistence.databean.core.ExternalPhoneNumber;
import de.galvimex.starface.persistence.databean.core.Group;
import de.galvimex.starface.persistence.databean.core.NumberBlockBean;
import de.galvimex.starface.persistence.databean.core.NumberBlockBean.NumberblockType;
import de.galvimex.starface.persistence.databean.core.Person;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Inherits getConnection, rollback(con, e) and eventService, which this class uses but does not
 * declare.
 */
public class FederationHandler extends DatabaseHandlerAbstract {

    /**
     * The collaborators below are never assigned in this class, so each must already be set when
     * any method here runs; the permission code relies mostly on the configuration component and
     * the account and group handlers.
     */
    @ComponentField
    StarfaceSettingsCache starfaceSettingsImpl;
    @ComponentField
    ConfigComponent configComponent;
    @ComponentField
    CATConnectorPGSQL catConnectorPGSQL;
    @ComponentField
    PersonAndAccountHandler personAndAccountHandler;
    @ComponentField
    GroupHandler groupHandler;
    @ComponentField
    RoutingHandler routingHandler;
    @ComponentField
    WireSettingsHandler wireSettingsHandler;
    @ComponentField
    NetworkConfigurationComponent networkConf;

    private final Logger log = LogManager.getLogger(FederationHandler.class);
    /**
     * UUID of this installation's own site, set by initDefaults and
     * updateLocalSiteInternalAndExternalNumbers from the setup key "federation.node.uuid"; it
     * stays null until one of them has run.
     */
    private String localUuid;

    /**
     * Rewrites the permission rows of the local site and of each partner site that already has its
     * own settings, storing the fully resolved values. Each site's whole set is rewritten, so an
     * account that has no row yet ends up with one holding its fallback value.
     */
    public void accountUpdated(int accountId) {
        String localUuid = getLocalUUID();
        // Resolving first and then writing back turns fallback values into stored rows; writing
        // the map returned here replaces all rows of the local site.
        Map<Integer, Set<SiteAccountPermission>> perms = getPermissions4Site(localUuid);
        // update local site...
        setPermissions4Site(localUuid, perms);
        // update remote nodes...
        for (Site site : getAllNonLocalSites()) {
            // Sites without any row or default-permission entry are skipped, so they keep
            // inheriting the local values instead of getting a frozen copy.
            if (hasNonDefaultPermissions(site.getUuid())) {
                perms = getPermissions4Site(site.getUuid());
                setPermissions4Site(site.getUuid(), perms);
            }
        }
    }

    /**
     * Returns the entries of the new map whose set is absent from or unequal to the old map's set.
     * Keys only in the old map are not reported, so removals do not show up. Example: old {1:[A]},
     * new {1:[A], 2:[B]} gives {2:[B]}.
     */
    public static Map<Integer, Set<SiteAccountPermission>> computeChanges(Map<Integer, Set<SiteAccountPermission>> oldPermissions, Map<Integer, Set<SiteAccountPermission>> newPermissions) {
        // permissions changes
        if (newPermissions == null) {
            newPermissions = Collections.emptyMap();
        }
        Map<Integer, Set<SiteAccountPermission>> changed = new HashMap<Integer, Set<SiteAccountPermission>>();
        // With no old map every new entry counts as changed; a null new map has already been
        // replaced by an empty one, so the result is then empty.
        if (oldPermissions == null) {
            changed.putAll(newPermissions);
            return changed;
        }
        for (Entry<Integer, Set<SiteAccountPermission>> entry : newPermissions.entrySet()) {
            Set<SiteAccountPermission> oldPerms = oldPermissions.get(entry.getKey());
            Set<SiteAccountPermission> newPerms = entry.getValue();
            // Set equality decides: {A,B} and {B,A} count as unchanged, while a set that gained or
            // lost one permission counts as changed.
            if (oldPerms == null || !oldPerms.equals(newPerms)) {
                // permission changed
                changed.put(entry.getKey(), entry.getValue());
            }
        }
        return changed;
    }

    /**
     * Clears the configured federation server address back to "default" only when it equals the
     * given IP; a different stored address is left alone.
     */
    public void resetFederationIP(String ip) {
        if (StringUtils.equals(ip, configComponent.getConfiguration().getProperty("federation.serverAddress"))) {
            // reset Property
            configComponent.getConfiguration().setProperty("federation.serverAddress", "default");
        }
    }

    /**
     * Stores the permissions a partner site grants for its accounts on the matching proxy rows,
     * keyed by the partner's account id, in one transaction.
     */
    public void setPermissions4RemoteAccount(String siteUuid, Map<Integer, Set<SiteAccountPermission>> permissions) {
        String sql = "UPDATE remote_account SET permissions=? WHERE siteuuid=? AND remoteid=?";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql);) {
            try {
                // Autocommit is off so the permission updates and the group and conference
                // removals done for hidden accounts commit or roll back together.
                con.setAutoCommit(false);
                for (Entry<Integer, Set<SiteAccountPermission>> entry : permissions.entrySet()) {
                    ps.setString(1, SiteAccountPermission.toString(entry.getValue()));
                    ps.setString(2, siteUuid);
                    ps.setInt(3, entry.getKey());
                    ps.executeUpdate();
                    // An account whose new set lacks Export is pulled out of local groups and
                    // conferences on the same connection, so those removals are part of this
                    // transaction.
                    if (!entry.getValue().contains(SiteAccountPermission.Export)) {
                        makeRemoteAccountInvisible(siteUuid, Collections.singletonList(entry.getKey()), con);
                    }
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
     * Online state is a boolean setup value that reads as false until set.
     */
    public boolean isSiteOnline() {
        return configComponent.getSetupValueAsBoolean("federation.online", false);
    }

    public void setSiteOnline(boolean online) {
        configComponent.setSetupValueAsBoolean("federation.online", online);
    }

    /**
     * Resolves the host of every partner site; a host that cannot be resolved is left out, so the
     * list can be shorter than the site list.
     */
    public List<InetAddress> getKnownSiteAddresses() {
        ArrayList<InetAddress> ret = new ArrayList<InetAddress>();
        for (Site site : getAllNonLocalSites()) {
            try {
                InetAddress address = InetAddress.getByName(site.getHost());
                ret.add(address);
            } catch (UnknownHostException e) {
                // ignore
            }
        }
        return ret;
    }

    /**
     * Removes the local proxies of the given partner account ids from the logical groups and
     * conferences they belong to, then asks each affected group to reload its settings. The ids
     * are the partner's own ids, matched through remote_account.remoteid.
     */
    private void makeRemoteAccountInvisible(String siteUuid, Collection<Integer> accountIds, Connection con) throws SQLException {
        Set<Integer> allGroupsForUpdate = new HashSet<Integer>();

        // Map(LOGICAL_GROUP_ID, List(ACCOUNT_IDS))
        Map<Integer, List<Integer>> groupId2accountIds = new HashMap<>();
        // Fetch the logical group and the group of every proxy account
        String sql = "SELECT DISTINCT lg.id as logicalgroupid, a2p.accountid, a2p.parentid as groupid FROM account2parent a2p "
                + "JOIN logicalgroup lg ON a2p.parentid=lg.accountid "
                + "WHERE a2p.accountid IN (SELECT accountid FROM remote_account WHERE siteuuid=? AND remoteid=?)";
        // One query per partner id, reusing the statement; a partner id with no proxy row simply
        // yields no rows.
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            // Iterate over all remote accounts
            for (Integer id : accountIds) {
                ps.setString(1, siteUuid);
                ps.setInt(2, id);
                try (ResultSet rs = ps.executeQuery()) {
                    // Two structures are filled per row: logical group id to proxy account ids for
                    // the membership change, and the parent group account id for the later update
                    // events.
                    while (rs.next()) {
                        // local proxy account id of the remote account
                        Integer foundAccountId = rs.getInt("accountid");
                        // local logical group id of remote account
                        Integer foundLogicalGroupId = rs.getInt("logicalgroupid");
                        if (!groupId2accountIds.containsKey(foundLogicalGroupId)) {
                            groupId2accountIds.put(foundLogicalGroupId, new ArrayList<Integer>());
                        }
                        // Add remote account id to local logical group
                        groupId2accountIds.get(foundLogicalGroupId).add(foundAccountId);
                        // Add local group
                        allGroupsForUpdate.add(rs.getInt("groupid"));
                    }
                }
            }
        }
        // For each logical group the proxies are passed as the third list, with the other two
        // lists empty, so only these memberships are touched.
        for (Integer groupId : groupId2accountIds.keySet()) {
            // Remove remote account assignment from the group
            groupHandler.changeMemberAssignmentsForGroup(groupId, new ArrayList<Integer>(), groupId2accountIds.get(groupId), new ArrayList<>());
        }

        // remove account from conferences
        sql = "DELETE FROM conference_participant WHERE accountid IN (SELECT accountid FROM remote_account WHERE siteuuid=? AND remoteid=?)";
        // Deletes conference participation by the same partner-id lookup, for each id given.
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (Integer id : accountIds) {
                ps.setString(1, siteUuid);
                ps.setInt(2, id);
                ps.executeUpdate();
            }
        }
        // invoke update event for every group
        for (Integer groupId : allGroupsForUpdate) {
            // The events go out while the caller's transaction is still open; the caller commits
            // afterwards.
            CallHandlingUtils.updateGroupSettings(eventService, groupId);
        }
    }


    /**
     * Builds the exportable view of a local person: names, email, account type REMOTE_PERSON, and
     * the internal and external numbers as comma-joined strings.
     */
    private RemoteAccount createRemoteAccountObject(Person p) {
        if (p == null) {
            return null;
        }
        RemoteAccount rp = new RemoteAccount();
        rp.setAccountId((int) p.getAccountid());
        rp.setFamilyName(p.getFamilyname());
        rp.setFirstName(p.getFirstname());
        rp.setEmail(p.getEmailFromPersonData());
        rp.setType(AccountType.REMOTE_PERSON);
        List<PhoneNumberBean> intNumbers = catConnectorPGSQL.getIntNumberList4AccountId((int) p.getAccountid(), false);
        int prim = catConnectorPGSQL.getPrimaryInternPhoneNumberId4Account((int) p.getAccountid());
        // Moves the primary internal number to the front of the list before joining. Example:
        // numbers 11, 12, 13 with 12 primary give "12,11,13"; if no number has the primary id the
        // order stays as returned.
        Iterator<PhoneNumberBean> iter = intNumbers.iterator();
        while (iter.hasNext()) {
            PhoneNumberBean b = iter.next();
            if (b.getId() == prim) {
                iter.remove();
                intNumbers.add(0, b);
                break;
            }
        }
        rp.setInternalNumber(concateNumbers2(intNumbers));
        Collection<ExternalPhoneNumber> exNumbers = catConnectorPGSQL.getExternalPhoneNumbersForAccountId((int) p.getAccountid());
        rp.setExternalNumber(concateNumbers(exNumbers));
        return rp;
    }

    /**
     * Joins the plain phone numbers with commas, with no separator for an empty list.
     */
    private String concateNumbers2(Collection<PhoneNumberBean> numbers) {
        return numbers.stream().map(PhoneNumberBeanLite::getPhoneNumber)
                .collect(Collectors.joining(","));
    }

    /**
     * Joins external numbers with their exit-code prefix. A null prefixed value adds nothing, but
     * a comma is added only once the builder is non-empty, so [null, B] gives "B" while [A, null,
     * B] gives "A,,B".
     */
    private String concateNumbers(Collection<ExternalPhoneNumber> numbers) {
        StringBuilder sb = new StringBuilder();
        for (ExternalPhoneNumber n : numbers) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            String phoneNumberWithExitCodePrefix = n.getPhoneNumberWithExitCodePrefix();
            if (phoneNumberWithExitCodePrefix != null) {
                sb.append(phoneNumberWithExitCodePrefix);
            }
        }
        return sb.toString();
    }

    /*
     * Warning: the permissions for remote accounts are NOT set in the returned object!
     * Used to get all accounts that can be exported to a remote site.
     */
    public RemoteAccount createRemoteAccountObject(int localAccountId) {
        // Ids below 1 are rejected before any lookup, returning null.
        if (localAccountId < 1) {
            return null;
        }
        AccountType type = getType4Account(localAccountId);
        if (type == null) {
            return null;
        }
        RemoteAccount ret = null;
        // Only PERSON and GROUP produce an object; any other account type returns null.
        switch (type) {
        case PERSON:
            ret = createRemoteAccountObject(personAndAccountHandler.getPersonForAccountById(localAccountId));
            break;
        // The group of the account is looked up first and then reloaded by its group id, since the
        // remote view is built from the fuller group object.
        case GROUP:
            Group gr = groupHandler.getGroupForAccount(localAccountId);
            if (gr != null) {
                ret = createRemoteAccountObject(groupHandler.getGroupById(gr.getId()));
            }
            break;
        }
        return ret;
    }

    /**
     * Lists every local person and group with the permissions resolved for the given site, keyed
     * by local account id; accounts whose remote object cannot be built are left out.
     */
    public Map<Integer, RemoteAccount> getVisibleAccounts4RemoteSite(String siteUuid) {
        Map<Integer, RemoteAccount> ret = new HashMap<Integer, RemoteAccount>();
        for (Entry<Integer, Set<SiteAccountPermission>> entry : getPermissions4Site(siteUuid).entrySet()) {
            RemoteAccount ra = createRemoteAccountObject(entry.getKey());
            if (ra != null) {
                ra.setPermissions(entry.getValue());
                ret.put(entry.getKey(), ra);
            }
        }
        return ret;
    }

    private AccountType getType4Account(int accountId) {
        return personAndAccountHandler.getAccountTypeByAccountId(accountId);
    }

    /**
     * Groups are exported with an empty email, their description as family name and no first name;
     * numbers are ordered and joined as for persons.
     */
    private RemoteAccount createRemoteAccountObject(ExtendedGroup group) {
        if (group == null) {
            return null;
        }
        RemoteAccount ret = new RemoteAccount();
        ret.setAccountId(group.getAccountId());
        ret.setEmail("");
        ret.setFamilyName(group.getDescription());
        ret.setType(AccountType.REMOTE_GROUP);
        List<PhoneNumberBean> intNumbers = catConnectorPGSQL.getIntNumberList4AccountId(group.getAccountId(), false);
        int prim = catConnectorPGSQL.getPrimaryInternPhoneNumberId4Account(group.getAccountId());
        Iterator<PhoneNumberBean> iter = intNumbers.iterator();
        while (iter.hasNext()) {
            PhoneNumberBean b = iter.next();
            if (b.getId() == prim) {
                iter.remove();
                intNumbers.add(0, b);
                break;
            }
        }
        ret.setInternalNumber(concateNumbers2(intNumbers));
        Collection<ExternalPhoneNumber> exNumbers = catConnectorPGSQL.getExternalPhoneNumbersForAccountId(group.getAccountId());
        ret.setExternalNumber(concateNumbers(exNumbers));
        return ret;
    }

    /**
     * Returns the stored set for one site and account, or null when no row exists, which callers
     * take as "use the next fallback".
     */
    private Set<SiteAccountPermission> getPermissionsImpl(String siteUuid, int accountId, Connection con) throws SQLException {
        String sql = "SELECT permissions FROM site_account_permission WHERE siteuuid=? AND accountid=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, siteUuid);
            ps.setInt(2, accountId);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return null;
            }
            return SiteAccountPermission.parse(rs.getString(1));
        }
    }

    /**
     * Replaces all stored permissions of a site in one transaction; on failure the old rows stay.
     */
    public void setPermissions4Site(String siteUuid, Map<Integer, Set<SiteAccountPermission>> permissions) {
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                setPermissions4SiteImpl(siteUuid, permissions, con);
                con.commit();
            } catch (Exception e) {
                rollback(con, e);
            }
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Delete first, then insert every map entry, so accounts missing from the map lose their row
     * and fall back to defaults on the next read.
     */
    private void setPermissions4SiteImpl(String siteUuid, Map<Integer, Set<SiteAccountPermission>> permissions, Connection con) throws SQLException {
        String sql = "DELETE FROM site_account_permission WHERE siteuuid=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, siteUuid);
            ps.executeUpdate();
        }
        sql = "INSERT INTO site_account_permission (siteuuid,accountid,permissions) VALUES(?,?,?)";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (Entry<Integer, Set<SiteAccountPermission>> entry : permissions.entrySet()) {
                ps.setString(1, siteUuid);
                ps.setInt(2, entry.getKey());
                ps.setString(3, SiteAccountPermission.toString(entry.getValue()));
                ps.executeUpdate();
            }
        }
    }

    /**
     * Merges the person map and the group map; a key present in both would keep the group's value,
     * as it is added last.
     */
    public Map<Integer, Set<SiteAccountPermission>> getPermissions4Site(String siteUuid) {
        Map<Integer, Set<SiteAccountPermission>> ret = getPermissions4Site2(siteUuid, AccountType.PERSON);
        ret.putAll(getPermissions4Site2(siteUuid, AccountType.GROUP));
        return ret;
    }

    /**
     * Resolves the permission set of every local account of one type for a site. The order per
     * account is: the site's stored row, the site's default for new accounts of that type, the
     * local site's resolved value, and finally SiteAccountPermission.defaultSet(). The result
     * contains every local account of the type.
     */
    public Map<Integer, Set<SiteAccountPermission>> getPermissions4Site2(String siteUuid, AccountType type) {
        assert type != null;
        Map<Integer, Set<SiteAccountPermission>> ret;
        // For a partner site the map starts as the fully resolved local map, filled by a recursive
        // call on the local UUID, which takes this branch and recurses no further.
        if (StringUtils.equals(getLocalUUID(), siteUuid)) {
            ret = new HashMap<Integer, Set<SiteAccountPermission>>();
        } else {
            ret = getPermissions4Site2(getLocalUUID(), type); // use local permissions as default
        }
        List<Account> localAccounts = personAndAccountHandler.getLocalAccounts(type);
        try (Connection con = getConnection()) {
            for (Account account : localAccounts) {
                Set<SiteAccountPermission> perms = getPermissionsImpl(siteUuid, account.getId(), con);
                if (perms == null) {
                    // Example for a partner site: local account 5 with local row {Export}, no row
                    // and no default for the partner, so the lookup below yields {Export}.
                    perms = getDefaultPermissions4NewAccount(siteUuid, type); // default value for new account
                }
                if (perms == null) {
                    // For the local site the map holds only accounts already handled, never the
                    // current one, so this step yields null there and the final default applies.
                    perms = ret.get(account.getId()); // local global permissions
                }
                if (perms == null) {
                    perms = SiteAccountPermission.defaultSet(); // final default
                }
                ret.put(account.getId(), perms);
            }
            return ret;
        } catch (Exception e) {
            log.error("", e);
        }
        // Any failure, including one in the account loop, returns an empty map rather than partial
        // results.
        return new HashMap<Integer, Set<SiteAccountPermission>>(0);
    }

    /**
     * Turns the resolved permissions into beans with display names, one per local account of the
     * given type; a missing person or group leaves the name unset, and any other account type
     * returns an empty list.
     */
    public List<PermissionBean> getPermissions4Site(String siteUuid, AccountType accountType) {
        List<PermissionBean> ret = new ArrayList<PermissionBean>();
        Map<Integer, Set<SiteAccountPermission>> permissions = getPermissions4Site2(siteUuid, accountType);
        try (Connection con = getConnection()) {
            // Persons are named through the person record, groups through the group description,
            // both read on the same connection.
            if (accountType == AccountType.PERSON) {
                for (Entry<Integer, Set<SiteAccountPermission>> entry : permissions.entrySet()) {
                    Person person = personAndAccountHandler.getPersonByAccountid(entry.getKey(), con);
                    PermissionBean b = new PermissionBean();
                    if (person != null) {
                        b.setName(person.getName());
                    }
                    b.setAccountType(accountType);
                    b.setAccountid(entry.getKey());
                    b.setPermissionsSet(entry.getValue());
                    ret.add(b);
                }
            } else if (accountType == AccountType.GROUP) {
                for (Entry<Integer, Set<SiteAccountPermission>> entry : permissions.entrySet()) {
                    Group group = groupHandler.getGroupForAccount(entry.getKey(), con);
                    PermissionBean b = new PermissionBean();
                    if (group != null) {
                        b.setName(group.getDescription());
                    }
                    b.setAccountType(accountType);
                    b.setAccountid(entry.getKey());
                    b.setPermissionsSet(entry.getValue());
                    ret.add(b);
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return ret;
    }

    /**
     * True when the site has at least one permission row or either default-permission setup entry;
     * a database error skips the row check and falls back to the setup entries alone.
     */
    public boolean hasNonDefaultPermissions(String uuid) {
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement("SELECT EXISTS (SELECT siteuuid FROM site_account_permission WHERE siteuuid=?)");) {
            ps.setString(1, uuid);
            ResultSet rs = ps.executeQuery();
            rs.next();
            if (rs.getBoolean(1)) { return true; }
        } catch (Exception e) {
            log.error("", e);
        }
        // Either default entry being present counts, because it changes how accounts without rows
        // are resolved for that site.
        return getDefaultPermissions4NewGroups(uuid) != null || getDefaultPermissions4NewUsers(uuid) != null;
    }

    /**
     * Resolved permissions of every partner site keyed by site UUID; the local site is not
     * included.
     */
    public Map<String, Map<Integer, Set<SiteAccountPermission>>> getPermissions() {
        Map<String, Map<Integer, Set<SiteAccountPermission>>> ret = new HashMap<String, Map<Integer, Set<SiteAccountPermission>>>();
        for (Site site : getAllNonLocalSites()) {
            ret.put(site.getUuid(), getPermissions4Site(site.getUuid()));
        }
        return ret;
    }

    /**
     * The local site's rows act as the defaults from which partner sites inherit.
     */
    public List<PermissionBean> getDefaultPermissions2(AccountType accountType) {
        // default permissions saved for local site
        return getPermissions4Site(getLocalUUID(), accountType);
    }

    /**
     * Replaces the local site's rows, which changes the inherited value of every partner account
     * without its own row.
     */
    public void setDefaultPermissions(Map<Integer, Set<SiteAccountPermission>> permissions) {
        setPermissions4Site(getLocalUUID(), permissions);
    }

    /**
     * Local default for new persons, or defaultSet() when no setup entry exists; the three public
     * getters here never return null.
     */
    public Set<SiteAccountPermission> getDefaultPermissions4NewUsers() {
        Set<SiteAccountPermission> ret = getDefaultPermissions4NewUsers(getLocalUUID());
        if (ret == null) {
            ret = SiteAccountPermission.defaultSet();
        }
        return ret;
    }

    public Set<SiteAccountPermission> getDefaultPermissions4NewGroups() {
        Set<SiteAccountPermission> ret = getDefaultPermissions4NewGroups(getLocalUUID());
        if (ret == null) {
            ret = SiteAccountPermission.defaultSet();
        }
        return ret;
    }

    public Set<SiteAccountPermission> getDefaultPermissions4NewAccount(AccountType type) {
        Set<SiteAccountPermission> ret = getDefaultPermissions4NewAccount(getLocalUUID(), type);
        if (ret == null) {
            ret = SiteAccountPermission.defaultSet();
        }
        return ret;
    }

    /**
     * Returns null for a null or other account type, and also when no setup entry exists for that
     * site, which lets getPermissions4Site2 move to its next fallback.
     */
    public Set<SiteAccountPermission> getDefaultPermissions4NewAccount(String siteUuid, AccountType type) {
        if (type != null) {
            switch (type) {
            case PERSON:
                return getDefaultPermissions4NewUsers(siteUuid);
            case GROUP:
                return getDefaultPermissions4NewGroups(siteUuid);
            }
        }
        return null;
    }

    /**
     * Reads the setup key built from "federation.defaultPermissions.group." and the site UUID;
     * setDefaultPermissions4NewUsers writes the same key, so the two form a pair.
     */
    private Set<SiteAccountPermission> getDefaultPermissions4NewUsers(String siteUuid) {
        String perms = configComponent.getSetupValueForKey("federation.defaultPermissions.group." + siteUuid, null);
        if (perms == null) { return null; }
        return SiteAccountPermission.parse(perms);
    }

    /**
     * Reads the key built from "federation.defaultPermissions.user." and the site UUID, the same
     * key setDefaultPermissions4NewGroups writes.
     */
    public Set<SiteAccountPermission> getDefaultPermissions4NewGroups(String siteUuid) {
        String perms = configComponent.getSetupValueForKey("federation.defaultPermissions.user." + siteUuid, null);
        if (perms == null) { return null; }
        return SiteAccountPermission.parse(perms);
    }


    /**
     * A null set is stored as a null entry, which makes the getter return null again.
     */
    public void setDefaultPermissions4NewUsers(String siteUuid, Set<SiteAccountPermission> permissions) {
        String perms = permissions != null ? SiteAccountPermission.toString(permissions) : null;
        configComponent.putSetupEntry("federation.defaultPermissions.group." + siteUuid, perms);
    }

    /**
     * Same null handling as the other setter, on the key this pair shares.
     */
    public void setDefaultPermissions4NewGroups(String siteUuid, Set<SiteAccountPermission> permissions) {
        String perms = permissions != null ? SiteAccountPermission.toString(permissions) : null;
        configComponent.putSetupEntry("federation.defaultPermissions.user." + siteUuid, perms);
    }

    /**
     * True when any site row uses the given line id; errors report false.
     */
    public boolean isFederatedLine(int lineconfigId) {
        String sql = "SELECT uuid FROM site WHERE lineconfigid=?";
        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql);) {
            stmt.setInt(1, lineconfigId);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next();
            }
        } catch (Exception e) {
            log.error("", e);
            return false;
        }
    }

    /**
     * Returns the line id of the site with that UUID, or -1 when the site is unknown or the query
     * fails.
     */
    public int isFederatedLine(String siteUUID) {
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement("SELECT lineconfigid FROM site WHERE uuid=?");) {
            ps.setString(1, siteUUID);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return -1;
    }

    /**
     * Lists every proxy account with the partner's data as last stored locally. Because of the
     * inner join on person, proxies without a person row are left out; the left join keeps proxies
     * without the selected persondata entry, whose email is then null.
     */
    public Collection<ProxyAccount> getAllProxyAccounts() {
        LinkedList<ProxyAccount> ret = new LinkedList<ProxyAccount>();
        String sql = "SELECT a.accounttypeid,ra.accountid,ra.remoteid,ra.siteuuid,ra.internalnumber,ra.externalnumber,ra.permissions,p.familyname,p.firstname,pd.value AS email,s.prefix "
                + " FROM remote_account ra "
                + "JOIN account AS a ON ra.accountid=a.id "
                + "JOIN site AS s ON ra.siteuuid=s.uuid "
                + "JOIN person AS p ON ra.accountid=p.accountid "
                + " LEFT JOIN persondata AS pd ON p.id=pd.personid AND pd.datadefaultid=4";

        // Any failure ends the loop and returns the proxies read so far.
        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery();) {
            while (rs.next()) {
                RemoteAccount ra = new RemoteAccount();
                ra.setAccountId(rs.getInt("remoteid"));
                ra.setType(AccountType.getByDbId(rs.getInt("accounttypeid")));
                ra.setPermissions(rs.getString("permissions"));
                ra.setInternalNumber(rs.getString("internalnumber"));
                ra.setExternalNumber(rs.getString("externalnumber"));
                ra.setEmail(rs.getString("email"));
                ra.setFamilyName(rs.getString("familyname"));
                ra.setFirstName(rs.getString("firstname"));
                // The proxy pairs the local account id with a RemoteAccount carrying the partner's
                // id, plus the site UUID and the site's dial prefix.
                ProxyAccount acc = new ProxyAccount(rs.getInt("accountid"), ra, rs.getString("siteuuid"), rs.getString("prefix"));
                ret.add(acc);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return ret;
    }

    /**
     * Empty string when no prefix has been configured.
     */
    public String getLocalPrefix() {
        return configComponent.getSetupValueForKey("federation.node.prefix", "");
    }

    /**
     * The prefix is kept both in setup and on the local site row, since site prefixes are read
     * from the site table elsewhere.
     */
    public void setLocalPrefix(String prefix) {
        configComponent.putSetupEntry("federation.node.prefix", prefix);
        setPrefix4Site(getLocalUUID(), prefix);
    }

    /**
     * Returns the trimmed prefix, or an empty string for an unknown site or an error.
     */
    public String getPrefix4Site(String uuid) {
        try (Connection con = getConnection();) {
            return getPrefix4SiteImpl(uuid, con);
        } catch (Exception e) {
            log.error("", e);
        }
        return "";
    }

    private String getPrefix4SiteImpl(String uuid, Connection con) throws SQLException {
        String sql = "SELECT prefix FROM site WHERE uuid=?";
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setString(1, uuid);
            ResultSet rs = ps.executeQuery();
            String ret = "";
            if (rs.next()) {
                ret = StringUtils.trimToEmpty(rs.getString(1));
            }
            return ret;
        }
    }

    /**
     * Trims the prefix, turning null into an empty string, before the single update.
     */
    public void setPrefix4Site(String uuid, String prefix) {
        prefix = StringUtils.trimToEmpty(prefix);
        try (Connection con = getConnection()) {
            String sql = "UPDATE site SET prefix=? WHERE uuid=?";
            try (PreparedStatement ps = con.prepareStatement(sql);) {
                ps.setString(1, prefix);
                ps.setString(2, uuid);
                ps.executeUpdate();
            } catch (Exception e) {
                log.error("", e);
                try {
                    if (con != null) {
                        con.rollback();
                    }
                } catch (Exception e1) {
                    log.error("", e1);
                }
            }
        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * Deletes a site and all its proxy data in one transaction, then removes its
     * default-permission setup entries and asks the call handling to reload lines. On failure it
     * returns before those steps, so setup and lines stay unchanged. Synchronized with the other
     * site-changing methods.
     */
    public synchronized void deleteSite(String uuid) {
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                deleteSiteImpl(uuid, con);
                con.commit();
            } catch (Exception e) {
                rollback(con, e);
                return;
            }
        } catch (SQLException e) {
            log.error(e);
            return;
        }
        // Both keys are cleared only after a successful commit, so a failed delete leaves defaults
        // in place.
        configComponent.putSetupEntry("federation.defaultPermissions.user." + uuid, null);
        configComponent.putSetupEntry("federation.defaultPermissions.group." + uuid, null);

        CallHandlingUtils.reloadGlobalLineConfigurations(eventService);
        CallHandlingUtils.updateLines(eventService);

    }

    /**
     * Returns the local ids of the proxy accounts that were removed.
     */
    private List<Integer> deleteSiteImpl(String uuid, @NotNull Connection con) throws SQLException {
        String sql = "SELECT accountId FROM remote_account WHERE siteuuid=?";
        List<Integer> remoteAccountIds = new ArrayList<Integer>();
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setString(1, uuid);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                if (log.isDebugEnabled()) {
                    log.debug("Person removed: " + rs.getInt(1));
                }
                remoteAccountIds.add(rs.getInt(1));
            }
        }
        // Phone data is removed while the site and its line still exist, because number deletion
        // finds the site's line through the site row joined to its number blocks.
        removeProxyAccount(remoteAccountIds, con, uuid);
        // Delete SipProvider & Line
        try (PreparedStatement ps = con.prepareStatement("SELECT lineconfigid, providerid FROM site WHERE uuid=?");) {
            ps.setString(1, uuid);
            ResultSet rs = ps.executeQuery();
            // Provider and line are deleted only when a site row is found; an unknown UUID skips
            // this and deletes nothing here.
            if (rs.next()) {
                int lineconfid = rs.getInt(1);
                int sipproviderid = rs.getInt(2);
                wireSettingsHandler.deleteSipProvider(sipproviderid, con);
                wireSettingsHandler.deleteLine(lineconfid, LineType.PROVIDER, con);
            }
        }
        // START to remove the remote accounts
        personAndAccountHandler.removeAccount(remoteAccountIds, false, con);
        // Delete Site
        sql = "DELETE FROM site WHERE uuid=?";
        // The site row goes last, after the lookups above that depend on it.
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setString(1, uuid);
            ps.executeUpdate();
        }
        return remoteAccountIds;
    }

    /**
     * Same lookup as the String form of isFederatedLine, returning -1 when absent or on error.
     */
    public int getLineConfigurationId4Site(String uuid) {
        String sql = "SELECT lineconfigid FROM site WHERE uuid=?";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setString(1, uuid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return rs.getInt(1);
            }
        } catch (Exception e) {
            log.error(e);
        }
        return -1;
    }

    /**
     * Updates or saves a remote account
     *
     * @param person
     * @param siteUUID
     * @return the local account id for the saved account or -1
     */
    public int saveRemoteAccount(RemoteAccount person, String siteUUID) {
        // Returns -1 for a null account, a blank UUID, an unknown site or any failure; otherwise
        // the local proxy id of the created or updated account.
        if (person == null || StringUtils.isBlank(siteUUID)) {
            return -1;
        }
        int localAccountId;
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                Site site = getSite(siteUUID, con);
                // Returning from inside the try still closes the connection without a commit.
                if (site == null) {
                    return -1;
                }
                localAccountId = saveRemoteAccountImpl(person, site, con);
                con.commit();
            } catch (Exception e) {
                rollback(con, e);
                return -1;
            }
        } catch (SQLException e) {
            log.error(e);
            return -1;
        }
        // The update event is sent after the commit, and only for a positive id.
        if (localAccountId > 0) {
            if (log.isDebugEnabled()) {
                log.debug("Updating remote account " + localAccountId);
            }
            CallHandlingUtils.updateFederationAccount(eventService, localAccountId);
        }
        return localAccountId;
    }

    /**
     * Removes the local proxy of one partner account: phone data is deleted in a transaction, and
     * the account itself is removed after the commit through the handler's call without a
     * connection. A negative id or blank UUID does nothing.
     */
    public void deleteRemoteAccount(int remoteAccountId, String siteUUID) {
        if (remoteAccountId < 0 || StringUtils.isBlank(siteUUID)) {
            return;
        }
        int proxyAccountId;
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                proxyAccountId = getProxyAccountId(remoteAccountId, siteUUID, con);
                if (proxyAccountId > 0) {
                    removeProxyAccount(Collections.singletonList(proxyAccountId), con, siteUUID);
                }
                con.commit();
            } catch (Exception e) {
                rollback(con, e);
                return;
            }
        } catch (SQLException e) {
            log.error(e);
            return;
        }
        // Skipped when no proxy exists, so an unknown partner id has no effect.
        if (proxyAccountId > 0) {
            personAndAccountHandler.removeAccount(Collections.singletonList(proxyAccountId), false);
        }
    }

    /**
     * Finds the proxy whose stored internal-number string equals the argument exactly, or -1.
     */
    public int getRemoteAccountIdByExtention(String extention) {
        String sql = "SELECT accountid FROM remote_account WHERE internalnumber = ?";
        try (Connection con = getConnection();) {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setString(1, extention);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    return rs.getInt("accountid");
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return -1;
    }

    /**
     * Maps a partner account id on a site to the local proxy id, -1 when none exists.
     */
    private int getProxyAccountId(int remoteAccountId, String siteUUID, Connection con) throws SQLException {
        String sql = "SELECT accountid FROM remote_account WHERE remoteid=? AND siteuuid=?";
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setInt(1, remoteAccountId);
            ps.setString(2, siteUUID);
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                return -1;
            }
            return rs.getInt(1);
        }
    }

    /**
     * Brings the proxies of one site in line with the full list the partner delivered. First, in
     * one transaction, proxies whose partner id is no longer delivered lose their phone data; then
     * those accounts are removed; then each delivered account is created or updated in its own
     * transaction; finally an update event is sent per saved account. Example: stored partner ids
     * 5 and 7, delivered 7 and 9: the proxy of 5 is removed, 7 is updated and 9 is created.
     */
    public void synchRemoteAccounts(Collection<RemoteAccount> persons, String siteUUID) {
        Site site;
        List<Integer> accountIds = new ArrayList<Integer>();
        try (Connection con = getConnection()) {
            try {
                site = getSite(siteUUID, con);
                if (site == null) {
                    return;
                }
                // An unknown site returns before autocommit is changed, so nothing is written.
                con.setAutoCommit(false);
                // Collect proxy accounts whose remote account is no longer delivered
                String sql = "SELECT remoteid, accountid FROM remote_account WHERE siteuuid=?";
                try (PreparedStatement ps = con.prepareStatement(sql);) {
                    ps.setString(1, siteUUID);
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        int remoteId = rs.getInt(1);
                        int proxyId = rs.getInt(2);
                        boolean found = false;
                        // Linear search per stored row, so the cost grows with stored rows times
                        // delivered accounts.
                        for (RemoteAccount rp : persons) {
                            if (rp.getAccountId() == remoteId) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            accountIds.add(proxyId);
                        }
                    }
                }
                removeProxyAccount(accountIds, con, siteUUID);
                con.commit();
            } catch (Exception e) {
                rollback(con, e);
                return;
            }
        } catch (SQLException e) {
            log.error(e);
            return;
        }
        // Removal happens only after the phone-data transaction has committed.
        personAndAccountHandler.removeAccount(accountIds, false);
        int i = 1;
        accountIds.clear();
        // Each account gets its own connection and transaction, so one failure is logged and
        // rolled back without undoing the others; a failed account is not added to the event list.
        for (RemoteAccount person : persons) {
            try (Connection conRemoteUser = getConnection();) {
                try {
                    conRemoteUser.setAutoCommit(false);
                    int localAccountId = saveRemoteAccountImpl(person, site, conRemoteUser);
                    if (log.isDebugEnabled()) {
                        log.debug(i++ + ". Person added: " + person.getAccountId() + " with local accountId " + localAccountId);
                    }
                    accountIds.add(localAccountId);
                    conRemoteUser.commit();
                } catch (Exception e) {
                    log.error("Error while updating or creating remote user " + person);
                    rollback(conRemoteUser, e);
                }
            } catch (SQLException e) {
                log.error(e);
            }
        }
        // The list was cleared and now holds only local ids of saved accounts; ids of 0 or less
        // get no event.
        try {
            for (Integer localAccountId : accountIds) {
                if (localAccountId != null && localAccountId.intValue() > 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("Updating remote account " + localAccountId);
                    }
                    CallHandlingUtils.updateFederationAccount(eventService, localAccountId);
                }
            }
        } catch (Exception e) {
            log.error("Anlagenverbundsupdate", e);
        }
    }

    /**
     * Creates the proxy for a new partner account or updates the numbers and phones of an existing
     * one, then writes names to the person row, the conference entry and the email person data.
     * Returns the local proxy id.
     */
    private int saveRemoteAccountImpl(RemoteAccount person, Site site, Connection con) throws SQLException {
        int localAccountId = getProxyAccountId(person.getAccountId(), site.getUuid(), con);
        // The new account's comment is the site UUID followed by the account's string form in
        // parentheses.
        if (localAccountId < 1) {
            // create account
            localAccountId = createLocalAccount4RemoteAccount(person, site, site.getUuid() + ":(" + person + ")", con);
        } else {
            // update phone and telephonenumber
            updateTelephoneNumberAndAssignments(person, site, con, localAccountId);
        }

        // The insert below runs when the account has no person row; the new id is then read back
        // with currval on the same session.
        long pId = personAndAccountHandler.getPersonidForAccountid(localAccountId, con);
        if (pId > 0) {
            // there is a person object
            String sql = "UPDATE person SET familyname=?, firstname=? WHERE id=?";
            try (PreparedStatement ps = con.prepareStatement(sql);) {
                ps.setString(1, StringUtils.trimToEmpty(person.getFamilyName()));
                ps.setString(2, StringUtils.trimToEmpty(person.getFirstName()));
                ps.setInt(3, (int) pId);
                ps.executeUpdate();
            }
        } else {
            String sql = "INSERT INTO person (familyname,firstname,accountid) VALUES(?,?,?)";
            try (PreparedStatement ps = con.prepareStatement(sql);) {
                ps.setString(1, StringUtils.trimToEmpty(person.getFamilyName()));
                ps.setString(2, StringUtils.trimToEmpty(person.getFirstName()));
                ps.setInt(3, localAccountId);
                ps.executeUpdate();
            }
            try (PreparedStatement stmt = con.prepareStatement("SELECT currval('person_id_seq'::text)");
                    ResultSet rs = stmt.executeQuery();) {
                rs.next();
                pId = rs.getInt(1);
            }
        }
        // Update Conference Name
        String callNumber = person.getPrimaryInternalNumber();
        // Conference phone: "a" plus the local id when no primary number exists, e.g. "a42",
        // otherwise site prefix plus number, e.g. prefix "2" and number "100" give "2100".
        if (StringUtils.isBlank(callNumber)) {
            callNumber = "a" + localAccountId;
        } else {
            callNumber = site.getPrefix() + callNumber;
        }
        String sql = "UPDATE conference_participant SET \"name\"=?, phone=?,email=? WHERE accountid=?";
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setString(1, person.getName());
            ps.setString(2, callNumber);
            ps.setString(3, person.getEmail());
            ps.setInt(4, localAccountId);
            ps.executeUpdate();
        }
        // Email is stored through the handler on the same connection, so it joins this
        // transaction.
        personAndAccountHandler.savePersonDataImpl((int) pId, person.getEmail(), DataDefault.EMAIL.getDbId(), 0, con);
        return localAccountId;
    }

    /**
     * Syncs an existing proxy with the partner's current numbers on the site's line: reuses
     * matching number rows, creates missing ones, deletes ones no longer delivered, and rebuilds
     * each number's phone assignment.
     */
    private void updateTelephoneNumberAndAssignments(RemoteAccount person, Site site, Connection con, int localAccountId) throws SQLException {
        String sqlup = "UPDATE remote_account SET internalnumber=?, permissions=?, externalnumber=?  WHERE accountid=?";
        try (PreparedStatement ps = con.prepareStatement(sqlup);) {
            ps.setString(1, person.getInternalNumber());
            ps.setString(2, person.getPermissions());
            ps.setString(3, person.getExternalNumber());
            ps.setInt(4, localAccountId);
            ps.executeUpdate();
        }
        // Inserts by column position, so the six values must follow the table's column order:
        // account, partner id, site, internal numbers, external numbers, permissions. It runs only
        // when no row exists for this account id.
        String sqlin = "INSERT INTO remote_account SELECT ?, ?, ?, ?, ?, ?  WHERE NOT EXISTS (SELECT accountid FROM remote_account WHERE accountid=?)";
        try (PreparedStatement psin = con.prepareStatement(sqlin);) {
            psin.setInt(1, localAccountId);
            psin.setInt(2, person.getAccountId());
            psin.setString(3, site.getUuid());
            psin.setString(4, person.getInternalNumber());
            psin.setString(5, person.getExternalNumber());
            psin.setString(6, person.getPermissions());
            psin.setInt(7, localAccountId);
            psin.executeUpdate();
        }

        // Either id is -1 when the site has no line with a number block.
        int[] ids = getLineconfidAndNumberblockId(con, site.getUuid());
        int lineconfigId = ids[0]; // gets the lineconfigid of the site's line
        int numberblockid = ids[1];

        // get old internal number
        Map<Integer, String> hashMapOldNumbers = new HashMap<Integer, String>();
        // Collects the account's existing numbers on the site's line, id to extension (extensions
        // include the site prefix).
        String sqlOldNumber = "SELECT tn.id,tn.extention FROM telephonenumber2telephone JOIN telephonenumber AS tn ON telephonenumberid = tn.id WHERE tn.lineconfigurationid=? and useraccountid=?";
        try (PreparedStatement ps = con.prepareStatement(sqlOldNumber)) {
            ps.setInt(1, lineconfigId);
            ps.setInt(2, localAccountId);
            ResultSet rsON = ps.executeQuery();
            while (rsON != null && rsON.next()) {
                int telephonenumberId = rsON.getInt("id");
                String extention = rsON.getString("extention");
                hashMapOldNumbers.put(telephonenumberId, extention);
            }
        }

        // create telephonenumbers for all new internal numbers or get the id for the existing
        Map<Integer, String> remoteNumbersOfAccount = addPhoneNumbersForRemoteAccounts(con, person, lineconfigId, numberblockid, site, hashMapOldNumbers);
        // What is left afterwards are numbers no longer delivered. Example: old {10:"2100",
        // 11:"2101"}, prefix "2", delivered "100" and "102": 100 reuses id 10, 102 gets a new row,
        // and 11 is left for deletion.
        for (int key : remoteNumbersOfAccount.keySet()) {
            hashMapOldNumbers.remove(key);
        }
        // Removes leftovers restricted to the site's line; the next loop removes the same ids
        // again by id alone.
        deletePhoneNumbersOfAccount(con, hashMapOldNumbers.keySet(), site.getUuid());

        // Number rows are deleted by id; the assignment rows pointing at them are not touched
        // here.
        String sqlDeleteOldNumber = "DELETE from telephonenumber where id=?";
        try (PreparedStatement ps = con.prepareStatement(sqlDeleteOldNumber)) {
            for (int key : hashMapOldNumbers.keySet()) {
                ps.setInt(1, key);
                ps.executeUpdate();
            }
        }

        // delete all telephonenumber2telephone rows
        Collection<Integer> numberIds = remoteNumbersOfAccount.keySet();
        // Clears each current number's existing assignment for this account so it can be inserted
        // fresh below.
        for (Integer numberId : numberIds) { // delete all assignments of the old account data
            int phoneid = getOldPhoneId(con, localAccountId, numberId);
            String sql = "DELETE FROM telephonenumber2telephone where telephoneid=? and telephonenumberid=?";
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setInt(1, phoneid);
                ps.setInt(2, numberId);
                ps.executeUpdate();
            }
        }
        // insert new numbers with new assignments
        for (Integer numberId : numberIds) {
            // get old phoneid
            int phoneId = getOldPhoneId(con, localAccountId, numberId);

            // if no old phone exists, detect the phone for the old assignment of this number, if an old assignment doesn't exists, add a new phone
            String sql;
            // After the deletions above, getOldPhoneId normally returns 0 here, so the phone is
            // found by its dial string "SIP/" + host + "/" + unprefixed number, e.g. host "siteb"
            // and number "100" give "SIP/siteb/100".
            if (phoneId == 0) {
                sql = "SELECT id FROM telephone WHERE telephone=?";
                if (log.isDebugEnabled()) {
                    log.debug("PHONEID==0 " + sql);
                }
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    ps.setString(1, "SIP/" + site.getHost() + "/" + remoteNumbersOfAccount.get(numberId));
                    ResultSet phoneidsTemp = ps.executeQuery();
                    if (phoneidsTemp != null && phoneidsTemp.next()) {
                        phoneId = phoneidsTemp.getInt(1);
                    }
                }
            }
            // still no phone id? add a phone for this account
            if (phoneId == 0) {
                // A new phone is inserted with description 'proxy-phone' and its id read from the
                // generated key "id".
                String sql1 = "INSERT INTO telephone (telephone,description) VALUES(?,'proxy-phone')";
                try (PreparedStatement ps = con.prepareStatement(sql1, Statement.RETURN_GENERATED_KEYS);) {
                    ps.setString(1, "SIP/" + site.getHost() + "/" + remoteNumbersOfAccount.get(numberId));
                    ps.executeUpdate();
                    ResultSet generatedPhoneId = ps.getGeneratedKeys();
                    if (generatedPhoneId.next()) {
                        phoneId = generatedPhoneId.getInt("id");
                    }
                }
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Telephone already assigned SIP/" + site.getHost() + "/" + remoteNumbersOfAccount.get(numberId));
                }
                // An existing phone gets its dial string rewritten to the current host and number.
                sql = "UPDATE telephone SET telephone=? where id=?";
                try (PreparedStatement ps = con.prepareStatement(sql);) {
                    ps.setString(1, "SIP/" + site.getHost() + "/" + remoteNumbersOfAccount.get(numberId));
                    ps.setInt(2, phoneId);
                    ps.executeUpdate();
                }
            }
            // Updates the account's primary phone and number and moves its other-line assignments
            // to the primary phone, before this number's own assignment is added.
            updatePhoneInLocalNumberAssociatons(con, localAccountId, lineconfigId, numberId, person, site);
            // add telephonenumberid2telephoneid assignment
            sql = "INSERT INTO telephonenumber2telephone (groupaccountid, useraccountid, telephoneid, telephonenumberid, id) "
                    + "VALUES (0, ? ,? , ?, (SELECT nextval('telephonenumber2telephone_id_seq')))";
            // The assignment has group account 0 and takes its id from the
            // telephonenumber2telephone sequence.
            try (PreparedStatement ps = con.prepareStatement(sql);) {
                ps.setInt(1, localAccountId);
                ps.setInt(2, phoneId);
                ps.setLong(3, numberId);
                ps.executeUpdate();
            }
            // add telephonenumberid2service
            sql = "INSERT INTO telephonenumber2service (telephonenumberid, serviceid) SELECT ?,1 WHERE NOT EXISTS (SELECT telephonenumberid FROM telephonenumber2service WHERE telephonenumberid = ?)";
            // Service 1 is attached only if the number has no service row yet.
            try (PreparedStatement ps = con.prepareStatement(sql);) {
                ps.setLong(1, numberId);
                ps.setLong(2, numberId);
                ps.executeUpdate();
            }
        }
    }

    /**
     * Points the account at its primary phone and number, then moves every assignment of the
     * account on other lines to that phone, skipping the given number.
     */
    private void updatePhoneInLocalNumberAssociatons(Connection con, int localAccountId, int lineconfigid, Integer numberId, RemoteAccount person, Site site) throws SQLException {
        int primaryTelephoneid = 0;
        String sql = "SELECT id FROM telephone where telephone like ?";
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            // LIKE with no added wildcards, so this is normally an exact match on the primary dial
            // string; no match leaves the id at 0.
            ps.setString(1, "SIP/" + site.getHost() + "/" + person.getPrimaryInternalNumber());
            ResultSet rsPrimaryPhone = ps.executeQuery();
            if (rsPrimaryPhone != null && rsPrimaryPhone.next()) {
                primaryTelephoneid = rsPrimaryPhone.getInt("id");
            }
        }
        updatePrimaryPhoneNumberAndPhoneInAccount(con, person, primaryTelephoneid, localAccountId, site);
        sql = "SELECT telephonenumberid FROM telephonenumber2telephone JOIN telephonenumber as tn ON telephonenumberid = tn.id WHERE tn.lineconfigurationid!=? and useraccountid=?";
        // get all Phones which not associated with the federation Number
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setInt(1, lineconfigid);
            ps.setInt(2, localAccountId);
            ResultSet rsPhonesToUpdate = ps.executeQuery();
            while (rsPhonesToUpdate != null && rsPhonesToUpdate.next()) {
                int tempPhonenumberId = rsPhonesToUpdate.getInt("telephonenumberid");
                // numberId is unboxed for the comparison, so equal values are skipped even as
                // different Integer objects.
                if (tempPhonenumberId != numberId) { // update only Numbers and no phones
                    sql = "UPDATE telephonenumber2telephone SET telephoneid=? where useraccountid=? AND telephonenumberid=?";
                    try (PreparedStatement temp = con.prepareStatement(sql);) {
                        temp.setInt(1, primaryTelephoneid);
                        temp.setInt(2, localAccountId);
                        temp.setInt(3, tempPhonenumberId);
                        temp.executeUpdate();
                    }
                }
            }
        }
    }

    /**
     * Sets the account's primary phone and primary number, looking the number up by prefixed
     * extension across all lines.
     */
    private void updatePrimaryPhoneNumberAndPhoneInAccount(Connection con, RemoteAccount person, int primaryTelephoneId, int localAccountid, Site site) throws SQLException {
        int phoneNumberId = 0;
        String sql = "SELECT id FROM telephonenumber WHERE extention = ?";
        try (PreparedStatement psGetPhonenumberid = con.prepareStatement(sql)) {
            psGetPhonenumberid.setString(1, site.getPrefix() + person.getPrimaryInternalNumber());
            ResultSet rsPhoneNumber = psGetPhonenumberid.executeQuery();
            if (rsPhoneNumber.next()) {
                phoneNumberId = rsPhoneNumber.getInt("id");
            }
        }
        // Both ids are ints built into the SQL text; either is 0 when its lookup found nothing.
        String sqlUpdatePrimaryPhone = "UPDATE account SET primarytelephoneid = " + primaryTelephoneId + ", primaryinternalnumberid = " + phoneNumberId
                + " WHERE id = " + localAccountid;
        try (PreparedStatement psPrimaryPhoneUpdate = con.prepareStatement(sqlUpdatePrimaryPhone)) {
            psPrimaryPhoneUpdate.executeUpdate();
        }
    }

    /**
     * Returns the phone assigned to this account and number, or 0 when there is none.
     */
    private int getOldPhoneId(Connection con, int localAccountId, Integer numberId) throws SQLException {
        int phoneid = 0;
        String sql = "SELECT telephoneid FROM telephonenumber2telephone WHERE useraccountid=? and telephonenumberid=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, localAccountId);
            ps.setInt(2, numberId);
            ResultSet phoneids = ps.executeQuery();
            if (phoneids != null && phoneids.next()) {
                phoneid = phoneids.getInt("telephoneid");
            }
        }
        return phoneid;
    }

    /**
     * Linear search for an extension; -1 when missing. With duplicate extensions the key met first
     * in HashMap order wins.
     */
    private int getKeyForExtensionInOldHashMap(String extension, Map<Integer, String> hashMapOldNumbers) {
        for (int key : hashMapOldNumbers.keySet()) {
            String oldExtension = hashMapOldNumbers.get(key);
            if (oldExtension != null && oldExtension.equals(extension))
                return key;
        }
        return -1;
    }

    /**
     * Returns local number id to unprefixed number for each delivered internal number that is not
     * a special-rate number, reusing old ids and creating rows where needed.
     */
    private Map<Integer, String> addPhoneNumbersForRemoteAccounts(Connection con, RemoteAccount person, int lineconfigid, int numberblockid, Site site,
            Map<Integer, String> hashMapOldNumbers) throws SQLException {
        Pattern pattern = catConnectorPGSQL.createSpecialRateNumberPatternBySystemCountry();
        Map<Integer, String> numbers = new HashMap<Integer, String>();
        String prefix = StringUtils.isNotBlank(site.getPrefix()) ? site.getPrefix() : "";
        List<String> numbersList = person.getInternalNumbersAsList();
        for (String number : numbersList) {
            // Numbers matching the country's special-rate pattern get no local number; a null
            // pattern filters nothing.
            if (pattern != null && pattern.matcher(number).matches()) {
                continue;
            }
            int oldPrimaryKey = getKeyForExtensionInOldHashMap(prefix + number, hashMapOldNumbers);
            if (oldPrimaryKey < 0) { // extension not yet assigned to this account, add it
                // The insert is skipped when the extension exists on any line, so no duplicate
                // extensions are created.
                String sqlintel = "INSERT INTO telephonenumber (extention,telephonenumbertypeid,lineconfigurationid, numberblockid) SELECT ?,1,?,? WHERE NOT EXISTS (SELECT extention FROM telephonenumber WHERE extention = "
                        + "?)";
                try (PreparedStatement ps = con.prepareStatement(sqlintel, Statement.RETURN_GENERATED_KEYS);) {
                    ps.setString(1, prefix + number);
                    ps.setInt(2, lineconfigid);
                    ps.setInt(3, numberblockid);
                    ps.setString(4, prefix + number);
                    ps.execute();
                    ResultSet rs = ps.getGeneratedKeys();
                    if (rs.next()) {
                        numbers.put(rs.getInt("id"), number);
                    } else {
                        // With no generated key the row already existed; it is used only if it is
                        // on this site's line, otherwise the number is left out of the result.
                        String sql = "SELECT id FROM telephonenumber WHERE extention = ? and lineconfigurationid=?";
                        try (PreparedStatement psGetNumber = con.prepareStatement(sql);) {
                            psGetNumber.setString(1, prefix + number);
                            psGetNumber.setInt(2, lineconfigid);
                            ResultSet rsGetNumber = psGetNumber.executeQuery();
                            if (rsGetNumber.next()) {
                                numbers.put(rsGetNumber.getInt("id"), number);
                            }
                        }
                    }
                }
            } else {
                // Already assigned to this account: the old id is reused without touching the
                // database.
                numbers.put(oldPrimaryKey, number);
            }
        }
        return numbers;
    }

    /**
     * Returns {line id, number block id} of the site, or {-1, -1} when none is found; with several
     * blocks the first row returned wins.
     */
    private int[] getLineconfidAndNumberblockId(Connection con, String siteUuid) throws SQLException {
        int numberblockid = -1;
        int lineconfigid = -1;
        String sql = "SELECT lineconfigid, nb.id from site join numberblocks nb on site.lineconfigid = nb.lid where uuid like ?";
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setString(1, siteUuid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                lineconfigid = rs.getInt(1);
                numberblockid = rs.getInt(2);
            }
        }
        return new int[] { lineconfigid, numberblockid };
    }

    /**
     * Deletes, for each given local account id, its number-to-phone assignments, then the phones
     * involved, then those numbers that belong to the site's line. Ids of 0 are ignored.
     */
    private void removeProxyAccount(List<Integer> remoteAccountIds, Connection con, String siteUUID) throws SQLException {
        String gather = "SELECT telephoneid, telephonenumberid FROM telephonenumber2telephone where useraccountid=?";
        Set<Integer> telephoneIds = new HashSet<>(); // "telephone"
        Set<Integer> telephoneNumberIds = new HashSet<>(); // "telephonenumber"
        String delTelnumber2TelSql = "DELETE FROM telephonenumber2telephone WHERE useraccountid =?";
        try (PreparedStatement gatherPS = con.prepareStatement(gather);
                PreparedStatement delTelnumber2TelSqlPs = con.prepareStatement(delTelnumber2TelSql)) {
            for (Integer remoteAccountId : remoteAccountIds) {
                gatherPS.setInt(1, remoteAccountId);
                ResultSet rs = gatherPS.executeQuery();
                while (rs.next()) {
                    int telephoneId = rs.getInt("telephoneid");
                    int telephoneNumberId = rs.getInt("telephonenumberId");
                    // Phones and numbers are collected into sets, so one shared by several
                    // accounts is deleted only once.
                    if (telephoneId != 0) {
                        telephoneIds.add(telephoneId);
                    }
                    if (telephoneNumberId != 0) {
                        telephoneNumberIds.add(telephoneNumberId);
                    }
                }
                delTelnumber2TelSqlPs.setInt(1, remoteAccountId);
                delTelnumber2TelSqlPs.execute();
            }
        }
        String delTelSql = "DELETE FROM telephone WHERE id =?";
        try (PreparedStatement delTelPs = con.prepareStatement(delTelSql);) {
            for (Integer telephoneId : telephoneIds) {
                delTelPs.setInt(1, telephoneId);
                delTelPs.execute();
            }
            delTelPs.close();
            // Numbers are deleted only on the site's line, so local numbers assigned to the proxy
            // survive.
            deletePhoneNumbersOfAccount(con, telephoneNumberIds, siteUUID);
        }
    }

    /**
     * Transactional wrapper that deletes only the given number rows on the site's line.
     */
    public void deletePhoneNumberOfAccountAndAssignment(Set<Integer> telephoneNumberIds, String siteUUID) { // without SIP-Phone
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                deletePhoneNumbersOfAccount(con, telephoneNumberIds, siteUUID);
                con.commit();
            } catch (Exception e) {
                rollback(con, e);
            }
        } catch (SQLException e) {
            log.error(e);
        }
    }

    private void deletePhoneNumbersOfAccount(Connection con, Set<Integer> telephoneNumberIds, String siteUUID) throws SQLException {
        String delNumSql = "DELETE FROM telephonenumber WHERE id = ? AND lineconfigurationid = ?";
        try (PreparedStatement delNumPs = con.prepareStatement(delNumSql);) {
            // With no line found the id is -1, so number rows on every real line are kept.
            int lineconfigId = getLineconfidAndNumberblockId(con, siteUUID)[0];
            for (Integer telephoneNumberId : telephoneNumberIds) {
                delNumPs.setInt(1, telephoneNumberId);
                delNumPs.setInt(2, lineconfigId);
                delNumPs.execute();
            }
        }
    }

    /**
     * UUID of the site whose line owns the extension, or null when none or on error.
     */
    public String getSiteUUIDByExtention(String extention) {
        String sql = "select uuid from telephonenumber join site on lineconfigurationid=lineconfigid where extention=?";
        try (Connection con = getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setString(1, extention);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    return rs.getString("uuid");
                }
            }
        } catch (Exception e) {
            log.error("error while getting the siteUUID");
        }
        return null;
    }

    /**
     * Creates a new local account for a partner account on a site: account and remote_account
     * rows, a proxy phone for the primary number, and, when possible, a number on the site's line
     * assigned to that phone. Returns the new local account id.
     */
    private int createLocalAccount4RemoteAccount(RemoteAccount remoteAccount, Site site, String comment, Connection con) throws SQLException {
        String siteUUID = site.getUuid();
        String host = site.getHost();
        int accountId = (int) createNewAccount(remoteAccount.getType().getDbId(), comment, con);
        String sql = "INSERT INTO remote_account (accountid,remoteid,siteuuid,internalnumber,externalnumber,permissions) VALUES(?,?,?,?,?,?)";
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setLong(1, accountId);
            ps.setInt(2, remoteAccount.getAccountId());
            ps.setString(3, siteUUID);
            ps.setString(4, remoteAccount.getInternalNumber());
            ps.setString(5, remoteAccount.getExternalNumber());
            ps.setString(6, remoteAccount.getPermissions());
            ps.executeUpdate();
        }
        int phoneId = -1;
        // The phone is shared by dial string: an existing phone with the same string is reused.
        sql = "SELECT id FROM telephone WHERE telephone=?";
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setString(1, "SIP/" + host + "/" + remoteAccount.getPrimaryInternalNumber());
            ResultSet rs = ps.executeQuery();
            if (!rs.next()) {
                String sql2;
                sql = "INSERT INTO telephone (telephone,description) VALUES(?,'proxy-phone')";
                // currval on the same session returns the id the insert just drew from
                // telephone_id_seq.
                sql2 = "SELECT currval('telephone_id_seq')";
                try (PreparedStatement temp = con.prepareStatement(sql); PreparedStatement stmt = con.prepareStatement(sql2);) {
                    temp.setString(1, "SIP/" + host + "/" + remoteAccount.getPrimaryInternalNumber());
                    temp.executeUpdate();
                    try (ResultSet sql2Rs = stmt.executeQuery();) {
                        if (sql2Rs.next()) {
                            phoneId = sql2Rs.getInt(1);
                        }
                    }
                }
            } else {
                phoneId = rs.getInt(1);
            }
        }

        int[] ids = getLineconfidAndNumberblockId(con, siteUUID);
        int lineconfigid = ids[0];
        int numberblockid = ids[1];

        long oldTelephonenumberId = -1; // checks whether the number already exists
        int lineconfigOfNumber = -1;
        String prefix = StringUtils.isNotBlank(site.getPrefix()) ? site.getPrefix() : "";
        // Looks up the prefixed primary extension across all lines, remembering its id and line.
        sql = "SELECT id, lineconfigurationid from telephonenumber where extention=?";
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setString(1, prefix + remoteAccount.getPrimaryInternalNumber());
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                oldTelephonenumberId = rs.getInt(1);
                lineconfigOfNumber = rs.getInt("lineconfigurationid");
            }
        }

        if (lineconfigOfNumber == lineconfigid || oldTelephonenumberId == -1) {// lineconfigid is the one from the federation partner
            long telephonenumberid = 0;
            if (oldTelephonenumberId < 0) {
                Pattern pattern = catConnectorPGSQL.createSpecialRateNumberPatternBySystemCountry();
                // A special-rate primary number gets no number row, leaving the number id at 0.
                if (pattern == null || !pattern.matcher(prefix + remoteAccount.getPrimaryInternalNumber()).matches()) {
                    sql = "INSERT INTO telephonenumber (extention,telephonenumbertypeid,lineconfigurationid, numberblockid) VALUES(?,1,?,?)";
                    try (PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);) {
                        ps.setString(1, prefix + remoteAccount.getPrimaryInternalNumber());
                        ps.setInt(2, lineconfigid);
                        ps.setInt(3, numberblockid);
                        ps.execute();
                        ResultSet rs = ps.getGeneratedKeys();
                        if (rs != null && rs.next()) {
                            telephonenumberid = rs.getLong(1);
                        }

                    }
                }
            } else {
                telephonenumberid = oldTelephonenumberId;
            }

            // add telephonenumberid2telephoneid
            long oldPhonenumberId = -1;
            // An assignment is added only if no account has this number assigned yet.
            sql = "SELECT telephonenumberid from telephonenumber2telephone where telephonenumberid=?";
            try (PreparedStatement ps = con.prepareStatement(sql);) {
                ps.setLong(1, telephonenumberid);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    oldPhonenumberId = rs.getInt(1);
                }
            }
            // An existing assignment of the number, even to another account, is kept as it is.
            if (oldPhonenumberId < 0) {
                // No Old telephonenumberid2telephone found Try insert
                sql = "INSERT INTO telephonenumber2telephone (groupaccountid, useraccountid, telephoneid, telephonenumberid, id) VALUES (0, ? , ?, ?, (SELECT "
                        + "nextval('telephonenumber2telephone_id_seq')))";
                try (PreparedStatement ps = con.prepareStatement(sql);) {
                    ps.setInt(1, accountId);
                    ps.setInt(2, phoneId);
                    ps.setLong(3, telephonenumberid);
                    ps.executeUpdate();
                }
            }
            // add telephonenumberid2service
            oldPhonenumberId = -1;
            // Service 1 is attached only once per number.
            sql = "SELECT telephonenumberid from telephonenumber2service where telephonenumberid=?";
            try (PreparedStatement ps = con.prepareStatement(sql);) {
                ps.setLong(1, telephonenumberid);
                ResultSet rs = ps.executeQuery();
                if (rs.next()) {
                    oldPhonenumberId = rs.getInt(1);
                }
            }
            if (oldPhonenumberId < 0) {
                sql = "INSERT INTO telephonenumber2service (telephonenumberid, serviceid) values (?,1)";
                try (PreparedStatement ps = con.prepareStatement(sql);) {
                    ps.setLong(1, telephonenumberid);
                    ps.executeUpdate();
                }
            }
            // Set account primarytelephoneid
            updatePrimaryTelephoneId(con, accountId, phoneId);
        } else {
            // The account still gets its phone as primary, but no internal number on the site's
            // line.
            log.error("The remote account with id " + accountId
                    + " has no internal number. This could happen if in a ferderation exists overlapping internal numbers. The internal number of this account should be: "
                    + remoteAccount.getPrimaryInternalNumber());
            updatePrimaryTelephoneId(con, accountId, phoneId);
        }
        return accountId;
    }

    private void updatePrimaryTelephoneId(Connection con, int accountId, int phoneId) throws SQLException {
        String sql = "UPDATE account SET primarytelephoneid=? WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setInt(1, phoneId);
            ps.setInt(2, accountId);
            ps.executeUpdate();
        }
    }

    /**
     * Draws the id from account_id_seq before inserting, so the id is known without reading it
     * back; on insert failure it logs and rethrows.
     */
    private long createNewAccount(int accountType, String comment, Connection con) throws SQLException {
        int accountid = 0;
        String sql = "SELECT nextval('account_id_seq') AS id";
        try (PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery();) {
            // The loop keeps the last row; nextval returns one row, so accountid is that value.
            while (rs.next()) {
                accountid = rs.getInt(1);
            }
            log.info("AccountId from seq: " + accountid);
        }
        sql = "INSERT INTO account (id,accounttypeid,comment) VALUES (?,?,?)";
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setInt(1, accountid);
            ps.setInt(2, accountType);
            ps.setString(3, comment);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error("Failed inserting new account with type: " + accountType + " " + comment, e);
            throw e;
        }
        return accountid;
    }

    /**
     * Starts from the stored local site row and overlays the current numbers, host, exit code and
     * area codes from live configuration; the row must already exist.
     */
    public Site getLocalSite() {
        Site ret = getSite(getLocalUUID());
        ret.setInternalNumbers(Site.convertInternalNumbers(wireSettingsHandler.getInternalNumbers()));
        ret.setExternalNumbers(getExternalNumberBlocks());
        ret.setHost(getLocalHost());
        ret.setExitcode(wireSettingsHandler.getConfigValue(WireConfig.EXIT_CODE));
        ret.setCountrycode(wireSettingsHandler.getConfigValue(WireConfig.COUNTRY_AREA_CODE));
        ret.setAreacode(wireSettingsHandler.getConfigValue(WireConfig.LOCAL_AREA_CODE));
        return ret;
    }

    /**
     * Address from the network configuration, or null when it cannot be determined.
     */
    public String getLocalHost() {
        try {
            return networkConf.getFederationServerAddress();
        } catch (UnknownHostException e) {
            log.error(e.getMessage());
            return null;
        }
    }

    /**
     * Builds external number blocks of the local lines, excluding 'NT' and 'FXO' lines and every
     * line used by a site.
     */
    public List<ExternalNumberBlock> getExternalNumberBlocks() {
        String globalExitCode = wireSettingsHandler.getConfigValue(WireConfig.EXIT_CODE);
        String globalCountryCode = wireSettingsHandler.getConfigValue(WireConfig.COUNTRY_AREA_CODE);
        String globalAreaCode = wireSettingsHandler.getConfigValue(WireConfig.LOCAL_AREA_CODE);
        ArrayList<ExternalNumberBlock> ret = new ArrayList<ExternalNumberBlock>();
        try (Connection con = getConnection()) {
            String sql = "SELECT nb.exitcode, nb.countrycode, nb.localareacode, nb.trunknumber, nb.startvalue,nb.endvalue FROM lineconfiguration l JOIN wiresettings AS w ON l.id=w.id  JOIN numberblocks AS nb ON l.id=nb.lid WHERE l.zapataconf <>'NT' AND l.zapataconf <> 'FXO' AND l.id NOT IN (SELECT lineconfigid FROM site);";
            try (PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery();) {
                while (rs.next()) {
                    // Blocks without a trunk number are skipped.
                    if (StringUtils.isBlank(rs.getString("trunknumber"))) {
                        continue;
                    }
                    String exitCode = rs.getString("exitcode");
                    String countryCode = rs.getString("countrycode");
                    String areaCode = rs.getString("localareacode");
                    // Blank block codes fall back to the global settings, e.g. an empty block exit
                    // code takes the configured global one.
                    ExternalNumberBlock nb = new ExternalNumberBlock(
                            StringUtils.isBlank(exitCode) ? globalExitCode : exitCode,
                            StringUtils.isBlank(countryCode) ? globalCountryCode : countryCode,
                            StringUtils.isBlank(areaCode) ? globalAreaCode : areaCode,
                            rs.getString("trunknumber"),
                            rs.getString("startvalue"), rs.getString("endvalue"));
                    ret.add(nb);
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return ret;
    }

    /**
     * Tears down the whole federation: every site including the local one, the name, password and
     * node UUID, and all intercon routing rules, then re-runs the defaults.
     */
    public void deleteFederation() {
        for (Site site : getAllSites(true)) {
            deleteSite(site.getUuid());
        }
        configComponent.putSetupEntry("federation.name", "");
        configComponent.putSetupEntry("federation.password", "");
        configComponent.putSetupEntry("federation.node.uuid", "");
        // Deletes each LCR rule of the INTERCON_RULE kind returned by the routing handler.
        for (LcrRuleBean lcr : routingHandler.getAllRules(null, LcrRuleBean.INTERCON_RULE, null, true)) {
            routingHandler.deleteLcrRule(lcr.getId());
        }
        // Since the UUID was just cleared, initDefaults draws a new random one and creates a fresh
        // local site row.
        initDefaults();
    }

    public String getFederationName() {
        return configComponent.getSetupValueForKey("federation.name", "");
    }

    public void setFederationName(String federationName) {
        configComponent.putSetupEntry("federation.name", federationName);
    }

    public void setContactAddressFromToken(String address) {
        configComponent.putSetupEntry("federation.bootstrap_contact_address", address);
    }

    /**
     * Cached value; it does not reread setup.
     */
    public String getLocalUUID() {
        return localUuid;
    }

    public String getLocalSiteName() {
        return configComponent.getSetupValueForKey("federation.node.name", "");
    }

    /**
     * Saves the site row first, then stores the name in setup; the returned name is the argument.
     */
    public String setLocalSiteName(String name) {
        Site site = getLocalSite();
        site.setName(name);
        saveSite(site);
        configComponent.putSetupEntry("federation.node.name", name);
        return name;
    }

    public String getFederationPassword() {
        return configComponent.getSetupValueForKey("federation.password", "");
    }

    public void setFederationPassword(String password) {
        configComponent.putSetupEntry("federation.password", password);
    }

    /**
     * Called from startComponent, so the local UUID and site exist before other use.
     */
    @Override
    public void init() {
        initDefaults();
        log.info("initSiteHandler: everything ok");
    }

    /**
     * Makes sure a local UUID, local site row and default permissions exist; safe to repeat, as
     * each step acts only on missing data.
     */
    private void initDefaults() {
        /** Get the local InstanceUUID */
        localUuid = configComponent.getSetupValueForKey("federation.node.uuid", "");
        // A blank stored UUID is replaced by a random one, which is persisted at once so restarts
        // keep it.
        if (StringUtils.isBlank(localUuid)) {
            localUuid = UUID.randomUUID().toString();
            configComponent.putSetupEntry("federation.node.uuid", localUuid);
        }
        String localName = configComponent.getSetupValueForKey("federation.node.name", "");
        Site site = getSite(localUuid);
        // Name and prefix are copied from an existing site row into setup only when setup has
        // none.
        if (site != null && StringUtils.isBlank(localName)) {
            localName = StringUtils.trimToEmpty(site.getName());
            configComponent.putSetupEntry("federation.node.name", localName);
        }
        String localPrefix = configComponent.getSetupValueForKey("federation.node.prefix", "");
        if (site != null && StringUtils.isBlank(localPrefix)) {
            localPrefix = StringUtils.trimToEmpty(site.getPrefix());
            configComponent.putSetupEntry("federation.node.prefix", localPrefix);
        }
        // A missing local site is created from current configuration with host "localhost".
        if (site == null) { // no local site in db exists
            site = new Site();
            site.setExitcode(wireSettingsHandler.getConfigValue(WireConfig.EXIT_CODE));
            site.setCountrycode(wireSettingsHandler.getConfigValue(WireConfig.COUNTRY_AREA_CODE));
            site.setAreacode(wireSettingsHandler.getConfigValue(WireConfig.LOCAL_AREA_CODE));
            site.setName(localName);
            site.setUuid(localUuid);
            site.setHost("localhost");
            site.setExternalNumbers(getExternalNumberBlocks());
            site.setInternalNumbers(Site.convertInternalNumbers(wireSettingsHandler.getInternalNumbers()));
            site.setPrefix(localPrefix);
            saveSite(site);
        }
        // Seeds both default-permission entries with defaultSet() when absent.
        if (getDefaultPermissions4NewUsers(localUuid) == null) {
            setDefaultPermissions4NewUsers(localUuid, SiteAccountPermission.defaultSet());
        }
        if (getDefaultPermissions4NewGroups(localUuid) == null) {
            setDefaultPermissions4NewGroups(localUuid, SiteAccountPermission.defaultSet());
        }
    }


    /**
     * All sites except the one whose UUID equals the local UUID.
     */
    public List<Site> getAllNonLocalSites() {
        return getAllSites(false);
    }

    /**
     * Returns null for a blank UUID or when no row exists.
     */
    private Site getSite(String uuid, Connection con) throws SQLException {
        if (StringUtils.isBlank(uuid)) { return null; }
        Site site = null;
        String sql = "SELECT uuid, exitcode, countrycode, areacode, externalnumbers, host, internalnumbers, name, prefix FROM site WHERE uuid=?";
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setString(1, uuid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                site = new Site();
                site.setUuid(rs.getString("uuid"));
                site.setExitcode(rs.getString("exitcode"));
                site.setCountrycode(rs.getString("countrycode"));
                site.setAreacode(rs.getString("areacode"));
                site.setExternalNumbers(ExternalNumberBlock.parseExternalNumberBlocks(rs.getString("externalnumbers")));
                site.setHost(rs.getString("host"));
                site.setInternalNumbers(NumberBlock.parseInternalNumberBlocks(rs.getString("internalnumbers")));
                site.setName(rs.getString("name"));
                site.setPrefix(rs.getString("prefix"));
            }
        }
        return site;
    }

    /**
     * Reads every site; with includeLocalSite false the local UUID is skipped. Errors return the
     * sites read so far.
     */
    public List<Site> getAllSites(boolean includeLocalSite) {
        List<Site> ret = new ArrayList<Site>();
        String sql = "SELECT uuid, exitcode, countrycode, areacode, externalnumbers, host, internalnumbers, name, prefix FROM site";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql); ResultSet rs = ps.executeQuery();) {
            while (rs.next()) {
                Site site = new Site();
                site.setExitcode(rs.getString("exitcode"));
                site.setCountrycode(rs.getString("countrycode"));
                site.setAreacode(rs.getString("areacode"));
                site.setExternalNumbers(ExternalNumberBlock.parseExternalNumberBlocks(rs.getString("externalnumbers")));
                site.setHost(rs.getString("host"));
                site.setInternalNumbers(NumberBlock.parseInternalNumberBlocks(rs.getString("internalnumbers")));
                site.setName(rs.getString("name"));
                site.setUuid(rs.getString("uuid"));
                site.setPrefix(rs.getString("prefix"));
                if (!includeLocalSite && StringUtils.equals(site.getUuid(), getLocalUUID())) {
                    continue;
                }
                ret.add(site);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return ret;
    }

    /**
     * Updates an existing site or creates a new one, reporting which tables changed.
     */
    private FederationUpdateDBChangesContainer saveSiteImpl(Site site, Connection con) throws SQLException {
        Site oldSite = getSite(site.getUuid(), con);
        FederationUpdateDBChangesContainer changesContainer = null;
        if (oldSite != null) {
            changesContainer = updateSite(oldSite, site, con);
        } else {
            changesContainer = createSite(site, con);
        }
        return changesContainer;
    }

    /**
     * Saves one site in a transaction; returns false on failure, otherwise whether anything
     * changed. Both update and create mark number blocks as changed, so each successful save
     * triggers a line reload.
     */
    public synchronized boolean saveSite(Site site) {
        FederationUpdateDBChangesContainer changesContainer;
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                changesContainer = saveSiteImpl(site, con);
                con.commit();
            } catch (Exception e) {
                rollback(con, e);
                return false;
            }
        } catch (SQLException e) {
            log.error(e);
            return false;
        }
        // Reload events are sent only after the commit.
        if (changesContainer.isNumberblocksTblChanged()) {
            CallHandlingUtils.reloadGlobalLineConfigurations(eventService);
            CallHandlingUtils.updateLines(eventService);
        }
        return changesContainer.hasSomethingChanged();
    }

    /**
     * Saves all sites in one transaction: any failure rolls back every site and returns false.
     * Lines are reloaded once at the end if any number block changed.
     */
    public synchronized boolean saveSites(Collection<Site> sites) {
        FederationUpdateDBChangesContainer changesContainer;
        boolean updated = false;
        boolean numberblocksChanges = false;
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                for (Site site : sites) {
                    changesContainer = saveSiteImpl(site, con);
                    if (changesContainer.hasSomethingChanged()) {
                        updated = true;
                    }
                    if (changesContainer.isNumberblocksTblChanged()) {
                        numberblocksChanges = true;
                    }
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
        if (numberblocksChanges) {
            CallHandlingUtils.reloadGlobalLineConfigurations(eventService);
            CallHandlingUtils.updateLines(eventService);
        }
        return updated;
    }

    /**
     * Writes the site's fields, makes sure its line has a number block, and when host or name
     * differ (ignoring case) rewrites proxy phone strings, SIP accounts and the line name.
     */
    private FederationUpdateDBChangesContainer updateSite(Site oldSite, Site newSite, Connection con) throws SQLException {
        FederationUpdateDBChangesContainer changesContainer = new FederationUpdateDBChangesContainer();
        String sql = "UPDATE site SET name = ?, countrycode = ?, areacode = ?, externalnumbers = ?, host = ?, prefix = ?, internalnumbers = ?, exitcode = ? WHERE uuid=?";
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setString(1, newSite.getName());
            ps.setString(2, newSite.getCountrycode());
            ps.setString(3, newSite.getAreacode());
            ps.setString(4, NumberBlock.encode(newSite.getExternalNumbers()));
            ps.setString(5, newSite.getHost());
            ps.setString(6, newSite.getPrefix());
            ps.setString(7, NumberBlock.encode(newSite.getInternalNumbers()));
            ps.setString(8, newSite.getExitcode());
            ps.setString(9, newSite.getUuid());
            ps.executeUpdate();
        }
        sql = "SELECT lineconfigid FROM site WHERE uuid=?";
        int lineconfigId;
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setString(1, newSite.getUuid());
            ResultSet rs3 = ps.executeQuery();
            // The site row is assumed to exist, since it was just updated.
            rs3.next();
            lineconfigId = rs3.getInt("lineconfigid");
        }
        sql = "SELECT count(*) AS amount FROM numberblocks WHERE lid=?";
        int amount;
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setInt(1, lineconfigId);
            ResultSet rs4 = ps.executeQuery();
            rs4.next();
            amount = rs4.getInt("amount");
        }
        // A line without a block gets one with range "0" to "0" and empty codes.
        if (amount < 1) {
            int numberblockId = wireSettingsHandler.getNextNumberblockId();
            NumberBlockBean block = new NumberBlockBean(numberblockId);
            block.setExitcode("");
            block.setCountrycode("");
            block.setLocalareacode("");
            block.setNumberBlockType(NumberblockType.NUMBERBLOCK);
            block.setLineConfigurationId(lineconfigId);
            block.setNumbersFrom("0");
            block.setNumbersTo("0");
            wireSettingsHandler.saveNumberBlockImpl(block, lineconfigId, con);
        }
        // Set unconditionally, so callers reload lines after every update.
        changesContainer.setNumberblocksTblChanged(true);
        // Example: host "siteb" to "SITEB" with the same name triggers no rewrite, as both checks
        // ignore case.
        if (!(StringUtils.equalsIgnoreCase(oldSite.getHost(), newSite.getHost())) || !(StringUtils.equalsIgnoreCase(oldSite.getName(), newSite.getName()))) {
            sql = "SELECT a.primarytelephoneid, ra.remoteid, ra.internalnumber FROM account a JOIN remote_account ra ON ra.accountid=a.id JOIN site s on ra.siteuuid=s.uuid WHERE s.uuid=?";
            try (PreparedStatement ps = con.prepareStatement(sql);) {
                ps.setString(1, newSite.getUuid());
                ResultSet rs = ps.executeQuery();
                sql = "UPDATE telephone SET telephone=? WHERE id=?";
                try (PreparedStatement temp = con.prepareStatement(sql);) {
                    while (rs.next()) {
                        RemoteAccount ra = new RemoteAccount();
                        ra.setInternalNumber(rs.getString(3));
                        // Each proxy's primary phone gets "SIP/" + new host + "/" + primary
                        // number, built from the stored internal-number string.
                        temp.setString(1, "SIP/" + newSite.getHost() + "/" + ra.getPrimaryInternalNumber());
                        temp.setInt(2, rs.getInt(1));
                        temp.executeUpdate();
                        changesContainer.setTelephoneTblChanged(true);
                    }
                }
            }
            // Update sipaccount table
            sql = "UPDATE sipaccount SET host=?, fromdomain=?, username=?,context=? WHERE host=?";
            // SIP accounts are matched by the old host; username and context both become the line
            // name plus "-incoming".
            try (PreparedStatement ps = con.prepareStatement(sql);) {
                ps.setString(1, newSite.getHost());
                ps.setString(2, newSite.getHost());
                ps.setString(3, newSite.getPreparedName4Line() + "-incoming");
                ps.setString(4, newSite.getPreparedName4Line() + "-incoming");
                ps.setString(5, oldSite.getHost());
                ps.executeUpdate();
                changesContainer.setSipaccountTblChanged(true);
            }
            // Update name in lineconfiguration Table
            sql = "UPDATE lineconfiguration SET wirename=? WHERE id IN (SELECT lineconfigid FROM site WHERE uuid=?)";
            // Renames the site's line to the name derived from the site.
            try (PreparedStatement ps = con.prepareStatement(sql);) {
                ps.setString(1, newSite.getPreparedName4Line()); // updates WireName in Wire
                ps.setString(2, newSite.getUuid());
                ps.executeUpdate();
                changesContainer.setLinconfigurationTblChanged(true);
            }
        }
        return changesContainer;
    }

    /**
     * Creates the SIP peer provider, the line with one number block, and finally the site row
     * holding their ids, all on the caller's connection.
     */
    private FederationUpdateDBChangesContainer createSite(Site site, Connection con) throws SQLException {
        FederationUpdateDBChangesContainer changesContainer = new FederationUpdateDBChangesContainer();
        // Creating default values
        SipProviderBean spb = new SipProviderBean();
        spb.setSipProviderId(-1);
        spb.setProvidername(site.getPreparedName4Line());
        spb.setHost(site.getHost());
        spb.setFromdomain(site.getHost());
        spb.setType("peer");
        spb.setInsecure("port,invite");
        spb.setAuth("");
        spb.setQualify("yes");
        spb.setDisallow("all");
        spb.setAllow("g722,alaw,gsm");
        spb.setAuthmode("ip");
        spb.setDtmfmode("rfc2833");
        spb.setFormatincoming(NumberFormat.NOPREFIX.name()); // NOPREFIX
        spb.setFormatoutgoing(NumberFormat.NOPREFIX.name());
        spb.setFormatdialednumber(NumberFormat.NOPREFIX.name());
        spb.setEditable(false);
        spb.setTransport("udp");
        spb.setEncryption("no");
        spb.setVerified(false);
        // The provider is saved with id -1 and replaced by the id returned, which the line and
        // site row then use.
        int newSipProviderId = wireSettingsHandler.updateSipProviderImpl(spb, con);
        spb.setSipProviderId(newSipProviderId);
        // Create line
        WireUnitBean wub = new WireUnitBean();
        // The line id is taken up front, because the number block and the site row both need it.
        int lineconfigId = wireSettingsHandler.getNextLineconfigurationId();
        wub.setWireName(site.getPreparedName4Line());
        wub.setLineconfigurationid(lineconfigId);
        wub.setGenerated(true);
        wub.getProviderBean().setAuthRequired(false);
        wub.getProviderBean().setProviderId(spb.getSipProviderId());
        wub.getProviderBean().setHost(site.getHost());
        wub.getProviderBean().setEditable(false);
        wub.getProviderBean().setProviderType(ProviderType.FEDERATION);
        wub.setNoscreening(true);
        // create numberblock
        int numberblockId = wireSettingsHandler.getNextNumberblockId();
        // The block uses range "0" to "0" and the site's exit, country and area codes.
        NumberBlockBean block = new NumberBlockBean(numberblockId);
        block.setNumberBlockType(NumberblockType.NUMBERBLOCK);
        block.setLineConfigurationId(lineconfigId);
        block.setNumbersFrom("0");
        block.setNumbersTo("0");
        block.setExitcode(site.getExitcode());
        block.setCountrycode(site.getCountrycode());
        block.setLocalareacode(site.getAreacode());
        wub.getNumbers().add(block);
        wireSettingsHandler.saveWireUnitImpl(wub, con);
        changesContainer.setLinconfigurationTblChanged(true);

        wireSettingsHandler.saveNumberBlockImpl(block, lineconfigId, con);
        changesContainer.setNumberblocksTblChanged(true);

        // Create Site
        String sql = "INSERT INTO site (uuid, name, host, countrycode, areacode, externalnumbers, lineconfigid, providerid, prefix, internalnumbers, exitcode) VALUES(?,?,?,"
                + "?,?,?,?,"
                + "?,?,?,?)";
        // The site row stores the line and provider ids, so deleteSiteImpl can later remove both.
        try (PreparedStatement ps = con.prepareStatement(sql);) {
            ps.setString(1, site.getUuid());
            ps.setString(2, site.getName());
            ps.setString(3, site.getHost());
            ps.setString(4, site.getCountrycode());
            ps.setString(5, site.getAreacode());
            ps.setString(6, NumberBlock.encode(site.getExternalNumbers()));
            ps.setInt(7, wub.getLineconfigurationid());
            ps.setInt(8, spb.getSipProviderId());
            ps.setString(9, site.getPrefix());
            ps.setString(10, NumberBlock.encode(site.getInternalNumbers()));
            ps.setString(11, site.getExitcode());
            ps.executeUpdate();
        }
        changesContainer.setSiteTblChanged(true);
        return changesContainer;
    }

    /**
     * Null when not found, for a blank UUID, or on error.
     */
    public Site getSite(String uuid) {
        try (Connection con = getConnection();) {
            return getSite(uuid, con);
        } catch (Exception e) {
            log.error("", e);
        }
        return null;
    }

    /**
     * Startup runs init, which creates local defaults.
     */
    @Override
    public void startComponent() throws Throwable {
        init();
    }

    @Override
    public boolean startupCondition() {
        return true;
    }

    @Override
    public void shutdownComponent() throws Throwable {}

    /**
     * Refreshes the local site row from current line settings, keeping name, host and prefix, then
     * asks for a number reload. A blank UUID or a missing site row falls back to initDefaults
     * instead.
     */
    public void updateLocalSiteInternalAndExternalNumbers() {
        /** Get the local InstanceUUID */
        localUuid = configComponent.getSetupValueForKey("federation.node.uuid", "");
        if (StringUtils.isBlank(localUuid)) {
            initDefaults();
        } else {
            Site site = getSite(localUuid);
            if (site != null) {
                Site newSite = new Site();
                newSite.setExitcode(wireSettingsHandler.getConfigValue(WireConfig.EXIT_CODE));
                newSite.setCountrycode(wireSettingsHandler.getConfigValue(WireConfig.COUNTRY_AREA_CODE));
                newSite.setAreacode(wireSettingsHandler.getConfigValue(WireConfig.LOCAL_AREA_CODE));
                newSite.setName(site.getName());
                newSite.setUuid(localUuid);
                newSite.setHost(site.getHost());
                newSite.setPrefix(site.getPrefix());
                newSite.setExternalNumbers(getExternalNumberBlocks());
                newSite.setInternalNumbers(Site.convertInternalNumbers(wireSettingsHandler.getInternalNumbers()));

                // updateSite is called directly, so no line reload events are sent; a rollback
                // returns before the number reload, while a connection failure is only logged and
                // the reload still follows.
                try (Connection con = getConnection()) {
                    try {
                        con.setAutoCommit(false);
                        updateSite(site, newSite, con);
                        con.commit();
                    } catch (Exception e) {
                        rollback(con, e);
                        return;
                    }
                } catch (SQLException e) {
                    log.error(e);
                }
                // Send reloadNumbers ...
                wireSettingsHandler.sendReloadNumbers();
            } else {
                initDefaults();
            }
        }
    }
}
