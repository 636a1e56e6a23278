/*
 * Defines a fixed tree of user permissions as static constants. Each constant is built through a
 * nested builder whose build call runs the private constructor. That constructor records the
 * instance in a shared static map keyed by database id and adds it to its parent's child set.
 * Lookups by name or id, the basic and extended default sets, the admin subset and the reduced set
 * for the USERLIGHT license type are all computed from that shared map. Parents are stored by name
 * and resolved back through the name lookup, and equality and hashing use only the name. Because
 * constants register themselves during class initialization, the map must be initialized before
 * them and each parent must be declared before its children.
 */
package de.galvimex.starface.persistence.databean.core;

import de.starface.bo.license.UserLicenseType;
import de.starface.license.manager.LicenseComponent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import org.apache.commons.lang3.StringUtils;

public class Permission implements Serializable {

    private static final long serialVersionUID = 4100437177380374858L;
    /**
     * Registry of every constructed permission keyed by dbId. It is declared above the constants
     * so it already exists when their constructors put into it; if it were moved below them, the
     * first put would throw a NullPointerException. Only the constructor writes to it.
     */
    private static final Map<Integer, Permission> allPermissions = new HashMap<>();

    /**
     * String names used by most constants below; they give permissionName, which drives lookup by
     * name, equality and the resource key.
     */
    @Getter
    public enum Names {
        DEFAULT("default"),
        NULL("null"),
        ROOT("root"),
        LOGIN("login"),
        CALLMANAGER("callmanager"),
        REDIRECTION("redirection"),
        CALLLIST("calllist"),
        ADDRESSBOOK("addressbook"),
        VOICEMAIL("voicemail"),
        QUICKDIAL("quickdial"),
        SETTINGS("settings"),
        ADMINISTRATION("administration"),
        INSTANT_MESSAGING("instant_messaging"),
        REMOTE_CONNECT("remote_connect"),
        CONFERENCE("conference"),
        FAX("fax"),
        IFMC("ifmc"),
        IFMC_EDIT("ifmc_edit"),
        FKEY_SHOW_FORWARD_ALWAYS_DETAIL("fkey_show_forward_always_detail"),
        FKEY_SHOW_CHAT_STATE("fkey_show_chat_state"),
        GROUP_REDIRECTION("group_redirection"),
        ADMIN_USER("admin_user"),
        ADMIN_GROUPS("admin_groups"),
        ADMIN_PHONES("admin_phones"),
        ADMIN_MODULES("admin_modules"),
        ADMIN_MISC("admin_misc"),
        ADMIN_MAIL("admin_mail"),
        PHONE_LOGIN("phone_login"),
        FKEY_MODULE_KEY("fkey_module_key"),
        UCI("uci"),
        /**
         * These three take their strings from LicenseComponent.Features instead of literals, so
         * their permission names follow that enum's feature names.
         */
        UCI_AUTOPROVISIONING(LicenseComponent.Features.UCI_AUTOPROVISIONING.featureName),
        WINCLIENT_TERMINAL_SERVER(LicenseComponent.Features.WINCLIENT_TERMINAL_SERVER.featureName),
        ADMIN_ACTIONCODES("admin_actioncodes"),
        FKEY_SHOW_ALL_CALL_DETAIL("fkey_show_all_call_detail"),
        FKEY_PROVIDE_NO_CALL_DETAIL("fkey_provide_no_call_detail"),
        FKEY_SHOW_ACT_CALL("fkey_show_act_call"),
        FKEY_SHOW_INC_CALL("fkey_show_inc_call"),
        NEON_VIDEO_MEETINGS("neon_video_meetings"),
        MS_TEAMS_INTEGRATION(LicenseComponent.Features.MS_TEAMS_INTEGRATION.featureName),
        INSTANT_MESSAGING_SEND_FILE("instant_messaging_send_file"),
        CALL_RECORDING("call_recording"),
        CALLLIST_COMMENT("calllist_comment");


        private final String name;

        Names(String name) {
            this.name = name;
        }
    }

    /**
     * DEFAULT and NULL use literal names instead of Names entries and get no parent or header
     * name, so their header name stays the builder's empty default; both are skipped when the
     * default account sets are built.
     */
    public static final Permission DEFAULT = new PermissionBuilder(-1, "default", true).build();
    public static final Permission NULL = new PermissionBuilder(0, "null", true).build();
    public static final Permission ROOT = new PermissionBuilder(1, Names.ROOT.getName(), true).build();

    /**
     * Children of ROOT: each passes the already-built ROOT instance, whose name becomes the
     * child's parentName and which gains the child in its sub-permission set.
     */
    public static final Permission LOGIN = new PermissionBuilder(3, Names.LOGIN.getName(), true)
        .setParentPermission(ROOT).setHeaderName("login_perm").build();
    public static final Permission CALLMANAGER = new PermissionBuilder(4, Names.CALLMANAGER.getName(), true)
        .setParentPermission(ROOT).setHeaderName("callman_perm").build();
    public static final Permission REDIRECTION = new PermissionBuilder(5, Names.REDIRECTION.getName(), true)
        .setParentPermission(ROOT).setHeaderName("redirect_perm").build();
    public static final Permission CALLLIST = new PermissionBuilder(6, Names.CALLLIST.getName(), true)
        .setParentPermission(ROOT).setHeaderName("calllist_perm").build();
    public static final Permission ADDRESSBOOK = new PermissionBuilder(7, Names.ADDRESSBOOK.getName(), true)
        .setParentPermission(ROOT).setHeaderName("address_perm").build();
    public static final Permission VOICEMAIL = new PermissionBuilder(8, Names.VOICEMAIL.getName(), true)
        .setParentPermission(ROOT).setHeaderName("voice_perm").build();
    public static final Permission QUICKDIAL = new PermissionBuilder(9, Names.QUICKDIAL.getName(), true)
        .setParentPermission(ROOT).setHeaderName("fkey_perm").build();
    public static final Permission SETTINGS = new PermissionBuilder(10, Names.SETTINGS.getName(), true)
        .setParentPermission(ROOT).setHeaderName("setting_perm").build();
    /**
     * The only constant flagged as master. It is non-basic, so it is in the extended set but not
     * the basic one, and getAdminPermissions lists it first.
     */
    public static final Permission ADMINISTRATION = new PermissionBuilder(11, Names.ADMINISTRATION.getName(), false)
        .setParentPermission(ROOT).setHeaderName("admin_perm").setMasterPermission(true).build();
    public static final Permission MESSAGING = new PermissionBuilder(13, Names.INSTANT_MESSAGING.getName(), true)
        .setParentPermission(ROOT).setHeaderName("im_perm").build();
    public static final Permission REMOTE = new PermissionBuilder(14, Names.REMOTE_CONNECT.getName(), false)
        .setParentPermission(ROOT).setHeaderName("remote_perm").build();
    public static final Permission CONFERENCE = new PermissionBuilder(16, Names.CONFERENCE.getName(), true)
        .setParentPermission(ROOT).setHeaderName("conference_perm").build();
    public static final Permission FAX = new PermissionBuilder(17, Names.FAX.getName(), true)
        .setParentPermission(ROOT).setHeaderName("fax_perm").build();
    public static final Permission IFMC = new PermissionBuilder(18, Names.IFMC.getName(), true)
        .setParentPermission(ROOT).setHeaderName("ifmc_use_perm").build();
    /**
     * A parent must be a constant declared earlier. A forward reference to a static final field
     * would still be null here, and the constructor would then record no parent without any error.
     */
    public static final Permission IFMC_EDIT = new PermissionBuilder(19, Names.IFMC_EDIT.getName(), true)
        .setParentPermission(IFMC).setHeaderName("ifmc_edit_perm").build();

    /**
     * The alias replaces the value returned by getAlias; constants built without one get their
     * permission name as alias.
     */
    public static final Permission QUICKDIAL_SHOW_FORWARD_ALWAYS = new PermissionBuilder(22, Names.FKEY_SHOW_FORWARD_ALWAYS_DETAIL.getName(), true)
        .setAlias("forward-always").setParentPermission(QUICKDIAL).setHeaderName("fkey_shw_fwd_state_perm").build();
    public static final Permission QUICKDIAL_SHOW_CHAT_STATE = new PermissionBuilder(23, Names.FKEY_SHOW_CHAT_STATE.getName(), true)
        .setAlias("chat-state").setParentPermission(QUICKDIAL).setHeaderName("fkey_shw_im_state_perm").build();
    public static final Permission GROUP_REDIRECTION = new PermissionBuilder(24, Names.GROUP_REDIRECTION.getName(), true)
        .setAlias("group-redirection").setParentPermission(REDIRECTION).setHeaderName("group_redirect_perm").build();
    public static final Permission ADMIN_USER = new PermissionBuilder(25, Names.ADMIN_USER.getName(), false)
        .setParentPermission(ADMINISTRATION).setHeaderName("admin_user_perm").build();
    public static final Permission ADMIN_GROUP = new PermissionBuilder(26, Names.ADMIN_GROUPS.getName(), false)
        .setParentPermission(ADMINISTRATION).setHeaderName("admin_groups_perm").build();
    public static final Permission ADMIN_PHONE = new PermissionBuilder(27, Names.ADMIN_PHONES.getName(), false)
        .setParentPermission(ADMINISTRATION).setHeaderName("admin_phones_perm").build();
    public static final Permission ADMIN_MODULE = new PermissionBuilder(28, Names.ADMIN_MODULES.getName(), false)
        .setParentPermission(ADMINISTRATION).setHeaderName("admin_modules_perm").build();
    public static final Permission ADMIN_MISC = new PermissionBuilder(29, Names.ADMIN_MISC.getName(), false)
        .setParentPermission(ADMINISTRATION).setHeaderName("admin_misc_perm").build();
    public static final Permission ADMIN_MAIL = new PermissionBuilder(30, Names.ADMIN_MAIL.getName(), false)
        .setParentPermission(ADMINISTRATION).setHeaderName("admin_mail_perm").build();

    public static final Permission PHONE_LOGIN = new PermissionBuilder(31, Names.PHONE_LOGIN.getName(), true)
        .setParentPermission(ROOT).setHeaderName("phone_login_perm").build();
    public static final Permission QUICKDIAL_MODULEKEY = new PermissionBuilder(32, Names.FKEY_MODULE_KEY.getName(), false)
        .setParentPermission(QUICKDIAL).setHeaderName("fkey_module_key").build();
    public static final Permission UCI = new PermissionBuilder(33, Names.UCI.getName(), true)
            .setParentPermission(ROOT).setHeaderName("uci_perm").build();

    /**
     * Licensed permissions: non-basic and marked needsLicense. getAccountDefaultPermissions leaves
     * them out of both default sets, and PermissionUtils filters them by license count.
     */
    public static final Permission UCI_AUTOPROVISIONING = new PermissionBuilder(34, Names.UCI_AUTOPROVISIONING.getName(), false)
            .setParentPermission(UCI).setHeaderName("uci_autoprovisioning_perm")
            .setNeedsLicense(true).build();

    public static final Permission WINCLIENT_TERMINAL_SERVER = new PermissionBuilder(35, Names.WINCLIENT_TERMINAL_SERVER.getName(), false)
            .setParentPermission(UCI).setHeaderName("winclient_terminal_server_perm")
            .setNeedsLicense(true).build();

    public static final Permission ADMIN_ACTIONCODES = new PermissionBuilder(36, Names.ADMIN_ACTIONCODES.getName(), false)
            .setParentPermission(ROOT).setHeaderName("admin_actioncodes_perm").build();

    /**
     * Shares the alias "active-call" with FKEY_SHOW_ACT_CALL, so that alias does not identify a
     * single permission. This constant and FKEY_PROVIDE_NO_CALL_DETAIL are excluded from the
     * default account sets.
     */
    public static final Permission FKEY_SHOW_ALL_CALL_DETAIL = new PermissionBuilder(38, Names.FKEY_SHOW_ALL_CALL_DETAIL.getName(), false)
            .setParentPermission(QUICKDIAL).setHeaderName("fkey_show_all_call_detail_perm").setAlias("active-call").build();

    public static final Permission FKEY_PROVIDE_NO_CALL_DETAIL = new PermissionBuilder(39, Names.FKEY_PROVIDE_NO_CALL_DETAIL.getName(), false)
            .setParentPermission(QUICKDIAL).setHeaderName("fkey_provide_no_call_detail_perm").build();

    /**
     * Basic, unlike FKEY_SHOW_ALL_CALL_DETAIL, which carries the same alias; this one does enter
     * the basic default set.
     */
    public static final Permission FKEY_SHOW_ACT_CALL = new PermissionBuilder(40, Names.FKEY_SHOW_ACT_CALL.getName(), true)
            .setParentPermission(QUICKDIAL).setHeaderName("fkey_show_act_call_perm").setAlias("active-call").build();
    public static final Permission FKEY_SHOW_INC_CALL = new PermissionBuilder(41, Names.FKEY_SHOW_INC_CALL.getName(), true)
            .setParentPermission(QUICKDIAL).setHeaderName("fkey_show_inc_call_perm").setAlias("incoming-call").build();


    public static final Permission NEON_VIDEO_MEETINGS = new PermissionBuilder(42, Names.NEON_VIDEO_MEETINGS.getName(), true)
            .setParentPermission(UCI).setHeaderName("neon_video_meetings_perm").build();

    /**
     * Its parent is UCI_AUTOPROVISIONING, itself under UCI, so its chain to ROOT has two
     * intermediate levels.
     */
    public static final Permission MS_TEAMS_INTEGRATION = new PermissionBuilder(43, Names.MS_TEAMS_INTEGRATION.getName(), false)
            .setParentPermission(UCI_AUTOPROVISIONING).setHeaderName("ms_teams_integration_perm")
            .setNeedsLicense(true).build();
    public static final Permission MESSAGING_SEND_FILE = new PermissionBuilder(44, Names.INSTANT_MESSAGING_SEND_FILE.getName(), true)
            .setParentPermission(MESSAGING).setHeaderName("im_send_file_perm").build();

    public static final Permission CALL_RECORDING = new PermissionBuilder(45, Names.CALL_RECORDING.getName(), true)
        .setParentPermission(ROOT).setHeaderName("call_recording_perm").build();

    public static final Permission CALLLIST_COMMENT = new PermissionBuilder(46, Names.CALLLIST_COMMENT.getName(), true)
            .setParentPermission(CALLLIST).setHeaderName("calllist_comment_perm").build();

    /**
     * Database id and registry key. Ids need not be contiguous (2, 12 and 15 are never used); only
     * their uniqueness is checked, in the constructor.
     */
    final int dbId;
    private final String permissionName;
    private final boolean basic;
    private final String alias;
    private final String headerName;

    /**
     * Walks the registry and skips NULL, DEFAULT, the two call-detail key permissions and the
     * three licensed permissions. Unless includeNonBasic is true, it also skips every non-basic
     * permission. All three licensed ones are non-basic, so listing them explicitly only changes
     * the result when includeNonBasic is true. The LinkedHashSet keeps the HashMap's iteration
     * order.
     */
    private static Set<Permission> getAccountDefaultPermissions(boolean includeNonBasic) {
        Set<Permission> defaultAccountPermissions = new LinkedHashSet<>();
        List<Permission> permissions = Arrays.asList(
                WINCLIENT_TERMINAL_SERVER,
                UCI_AUTOPROVISIONING,
                MS_TEAMS_INTEGRATION
        );

        for (Permission permission : allPermissions.values()) {
            if (NULL.equals(permission) || DEFAULT.equals(permission) || FKEY_SHOW_ALL_CALL_DETAIL.equals(permission) || FKEY_PROVIDE_NO_CALL_DETAIL.equals(permission)
                    || (!includeNonBasic && !permission.isBasic()) || permissions.contains(permission)) {
                continue;
            }
            defaultAccountPermissions.add(permission);
        }
        return defaultAccountPermissions;
    }

    /**
     * USERLIGHT gets the fixed reduced set; any other type, including null, gets every registered
     * permission.
     */
    public static Collection<Permission> getAllPermissions(UserLicenseType licenseType) {
        if (licenseType == UserLicenseType.USERLIGHT) {
            return Collections.unmodifiableCollection(getAcceptedPermissionsForUserLight());
        }

        // An unmodifiable view over the live map values, not a copy.
        return Collections.unmodifiableCollection(allPermissions.values());
    }

    public static Collection<Permission> getAllPermissions() {
        return Collections.unmodifiableCollection(allPermissions.values());
    }

    /**
     * Returns ADMINISTRATION followed by the six permissions whose parent it is. ADMIN_ACTIONCODES
     * hangs under ROOT, so it is not included. The identity comparison in the filter works because
     * getParentPermission returns the registered constant from the map.
     */
    public static Collection<Permission> getAdminPermissions() {
        List<Permission> adminPermissions = new ArrayList<>();
        // Add "master" admin permission
        adminPermissions.add(ADMINISTRATION);
        // Add all permissions which has ADMINISTRATION as parent
        getAllPermissions()
            .stream()
            .filter(permission -> permission.getParentPermission() == ADMINISTRATION)
            .forEach(adminPermissions::add);
        return adminPermissions;
    }

    /**
     * Account defaults without non-basic entries: for example LOGIN and CALLMANAGER are included,
     * but ADMINISTRATION and REMOTE are not.
     */
    public static Set<Permission> getBasicPermissions() {
        return getAccountDefaultPermissions(false);
    }

    /**
     * Adds the non-basic entries, such as ADMINISTRATION, its ADMIN_ children, REMOTE and
     * QUICKDIAL_MODULEKEY. The licensed and call-detail permissions are still left out.
     */
    public static Set<Permission> getExtendedPermissions() {
        return getAccountDefaultPermissions(true);
    }

    /**
     * Case-insensitive linear scan over the registry. Null or empty input and unknown names give
     * null, so "LOGIN" and "login" both resolve to LOGIN. getParentPermission depends on this
     * lookup.
     */
    public static Permission getPermission(String permissionName) {
        if (StringUtils.isEmpty(permissionName)) {
            return null;
        }

        for (Map.Entry<Integer, Permission> entry : allPermissions.entrySet()) {
            Permission permission = entry.getValue();
            if (StringUtils.equalsIgnoreCase(permission.permissionName, permissionName)) {
                return permission;
            }
        }

        return null;
    }

    /**
     * Scans the entries for a matching key, giving the same result as a direct map lookup; ids
     * never registered, such as 2 or 12, return null.
     */
    public static Permission getPermission(int permissionDbId) {
        for (Map.Entry<Integer, Permission> entry : allPermissions.entrySet()) {
            int dbID = entry.getKey();
            if (dbID == permissionDbId) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Builds a new mutable set on each call, holding ROOT and twelve other permissions; for
     * example it includes ADMIN_ACTIONCODES and GROUP_REDIRECTION but not LOGIN or ADMINISTRATION.
     */
    public static Set<Permission> getAcceptedPermissionsForUserLight() {
        Set<Permission> acceptedPermissionsForUserLight = new HashSet<>();
        acceptedPermissionsForUserLight.add(Permission.ROOT);
        acceptedPermissionsForUserLight.add(Permission.CALLMANAGER);
        acceptedPermissionsForUserLight.add(Permission.REDIRECTION);
        acceptedPermissionsForUserLight.add(Permission.GROUP_REDIRECTION);
        acceptedPermissionsForUserLight.add(Permission.CALLLIST);
        acceptedPermissionsForUserLight.add(Permission.ADDRESSBOOK);
        acceptedPermissionsForUserLight.add(Permission.FAX);
        acceptedPermissionsForUserLight.add(Permission.QUICKDIAL);
        acceptedPermissionsForUserLight.add(Permission.QUICKDIAL_MODULEKEY);
        acceptedPermissionsForUserLight.add(Permission.FKEY_SHOW_INC_CALL);
        acceptedPermissionsForUserLight.add(Permission.PHONE_LOGIN);
        acceptedPermissionsForUserLight.add(Permission.ADMIN_ACTIONCODES);
        acceptedPermissionsForUserLight.add(Permission.CALL_RECORDING);
        return acceptedPermissionsForUserLight;
    }

    /**
     * Collects optional attributes for one permission. Only build creates the instance, and it
     * does so through the registering constructor, so a builder can be built only once: a second
     * build with the same dbId throws.
     */
    private static class PermissionBuilder {

        final int dbId;
        private final String permissionName;
        private final boolean basic;
        private String alias;
        /**
         * Defaults to empty, so the null fallback in build applies only when setHeaderName(null)
         * is passed explicitly.
         */
        private String headerName = "";
        private Permission parentPermission;
        private boolean masterPermission;
        private boolean needsLicense;

        public PermissionBuilder(int dbId, String permissionName, boolean basic) {
            this.dbId = dbId;
            this.permissionName = permissionName;
            this.basic = basic;
        }

        public PermissionBuilder setAlias(String alias) {
            this.alias = alias;
            return this;
        }

        public PermissionBuilder setHeaderName(String headerName) {
            this.headerName = headerName;
            return this;
        }

        public PermissionBuilder setMasterPermission(boolean masterPermission) {
            this.masterPermission = masterPermission;
            return this;
        }

        public PermissionBuilder setNeedsLicense(boolean needsLicense) {
            this.needsLicense = needsLicense;
            return this;
        }

        public Permission build() {
            // A missing alias falls back to the permission name; for example, LOGIN gets the alias
            // "login".
            return new Permission(dbId, permissionName, basic, alias == null ? permissionName : alias, parentPermission, headerName == null ? permissionName : headerName, masterPermission, needsLicense);
        }

        public PermissionBuilder setParentPermission(Permission parentPermission) {
            this.parentPermission = parentPermission;
            return this;
        }
    }

    /**
     * Children that named this instance as parent, in construction order; only the constructor
     * adds to it.
     */
    private final Set<Permission> subPermissions = new LinkedHashSet<>();
    /**
     * Parent stored by name and resolved on each access through getPermission(String); it stays
     * null for DEFAULT, NULL and ROOT.
     */
    private String parentName;
    private final boolean masterPermission;
    private final String resourceKey;
    private final boolean needsLicense;

    private Permission(int dbId, String name, boolean basic, String alias, Permission parentPermission,
        String headerName, boolean masterPermission, boolean needsLicense) {
        this.dbId = dbId;
        this.permissionName = name;
        this.basic = basic;
        this.alias = alias;
        this.headerName = headerName;
        // Derived from the name; for example, LOGIN gets "de.easywe.rights.login".
        this.resourceKey = "de.easywe.rights." + this.permissionName;
        this.masterPermission = masterPermission;
        this.needsLicense = needsLicense;

        // A duplicate id throws IllegalArgumentException before registration. Since this runs
        // during class initialization, the whole class then fails to initialize.
        if (allPermissions.containsKey(dbId)) {
            throw new IllegalArgumentException("Permission: " + dbId + " already exist!");
        }
        allPermissions.put(this.dbId, this);

        // Adds this instance as a child of the parent and keeps only the parent's name.
        if (parentPermission != null) {
            parentPermission.subPermissions.add(this);
            this.parentName = parentPermission.getName();
        }
    }

    /**
     * Looks the parent up by name on each call, returning the registry instance, or null for
     * top-level permissions.
     */
    public Permission getParentPermission() {
        if (parentName == null) {
            return null;
        }

        return Permission.getPermission(parentName);
    }

    public String getName() {
        return permissionName;
    }

    /**
     * @return true if the {@link Permission} is basic otherwise false
     */
    public boolean isBasic() {
        return basic;
    }

    public String getAlias() {
        return alias;
    }

    /**
     * Returns a copy, so callers cannot change the tree through it.
     */
    public Set<Permission> getSubPermissions() {
        return new LinkedHashSet<>(this.subPermissions);
    }

    /**
     * Hash and equality use only permissionName, so a deserialized instance equals the constant
     * with the same name even though it is a different object.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((permissionName == null) ? 0 : permissionName.hashCode());
        return result;
    }

    /**
     * Checks the class first, so an instance of a different class never equals a Permission; then
     * compares names, treating two null names as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Permission other = (Permission) obj;
        if (permissionName == null) {
            if (other.permissionName != null) {
                return false;
            }
        } else if (!permissionName.equals(other.permissionName)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return permissionName;
    }

    /**
     * Exposes dbId, the registry key.
     */
    public int getPermissionid() {
        return dbId;
    }

    public String getHeaderName() {
        return headerName;
    }

    /**
     * A fresh modifiable copy of all registered permissions, unlike getAllPermissions, which
     * returns a view.
     */
    public static Set<Permission> values() {
        return new LinkedHashSet<>(allPermissions.values());
    }

    public String getParentName() {
        return parentName;
    }

    public String getResourceKey() {
        return resourceKey;
    }

    public boolean isMaster() {
        return masterPermission;
    }

    public boolean isNeedsLicense() { return needsLicense; }
}
