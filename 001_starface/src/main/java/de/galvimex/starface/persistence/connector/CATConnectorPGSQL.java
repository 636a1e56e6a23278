package de.galvimex.starface.persistence.connector;

import callhandling.PrimaryPhoneChangedEventTrigger;
import callhandling.dataaccesslayer.CallHandlingDataAccessLayer;
import callhandling.dataaccesslayer.events.NumberAssignmentsChangedEventTrigger;
import callhandling.dataaccesslayer.events.PhoneAssignmentsChangedEventTrigger;
import de.starface.core.asterisk.config.PhoneUtils;
import de.starface.core.asterisk.config.StarfaceSettingsCache;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.annotation.SubComponentField;
import de.starface.core.component.config.ConfigComponent;
import de.starface.domainobjects.mutables.TelephonenumbersignallingBean;
import de.starface.middleware.callforward.CallForwardMiddleware;
import de.starface.middleware.telephonenumber.TelephonenumbersignallingMiddleware;
import de.galvimex.starface.beans.CallHandlingServiceBean;
import de.galvimex.starface.persistence.connector.events.triggers.DisplayNumberChangedEventTrigger;
import de.galvimex.starface.persistence.connector.events.triggers.ForwardsChangedEventTrigger;
import de.galvimex.starface.persistence.connector.events.triggers.GroupDataSavedEventTrigger;
import de.galvimex.starface.persistence.connector.events.triggers.PersonDataSavedEventTrigger;
import de.galvimex.starface.persistence.databean.core.CallHandlingAccountBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBean;
import de.galvimex.starface.persistence.databean.core.Service;
import de.galvimex.starface.util.comparator.PhoneNumberComparator;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.jconfig.Configuration;
import de.starface.domainobjects.enums.ForwardType;
import de.starface.domainobjects.mutables.CallForwardBean;
import de.galvimex.starface.persistence.databean.config.phone.PhoneBeanLite;
import de.galvimex.starface.persistence.databean.core.CallHandlingPhoneBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.galvimex.starface.util.KeyValueEntry;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import de.galvimex.starface.persistence.connector.events.DisplayNumberChangedEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.regex.Pattern;
import de.galvimex.starface.helpers.CallHandlingUtils;
import de.galvimex.starface.persistence.databean.config.CallmanagerFunction;
import de.galvimex.starface.persistence.databean.config.ConfWriterData;
import de.galvimex.starface.persistence.databean.config.ConfWriterHeader;
import de.galvimex.starface.persistence.databean.config.ConfWriterInfo;
import de.galvimex.starface.persistence.databean.core.ExternalPhoneNumber;
import de.galvimex.starface.persistence.databean.core.InstanceNumberBean;
import java.sql.ResultSetMetaData;
import java.util.Vector;
import de.starface.bo.callhandling.updater.events.UserAdminUpdatedEvent;
import de.starface.ch.routing.service.CallServiceId;
import de.starface.core.asterisk.config.HintConfWriter;
import de.galvimex.starface.config.phone.forms.PhoneListBean;
import de.galvimex.starface.persistence.connector.changescontainer.PhoneOrNumberAssignmentsChangedContainer;
import de.galvimex.starface.persistence.databean.config.phone.PhoneBean;
import org.apache.commons.lang3.Validate;
import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.helpers.SelectFilterService;
import de.galvimex.starface.persistence.databean.selectfilter.SelectCondition;
import de.galvimex.starface.persistence.databean.selectfilter.SelectField;
import de.galvimex.starface.persistence.databean.selectfilter.SelectFilter;
import de.galvimex.starface.persistence.databean.selectfilter.SelectMacro;
import de.galvimex.starface.persistence.databean.selectfilter.SelectOperator;
import de.galvimex.starface.persistence.helper.HashKey;
import de.galvimex.starface.viewhelpers.SelectFilterTab;
import de.galvimex.starface.viewhelpers.TabList;
import javax.annotation.Nonnull;
import de.galvimex.starface.module.core.model.entryPoint.AGIServiceEntryPoint;
import de.galvimex.starface.persistence.databean.core.ServiceEntryPoint;
import java.util.Optional;
import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.persistence.databean.config.line.LineConfigurationBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberInfoBean;
import javax.annotation.Nullable;
import de.galvimex.starface.persistence.databean.config.line.CountryDefaultISDNBean;
import java.util.regex.PatternSyntaxException;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Inherits getConnection, log, eventService, getEventService and rollback from
 * DatabaseHandlerAbstract, and every query below goes through them. The fields declared beneath
 * are never assigned anywhere in this class, so they must already be set on the instance before
 * any method that uses them is called.
 */
public class CATConnectorPGSQL extends DatabaseHandlerAbstract {
	/**
	 * Hands number-assignment change events to other components; it is only exposed through
	 * getNumbersEventTrigger, and nothing in this class fires it directly.
	 */
	@SubComponentField(0)
	public NumberAssignmentsChangedEventTrigger numbersEventTrigger;
    /**
     * Used by savePhoneAssignments when no changes container is supplied, and also for the
     * per-phone FMC updated and removed events whenever useMetaUpdater is set.
     */
    @SubComponentField(1)
    PhoneAssignmentsChangedEventTrigger phonesEventTrigger;
    /**
     * Fired by saveDisplayNumberIdForAccountId only when its useMetaUpdater flag is true, in
     * addition to the DisplayNumberChangedEvent that method publishes after every successful
     * update.
     */
    @SubComponentField(2)
    DisplayNumberChangedEventTrigger displayNumberEventTrigger;
    /**
     * Neither this trigger nor the group-data trigger below is fired in this class; both are only
     * handed out through their getters.
     */
    @SubComponentField(3)
    PersonDataSavedEventTrigger personDataSavedEventTrigger;
    @SubComponentField(4)
    GroupDataSavedEventTrigger groupDataSavedEventTrigger;
    /**
     * Fired from the Runnable returned by savePrimaryTelephoneId4AccountImpl, so the event for a
     * new primary phone goes out only after the caller has committed.
     */
    @SubComponentField(5)
    PrimaryPhoneChangedEventTrigger primaryPhoneChangedEventTrigger;
    @SubComponentField(6)
    ForwardsChangedEventTrigger forwardsEventTrigger;

    /**
     * No query in this class uses it; other components reach it through
     * getCallHandlingDataAccessLayer.
     */
    @SubComponentField(7)
    CallHandlingDataAccessLayer callHandlingDataAccessLayer;

    /**
     * Answers group-membership and group-account checks, and is told to activate or deactivate
     * group numbers on the members' phones whenever a group-level mapping row is created or
     * removed, on the same connection so that work joins the caller's transaction.
     */
    @ComponentField
    GroupHandler groupHandler;

    /**
     * Supplies the configuration in which getNumberDisplayList4AccountId looks up the no-screening
     * switch.
     */
    @ComponentField
    ConfigComponent configComponent;

    /**
     * Settings cache whose exit, local-area and country codes fill blank prefixes in
     * getExternalPhoneNumbersForAccountId.
     */
    @ComponentField
    StarfaceSettingsCache starfaceSettingsImpl;

    /**
     * Resolves telephone ids to phone names and to PhoneListBeans; the latter are collected for
     * phones removed in savePhoneAssignments so they can be resynced at the end.
     */
    @ComponentField
    SipAndPhonesHandler sipAndPhonesHandler;
    /**
     * Fills unset national and local prefixes on the number beans read here, loads a number by id,
     * and provides the system country code that selects the special-rate number patterns.
     */
    @ComponentField
    WireSettingsHandler wireSettingsHandler;
    /**
     * Only the exact string "true" under this key adds DISPLAY numbers to the display list; a
     * missing key yields null, which leaves them out.
     */
    private static final String NO_SCREENING_KEY = "noscreening";

    /**
     * All call-forward reads, creations and deletions go through this middleware rather than
     * through the Connection objects passed around in this class.
     */
    @ComponentField
    CallForwardMiddleware callforwardMiddleware;
    /**
     * Resyncs the phones removed in savePhoneAssignments once all database work and events are
     * done.
     */
    @ComponentField
    PhoneUtils phoneUtils;

    /**
     * Source of the signalling entries whose numbers are appended to the display list in
     * getNumberDisplayList4AccountId.
     */
    @ComponentField
    TelephonenumbersignallingMiddleware telephonenumbersignallingMiddleware;

    public static final int DATA_GROUP_DEFAULT = 0;
    /**
     * Number id 0 appears in mapping rows that link an account to a phone without a real number;
     * getNumberList4AccountId skips rows carrying it.
     */
    private static final int TELEPHONE_NUMBER_DEFAULT_ID = 0;

    /**
     * Each constant's name() is looked up verbatim in configtype.name by
     * getConfigTypeIdByNameImpl, so renaming a constant changes which configuration type it
     * reaches, and a name with no row raises IllegalArgumentException.
     */
    public enum ConfigType {
        SIP,
        IAX,
        ZAPATA,
        LINECONF,
        DIALOUT,
        DIALPLANCONFIG
    }

    /**
     * Pairs each field with its data-default id. The ids are neither contiguous nor in declaration
     * order, so callers must use getDbId and never ordinal(); only CALL_WAITING_INDICATION carries
     * a default value, every other constant returns null from getDefaultValue.
     */
    public enum DataDefault {
        UNKNOW(0),
        BIRTHDAY(1),
        PHONENUMBER(2),
        FAX(3),
        EMAIL(4),
        CALL_WAITING_INDICATION(5, "1"),
        X_POS(7),
        Y_POS(8),
        OPEN(9),
        SHORTDIAL(10),
        ALERT(12),
        LANGUAGE(13),
        COMPANY(14),
        COLUMNxPAGE(17),
        CITY(18),
        STREET(19),
        MOBILENUMBER(22),
        PRIVATENUMBER(23),
        TITLE(25),
        CRM_OCL_ENABLED(30),
        CRM_ACCOUNT_ID(31),
        POST_CODE(20),
        COUNTRY(21),
        PHONENUMBER_2(36),
        JOB_TITLE(43),
        FAX_CALLER_ID(54),
        FAX_HEADER(55),
        PRESENCE_MESSAGE(56),
        PHONE_PIN(58);

        private int dbId;
        private String defaultValue;

        DataDefault(int dbId) {
            this.dbId = dbId;
        }

        DataDefault(int dbId, String defaultValue) {
            this(dbId);
            this.defaultValue = defaultValue;
        }

        public int getDbId() {
            return dbId;
        }

        public String getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * Mirrors the telephonenumbertypeid column. In the constants shown each dbId equals the
     * ordinal, yet every mapper here goes through getByDbId; listPhoneNumberInfos reads the
     * private dbId field directly, which the enclosing class is allowed to do.
     */
    public enum TelephoneNumberType {
        INVALID(0),
        INTERNAL(1),
        EXTERNAL(2),
        RESERVED(3),
        NT(4),
        DISPLAY(5),
        FXO(6);

        private int dbId;

        TelephoneNumberType(int dbId) {
            this.dbId = dbId;
        }

        public int getDbId() {
            return dbId;
        }

        /**
         * Scans all constants linearly: 5 gives DISPLAY, while 9 throws IllegalArgumentException.
         * Because that exception is unchecked, an unexpected type id in a row escapes the
         * SQLException handlers of the mapping methods and reaches their callers instead of
         * yielding an empty list.
         */
        public static TelephoneNumberType getByDbId(int dbId) {
            for (TelephoneNumberType type : values()) {
                if (type.getDbId() == dbId) {
                    return type;
                }
            }
            throw new IllegalArgumentException("There is no TelephoneNumberType with dbId=" + dbId);
        }
    }

    public PersonDataSavedEventTrigger getPersonDataSavedEventTrigger() {
        return personDataSavedEventTrigger;
    }

    public CallHandlingDataAccessLayer getCallHandlingDataAccessLayer() {
        return callHandlingDataAccessLayer;
    }

    public GroupDataSavedEventTrigger getGroupDataSavedEventTrigger() {
        return groupDataSavedEventTrigger;
    }

    public NumberAssignmentsChangedEventTrigger getNumbersEventTrigger() {
        return numbersEventTrigger;
    }

	/**
	 * Get a list of all numbers of all groups this user is member in
	 */
	public List<PhoneNumberBean> getGroupNumbersWhereAccountIsMember(int accountId) {
		// Each group id is queried as an account with type null and includeGroupNumbers false, so
		// the group's own numbers of every type come back, carrying the group id as their user
		// account id and no group id. A number held by two groups appears once per group, since
		// nothing removes duplicates.
		Set<Integer> ids = groupHandler.getGroupsWhereAccountIsMember(accountId);
		ArrayList<PhoneNumberBean> ret = new ArrayList<PhoneNumberBean>();
		for (Integer id : ids)
			ret.addAll(getNumberList4AccountId(id, null, false, false));
		return ret;
	}

    /**
     * Leaves group numbers out: only the account's own external rows under group 0, plus rows
     * where the account itself is the group, are returned.
     */
    public List<PhoneNumberBean> getExtNumberList4AccountId(int accountId, boolean onlyNonFax) {
        return getExtNumberList4AccountId(accountId, onlyNonFax, false);
    }

    /**
     * return a list of the {@link PhoneNumberBean} associated with the given userId
     */
    private List<PhoneNumberBean> getExtNumberList4AccountId(int accountId, boolean onlyNonFax, boolean includeGroupNumbers) {
        return getNumberList4AccountId(accountId, TelephoneNumberType.EXTERNAL, includeGroupNumbers, onlyNonFax);
    }

    /**
     * Builds the display-number choices of an account: its external numbers, its DISPLAY numbers
     * when screening is off, and every signalling number not already present, sorted at the end.
     */
    public List<PhoneNumberBean> getNumberDisplayList4AccountId(int accountId) {
        // includeGroupNumbers is true here, so numbers mapped to the user under any group are
        // included, and those beans also carry the group id.
        List<PhoneNumberBean> numberDisplayList = getNumberList4AccountId(accountId, TelephoneNumberType.EXTERNAL, true, false);
        Configuration config = configComponent.getConfiguration();
        // DISPLAY-type numbers are added only when that property is "true"; they come from the
        // same query with a different type filter.
        String noScreening = config.getProperty(NO_SCREENING_KEY, null);
        if ("true".equals(noScreening)) {
            numberDisplayList.addAll(getNumberList4AccountId(accountId, TelephoneNumberType.DISPLAY, true, false));
        }
        // Collects, as strings, the ids of signalling numbers not already in the list;
        // getNumberList4TelephoneNumberIds parses them back with Integer.parseInt. With list ids
        // {3, 8} and signalling ids {8, 11}, only "11" is collected.
        List<String> dbIds = new ArrayList<>();
        List<TelephonenumbersignallingBean> telephonenumbersignallingBeanList = telephonenumbersignallingMiddleware.getAllTelephonenumbersignallings();
        for (TelephonenumbersignallingBean telephonenumbersignallingBean : telephonenumbersignallingBeanList){
            // found is set by any matching entry; the inner loop always runs to its end instead of
            // breaking early.
            boolean found = false;
            for (PhoneNumberBean phoneNumberBean:numberDisplayList){
                if (telephonenumbersignallingBean.getTelefonenumberid().equals(phoneNumberBean.getId())){
                    found = true;
                }
            }
            if (found){
                continue;
            }
            dbIds.add(String.valueOf(telephonenumbersignallingBean.getTelefonenumberid()));
        }
        // The appended numbers carry user account -1 and the default UserService rule; an empty
        // dbIds adds nothing, because that overload skips the query entirely.
        numberDisplayList.addAll(getNumberList4TelephoneNumberIds(dbIds));
        // Sorting happens last so the appended signalling and DISPLAY numbers are interleaved with
        // the external ones by PhoneNumberComparator.WITH_NATIONALPREFIX.
        numberDisplayList.sort(PhoneNumberComparator.WITH_NATIONALPREFIX);
        return numberDisplayList;
    }

    public List<PhoneNumberBean> getIntNumberList4AccountId(int accountId, boolean onlyNonFax) {
        return getIntNumberList4AccountId(accountId, onlyNonFax, false);
    }

    public List<PhoneNumberBean> getIntNumberList4AccountId(int accountId, boolean onlyNonFax, boolean includeGroupNumbers) {
        return getNumberList4AccountId(accountId, TelephoneNumberType.INTERNAL, includeGroupNumbers, onlyNonFax);
    }

    /**
     * External numbers come first, then internal ones; each part keeps its query order and nothing
     * is deduplicated.
     */
    public List<PhoneNumberBean> getIntAndExtNumberList4AccountId(int accountId, boolean onlyNonFax) {
        List<PhoneNumberBean> retValue = new ArrayList<>();
        retValue.addAll(getExtNumberList4AccountId(accountId, onlyNonFax, false));
        retValue.addAll(getIntNumberList4AccountId(accountId, onlyNonFax, false));
        return retValue;
    }

    /**
     * Same as the two-argument form, but with includeGroupNumbers set both queries also return the
     * user's rows held under groups.
     */
    public List<PhoneNumberBean> getIntAndExtNumberList4AccountId(int accountId, boolean onlyNonFax, boolean includeGroupNumbers) {
        List<PhoneNumberBean> retValue = new ArrayList<>();
        retValue.addAll(getExtNumberList4AccountId(accountId, onlyNonFax, includeGroupNumbers));
        retValue.addAll(getIntNumberList4AccountId(accountId, onlyNonFax, includeGroupNumbers));
        return retValue;
    }

    /**
     * Opens and closes its own connection; on a SQLException the error is logged and an empty list
     * is returned rather than partial results.
     */
    public List<PhoneNumberBean> getNumberList4TelephoneNumberIds(List<String> telephoneNumberIds) {
        List<PhoneNumberBean> l = new ArrayList<>();
        try (Connection con = this.getConnection()) {
            return getNumberList4TelephoneNumberIds(telephoneNumberIds, con);
        } catch (SQLException e) {
            log.error("getNumberList4AccountId", e);
        }
        return l;
    }
    /**
     * With an empty id list the method returns an empty list at once, because the IN clause would
     * have no placeholders; the query and the row mapping run only inside that branch.
     */
    private List<PhoneNumberBean> getNumberList4TelephoneNumberIds(List<String> telephoneNumberIds, Connection con) throws SQLException {
        List<PhoneNumberBean> l = new ArrayList<>();
        String globalSignallingConfig = "";
        if (!telephoneNumberIds.isEmpty()) {
            // Builds one placeholder per id: for ids ["4", "9", "15"] the suffix is " WHERE tn.id
            // in (?, ?, ?)", and the loop below binds them in list order.
            String placeHolders = String.join(", ", Collections.nCopies(telephoneNumberIds.size(), "?"));
            globalSignallingConfig += " WHERE tn.id in (" + placeHolders + ")";

        // The LEFT JOIN keeps numbers that have no number block; their exit, country and area
        // codes are then null until wireSettingsHandler fills defaults.
        String SQL = "select tn.id,tn.telephonenumbertypeid, tn.extention, nb.id as numberblockid, nb.exitcode, nb.countrycode, nb.localareacode from telephonenumber tn LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id" + globalSignallingConfig;

        try (PreparedStatement ps = con.prepareStatement(SQL)) {
            for (int i = 0; i < telephoneNumberIds.size(); i++) {
                // Each string must hold a decimal integer; otherwise Integer.parseInt throws
                // NumberFormatException, which this method does not catch.
                ps.setInt((i + 1), Integer.parseInt(telephoneNumberIds.get(i)));
            }

            try (ResultSet r = ps.executeQuery()) {
                while (r.next()) {
                    PhoneNumberBean number = new PhoneNumberBean();
                    // -1 marks these beans as not tied to any account, since they were looked up
                    // by number id alone.
                    number.setUserAcountId(-1);
                    number.setId(r.getInt("id"));
                    number.setExitCode(r.getString("exitcode"));
                    number.setNationalPrefix(r.getString("countrycode"));
                    number.setLocalPrefix(r.getString("localareacode"));
                    number.setPhoneNumber(r.getString("extention"));
                    number.setType(TelephoneNumberType.getByDbId(r.getInt("telephonenumbertypeid")));
                    number.setNumberblockid(r.getInt("numberblockid"));
                    wireSettingsHandler.setDefaultNationalAndLocalPrefixIfUnset(number);

                    // Every number found this way gets the same fixed rule, service id 1 with the
                    // UserService name, whatever telephonenumber2service holds for it.
                    CallHandlingServiceBean bean = new CallHandlingServiceBean();
                    bean.setLabel("de.starface.ch.routing.service.account.UserService");
                    bean.setServiceId(1);
                    bean.setServiceName("de.starface.ch.routing.service.account.UserService");
                    number.setStdRule(bean);

                    l.add(number);
                }
            }
            return l;
        }

        }
            return l;
    }
    /**
     * return a list of the {@link PhoneNumberBean} associated with the given
     * userId
     */
    public List<PhoneNumberBean> getNumberList4AccountId(int accountId, TelephoneNumberType type, boolean includeGroupNumbers, boolean onlyNonFax) {
        // The assert only fires with assertions enabled; otherwise a non-positive id simply runs
        // the query.
        assert(accountId > 0);
        List<PhoneNumberBean> l = new ArrayList<>();
        // Opens its own connection; a SQLException is logged and yields an empty list.
        try (Connection con = this.getConnection()) {
            return getNumberList4AccountId(accountId, type, includeGroupNumbers, onlyNonFax,  con);
        } catch (SQLException e) {
            log.error("getNumberList4AccountId", e);
        }
        return l;
    }

    private List<PhoneNumberBean> getNumberList4AccountId(int accountId, TelephoneNumberType type, boolean includeGroupNumbers, boolean onlyNonFax, Connection con) throws SQLException {
        List<PhoneNumberBean> l = new ArrayList<>();
        // the ##...## markers are replaced by the optional restrictions below
        String SQL = ""
                + "SELECT DISTINCT tn.id AS id, t2t.useraccountid, extention, telephonenumbertypeid, t2t.groupaccountid, t2t.telephonenumberid, nb.exitcode, nb.countrycode, nb.localareacode, tn.numberblockid FROM telephonenumber2telephone t2t "
                + "JOIN telephonenumber tn ON t2t.telephonenumberid = tn.id "
                + "LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id "
                + "LEFT JOIN telephonenumber2service t2s ON t2s.telephonenumberid = tn.id "
                + "WHERE ("
                + "(t2t.useraccountid = 0 AND t2t.groupaccountid = ?) "
                + "OR "
                + "(t2t.useraccountid = ?"
                + "##GROUPRESTRICTION## "
                + "##FAXRESTRICTION## "
                + "##TYPERESTRICTION## "
				+ "ORDER BY groupaccountid DESC, telephonenumbertypeid, extention ASC";

        // With includeGroupNumbers the text only closes the user branch, so the user's rows under
        // any group match too; without it the user branch is limited to groupaccountid 0. For
        // account 7 without group numbers the condition reads ((useraccountid = 0 AND
        // groupaccountid = 7) OR (useraccountid = 7 AND groupaccountid = 0)), with 7 bound to both
        // placeholders.
        String groupRestriction = includeGroupNumbers ? ")) " : " AND t2t.groupaccountid=0)) ";
        // When onlyNonFax is set, numbers linked to service 12, 16 or 17 are dropped; numbers with
        // no service link have a NULL serviceid from the LEFT JOIN and are kept by the IS NULL
        // alternative.
        String faxRestriction = (onlyNonFax ? "AND (serviceid != 12 AND serviceid != 16 AND serviceid != 17 OR serviceid IS NULL)" : "");
        // A type filter adds a third placeholder; the binding below sets it only when type is
        // non-null, so both checks must stay in step.
        String typeRestriction = type != null ? "AND telephonenumbertypeid = ?" : "";
        // The markers are replaced as plain text before the statement is prepared; rows come back
        // with group rows first (groupaccountid DESC), then ordered by type id, then by extention.
        SQL = StringUtils.replace(SQL, "##GROUPRESTRICTION##", groupRestriction);
        SQL = StringUtils.replace(SQL, "##FAXRESTRICTION##", faxRestriction);
        SQL = StringUtils.replace(SQL, "##TYPERESTRICTION##", typeRestriction);

        try (PreparedStatement ps = con.prepareStatement(SQL)) {
            // The same account id is bound twice, once as the group in the first branch and once
            // as the user in the second, so this query serves user and group accounts alike.
            ps.setInt(1, accountId);
            ps.setInt(2, accountId);
            if (Objects.nonNull(type)) {
                ps.setInt(3, type.getDbId());
            }

            try (ResultSet r = ps.executeQuery()) {
                while (r.next()) {
                    // Rows whose telephonenumberid is 0 only tie the account to a phone and are
                    // skipped.
                    if (r.getInt("telephonenumberid") != TELEPHONE_NUMBER_DEFAULT_ID) {
                        PhoneNumberBean number = new PhoneNumberBean();
                        // The queried account id is stored even for rows that belong to it as a
                        // group.
                        number.setUserAcountId(accountId);
                        number.setId(r.getInt("id"));
                        number.setExitCode(r.getString("exitcode"));
                        number.setNationalPrefix(r.getString("countrycode"));
                        number.setLocalPrefix(r.getString("localareacode"));
                        number.setPhoneNumber(r.getString("extention"));
                        number.setType(TelephoneNumberType.getByDbId(r.getInt("telephonenumbertypeid")));
                        number.setNumberblockid(r.getInt("numberblockid"));
                        wireSettingsHandler.setDefaultNationalAndLocalPrefixIfUnset(number);

                        // The group id is copied only when group numbers were requested and only
                        // when it is non-zero, so user-owned numbers never get a group id here.
                        if (includeGroupNumbers) {
                            int groupAccountId = r.getInt("groupaccountid");
                            if (groupAccountId != 0) {
                                number.setGroupAccountId(groupAccountId);
                            }
                        }
                        // One extra query per row on the same connection; the first linked
                        // service, if any, becomes the number's standard rule.
                        Service service = getServiceForTelephonenumberImpl(con, number.getId());
                        if(service != null){
                            CallHandlingServiceBean bean = new CallHandlingServiceBean();
                            bean.setLabel(service.getName());
                            bean.setServiceId(service.getId());
                            bean.setServiceName(service.getName());
                            number.setStdRule(bean);
                        } else{
                            // Without a service link the number still gets a rule: service id 1
                            // named UserService, the same default getNumberList4TelephoneNumberIds
                            // uses.
                            CallHandlingServiceBean bean = new CallHandlingServiceBean();
                            bean.setLabel("de.starface.ch.routing.service.account.UserService");
                            bean.setServiceId(1);
                            bean.setServiceName("de.starface.ch.routing.service.account.UserService");
                            number.setStdRule(bean);
                        }

                        l.add(number);
                    }
                }
            }
            return l;
        }

    }

	public Map<Integer, CallHandlingAccountBean> getAccount2ParamsMapIdAndName() {
		HashMap<Integer, CallHandlingAccountBean> ret = new HashMap<>();
		int accounttypeId = -1;
		// Persons, remote persons and remote groups are joined to person, local groups to
		// logicalgroup. The inner join on primaryinternalnumberid drops accounts whose primary
		// internal number row is missing, and group rows carry a null firstname with the group
		// description as familyname.
		String sql = "SELECT a.id AS accountid, p.firstname, p.familyname, t.extention, a.accounttypeid "
				+ "FROM account a "
				+ "JOIN person p ON a.id = p.accountid "
				+ "JOIN telephonenumber t ON a.primaryinternalnumberid = t.id "
				+ "WHERE a.id > 0 "
				+ "AND (accounttypeid = ? OR accounttypeid = ? OR accounttypeid=?) "
				+ "UNION SELECT a.id AS accountid, null, lg.description, t.extention, a.accounttypeid "
				+ "FROM account a "
				+ "JOIN logicalgroup lg ON a.id = lg.accountid "
				+ "JOIN telephonenumber t ON a.primaryinternalnumberid = t.id "
				+ "WHERE a.id > 0 AND accounttypeid = ?";
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql);) {
			// Bind order must match the placeholders: the three person-branch types first, then
			// the group type of the UNION branch.
			stmt.setInt(1, PersonAndAccountHandler.AccountType.PERSON.getDbId());
            stmt.setInt(2, PersonAndAccountHandler.AccountType.REMOTE_PERSON.getDbId());
            stmt.setInt(3, PersonAndAccountHandler.AccountType.REMOTE_GROUP.getDbId());
            stmt.setInt(4, PersonAndAccountHandler.AccountType.GROUP.getDbId());

			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					int accountid = rs.getInt("accountid");
					String firstname = rs.getString("firstname");
					String familyname = rs.getString("familyname");

					accounttypeId = rs.getInt("accounttypeid");

					// local is false only when the type id is REMOTE_PERSON's and not
					// REMOTE_GROUP's; every other row counts as local.
					boolean local = (accounttypeId != PersonAndAccountHandler.AccountType.REMOTE_PERSON.getDbId())
							|| (accounttypeId == PersonAndAccountHandler.AccountType.REMOTE_GROUP.getDbId());

					String primaryInternalPhonenumber = rs.getString("extention");

					// External number and phone name are left empty and dnd is false; a later row
					// with the same account id replaces the earlier entry in the map.
					ret.put(accountid, new CallHandlingAccountBean(accountid,primaryInternalPhonenumber,
							"", "" , firstname, familyname, local,false, PersonAndAccountHandler.AccountType.getByDbId(accounttypeId)));
				}
			}
		} catch (SQLException e) {
			// A failure partway through the rows leaves the entries added so far in the returned
			// map.
			log.error("getAccount2ParamsMap", e);
		}
		return ret;
	}

    public CallHandlingAccountBean getAccount2ParamsMapIdAndNameForAccountId(int accountId) {
        HashMap<Integer, CallHandlingAccountBean> ret = new HashMap<>();
        int accounttypeId = -1;
        // Same query as the map variant but restricted to one account in both branches. The first
        // row returned wins and is always marked local, unlike the map variant; null comes back
        // when no row matches or a SQLException occurs.
        String sql = "SELECT a.id AS accountid, p.firstname, p.familyname, t.extention, a.accounttypeid "
                + "FROM account a "
                + "JOIN person p ON a.id = p.accountid "
                + "JOIN telephonenumber t ON a.primaryinternalnumberid = t.id "
                + "WHERE a.id = ? "
                + "AND (accounttypeid = ? OR accounttypeid = ? OR accounttypeid=?) "
                + "UNION SELECT a.id AS accountid, null, lg.description, t.extention, a.accounttypeid "
                + "FROM account a "
                + "JOIN logicalgroup lg ON a.id = lg.accountid "
                + "JOIN telephonenumber t ON a.primaryinternalnumberid = t.id "
                + "WHERE a.id = ? AND accounttypeid = ?";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql);) {
            // Bind order: account id, the three person-branch types, the account id again for the
            // group branch, then the group type.
            stmt.setInt(1, accountId);
            stmt.setInt(2, PersonAndAccountHandler.AccountType.PERSON.getDbId());
            stmt.setInt(3, PersonAndAccountHandler.AccountType.REMOTE_PERSON.getDbId());
            stmt.setInt(4, PersonAndAccountHandler.AccountType.REMOTE_GROUP.getDbId());
            stmt.setInt(5, accountId);
            stmt.setInt(6, PersonAndAccountHandler.AccountType.GROUP.getDbId());

            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    int accountid = rs.getInt("accountid");
                    String firstname = rs.getString("firstname");
                    String familyname = rs.getString("familyname");

                    String primaryInternalPhonenumber = rs.getString("extention");
                    accounttypeId = rs.getInt("accounttypeid");
                    return new CallHandlingAccountBean(accountid,primaryInternalPhonenumber,
                            "", "" , firstname, familyname, true,false, PersonAndAccountHandler.AccountType.getByDbId(accounttypeId));

                }
            }
        } catch (SQLException e) {
            log.error("getAccount2ParamsMap", e);
        }
        return null;
    }

	public Map<Integer, CallHandlingAccountBean> getAccount2ParamsMap()
	{
		HashMap<Integer, CallHandlingAccountBean> ret = new HashMap<Integer, CallHandlingAccountBean>();
		// Three UNION branches: type 1 accounts joined to person, type 5 accounts joined to
		// logicalgroup, and remote accounts whose internal number is the site prefix concatenated
		// with the remote internal number, flagged localaccount false. Only the remote branch has
		// placeholders; the inner joins drop local accounts lacking a primary internal, primary
		// external or primary telephone row.
		String sql = "SELECT a.id AS accountid, tn.extention AS internExtention, tn2.extention AS externExtention, t.telephone, p.firstname, p.familyname, true AS localaccount, a.dnd, a.accounttypeid FROM account a JOIN telephonenumber tn ON a.primaryinternalnumberid=tn.id JOIN telephonenumber tn2 ON a.primaryexternalnumberid=tn2.id JOIN telephone t ON a.primarytelephoneid=t.id JOIN person p ON a.id = p.accountid WHERE a.id > 0 AND accounttypeid = 1 UNION SELECT a.id AS accountid, tn.extention AS internExtention, tn2.extention AS externExtention, t.telephone, null, lg.description, true AS localaccount, a.dnd, a.accounttypeid FROM account a JOIN telephonenumber tn ON a.primaryinternalnumberid=tn.id JOIN telephonenumber tn2 ON a.primaryexternalnumberid=tn2.id JOIN telephone t ON a.primarytelephoneid=t.id JOIN logicalgroup lg ON a.id = lg.accountid WHERE a.id > 0 AND accounttypeid = 5 UNION SELECT a.id AS accountid, s.prefix || r.internalnumber AS internExtention, r.externalnumber AS externExtention, t.telephone, p.firstname, p.familyname, false AS localaccount, a.dnd, a.accounttypeid FROM account a JOIN remote_account r ON a.id=r.accountid  JOIN site s ON r.siteuuid=s.uuid JOIN telephone t ON a.primarytelephoneid=t.id JOIN person p ON a.id = p.accountid WHERE a.id > 0 AND (accounttypeid = ? OR accounttypeid=?)";
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1, PersonAndAccountHandler.AccountType.REMOTE_PERSON.getDbId());
			stmt.setInt(2, PersonAndAccountHandler.AccountType.REMOTE_GROUP.getDbId());

			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					Integer accountid = rs.getInt("accountid");
					String internNumber = rs.getString("internExtention");
					String externNumber = rs.getString("externExtention");
					String telephoneName = rs.getString("telephone");
					String firstname = rs.getString("firstname");
					String familyname = rs.getString("familyname");
					boolean localAccount = rs.getBoolean("localaccount");
					boolean dnd = rs.getBoolean("dnd");
					int accounttypeid = rs.getInt("accounttypeid");
					// Only the part before the first comma is kept: an external number
					// "301234,305678" becomes "301234", and numbers without a comma are left as
					// they are.
					if (StringUtils.contains(externNumber, ","))
					{
						externNumber = StringUtils.substringBefore(externNumber, ",");
					}
					// An account id returned by two branches keeps only the last row read.
					ret.put(accountid, new CallHandlingAccountBean(accountid, internNumber, externNumber,
					        telephoneName, firstname, familyname, localAccount, dnd,
					        PersonAndAccountHandler.AccountType.getByDbId(accounttypeid)));
				}

				// Runs after the account rows are fully read, on the same connection, to attach
				// every phone other than SIP/default to its account.
				sql = "SELECT DISTINCT accountid, telephone, groupaccountid, active FROM v_account2phonenumbertelephone WHERE telephone != 'SIP/default'";

				try (PreparedStatement stmt2 = con.prepareStatement(sql);
						ResultSet rs2 = stmt2.executeQuery())
				{
					while (rs2.next())
					{
						Integer accountid = rs2.getInt("accountid");
						String telephoneName = rs2.getString("telephone");
						Integer groupaccountid = rs2.getInt("groupaccountid");
						boolean active = rs2.getBoolean("active");
						// A positive group id sends the phone to the group's entry instead of the
						// user's; accounts missing from the map, such as types not loaded above,
						// are skipped silently.
						if (groupaccountid > 0)
						{
							if (ret.containsKey(groupaccountid))
							{
								ret.get(groupaccountid).addTelephone(telephoneName);
								// Active phones are recorded twice: once in the general phone list
								// and once in the active list.
								if (active)
								{
									ret.get(groupaccountid).addActiveTelephone(telephoneName);
								}
							}
						}
						else
						{
							if (ret.containsKey(accountid))
							{
								ret.get(accountid).addTelephone(telephoneName);
								if (active)
								{
									ret.get(accountid).addActiveTelephone(telephoneName);
								}
							}
						}
					}
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getAccount2ParamsMap", e);
		}
		return ret;
	}

	public PhoneAssignmentsChangedEventTrigger getPhonesEventTrigger()
	{
		return phonesEventTrigger;
	}

	public Map<String, CallHandlingPhoneBean> getPhone2ParamsMap()
	{
		HashMap<String, CallHandlingPhoneBean> ret = new HashMap<String, CallHandlingPhoneBean>();
		// The first branch lists SIP phones with their phone-type name and autoanswer setting,
		// keeping per phone only its lowest-id mapping row or rows without a user; the second
		// lists non-SIP phones held by a user, with autoanswer 'no' and the description as type.
		String sql = "SELECT t2t.useraccountid, t.telephone, t.description, pds.autoanswer, pds.name as typ FROM telephonenumber2telephone t2t RIGHT JOIN telephone t ON t.id = t2t.telephoneid JOIN sipaccount sa ON t.telephone='SIP/'||sa.username JOIN phoneconfig pc ON sa.phoneconfigid = pc.id JOIN phonedefaultsip pds ON pc.phoneid = pds.id WHERE (t2t.id IN ( SELECT min(telephonenumber2telephone.id) AS min FROM telephonenumber2telephone GROUP BY telephonenumber2telephone.telephoneid)) OR t2t.useraccountid IS NULL "
		        + "UNION "
		        + "SELECT t2t.useraccountid, t.telephone, t.description, 'no' as autoanswer, t.description as typ FROM telephonenumber2telephone t2t JOIN telephone t ON t.id = t2t.telephoneid WHERE (t2t.id IN ( SELECT min(telephonenumber2telephone.id) AS min FROM telephonenumber2telephone GROUP BY telephonenumber2telephone.telephoneid)) AND t2t.useraccountid > 0 AND t.telephone NOT LIKE '%SIP/%'";
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery())
		{
			while (rs.next())
			{
				// A phone without any mapping row has a null useraccountid, which getInt turns
				// into 0.
				Integer accountId = rs.getInt("useraccountid");
				String phone = rs.getString("telephone");
				String description = rs.getString("description");
				String autoanswer = rs.getString("autoanswer");
				String typ = rs.getString("typ");
				// Autoanswer counts only when the value is "yes" in any letter case. The map key
				// is the phone name, so a later row for the same name replaces an earlier one.
				if (StringUtils.equalsIgnoreCase("yes", autoanswer))
				{
					ret.put(phone, new CallHandlingPhoneBean(phone, accountId, description, typ, true));
				}
				else
				{
					ret.put(phone, new CallHandlingPhoneBean(phone, accountId, description, typ, false));
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getPhone2ParamsMap", e);
		}
		return ret;
	}

	public List<KeyValueEntry<String, String>> getPrimaryPhonesForAccountId(int accountId)
	{
		List<KeyValueEntry<String, String>> list = new ArrayList<>();
		// A phone counts for the account only when its lowest-id mapping row belongs to that
		// account; the inner joins restrict the result to SIP phones that have a phone
		// configuration.
		String sql = "SELECT t.telephone, pds.name as typ FROM telephonenumber2telephone t2t RIGHT JOIN telephone t ON t.id = t2t.telephoneid JOIN sipaccount sa ON t.telephone='SIP/'||sa.username JOIN phoneconfig pc ON sa.phoneconfigid = pc.id JOIN phonedefaultsip pds ON pc.phoneid = pds.id WHERE (t2t.id IN ( SELECT min(telephonenumber2telephone.id) AS min FROM telephonenumber2telephone GROUP BY telephonenumber2telephone.telephoneid)) AND t2t.useraccountid =?";
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1, accountId);
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					// Each entry pairs the phone name with its phone-type name.
					KeyValueEntry<String, String> kv = new KeyValueEntry<>(rs.getString("telephone"), rs.getString("typ"));
					list.add(kv);
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getPhone2ParamsMap", e);
		}
		return list;
	}

	private boolean createPhoneNumberAssignmentImpl(int groupaccountId, int useraccountId,
	        PhoneNumberBeanLite number, PhoneBeanLite phone, Connection con) throws SQLException
	{
		assert (number != null);
		assert (phone != null);
		assert (groupaccountId > 0 || useraccountId > 0);
		assert (con != null);

		// Finds mapping rows of this number held by any other owner pair. For group 0 and user 7 a
		// row (0, 7) passes, while (0, 8) or (3, 7) conflicts, because either differing id makes
		// the OR true.
		String sql = "SELECT id FROM telephonenumber2telephone WHERE (groupaccountid <> ? OR useraccountid <> ?) AND telephonenumberid = ?";
		try
		{
			try (PreparedStatement s = con.prepareStatement(sql))
			{
				if (log.isDebugEnabled())
				{
					log.debug("createPhoneNumberAssignmentImpl: " + sql);
				}
				s.setInt(1, groupaccountId);
				s.setInt(2, useraccountId);
				s.setInt(3, number.getId());
				try (ResultSet result = s.executeQuery())
				{
					if (result.next())
					{
						if (log.isDebugEnabled())
						{
							log.debug("createPhoneNumberAssignmentImpl: Called with illelgal argument number=" + number.getPhoneNumber());
						}
						// A conflict aborts before any insert and leaves the caller's transaction
						// to decide about rollback.
						throw new IllegalArgumentException("Number " + number.getPhoneNumber() + " (id "
						        + number.getId() + ") is already assigned to account " + result.getInt(1));
					}

					// The row id is drawn from telephonenumber2telephone_id_seq inside the INSERT
					// itself.
					sql = "INSERT INTO telephonenumber2telephone (groupaccountid, useraccountid, telephoneid, telephonenumberid, id) VALUES (?,?,?,?,(SELECT nextval('telephonenumber2telephone_id_seq')))";
					try (PreparedStatement s2 = con.prepareStatement(sql))
					{
						s2.setInt(1, groupaccountId);
						s2.setInt(2, useraccountId);
						s2.setInt(3, phone.getId());
						s2.setInt(4, number.getId());
						if (log.isDebugEnabled())
						{
							log.debug("createPhoneNumberAssignmentImpl: " + sql);
						}
						// True only when the insert touched at least one row.
						return s2.executeUpdate() > 0;
					}
				}
			}
		}
		catch (SQLException e)
		{
			// Logged and rethrown so callers running a transaction can roll back.
			log.error("createPhoneNumberAssignmentImpl", e);
			throw e;
		}
	}

	private boolean savePhoneNumberAssignmentImpl(int groupaccountId, int useraccountId,
	        PhoneNumberBeanLite number, PhoneBeanLite phone, Connection con) throws SQLException
	{
		assert (groupaccountId > 0 || useraccountId > 0);
		assert (number != null);
		assert (phone != null);
		assert (con != null);

		boolean changed = false;

		// Looks for the exact combination of owner pair, phone and number.
		String sql = "SELECT id FROM telephonenumber2telephone WHERE groupaccountid = ? AND useraccountid = ? AND telephoneid = ? AND telephonenumberid = ?";
		try
		{
			try (PreparedStatement s = con.prepareStatement(sql))
			{
				s.setInt(1, groupaccountId);
				s.setInt(2, useraccountId);
				s.setInt(3, phone.getId());
				s.setInt(4, number.getId());
				try (ResultSet result = s.executeQuery())
				{
					if (log.isDebugEnabled())
					{
						log.debug("savePhoneNumberAssignmentImpl: " + sql);
					}
					// Only a missing exact row leads to a create, which also runs the conflict
					// check against other owners.
					if (!result.next())
					{
						changed = createPhoneNumberAssignmentImpl(groupaccountId, useraccountId, number, phone, con);
					}

					// Forwards are refreshed for this number on every call, even when the mapping
					// already existed; they go through callforwardMiddleware, not through con.
					updateOrCreateForwards(useraccountId, number);
				}
			}
		}
		catch (SQLException e)
		{
			log.error("savePhoneNumberAssignmentImpl", e);
			throw e;
		}

		// True only when a new mapping row was created, not when the pairing already existed.
		return changed;
	}

	void updateOrCreateForwards(int userAccountId, PhoneNumberBeanLite number)
	{
		// The existing forwards of the number are read only to reuse their ids.
		List<CallForwardBean> existingForwards = callforwardMiddleware.getCallForwardsForTelephoneNumberId(number.getId());

		// Fresh ALWAYS, BUSY and TIMEOUT forwards are built for the number; the third argument is
		// true exactly when userAccountId is positive, and false for group-level numbers with user
		// 0.
		CallForwardBean always = callforwardMiddleware.makeForward(number.getId(), ForwardType.ALWAYS, userAccountId > 0);
		CallForwardBean busy = callforwardMiddleware.makeForward(number.getId(), ForwardType.BUSY, userAccountId > 0);
		CallForwardBean timeout = callforwardMiddleware.makeForward(number.getId(), ForwardType.TIMEOUT, userAccountId > 0);

		if (!existingForwards.isEmpty())
		{

			// For each type only the id of an existing forward is copied, so the saved bean
			// carries makeForward's settings under the stored id. Where no forward of that type
			// exists, orElse returns the new bean itself and its own id is kept.
			always.setId(existingForwards.stream().filter(fwd -> fwd.getForwardtype() == ForwardType.ALWAYS).findAny().orElse(always).getId());
			busy.setId(existingForwards.stream().filter(fwd -> fwd.getForwardtype() == ForwardType.BUSY).findAny().orElse(busy).getId());
			timeout.setId(existingForwards.stream().filter(fwd -> fwd.getForwardtype() == ForwardType.TIMEOUT).findAny().orElse(timeout).getId());
		}

		// All three forwards are saved in one middleware call.
		callforwardMiddleware.saveCallForwards(Stream.of(always, busy, timeout).collect(Collectors.toList()));
	}

	boolean saveExternalPhoneNumberAssignmentsImpl(int groupaccountId, int useraccountId,
	        List<PhoneNumberBeanLite> numbers, List<PhoneBeanLite> phones, Connection con)
	        throws SQLException
	{
		assert (numbers != null);
		assert (phones != null);
		assert (groupaccountId > 0 || useraccountId > 0);
		assert (con != null);
		// numbers and phones are parallel lists: entry i of each forms one pair to keep or create.
		assert (numbers.size() == phones.size());

		StringBuilder sql = new StringBuilder(
		        "DELETE FROM telephonenumber2telephone WHERE groupaccountid = ? AND useraccountid = ?");
		// Every number is checked to be EXTERNAL before any statement runs, so a bad entry leaves
		// the table untouched.
		for (int i = 0; i < numbers.size(); i++)
		{
			int phoneNumberId = numbers.get(i).getId();
			TelephoneNumberType phoneNumberType = getPhoneNumberTypeByIdImpl(phoneNumberId, con);
			if (phoneNumberType != TelephoneNumberType.EXTERNAL)
			{
				if (log.isDebugEnabled())
				{
					log.debug("saveExternalPhoneNumberAssignmentsImpl: Called with illegal argument. " + numbers.get(i) + "is not an external phone number.");
				}
				throw new IllegalArgumentException(numbers.get(i)
				        + " (id " + (numbers.get(i)).getId() + ") is not an external phone number!");
			}

			// Each pair adds one exclusion clause, so the DELETE removes the account's external
			// mappings except the listed pairs. Two pairs give ... AND (telephonenumberid <> ? OR
			// telephoneid <> ?) AND (telephonenumberid <> ? OR telephoneid <> ?), with seven
			// parameters in total.
			sql.append(" AND (telephonenumberid <> ? OR telephoneid <> ?)");
		}
		sql.append(
		        " AND telephonenumberid IN (SELECT id FROM telephonenumber WHERE telephonenumbertypeid = ?)");
		if (log.isDebugEnabled())
		{
			log.debug("saveExternalPhoneNumberAssignmentsImpl: " + sql);
		}
		try
		{
			try (PreparedStatement s = con.prepareStatement(sql.toString()))
			{
				int parameterIndex = 1;
				// Parameters are bound in the order the clauses were appended: owner pair, each
				// pair's number and phone, then the type id.
				s.setInt(parameterIndex++, groupaccountId);
				s.setInt(parameterIndex++, useraccountId);
				for (int i = 0; i < numbers.size(); i++)
				{
					int phoneNumberId = numbers.get(i).getId();
					int phoneId = phones.get(i).getId();
					s.setInt(parameterIndex++, phoneNumberId);
					s.setInt(parameterIndex++, phoneId);
				}

				s.setInt(parameterIndex, TelephoneNumberType.EXTERNAL.getDbId());
				boolean changed = s.executeUpdate() > 0;
				// Neuanlegen der Verbindungen
				for (int i = 0; i < numbers.size(); i++)
				{
					// The call sits before || changed so it runs for every pair; with the operands
					// swapped, the first true result would skip the remaining saves.
					changed = savePhoneNumberAssignmentImpl(groupaccountId, useraccountId,
					        numbers.get(i), phones.get(i), con) || changed;
				}

				// The first number in the list becomes the account's primary external number; an
				// empty list leaves the primary as it was.
				if (!numbers.isEmpty())
				{
					int phoneNumberId = numbers.get(0).getId();
					String updatesql = "UPDATE account SET primaryexternalnumberid = ? WHERE id = ?";
					try (PreparedStatement s2 = con.prepareStatement(updatesql))
					{
						s2.setInt(1, phoneNumberId);
						// The primary is stored on the group when one is given, otherwise on the
						// user.
						s2.setInt(2, groupaccountId == 0 ? useraccountId : groupaccountId);
						s2.executeUpdate();
					}
				}
				return changed;
			}
		}
		catch (SQLException e)
		{
			log.error("saveExternalPhoneNumberAssignmentsImpl", e);
			throw e;
		}
	}

	public boolean isGroupNumber(int telephonenumberId)
	{
		// Any mapping row with a non-zero group id makes the number a group number; any exception,
		// not only SQL ones, is logged and answered with false.
		String sql = "SELECT telephonenumberid FROM telephonenumber2telephone WHERE telephonenumberid = ? AND groupaccountid != 0";
		try (Connection con = getConnection();
				PreparedStatement ps = con.prepareStatement(sql))
		{
			ps.setInt(1, telephonenumberId);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next();
			}
		}
		catch (Exception e)
		{
			log.error(e);
			return false;
		}
	}

	private TelephoneNumberType getPhoneNumberTypeByIdImpl(int phoneNumberId, Connection con) throws SQLException
	{
		assert (con != null);

		String sql = "SELECT telephonenumbertypeid FROM telephonenumber WHERE id = ?";
		try
		{
			try (PreparedStatement s = con.prepareStatement(sql))
			{
				s.setInt(1, phoneNumberId);
				try (ResultSet result = s.executeQuery())
				{
					if (log.isDebugEnabled())
					{
						log.debug("getPhoneNumberTypeByIdImpl: " + sql);
					}
					// A number id with no row keeps type id 0 and maps to INVALID; an unknown type
					// id throws IllegalArgumentException from getByDbId.
					int phoneNumberTypeId = 0;
					if (result.next())
					{
						phoneNumberTypeId = result.getInt("telephonenumbertypeid");
					}
					return TelephoneNumberType.getByDbId(phoneNumberTypeId);
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getPhoneNumberTypeByIdImpl", e);
			throw e;
		}
	}

	void saveInternalPhoneNumberAssignmentImpl(int groupaccountId, int useraccountId,
	        PhoneNumberBeanLite number, PhoneBeanLite phone, Connection con) throws SQLException
	{
		assert (groupaccountId > 0 || useraccountId > 0);
		assert (number != null);
		assert (phone != null);
		assert (con != null);

		// Deletes the owner pair's internal mappings except the exact pair being saved, so
		// afterwards that pair is the only internal mapping left under this owner pair.
		String sql = "DELETE FROM telephonenumber2telephone WHERE groupaccountid = ? AND useraccountid = ? AND (telephonenumberid <> ? OR telephoneid <> ?) AND telephonenumberid IN (SELECT id FROM telephonenumber WHERE telephonenumbertypeid = ?)";
		try
		{
			try (PreparedStatement s = con.prepareStatement(sql))
			{
				int phoneNumberId = number.getId();
				// The type check comes before any statement is executed, so a number that is not
				// INTERNAL throws without changing the table.
				TelephoneNumberType phoneNumberType = getPhoneNumberTypeByIdImpl(phoneNumberId,
				        con);

				int phoneId = phone.getId();

				if (phoneNumberType != TelephoneNumberType.INTERNAL)
				{
					if (log.isDebugEnabled())
					{
						log.debug("saveInternalPhoneNumberAssignmentImpl: Called with illegal argument." + number + " is not an internal phone number.");
					}
					throw new IllegalArgumentException(number.getPhoneNumber() + " (id "
					        + number.getId() + ") is not an internal phone number!");
				}
				s.setInt(1, groupaccountId);
				s.setInt(2, useraccountId);
				s.setInt(3, phoneNumberId);
				s.setInt(4, phoneId);
				s.setInt(5, TelephoneNumberType.INTERNAL.getDbId());
				if (log.isDebugEnabled())
				{
					log.debug("Kontrolle: " + sql);
				}
				if (log.isDebugEnabled())
				{
					log.debug("saveInternalPhoneNumberAssignmentImpl: " + sql);
				}
				s.executeUpdate();
				// Creates the pair if it is still missing and refreshes its forwards; the boolean
				// result is not needed here.
				savePhoneNumberAssignmentImpl(groupaccountId, useraccountId, number, phone, con);

				// The saved number becomes the primary internal number of the group if one is
				// given, otherwise of the user.
				sql = "UPDATE account SET primaryinternalnumberid = ? WHERE id = ?";
				try (PreparedStatement s2 = con.prepareStatement(sql))
				{
					s2.setInt(1, phoneNumberId);
					s2.setInt(2, groupaccountId == 0 ? useraccountId : groupaccountId);
					if (log.isDebugEnabled())
					{
						log.debug("saveInternalPhoneNumberAssignmentImpl: " + sql);
					}
					s2.executeUpdate();
				}
			}
		}
		catch (SQLException e)
		{
			log.error("saveInternalPhoneNumberAssignmentImpl", e);
			throw e;
		}
	}

	/**
	 * Get all internal phone numbers which are saved on the PBX instance, are no primary internal
	 * number of any account, are not associated with any user or group (in TN2TN), not used for any
	 * service (in TN2Service) and have no line configuration. Special rate numbers are skipped.
	 *
	 * @return the list of available internal phone numbers.
	 */
	public List<PhoneNumberBeanLite> getAvailableInternalPhoneNumbers()
	{
		// This query will get us all available internal phone numbers
		String sql = "SELECT id, extention FROM telephonenumber WHERE telephonenumbertypeid = ? AND id NOT IN "
				+ "(SELECT primaryinternalnumberid FROM account) AND " + "id NOT IN (SELECT telephonenumberid FROM telephonenumber2telephone)  AND " + "id NOT IN (SELECT telephonenumberid FROM telephonenumber2service) AND lineconfigurationid = 0 ORDER BY extention::int8";

		// The ORDER BY casts extention to int8, so every internal extension must be numeric for
		// the query to succeed; a failure is logged and an empty list returned.
		List<PhoneNumberBeanLite> l = new ArrayList<PhoneNumberBeanLite>();
		// The special-rate pattern is built once before the query; null means no filtering.
		Pattern pattern = createSpecialRateNumberPatternBySystemCountry();
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1, TelephoneNumberType.INTERNAL.getDbId());
			try (ResultSet result = stmt.executeQuery())
			{
				if (log.isDebugEnabled())
				{
					log.debug("getAvailableInternalPhoneNumbers: " + sql);
				}
				while (result.next())
				{
					// A null extension becomes an empty string. The pattern must match the whole
					// extension: with (118)|(11[0-9]), extension 118 is skipped but 1180 is kept.
					String extension = StringUtils.trimToEmpty(result.getString("extention"));
					// Do not add special numbers to availables
					if ((pattern != null) && pattern.matcher(extension).matches())
					{
						continue;
					}
					else
					{
						PhoneNumberBeanLite number = new PhoneNumberBeanLite();
						number.setId(result.getInt("id"));
						number.setPhoneNumber(extension);
						number.setType(TelephoneNumberType.INTERNAL);
						l.add(number);
					}
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getAvailableInternalPhoneNumbers", e);
		}
		return l;
	}

	public List<PhoneNumberBeanLite> getAvailableInternalPhoneNumbersWithoutService()
	{
		// This query will get us all available internal phone numbers, ignoring services
		String sql = "SELECT id, extention FROM telephonenumber WHERE telephonenumbertypeid = ? AND id NOT IN "
				+ "(SELECT primaryinternalnumberid FROM account) AND " + "id NOT IN (SELECT telephonenumberid FROM telephonenumber2telephone)  AND " + "lineconfigurationid = 0 ORDER BY extention::int8";

		// Same as getAvailableInternalPhoneNumbers, except that numbers linked to a service still
		// count as available; primary numbers, mapped numbers and numbers with a line
		// configuration are still excluded.
		List<PhoneNumberBeanLite> l = new ArrayList<PhoneNumberBeanLite>();
		Pattern pattern = createSpecialRateNumberPatternBySystemCountry();
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1, TelephoneNumberType.INTERNAL.getDbId());
			try (ResultSet result = stmt.executeQuery())
			{

				if (log.isDebugEnabled())
				{
					log.debug("getAvailableInternalPhoneNumbers: " + sql);
				}

				while (result.next())
				{
					String extention = StringUtils.trimToEmpty(result.getString("extention"));
					// Do not add special numbers to availables
					if ((pattern != null) && pattern.matcher(extention).matches())
					{
						continue;
					}
					else
					{
						PhoneNumberBeanLite number = new PhoneNumberBeanLite();
						number.setId(result.getInt("id"));
						number.setPhoneNumber(extention);
						number.setType(TelephoneNumberType.INTERNAL);

						l.add(number);
					}

				}
			}
		}
		catch (SQLException e)
		{
			log.error("getAvailableInternalPhoneNumbers", e);
		}
		return l;
	}

	/**
	 * gets a list of all assigned internal phone numbers on the instance i.e. numbers that are
	 * associated with a user, group or service.
	 */
	public List<PhoneNumberBeanLite> getAssignedInternalNumbers()
	{
		// This query will get us all assigned internal phone numbers
		String sql = "SELECT  id, extention FROM  telephonenumber WHERE  telephonenumbertypeid = 1 AND lineconfigurationid = 0 AND id != 0 AND extention IS NOT NULL AND extention != ' ' "
				+ "AND (id IN  (SELECT primaryinternalnumberid FROM account) OR id IN  (SELECT telephonenumberid FROM telephonenumber2telephone) OR id IN  (SELECT telephonenumberid FROM telephonenumber2service))"
				+ " ORDER BY extention::int8;";

		// The literal type 1 in the query is INTERNAL's dbId. Numbers count as assigned when used
		// as a primary, mapped to a phone or linked to a service; id 0 and extensions that are
		// null or a single space are left out, and no special-rate filtering is applied.
		List<PhoneNumberBeanLite> list = new LinkedList<>();
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql);
				ResultSet result = stmt.executeQuery();)
		{
			if (log.isDebugEnabled())
			{
				log.debug("getAssignedInternalNumbers: " + sql);
			}

			while (result.next())
			{
				PhoneNumberBeanLite number = new PhoneNumberBeanLite();
				number.setId(result.getInt("id"));
				number.setPhoneNumber(result.getString("extention"));
				number.setType(TelephoneNumberType.INTERNAL);
				list.add(number);
			}
		}
		catch (SQLException e)
		{
			log.error("getAssignedInternalNumbers", e);
		}

		return list;

	}

	public List<PhoneNumberBeanLite> getAllInternalNumbers()
	{
		// This query will get us all internal phone numbers
		String sql = "SELECT id, extention FROM telephonenumber WHERE telephonenumbertypeid = ? order by extention::int8";

		// Returns every internal number, assigned or not, with or without a line configuration; a
		// failure is only logged at warn level.
		List<PhoneNumberBeanLite> l = new ArrayList<PhoneNumberBeanLite>();
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1, TelephoneNumberType.INTERNAL.getDbId());
			try (ResultSet result = stmt.executeQuery())
			{
				if (log.isDebugEnabled())
				{
					log.debug("getAvailableInternalPhoneNumbers: " + sql);
				}
				while (result.next())
				{
					PhoneNumberBeanLite number = new PhoneNumberBeanLite();
					number.setId(result.getInt("id"));
					number.setPhoneNumber(result.getString("extention"));
					number.setType(TelephoneNumberType.INTERNAL);
					l.add(number);
				}
			}
		}
		catch (SQLException e)
		{
			log.warn("getAllInternalNumbers", e);
		}
		return l;
	}

	public int getDisplayNumberIdForAccountId(int accountId)
	{
		// Ids below 1 are rejected with IllegalArgumentException before any database access.
		if (accountId < 1)
		{
			log.debug("getDisplayNumberIdForAccountId: Called with illegal argument accountId=" + accountId);
			throw new IllegalArgumentException("accountId is not a legal user id.");
		}
		// 0 is returned when the account has no row or the query fails.
		int displayNumberId = 0;
		String sql = "SELECT displaynumberid FROM account WHERE id = ?";
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1, accountId);
			try (ResultSet result = stmt.executeQuery())
			{
				if (log.isDebugEnabled())
				{
					log.debug("getDisplayNumberIdForAccountId: " + sql);
				}
				if (result.next())
				{
					displayNumberId = result.getInt("displaynumberid");
					if (log.isDebugEnabled())
					{
						log.debug("getDisplayNumberIdForAccountId gets number: " + displayNumberId);
					}
				}
				else
				{
					// The info message is only written when debug logging is enabled.
					if (log.isDebugEnabled())
					{
						log.info("getDisplayNumberIdForAccountId: Called with illegal argument accountId=" + accountId + ". Probably this is a group account.");
					}
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getDisplayNumberIdForAccountId", e);
		}
		return displayNumberId;
	}

	public String getDisplayNumberForAccountId(int accountId, boolean attachCountryAndAreaCode)
	{
		if (accountId < 1)
		{
			log.debug("getDisplayNumberForAccountId: Called with illegal argument accountId=" + accountId);
			throw new IllegalArgumentException("accountId is not a legal user id.");
		}
		// "0" is returned when the account, its display number or that number's block is missing,
		// because the joins are inner joins, and also when the query fails.
		String displayNumber = "0";
		String sql = "SELECT nb.exitcode, nb.countrycode, nb.localareacode, tn.extention FROM telephonenumber tn JOIN " + "account a ON a.displaynumberid=tn.id JOIN numberblocks nb ON nb.id=tn.numberblockid WHERE a.id=?";
		if (log.isDebugEnabled())
		{
			log.debug("getDisplayNumberForAccountId: " + sql);
		}
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1, accountId);

			try (ResultSet result = stmt.executeQuery();)
			{
				if (result.next())
				{
					// Prefixes are attached only when asked for and the extension is not "0": exit
					// code "00", country "49", area "30" and extension "1234" give "0049301234".
					if (!attachCountryAndAreaCode || result.getString("extention").equals("0"))
					{
						displayNumber = result.getString("extention");
					}
					else
					{
						displayNumber = result.getString("exitcode") + result.getString("countrycode") + result.getString("localareacode") + result.getString("extention");
					}
					if (log.isDebugEnabled())
					{
						log.debug("getDisplayNumberForAccountId gets number: " + displayNumber);
					}
				}
				else
				{
					if (log.isDebugEnabled())
					{
						log.info("getDisplayNumberForAccountId: Called with illegal argument accountId=" + accountId + ". Probably this is a group account.");
					}
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getDisplayNumberForAccountId", e);
		}
		return displayNumber;
	}

	public boolean saveDisplayNumberIdForAccountId(int accountId, int displayNumberId, boolean useMetaUpdater)
	{
		if (accountId < 1)
		{
			if (log.isDebugEnabled())
			{
				log.debug("saveDisplayNumberIdForAccountId: Called with illegal argument accountId=" + accountId);
			}
			throw new IllegalArgumentException("accountId is not a legal account id.");
		}
		// Id 0 is allowed; only negative ids are rejected.
		if (displayNumberId < 0)
		{
			if (log.isErrorEnabled())
			{
				log.error("saveDisplayNumberIdForAccountId: Called with illegal argument displayNumberId=" + displayNumberId);
			}
			throw new IllegalArgumentException(displayNumberId + " is not a legal phone number id!");
		}
		String sql = "UPDATE account SET displaynumberid=? WHERE id = ?";
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql))
		{
			if (log.isDebugEnabled())
			{
				log.debug("saveDisplayNumberIdForAccountId: " + sql);
			}
			stmt.setInt(1, displayNumberId);
			stmt.setInt(2, accountId);

			// An account id with no row updates nothing and still counts as success.
			stmt.executeUpdate();

			// The trigger fires inside the try, before the connection is closed.
			if (useMetaUpdater)
			{
				displayNumberEventTrigger.sendDisplayNumberChangedEvent(accountId);
			}
		}
		catch (SQLException e)
		{
			if (log.isErrorEnabled())
			{
				log.error("saveDisplayNumberIdForAccountId", e);
			}
			return false;
		}

		// The DisplayNumberChangedEvent is published after every successful update, independent of
		// useMetaUpdater; a SQLException returns false before reaching it.
		eventService.publish(new DisplayNumberChangedEvent(accountId), log);

		return true;
	}

	/**
	 * Loads from the db all account ids which are linked to the telephone numbers designated by the
	 * given ids.
	 * 
	 * @param phoneNumberIds
	 * @return the collection of all account ids for the given phone number ids. This collection may
	 *         be empty.
	 */
	public Collection<Integer> getAllAccountIdsForPhoneNumberIds(Collection<Integer> phoneNumberIds)
	{
		// A set, so an account linked to several of the numbers appears only once.
		Set<Integer> accountIds = new HashSet<Integer>();
		Connection con = null;
		try
		{
			con = getConnection();

			for (Integer phoneNumberId : phoneNumberIds)
			{
				// All numbers share one connection; an exception stops the loop, but the ids
				// collected so far are still returned.
				Set<Integer> currentAccountIds = getAllAccountIdsForPhoneNumberIdImpl(phoneNumberId, con);
				accountIds.addAll(currentAccountIds);
			}
		}
		catch (Exception e)
		{
			log.error("getAccountIdsForPhoneNumberIds", e);
		}
		finally
		{
			// The connection is closed by hand instead of by try-with-resources; a close failure
			// is only logged.
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException e)
				{
					log.error("getAccountIdsForPhoneNumberIds", e);
				}
			}
		}
		return accountIds;
	}

	/**
	 * Loads from the db all account ids which are linked to the telephone number with the given
	 * phone number id. This method does not take care of opening and closing db connections. This
	 * has to be done by caller.
	 * 
	 * @param con the connection against which to perform the SQL request.
	 * @param phoneNumberId
	 * @return the collection of all account ids for the given phone number id. This collection may
	 *         be empty.
	 * @throws SQLException
	 */
	private Set<Integer> getAllAccountIdsForPhoneNumberIdImpl(int phoneNumberId, Connection con) throws SQLException
	{
		Set<Integer> accountIds = new HashSet<Integer>();
		String sql = "SELECT useraccountid, groupaccountid FROM telephonenumber2telephone WHERE telephonenumberid = ?";

		if (log.isDebugEnabled())
		{
			log.debug("getAllAccountIdsForPhoneNumberIdImpl: " + sql);
		}
		try (PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1, phoneNumberId);
			try (ResultSet rs = stmt.executeQuery())
			{
				while (rs.next())
				{
					// Both columns of one row may contribute; zero ids mean no owner of that kind
					// and are skipped.
					if (rs.getInt("useraccountid") > 0)
					{
						accountIds.add(rs.getInt("useraccountid"));
					}
					if (rs.getInt("groupaccountid") > 0)
					{
						accountIds.add(rs.getInt("groupaccountid"));
					}
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getAllAccountIdsForPhoneNumberIdImpl", e);
			throw e;
		}
		return accountIds;
	}

	/**
	 * Loads from the db the account ids which is linked to the telephone number with the given
	 * phone number id. In case of multiple rows with different user account ids this method simply
	 * takes the first row it finds. This should, but does not have to be linked to the primary
	 * internal phone number.
	 * 
	 * @param phoneNumberId
	 * @return the user account id for the given phone number id. This may be 0 if phone number id
	 *         is not linked to any user account id.
	 */
	public int getUserAccountIdForPhoneNumberId(int phoneNumberId)
	{
		// -1 reports a failure while 0 comes back when no mapping row exists, so callers can tell
		// the two apart.
		int accountIdResult = -1;
		Connection con = null;
		try
		{
			con = getConnection();

			int accountId = getUserAccountIdForPhoneNumberIdImpl(phoneNumberId, con);
			accountIdResult = accountId;
		}
		catch (Exception e)
		{
			log.error("getAccountIdForPhoneNumberId", e);
		}
		finally
		{
			if (con != null)
			{
				try
				{
					con.close();
				}
				catch (SQLException e)
				{
					log.error("getAccountIdForPhoneNumberId", e);
				}
			}
		}
		return accountIdResult;
	}

	/**
	 * Loads from the db the account id which is linked to the telephone number with the given phone
	 * number id. In case of multiple rows with different user account ids this method simply takes
	 * the first row it finds. This should, but does not have to be linked to the primary internal
	 * phone number.This method does not take care of opening and closing db connections. This has
	 * to be done by caller.
	 * 
	 * @param con the connection against which to perform the SQL request.
	 * @param phoneNumberId
	 * @return the user account id for the given phone number id. This may be 0 if phone number id
	 *         is not linked to any user account id.
	 * @throws SQLException
	 */
	private int getUserAccountIdForPhoneNumberIdImpl(int phoneNumberId, Connection con) throws SQLException
	{
		// LIMIT 1 without ORDER BY leaves the choice among several rows to the database; a
		// group-level row yields useraccountid 0.
		String sql = "SELECT useraccountid FROM telephonenumber2telephone WHERE telephonenumberid = ? LIMIT 1";

		if (log.isDebugEnabled())
		{
			log.debug("getAccountIdForPhoneNumberIdImpl: " + sql);
		}
		try (PreparedStatement stmt = con.prepareStatement(sql))
		{
			stmt.setInt(1, phoneNumberId);
			try (ResultSet rs = stmt.executeQuery())
			{
				if (rs.next())
				{
					return rs.getInt("useraccountid");
				}
				return 0;
			}
		}
		catch (SQLException e)
		{
			log.error("getAccountIdForPhoneNumberIdImpl", e);
			throw e;
		}
	}

	/**
	 * loads all external telephone numbers which are not assigned to any telephone or service
	 * 
	 * @return list of the available external phone numbers
	 */
	public List<PhoneNumberBeanLite> getAvailableExternalPhoneNumbers()
	{
		// The inner join on numberblocks drops external numbers without a block; unlike the
		// internal variants, neither line configurations nor special-rate numbers are filtered
		// out.
		String sql = "SELECT tn.id, extention, nb.exitcode, nb.countrycode, nb.localareacode FROM telephonenumber AS tn JOIN numberblocks AS nb ON tn.numberblockid = nb.id " + "WHERE telephonenumbertypeid = ? AND " + "tn.id NOT IN (SELECT telephonenumberid FROM telephonenumber2telephone) AND "
				+ "tn.id NOT IN (SELECT telephonenumberid FROM telephonenumber2service) order by extention::int8";

		if (log.isDebugEnabled())
		{
			log.debug("getAvailableExternalPhoneNumbers2: " + sql);
		}
		List<PhoneNumberBeanLite> l = new ArrayList<PhoneNumberBeanLite>();

		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql);)
		{
			stmt.setInt(1, TelephoneNumberType.EXTERNAL.getDbId());

			try (ResultSet result = stmt.executeQuery())
			{
				while (result.next())
				{
					PhoneNumberBeanLite number = new PhoneNumberBeanLite();
					number.setId(result.getInt("id"));
					number.setExitCode(result.getString("exitcode"));
					number.setNationalPrefix(result.getString("countrycode"));
					number.setLocalPrefix(result.getString("localareacode"));
					number.setPhoneNumber(result.getString("extention"));
					number.setType(TelephoneNumberType.EXTERNAL);
					// Prefixes left null by the number block are filled before the bean is added.
					wireSettingsHandler.setDefaultNationalAndLocalPrefixIfUnset(number);
					l.add(number);
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getAvailableExternalPhoneNumbers2", e);
		}

		return l;
	}

	public List<PhoneNumberBeanLite> getAvailableExternalPhoneNumbersWithoutService()
	{
		// Unlike getAvailableExternalPhoneNumbers, numbers linked to a service still count as
		// available as long as no phone mapping exists.
		String sql = "SELECT tn.id, extention, nb.exitcode, nb.countrycode, nb.localareacode FROM telephonenumber AS tn JOIN numberblocks AS nb ON tn.numberblockid = nb.id " + "WHERE telephonenumbertypeid = ? AND "
				+ "tn.id NOT IN (SELECT telephonenumberid FROM telephonenumber2telephone) order by extention::int8";
		List<PhoneNumberBeanLite> l = new ArrayList<PhoneNumberBeanLite>();

		if (log.isDebugEnabled())
		{
			log.debug("getAvailableExternalPhoneNumbers2: " + sql);
		}

		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql);)
		{
			stmt.setInt(1, TelephoneNumberType.EXTERNAL.getDbId());

			try (ResultSet result = stmt.executeQuery())
			{
				while (result.next())
				{
					PhoneNumberBeanLite number = new PhoneNumberBeanLite();
					number.setId(result.getInt("id"));
					number.setExitCode(result.getString("exitcode"));
					number.setNationalPrefix(result.getString("countrycode"));
					number.setLocalPrefix(result.getString("localareacode"));
					number.setPhoneNumber(result.getString("extention"));
					number.setType(TelephoneNumberType.EXTERNAL);
					wireSettingsHandler.setDefaultNationalAndLocalPrefixIfUnset(number);
					l.add(number);
				}

			}
		}
		catch (SQLException e)
		{
			log.error("getAvailableExternalPhoneNumbers2", e);
		}

		return l;
	}

	public List<PhoneNumberBeanLite> getAllExternalNumbers()
	{
		// Every external number that has a number block, assigned or not, ordered numerically by
		// extension.
		String sql = "SELECT tn.id AS id, extention, nb.exitcode, nb.countrycode, nb.localareacode FROM telephonenumber AS tn JOIN numberblocks AS nb ON tn.numberblockid = nb.id " + "WHERE telephonenumbertypeid = ? order by extention::int8";

		List<PhoneNumberBeanLite> l = new ArrayList<PhoneNumberBeanLite>();
		try (Connection con = getConnection();
				PreparedStatement stmt = con.prepareStatement(sql);)
		{
			stmt.setInt(1, TelephoneNumberType.EXTERNAL.getDbId());
			try (ResultSet result = stmt.executeQuery())
			{
				while (result.next())
				{
					PhoneNumberBeanLite number = new PhoneNumberBeanLite();
					number.setId(result.getInt("id"));
					number.setExitCode(result.getString("exitcode"));
					number.setNationalPrefix(result.getString("countrycode"));
					number.setLocalPrefix(result.getString("localareacode"));
					number.setPhoneNumber(result.getString("extention"));
					number.setType(TelephoneNumberType.EXTERNAL);
					wireSettingsHandler.setDefaultNationalAndLocalPrefixIfUnset(number);
					l.add(number);
				}
			}
		}
		catch (SQLException e)
		{
			log.error("getAllExternalNumbers", e);
		}

		return l;
	}

    /**
     * Liefert nur eine Liste aller externen Rufnummern zum angegebenen Account.
     */
    public List<ExternalPhoneNumber> getExternalPhoneNumbersForAccountId(int accountId) {

        if (accountId < 1) {
            log.debug("getExternalPhoneNumbersForAccountId: Called with illegal argument accountId=" + accountId);
            throw new IllegalArgumentException("accountId is not a legal account id.");
        }

        List<ExternalPhoneNumber> list = new ArrayList<ExternalPhoneNumber>();
        // Read first so the primary number can be moved to the front; Integer.MIN_VALUE from a
        // missing account moves nothing.
        int primaryNumber = getPrimaryExternPhoneNumberId4Account(accountId);
        // Only numbers on a line configuration that has a wiresettings row qualify, mapped to the
        // account as user or as group; GROUP BY collapses the several mapping rows a number gets
        // from sitting on several phones.
        String sql = "SELECT t.id, nb.exitcode, nb.countrycode, nb.localareacode, t.extention FROM telephonenumber t, wiresettings w, lineconfiguration l, telephonenumber2telephone t2t, numberblocks nb " +
                " WHERE t.lineconfigurationid=l.id AND w.id=l.id AND t.id=t2t.telephonenumberid AND nb.id=t.numberblockid AND (t2t.groupaccountid=? OR t2t.useraccountid=?) " +
                "GROUP BY t.id, nb.exitcode, nb.countrycode, nb.localareacode, t.extention ORDER BY extention::int8";

        try (Connection con = getConnection();
             PreparedStatement s = con.prepareStatement(sql);) {
            s.setInt(1, accountId);
            s.setInt(2, accountId);
            if (log.isDebugEnabled()) log.debug("getExternalPhoneNumbersForAccountId: " + s);
            try (ResultSet result = s.executeQuery();) {
                while (result.next()) {
                    ExternalPhoneNumber number = new ExternalPhoneNumber();
                    number.setId(result.getInt("id"));
                    number.setPhoneNumber(result.getString("extention"));
                    number.setType(TelephoneNumberType.EXTERNAL);

                    number.setExitCode(result.getString("exitcode"));
                    // Area code and local prefix are both taken from localareacode, and country
                    // code and national prefix both from countrycode.
                    number.setAreaCode(result.getString("localareacode"));
                    number.setCountryCode(result.getString("countrycode"));
                    number.setLocalPrefix(result.getString("localareacode"));
                    number.setNationalPrefix(result.getString("countrycode"));

                    // Blank values fall back to the system settings; a number with no exit code,
                    // for example, gets the system exit code.
                    if (StringUtils.isBlank(number.getExitCode())) {
                        number.setExitCode(starfaceSettingsImpl.getExitCode());
                    }
                    if (StringUtils.isBlank(number.getAreaCode())) {
                        number.setAreaCode(starfaceSettingsImpl.getLocalAreaCode());
                    }
                    if (StringUtils.isBlank(number.getCountryCode())) {
                        number.setCountryCode(starfaceSettingsImpl.getCountryAreaCode());
                    }
                    if (StringUtils.isBlank(number.getLocalPrefix())) {
                        number.setLocalPrefix(starfaceSettingsImpl.getLocalAreaCode());
                    }
                    if (StringUtils.isBlank(number.getNationalPrefix())) {
                        number.setNationalPrefix(starfaceSettingsImpl.getCountryAreaCode());
                    }

                    // The primary number is inserted at the front; all others keep the numeric
                    // extension order.
                    if (number.getId() == primaryNumber) {
                        list.add(0, number);
                    } else {
                        list.add(number);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("getExternalPhoneNumbersForAccountId", e);
        }
        return list;
    }

    public void updateUserNumbersWithoutService(List<InstanceNumberBean> phoneNumberBeans) {

        // Gives every listed number that is mapped but has no service link the default service,
        // then pairs it with every phone of its owner.
        try (Connection con = getConnection();) {
            // All inserts and assignment updates for the batch commit together at the end.
            con.setAutoCommit(false);
            // The LEFT JOIN yields a NULL serviceid for a mapped number without a service link.
            String checkSQL = "SELECT t2t.groupaccountid, t2t.useraccountid, serviceid FROM telephonenumber2telephone t2t LEFT JOIN telephonenumber2service t2s ON t2t.telephonenumberid = t2s.telephonenumberid WHERE t2t.telephonenumberid = ?";
            // Relies on telephonenumber2service having telephonenumberid and serviceid as its
            // first two columns; service id 1 is the id other methods here pair with the
            // UserService name.
            String updateSQL = "INSERT INTO telephonenumber2service VALUES (?,1)";
            try (PreparedStatement checkPs = con.prepareStatement(checkSQL);
                 PreparedStatement updatePs = con.prepareStatement(updateSQL);) {

                for (InstanceNumberBean phonenumberBean : phoneNumberBeans) {
                    int currentPhoneNumberId = phonenumberBean.getId();
                    checkPs.setInt(1, currentPhoneNumberId);
                    ResultSet rs = checkPs.executeQuery();
                    // Only the first mapping row of each number is examined; numbers with no
                    // mapping row are skipped.
                    if (rs.next()) {
                        int serviceid = rs.getInt(3);
                        // getInt returns 0 for a NULL serviceid, which marks a number without
                        // service.
                        if (serviceid == 0) {
                            int groupaccountId = rs.getInt(1);
                            int useraccountId = rs.getInt(2);

                            updatePs.setInt(1, currentPhoneNumberId);
                            updatePs.execute();

                            // The number is reloaded through wireSettingsHandler so the assignment
                            // below works with its stored data.
                            PhoneNumberBeanLite dbNumber = wireSettingsHandler.getPhoneNumberForId(currentPhoneNumberId);

                            // The owner is the user when the row has one, otherwise the group.
                            int accountId = useraccountId == 0 ? groupaccountId : useraccountId;
                            // getPhoneList4AccountId reads the phones through its own connection;
                            // every phone of the account gets this number's mapping, which also
                            // refreshes the number's forwards.
                            for (PhoneBeanLite phone : getPhoneList4AccountId(accountId)) {
                                savePhoneNumberAssignmentImpl(groupaccountId, useraccountId, dbNumber, phone, con);
                            }

                            // Runs updateUserToNumberFunction for the account once per number that
                            // received a service.
                            CallHandlingUtils.updateUserToNumberFunction(getEventService(), accountId);
                        }
                    }
                }
                // One commit for all numbers; any exception in the loop goes to the inherited
                // rollback helper, so nothing is committed.
                con.commit();
            } catch (Exception e) {
                rollback(con, e);
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    public List<PhoneBeanLite> getAvailablePhonesForAccountId(int accountId) {

        // Lists phones not yet mapped to the account, leaving out names ending in N870, N670,
        // N610, M900 or M400 (case-sensitive) and the descriptions faxmodem, FMC and proxy-phone.
        StringBuilder where = new StringBuilder("SELECT t.id, t.telephone FROM telephone t");
        where.append(" WHERE t.id NOT IN(SELECT DISTINCT t2t.telephoneid FROM telephonenumber2telephone t2t WHERE useraccountid = ?)");
        where.append(" AND t.telephone NOT LIKE '%N870' AND t.telephone NOT LIKE '%N670'");
        where.append(" AND t.telephone NOT LIKE '%N610' AND t.telephone NOT LIKE '%M900'");
        where.append(" AND t.telephone NOT LIKE '%M400'");

        // For a positive account, phones with an id of 0 or below are excluded as well.
        if (accountId > 0) {
            where.append(" AND id > 0");
        }
        // Settfays für Fax ausgenommen
        where.append(" AND t.description <> 'faxmodem' AND t.description <> 'FMC' AND t.description <> 'proxy-phone'");

        String sql = where.toString();

        List<PhoneBeanLite> l = new ArrayList<>();

        try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql);) {
            // The account id is bound in every case, since the NOT IN subquery always has its
            // placeholder.
            pstmt.setInt(1, accountId);

            try (ResultSet result = pstmt.executeQuery();) {
                while (result.next()) {
                    PhoneBeanLite phoneBeanLite = new PhoneBeanLite();
                    phoneBeanLite.setId(result.getInt("id"));
                    phoneBeanLite.setName(result.getString("telephone"));
                    l.add(phoneBeanLite);
                }
            }
        } catch (SQLException e) {
            log.error("getAvailablePhonesForAccountId", e);
        }

        return l;
    }

    public ConfWriterInfo getConfWriterInfo(String type) {

        ConfWriterInfo ret = new ConfWriterInfo();

        // leere Vorgaben erzeugen
        int typ = 0;
        String tablename = "";
        String targetfile = "";

        // The type name is upper-cased before the lookup, so "sip" matches a row named SIP.
        String sql = "SELECT id,tablename,filepath FROM configtype WHERE name=?";

        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql);) {
            stmt.setString(1, type.toUpperCase());
            try (ResultSet rs = stmt.executeQuery();) {
                // Should several rows share the name, the last one read wins; with none, the info
                // keeps id 0 and empty strings.
                while (rs.next()) {
                    typ = rs.getInt(1);
                    tablename = rs.getString(2);
                    targetfile = rs.getString(3);
                }
                ret.setTypID(typ);
                ret.setTablename(tablename);
                ret.setTargetfile(targetfile);
            }
        } catch (SQLException e) {
            log.error("getConfWriterInfo", e);
        }

        return ret;
    }

    public Collection<Integer> getAccounts4UsedTelephoneNumber(int telephonenumberId, Connection con) throws SQLException {

        // UNION removes duplicates, so an account holding the number on several phones is listed
        // once; user and group ids come from separate branches.
        String sql = "SELECT useraccountid AS accountid FROM telephonenumber2telephone WHERE telephonenumberid=? AND useraccountid!=0 " +
                "UNION " +
                "SELECT groupaccountid AS accountid FROM telephonenumber2telephone WHERE telephonenumberid=? AND groupaccountid!=0";

        List<Integer> accounts = new ArrayList<Integer>();

        // Negative ids return an empty list without touching the database; the caller's connection
        // is never closed here.
        if (telephonenumberId < 0) {
            return accounts;
        }

        try (PreparedStatement s = con.prepareStatement(sql);) {

            s.setInt(1, telephonenumberId);
            s.setInt(2, telephonenumberId);

            try (ResultSet rs = s.executeQuery();) {
                while (rs.next()) {
                    accounts.add(rs.getInt(1));
                }
            }
            return accounts;
        }
    }


    private int getConfigTypeIdByNameImpl(String configTypeName, Connection con) throws SQLException {

        assert configTypeName != null;
        assert con != null;

        // With duplicate names the lowest id wins.
        String sql = "SELECT id FROM configtype WHERE name = ? ORDER BY id LIMIT 1";
        try (PreparedStatement s = con.prepareStatement(sql);) {
            s.setString(1, configTypeName);
            try (ResultSet r = s.executeQuery();) {
                if (r.next()) {
                    return r.getInt(1);
                } else {
                    // An unknown name raises IllegalArgumentException, which the SQLException
                    // handlers of getConfigValue and setConfigValue do not catch.
                    throw new IllegalArgumentException(configTypeName + " is not a legal name of a config type.");
                }
            }
        } catch (SQLException e) {
            log.debug("getConfigTypeIdByNameImpl", e);
            throw e;
        }
    }

    public String getConfigValue(ConfigType type, String key) {

        try (Connection con = getConnection();) {
            // Returns null both when the key has no value row and when a SQLException occurs.
            return getConfigValueImpl(type, key, con);
        } catch (SQLException e) {
            log.debug("getConfigValue", e);
            return null;
        }
    }

    private String getConfigValueImpl(ConfigType type, String key, Connection con) throws SQLException {

        assert type != null;
        assert key != null;
        assert con != null;

        // Several rows for the same type and key resolve to the one with the lowest id.
        String sql = "SELECT value FROM configgeneral WHERE type=? AND key=? ORDER BY id LIMIT 1";

        try (PreparedStatement s = con.prepareStatement(sql);) {

            // The type id is looked up on the same connection before the value query runs.
            int typeId = getConfigTypeIdByNameImpl(type.name(), con);
            s.setInt(1, typeId);
            s.setString(2, key);

            try (ResultSet r = s.executeQuery();) {
                if (r.next()) {
                    return r.getString(1);
                } else {
                    return null;
                }
            }
        } catch (SQLException e) {
            log.debug("getConfigValueImpl", e);
            throw e;
        }
    }

    public void setConfigValue(ConfigType type, String key, String value) {

        // SQL failures are only logged at debug level; the caller gets no signal.
        try (Connection con = getConnection()) {
            setConfigValueImpl(type, key, value, con);
        } catch (SQLException e) {
            log.debug("setConfigValue", e);
        }
    }

    private void setConfigValueImpl(ConfigType type, String key, String value, Connection con) throws SQLException {

        assert type != null;
        assert key != null;
        assert value != null;
        assert con != null;

        // Update-then-insert: every row for the type and key is updated, and a new row is inserted
        // only when none existed.
        String sql = "UPDATE configgeneral SET value=? WHERE type=? AND key=?";
        String sql2 = "INSERT INTO configgeneral (value, type, key) VALUES (?,?,?)";

        try (PreparedStatement s = con.prepareStatement(sql);) {

            int typeId = getConfigTypeIdByNameImpl(type.name(), con);
            s.setString(1, value);
            s.setInt(2, typeId);
            s.setString(3, key);
            int updated = s.executeUpdate();

            // Zero updated rows means the key is new for this type.
            if (updated <= 0) {
                try (PreparedStatement s2 = con.prepareStatement(sql2);) {
                    s2.setString(1, value);
                    s2.setInt(2, typeId);
                    s2.setString(3, key);
                    s2.executeUpdate();
                }
            }
        } catch (SQLException e) {
            log.debug("setConfigValueImpl", e);
            throw e;
        }
    }

    public List<ConfWriterHeader> getConfWriterHeader(int typeID) {

        Vector<ConfWriterHeader> ret = new Vector<>();

        // Returns every key, value and description row of a config type in id order; an unknown
        // type gives an empty list.
        String sql = "SELECT key,value,description FROM configgeneral WHERE type=? ORDER BY id";

        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql);) {
            stmt.setInt(1, typeID);
            try (ResultSet rs = stmt.executeQuery();) {
                while (rs.next()) {
                    String key = rs.getString("key");
                    String value = rs.getString("value");
                    String desc = rs.getString("description");
                    ret.add(new ConfWriterHeader(key, value, desc));
                }
            }
        } catch (SQLException e) {
            log.error("getConfWriterHeader", e);
        }
        return ret;
    }

    public ConfWriterData getConfWriterData(String sql, Integer sipaccountId) {

        ConfWriterData ret = new ConfWriterData();

        // Runs the caller's SQL as given; sipaccountId, when non-null, is bound to the first
        // placeholder, so the statement needs exactly one placeholder then and none otherwise.
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql);) {
            if (Objects.nonNull(sipaccountId)) {
                stmt.setInt(1, sipaccountId);
            }
            try (ResultSet rs = stmt.executeQuery();) {
                ResultSetMetaData rsmd = rs.getMetaData();
                // Column names are recorded first, in result order, before any row is read.
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    try {
                        ret.addNewColumnName(rsmd.getColumnName(i));
                    } catch (SQLException sqle) {
                        log.error("getConfWriterData", sqle);
                    }
                }

                while (rs.next()) {
                    // Each row becomes a map from column name to string value; columns sharing a
                    // name collapse into one key, the later column winning.
                    Map<String, String> newRow = new HashMap<String, String>(rsmd.getColumnCount());
                    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                        try {
                            // A failure reading one column is logged and that column is left out
                            // of the row.
                            newRow.put(rsmd.getColumnName(i), rs.getString(rsmd.getColumnName(i)));
                        } catch (SQLException sqle) {
                            log.error("getConfWriterData", sqle);
                        }
                    }
                    ret.addNewRow(newRow);
                }
            }
        } catch (SQLException e) {
            log.error("getConfWriterData", e);
        }
        return ret;
    }

    public ConfWriterData getConfWriterDataForSipAccount(String peerName) {

        ConfWriterData ret = new ConfWriterData();

        // Same mapping as getConfWriterData, applied to every column of the sipaccount rows with
        // the given username.
        String sql = "SELECT * FROM sipaccount where username = ?";

        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql);) {
            stmt.setString(1, peerName);

            try (ResultSet rs = stmt.executeQuery();) {
                ResultSetMetaData rsmd = rs.getMetaData();
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    try {
                        ret.addNewColumnName(rsmd.getColumnName(i));
                    } catch (SQLException sqle) {
                        log.error("getConfWriterData", sqle);
                    }
                }

                while (rs.next()) {
                    Map<String, String> newRow = new HashMap<String, String>(rsmd.getColumnCount());
                    for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                        try {
                            newRow.put(rsmd.getColumnName(i), rs.getString(rsmd.getColumnName(i)));
                        } catch (SQLException sqle) {
                            log.error("getConfWriterData", sqle);
                        }
                    }

                    ret.addNewRow(newRow);
                }
            }
        } catch (SQLException e) {
            log.error("getConfWriterData", e);
        }
        return ret;
    }

    public List<CallmanagerFunction> getCallmanagerfunctions() {

        Vector<CallmanagerFunction> ret = new Vector<CallmanagerFunction>();

        // Loads all call-manager functions in id order; a failure leaves the list empty or holding
        // the rows read so far.
        String sql = "SELECT id,functiontext,islink FROM callmanagerfunction ORDER BY id";

        if (log.isDebugEnabled()) {
            log.debug("getCallmanagerfunctions: " + sql);
        }
        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql); ResultSet rs = stmt.executeQuery();) {
            while (rs.next()) {
                CallmanagerFunction cf = new CallmanagerFunction(rs.getInt("id"), rs.getString("functiontext"), rs.getBoolean("islink"));
                ret.add(cf);
            }
        } catch (SQLException e) {
            log.error("getCallmanagerfunctions", e);
        }

        return ret;
    }

    public boolean checkOwnership(int accountId, String contactIdStr, boolean isInternalAddressbook) {
        // Only internal address-book contacts are checked; for any other source the answer is
        // always true.
        if (isInternalAddressbook) {
            int contactId = 0;
            // A blank or non-digit id is treated as contact 0.
            if (StringUtils.isNotBlank(contactIdStr) && StringUtils.isNumeric(contactIdStr)) {
                contactId = Integer.parseInt(contactIdStr);
            }

            // -1 means the contact has no ACL row or the lookup failed, and such contacts pass the
            // check.
            long ownerAccountId = getAclIdForPersonId(contactId);
            // Access is refused only when the contact has an owner and that owner is a different
            // account.
            if (ownerAccountId > 0 && ownerAccountId != accountId) {
                log.warn("Suspicious: " + accountId + " tried to view/change/delete private contact " + contactId + " of " + ownerAccountId + ". Not saving as this could be an mitm attack!");
                return false;
            }
        }
        return true;
    }

    public long getAclIdForPersonId(long personId) {
        long ret = -1;

        String sql = "SELECT acaccountid FROM personacl where personid = ?";
        if (log.isDebugEnabled()) {
            log.debug("KONTROLLE: SQL = " + sql);
        }

        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql);) {
            stmt.setLong(1, personId);
            try (ResultSet rs = stmt.executeQuery();) {
                // With several ACL rows the last one read wins; -1 stays when there is none or the
                // query fails.
                while (rs.next()) {
                    ret = rs.getInt(1);
                }
            }
        } catch (SQLException e) {
            log.error("getAclIdForPersonId", e);
        }
        return ret;
    }

    public int getPrimaryExternPhoneNumberId4Account(int accountId) {

        // Integer.MIN_VALUE is returned for a missing account or a failed query.
        int primaryNumberId = Integer.MIN_VALUE;

        String sql = "SELECT primaryexternalnumberid FROM account WHERE id = ?";

        if (log.isDebugEnabled()) {
            log.debug("getPrimaryExternPhoneNumberId4Account2: " + sql);
        }

        try (Connection con = getConnection(); PreparedStatement st = con.prepareStatement(sql);) {
            st.setInt(1, accountId);
            try (ResultSet rs = st.executeQuery();) {
                if (rs.next()) {
                    primaryNumberId = rs.getInt("primaryexternalnumberid");
                }
            }
        } catch (SQLException e) {
            log.error("getPrimaryExternPhoneNumberId4Account2", e);
        }

        return primaryNumberId;
    }

    public int getPrimaryInternPhoneNumberId4Account(int accountId) {

        // Same sentinel rule as the external variant: Integer.MIN_VALUE when no row is found or
        // the query fails.
        int primaryNumberId = Integer.MIN_VALUE;
        String sql = "SELECT primaryinternalnumberid FROM account WHERE id = ?";

        if (log.isDebugEnabled()) {
            log.debug("getPrimaryInternPhoneNumberId4Account: " + sql);
        }

        try (Connection con = getConnection(); PreparedStatement st = con.prepareStatement(sql);) {
            st.setInt(1, accountId);
            try (ResultSet rs = st.executeQuery();) {
                if (rs.next()) {
                    primaryNumberId = rs.getInt("primaryinternalnumberid");
                }
            }
        } catch (SQLException e) {
            log.error("getPrimaryInternPhoneNumberId4Account", e);
        }

        return primaryNumberId;
    }

    private boolean existsTelephonenumber2TelephoneMappingImpl(int groupaccountId, int useraccountId, int telephoneId, int telephoneNumberId, Connection con) throws SQLException {

        assert con != null;
        assert (groupaccountId > 0 || useraccountId > 0);
        // Integer.MIN_VALUE is a wildcard for telephoneId and telephoneNumberId, while 0 is a real
        // value meaning no phone or no number.
        assert telephoneNumberId >= 0 || telephoneNumberId == Integer.MIN_VALUE;
        assert telephoneId >= 0 || telephoneId == Integer.MIN_VALUE;

        // Clauses are appended only for non-wildcard ids: group 0, user 7, phone MIN_VALUE and
        // number 42 give ... WHERE groupaccountid = ? AND useraccountid = ? AND telephonenumberid
        // = ?, bound to 0, 7 and 42.
        String sql = "SELECT true AS exists FROM telephonenumber2telephone WHERE groupaccountid = ? AND useraccountid = ?";
        if (telephoneId != Integer.MIN_VALUE) {
            sql += " AND telephoneid = ?";
        }
        if (telephoneNumberId != Integer.MIN_VALUE) {
            sql += " AND telephonenumberid = ?";
        }

        if (log.isDebugEnabled()) {
            log.debug("existsTelephonenumber2TelephoneMapping:" + sql);
        }
        try (PreparedStatement stmt = con.prepareStatement(sql);) {
            int parameterIndex = 1;

            stmt.setInt(parameterIndex++, groupaccountId);
            stmt.setInt(parameterIndex++, useraccountId);

            if (telephoneId != Integer.MIN_VALUE) {
                stmt.setInt(parameterIndex++, telephoneId);
            }
            if (telephoneNumberId != Integer.MIN_VALUE) {
                stmt.setInt(parameterIndex, telephoneNumberId);
            }
            try (ResultSet rs = stmt.executeQuery();) {
                // Any row at all means the mapping exists.
                while (rs.next()) {
                    return true;
                }
            }
        } catch (SQLException e) {
            log.error("existsTelephonenumber2TelephoneMapping", e);
            throw e;
        }
        return false;
    }

	/**
	 * Stores a new relation between a phone number and a sip telephone in the database.
	 * @param groupaccountId the groupaccountid of an existing group or zero if an global number should be saved
	 * @param useraccountId the id of the user which has phone the phoneNumberBean is assigned to.
	 * @param telephoneId the id of the sip telephone where the phone number is mapped to
	 * @param numberBean the phone number which is meant to be connected with the sip telephone
	 * @param con a persistent conenction, may it is needed to save several numbers in one transaction
	 * @throws SQLException
	 */
	private void saveTelephonenumber2TelephoneMappingImpl(int groupaccountId, int useraccountId, int telephoneId,
			PhoneNumberBean numberBean, Connection con) throws SQLException {
		// The Validate checks run even without assertions enabled and require a transaction in
		// progress on con.
		Validate.isTrue(!con.getAutoCommit());
		Validate.isTrue(groupaccountId > 0 || useraccountId > 0);
		Validate.isTrue(telephoneId > 0);
		Validate.isTrue(numberBean != null);
		try {
			// Checked once before either branch, so both branches act on the state at entry.
			boolean number2TelMapExists = this.existsTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, telephoneId,
					numberBean.getId(), con);
			// An active number must be paired with this phone; afterwards the placeholder for the
			// number without a phone and the one for the phone without a number are removed, since
			// the real pair replaces both.
			if (numberBean.isActive()) {
				log.debug("saveTelephonenumber2TelephoneMapping: Saving active phone number id=" + numberBean.getId());
				if (!number2TelMapExists) {
					this.createTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, telephoneId, numberBean.getId(), con);
				}
				// Removes the placeholder that kept the number attached to the owner without a
				// phone.
				this.removeTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, 0, numberBean.getId(), con);
				// Removes the placeholder that kept the phone attached to the owner without a
				// number.
				this.removeTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, telephoneId, 0, con);
			} else {
				log.debug("saveTelephonenumber2TelephoneMapping: Saving inactive phone number id=" + numberBean.getId());
				// An inactive number loses its pairing with this phone.
				if (number2TelMapExists) {
					this.removeTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, telephoneId, numberBean.getId(), con);
				}
				// Looks for the number on any phone of the owner through the wildcard; only when
				// none is left is a phone-less placeholder created, so the number stays with the
				// account.
				boolean numberExistsGlobal = this.existsTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, Integer.MIN_VALUE,
						numberBean.getId(), con);
				if (!numberExistsGlobal) {
					this.createTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, 0, numberBean.getId(), con);
				}
			}
		} catch (SQLException e) {
			log.error("saveTelephonenumber2TelephoneMapping", e);
			throw e;
		}
	}

	/**
	 * Saves a relation between a phone number and a sip telephone to the database.
	 * @param groupaccountId the groupaccountid of an existing group or zero if an global number should be saved
	 * @param useraccountId the id of the user which has the phone the phoneNumberBean is assigned to.
	 * @param telephoneId the id of the sip telephone where the phone number is mapped to or zero for a public number
	 * @param telephoneNumberId the id of the phone number which is meant to be connected with the sip telephone
	 * @param con a persistent connection, may it is needed to save several numbers in one transaction
	 * @throws SQLException
	 */
	private void createTelephonenumber2TelephoneMappingImpl(int groupaccountId, int useraccountId, int telephoneId, int telephoneNumberId,
			Connection con) throws SQLException {
		assert con != null;
		assert !con.getAutoCommit();
		assert groupaccountId > 0 || useraccountId > 0;
		assert telephoneId >= 0;
		assert telephoneNumberId >= 0;
		String sql = "INSERT INTO telephonenumber2telephone "
				+ "(groupaccountid, useraccountid, telephoneid, telephonenumberid, id) "
				+ "VALUES (?,?,?,?,(SELECT nextval('telephonenumber2telephone_id_seq')))";
		try (PreparedStatement s = con.prepareStatement(sql)) {
			if (log.isDebugEnabled()) {
				log.debug("createTelephonenumber2TelephoneMapping: " + sql);
			}
			s.setInt(1, groupaccountId);
			s.setInt(2, useraccountId);
			s.setInt(3, telephoneId);
			s.setInt(4, telephoneNumberId);
			s.executeUpdate();
			// A group-level row, with a group and no user, also activates the number on the
			// members' phones on the same connection.
			if ((groupaccountId != 0) && (useraccountId == 0)) {
				groupHandler.activateGroupNumbersForGroupMembersPhones(groupaccountId, telephoneNumberId, con);
			}
		}
	}

	/**
	 * Removes all relations between an user and a telephone in the database.
	 * @param useraccountId the id of the user which has phone the phoneNumberBean is assigned to.
	 * @param telephoneId the id of the sip telephone where the phone number are mapped to
	 * @param con a persistent connection, may it is needed to save several numbers in one transaction
	 * @throws SQLException
	 */
	private void removeUsersPhoneFromTelephonenumber2TelephoneImpl(int useraccountId, int telephoneId, Connection con) throws SQLException {
		assert con != null;
		assert useraccountId > 0;
		assert telephoneId >= 0 || telephoneId == Integer.MIN_VALUE;
		// Deletes every row of this user and phone, whatever group or number it carries.
		String sql = "DELETE FROM telephonenumber2telephone WHERE useraccountid = ? AND telephoneid = ?";
		try (PreparedStatement s = con.prepareStatement(sql);) {
			s.setInt(1, useraccountId);
			s.setInt(2, telephoneId);
			if (log.isDebugEnabled()) {
				log.debug("removeUsersPhoneFromTelephonenumber2TelephoneImpl: " + sql);
			}
			s.executeUpdate();
		} catch (SQLException e) {
			log.error("removeUsersPhoneFromTelephonenumber2TelephoneImpl", e);
			throw e;
		}
	}

	/**
	 * Removes a relation between a phone number and a sip telephone in the database.
	 * @param groupaccountId the groupaccountid of an existing group or zero if an global number should be saved
	 * @param useraccountId the id of the user which has phone the phoneNumberBean is assigned to.
	 * @param telephoneId the id of the sip telephone where the phone number is mapped to
	 * @param telephoneNumberId the id of the phone number which is meant to be connected with the sip telephone
	 * @param con a persistent connection, may it is needed to save several numbers in one transaction
	 * @throws SQLException
	 */
	private void removeTelephonenumber2TelephoneMappingImpl(int groupaccountId, int useraccountId, int telephoneId, int telephoneNumberId,
			Connection con) throws SQLException {
		assert groupaccountId > 0 || useraccountId > 0;
		assert telephoneId >= 0 || telephoneId == Integer.MIN_VALUE;
		assert telephoneNumberId >= 0 || telephoneNumberId == Integer.MIN_VALUE;
		// With both ids wildcarded the DELETE would remove every row of the owner pair, so the
		// call is refused and only logged.
		if (telephoneId == Integer.MIN_VALUE && telephoneNumberId == Integer.MIN_VALUE) {
			log.error("**********+++++++++ERROR: removeTelephonenumber2TelephoneMappingImpl called with fatal ERROR");
			return;
		}
		String sql = "DELETE FROM telephonenumber2telephone WHERE groupaccountid = ? AND useraccountid = ?";
		if (telephoneId != Integer.MIN_VALUE) {
			sql += " AND telephoneid = ?";
		}
		if (telephoneNumberId != Integer.MIN_VALUE) {
			sql += " AND telephonenumberid =?";
		}
		try (PreparedStatement s = con.prepareStatement(sql)) {
			// - Delete group member phone setting
			if ((groupaccountId != 0) && (useraccountId == 0)) {
				// Group-level rows first deactivate the number on the members' phones, on the same
				// connection, before the row itself is deleted.
				groupHandler.deactivateGroupNumbersForGroupMembersPhones(groupaccountId, telephoneNumberId, con);
			}
			if (log.isDebugEnabled()) {
				log.debug("removeTelephonenumber2TelephoneMapping: " + sql);
			}
			int parameterIndex = 1;
			// Bind order follows the appended clauses: owner pair, then phone, then number, each
			// only when not a wildcard.
			s.setInt(parameterIndex++, groupaccountId);
			s.setInt(parameterIndex++, useraccountId);
			if (telephoneId != Integer.MIN_VALUE) {
				s.setInt(parameterIndex++, telephoneId);
			}
			if (telephoneNumberId != Integer.MIN_VALUE) {
				s.setInt(parameterIndex, telephoneNumberId);
			}
			s.executeUpdate();
		} catch (SQLException e) {
			log.error("removeTelephonenumber2TelephoneMapping", e);
			throw e;
		}
	}

	/**
	 * Sets the primary external phone number of an account. Calling this method will overwrite all existing data!
	 * @param accountId
	 * @param primaryPhoneNumberId
	 * @return true if successful, otherwise false
	 */
	public boolean savePrimaryExternPhoneNumberId4Account(int accountId, int primaryPhoneNumberId) {
		// Writes on its own connection and fires no event; true is returned even when no account
		// row matched.
		String sql = "UPDATE account SET primaryexternalnumberid = ? WHERE id = ?";
		try (Connection con = this.getConnection(); PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setInt(1, primaryPhoneNumberId);
			pstmt.setInt(2, accountId);
			if (log.isDebugEnabled()) {
				log.debug("savePrimaryExternPhoneNumberId4Account: " + sql);
			}
			pstmt.executeUpdate();
			return true;
		} catch (SQLException e) {
			log.error("savePrimaryExternPhoneNumberId4Account", e);
			return false;
		}
	}

	/**
	 * Sets the primary internal phone number of an account. Calling this method will overwrite all existing data!
	 * @param accountId -
	 * @param primaryPhoneNumberId -
	 * @return true if successful, otherwise false
	 */
	public boolean savePrimaryInternPhoneNumberId4Account(int accountId, int primaryPhoneNumberId) {
		// Same as the external variant for the internal column: no event, and true even if no row
		// matched.
		String sql = "UPDATE account SET primaryinternalnumberid = ? WHERE id =?";
		try (Connection con = this.getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
			if (log.isDebugEnabled()) {
				log.debug("savePrimaryInternPhoneNumberId4Account: " + sql);
			}
			stmt.setInt(1, primaryPhoneNumberId);
			stmt.setInt(2, accountId);
			stmt.executeUpdate();
			return true;
		} catch (SQLException e) {
			log.error("savePrimaryInternPhoneNumberId4Account", e);
			return false;
		}
	}

	/**
	 * Compares id sets, so order and duplicates do not matter: phones with ids [3, 5, 5] and [5,
	 * 3] count as the same.
	 */
	private boolean containDifferentPhones(Collection<PhoneBean> phones1, Collection<PhoneBean> phones2) {
		Set<Integer> ids1 = getPhoneIds(phones1);
		Set<Integer> ids2 = getPhoneIds(phones2);
		return !ids1.equals(ids2);
	}

	private Set<Integer> getPhoneIds(Collection<PhoneBean> phones) {
		return phones.stream().map(PhoneBeanLite::getId).collect(Collectors.toSet());
	}

	private boolean computePhoneAssignmentsChanged(int accountId, Collection<PhoneBean> removedPhones, Collection<PhoneBean> updatedPhones) {
		// Any removed phone counts as a change without further checks.
		if ((removedPhones != null) && !removedPhones.isEmpty()) {
			// there were removed phones => assignements changed
			return true;
		}
		// compare existing phones with updated ones
		Collection<PhoneBean> currentPhones = this.getPhoneList4AccountId(accountId);
		// Otherwise the phones currently stored for the account are read fresh and compared by id
		// with the updated ones.
		return containDifferentPhones(currentPhones, updatedPhones);
	}

	private boolean removeFMCPhoneImpl(PhoneBean phoneBean, Set<String> removedFMCPhones, Connection con) throws SQLException {
		boolean success = false;
		// Only phones that already have a database id can be deleted; a new bean with id 0 or less
		// counts as not removed.
		if (phoneBean.getId() > 0) {
			String sql = "DELETE FROM telephone WHERE id=?";
			try (PreparedStatement stmt = con.prepareStatement(sql)) {
				stmt.setInt(1, phoneBean.getId());
				success = stmt.executeUpdate() > 0;
			}
		}
		if (success) {
			// The name is recorded for the removed-FMC event that savePhoneAssignments sends
			// later.
			removedFMCPhones.add(phoneBean.getName());
		}
		return success;
	}

	private boolean saveFMCPhoneImpl(PhoneBean phoneBean, Set<Integer> updatedFMCPhones, Connection con) throws SQLException {
		boolean success = false;
		// An existing FMC phone is only written when its stored name differs from the bean's; an
		// unchanged name leaves success false and records nothing.
		if (phoneBean.getId() > 0) {
			// => update -> check if phone name has changed
			String fmcName = "";
			try (PreparedStatement s = con.prepareStatement("SELECT telephone FROM telephone WHERE id=?")) {
				s.setInt(1, phoneBean.getId());
				try (ResultSet rs = s.executeQuery()) {
					if (rs.next()) {
						fmcName = rs.getString(1);
					}
				}
			}
			// A phone id with no row keeps the empty default name, so any non-empty bean name
			// leads to an UPDATE that touches no row and leaves success false.
			if (!StringUtils.equals(fmcName, phoneBean.getName())) {
				String sql = "UPDATE telephone SET telephone=? WHERE id=?";
				try (PreparedStatement stmt = con.prepareStatement(sql)) {
					stmt.setString(1, phoneBean.getName());
					stmt.setInt(2, phoneBean.getId());
					success = stmt.executeUpdate() > 0;
					if (success) {
						updatedFMCPhones.add(phoneBean.getId());
					}
				}
			}
		} else {
			// => insert
			String sql = "INSERT INTO telephone (telephone,description) VALUES (?,'FMC') returning id;";
			try (PreparedStatement stmt = con.prepareStatement(sql)) {
				stmt.setString(1, phoneBean.getName());
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						phoneBean.setId(rs.getInt(1));
					}
				}
				// Success requires a positive id from RETURNING.
				success = phoneBean.getId() > 0;
				if (success) {
					updatedFMCPhones.add(phoneBean.getId());
				}
			}
		}
		return success;
	}

	/**
	 * Cleanup incoherence in telephonenumber2service (including relations which no longer is used by telephonenumber2telephone)
	 */
	private void cleanupTelephonenumber2service(Connection con) throws SQLException {
		assert con != null;
		// Selects service links of the eight listed call services whose number no longer has any
		// telephonenumber2telephone row; links to other services are never touched.
		String sql = "SELECT t2s.telephonenumberid FROM telephonenumber2service t2s WHERE t2s.telephonenumberid NOT IN (" + //
				"\tSELECT t2s.telephonenumberid FROM telephonenumber2telephone t2t JOIN telephonenumber2service t2s ON t2t.telephonenumberid=t2s.telephonenumberid" + //
				" ) AND serviceid IN (?,?,?,?,?,?,?,?)";
		// The delete wraps the same query as its subquery and therefore needs the same eight
		// service ids bound again.
		String deleteSql = "DELETE FROM telephonenumber2service WHERE telephonenumberid IN (" + sql + ")";

		try (PreparedStatement s = con.prepareStatement(sql); PreparedStatement deleteStmt = con.prepareStatement(deleteSql);) {
			s.setInt(1, CallServiceId.UserService.getID());
			s.setInt(2, CallServiceId.RingAllGroupService.getID());
			s.setInt(3, CallServiceId.BroadcastService.getID());
			s.setInt(4, CallServiceId.CallHuntingService.getID());
			s.setInt(5, CallServiceId.ConferenceRoomService.getID());
			s.setInt(6, CallServiceId.QueueEntryService.getID());
			s.setInt(7, CallServiceId.FaxService.getID());
			s.setInt(8, CallServiceId.FaxToMailService.getID());
			try (ResultSet rs = s.executeQuery()) {
				while (rs.next()) {
					// Each orphaned id is logged together with the current thread's stack trace
					// before the delete runs.
					log.warn("Found incoherent telephonenumberid in telephonenumber2service: " + rs.getInt(1));
					log.warn("StackTrace:");
					for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
						log.warn(element.toString());
					}
				}
			}
			deleteStmt.setInt(1, CallServiceId.UserService.getID());
			deleteStmt.setInt(2, CallServiceId.RingAllGroupService.getID());
			deleteStmt.setInt(3, CallServiceId.BroadcastService.getID());
			deleteStmt.setInt(4, CallServiceId.CallHuntingService.getID());
			deleteStmt.setInt(5, CallServiceId.ConferenceRoomService.getID());
			deleteStmt.setInt(6, CallServiceId.QueueEntryService.getID());
			deleteStmt.setInt(7, CallServiceId.FaxService.getID());
			deleteStmt.setInt(8, CallServiceId.FaxToMailService.getID());
			deleteStmt.executeUpdate();
		}
	}

	public void savePhoneAssignments(int accountId, Collection<PhoneBean> removedPhones, Collection<PhoneBean> updatedPhones, boolean useMetaUpdater,
			PhoneOrNumberAssignmentsChangedContainer changesContainer) {

		// Both collections must be non-null; empty ones are allowed.
		Validate.notNull(removedPhones, "removedPhones=null");
		Validate.notNull(updatedPhones, "updatedPhones=null");

		// The builder collects change flags for the UserAdminUpdatedEvent published near the end.
		UserAdminUpdatedEvent.UserAdminUpdatedEventBuilder builder = UserAdminUpdatedEvent.builder().accountId(accountId);
		// Any removal or update marks phones as changed, even if the database ends up unchanged.
		if (!removedPhones.isEmpty() || !updatedPhones.isEmpty()) {
			builder.phonesChanged(true);
		}
		List<PhoneListBean> removedPhoneListBeans = new ArrayList<>();
		// These sets feed the FMC events sent after commit: names of deleted FMC phones and ids of
		// FMC phones inserted or renamed.
		final Set<String> removedFMCPhones = new HashSet<>();
		final Set<Integer> updatedFMCPhones = new HashSet<>();
		// Set whenever an FMC phone is removed or saved, whether or not the save changed anything.
		boolean isIfmcAffected = false;

		// phones whose names end with these suffixes are not saved
		List<PhoneBean> filteredPhones = updatedPhones.stream()
				.filter(phoneBean -> !StringUtils.endsWithIgnoreCase(phoneBean.getName(), "N870"))
				.filter(phoneBean -> !StringUtils.endsWithIgnoreCase(phoneBean.getName(), "N670")).collect(Collectors.toList());

		try (Connection con = this.getConnection()) {
			// All removals and saves below run in one transaction on this connection.
			con.setAutoCommit(false);
			try {
				// READ_COMMITTED is set explicitly for this transaction.
				con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
				List<Integer> telephoneIds = new ArrayList<>();
				// Each removed phone first loses its mappings while keeping phone-less
				// placeholders for its numbers; FMC phones are then deleted from telephone, all
				// others are collected for the resync.
				for (PhoneBean phone : removedPhones) {
					// - delete phone numbers and assignments
					removePhoneAssignmentImpl(phone, con);
					if (phone.isFMC()) {
						removeFMCPhoneImpl(phone, removedFMCPhones, con);
						isIfmcAffected = true;
					} else {
						telephoneIds.add(phone.getId());
					}
				}
				// Gathered while the transaction is still open; only the non-FMC telephone ids are
				// passed, the FMC ones having been deleted above.
				removedPhoneListBeans.addAll(sipAndPhonesHandler.getPhoneListBeansForTelephoneIds(telephoneIds));
				for (PhoneBean phone : filteredPhones) {
					// An FMC phone is inserted or renamed before its assignments are saved, so a
					// new phone has its generated id by then.
					if (phone.isFMC()) {
						saveFMCPhoneImpl(phone, updatedFMCPhones, con);
						isIfmcAffected = true;
						builder.ifmcChanged(true);
					}
					// - save / update phone list of account
					this.savePhoneAssignmentImpl(phone, con);
				}
				if (log.isDebugEnabled()) {
					log.debug("updatePhoneAssignments: Commiting statemtents");
				}
				// First commit: removals and saves become visible to the other connections used
				// below.
				con.commit();
				// Primary phones are updated once the removals are committed.
				for (PhoneBean phone : removedPhones) {
					// Runs on separate connections after the commit: drops the archive entry of
					// the removed phone and picks a new primary phone if it was the primary.
					this.updatePrimTelInfOnLogout(phone.getAccountId(), phone.getId());
				}
				// Runs in a second transaction on the same connection; a failure here rolls back
				// only this step, since the assignments are already committed, yet the method
				// still returns before any event.
				cleanupTelephonenumber2service(con);
				con.commit();// to finish local transaction
			} catch (SQLException e) {
				log.error("updatePhoneAssignments", e);
				try {
					log.debug("updatePhoneAssignments: Rolling back");
					// Rollback errors are only logged; the method returns without sending events
					// or resyncing phones.
					con.rollback();
				} catch (SQLException e2) {
					log.error("updatePhoneAssignments", e);
				}
				return;
			}
		} catch (SQLException e) {
			// A failure to get or set up the connection is only logged, and execution continues
			// with the events and resync below.
			log.error(e);
		}

		// event and phone.conf generation
		if (null != changesContainer) {
			// container is responsible for phoneNumberAssignmentChangesEvent !!!
			changesContainer.setPhoneNumberAssignmentChanged();
			// container is responsible for phoneAssignmentChangesEvent !!!
			if (useMetaUpdater && this.computePhoneAssignmentsChanged(accountId, removedPhones, filteredPhones)) {
				// With a container, the phone-assignment change is flagged only when meta updates
				// are wanted and the phone set really changed; the number-assignment change is
				// flagged unconditionally.
				changesContainer.setPhoneAssignmentChanged();
			}

		} else {
			// no container available => do it yourself !!!
			phonesEventTrigger.sendPhoneNumberAssignmentsSettingsChangedEvent(accountId);
			// Without a container the events are sent directly: the number-assignment settings
			// event always, the phone-assignment event under the same condition as above.
			if (useMetaUpdater && this.computePhoneAssignmentsChanged(accountId, removedPhones, filteredPhones)) {
				phonesEventTrigger.sendPhoneAssignmentsChangedEvent(accountId);
			}
		}
		// FMC events go out only with useMetaUpdater: one event per updated id and one per removed
		// name.
		if (useMetaUpdater && isIfmcAffected) {
			for (Integer phoneId : updatedFMCPhones) {
				phonesEventTrigger.sendFMCPhoneUpdatedEvent(accountId, phoneId);
			}
			for (String fmcName : removedFMCPhones) {
				phonesEventTrigger.sendFMCPhoneRemovedEvent(accountId, fmcName);
			}
		}
		// Published on every path that gets past the database work, with the flags gathered above.
		eventService.publish(builder.build(), log);

		// Removed non-FMC phones are resynced and the hint configuration is written on every call
		// that gets this far, whether or not anything changed.
		phoneUtils.resyncPhones(removedPhoneListBeans, false);
		HintConfWriter.writeConfigAndReload();
	}

	/**
	 * Updates the primary telephone information of an account when a phone is removed from it:
	 * removes the phone from the primary telephone archive and, if it was the primary phone,
	 * saves the next logical primary phone instead.
	 * @param accountID
	 * @param telephoneID
	 */
	private void updatePrimTelInfOnLogout(int accountID, int telephoneID) {
		// remove from archive tables for real
		this.removeFromPrimTelephoneArchive(accountID, telephoneID);
		// check if phone is primary and reset to next phone
		if (this.getPrimaryTelephoneId4accountid(accountID) == telephoneID) {
			// Reached only when the removed phone was the primary. Its archive entry was deleted
			// first, so getNextLogicalPrimaryPhone4AccountId cannot choose it again; a 0 from that
			// method is stored as the primary without any event.
			int newPrimaryPhone = this.getNextLogicalPrimaryPhone4AccountId(accountID, telephoneID);
			savePrimaryTelephoneId4Account(accountID, newPrimaryPhone);
		}
	}

	/**
	 * Removes the assignments in telephonenumber2telephone of the <u>specified</u> phone. The caller updates the primary telephone information of the associated account after commit.
	 * Numbers of the phone that have no other mapping are kept as mappings without a telephone.
	 * @param phone - phone to remove
	 * @param con a persistent connection
	 * @throws SQLException
	 */
	private void removePhoneAssignmentImpl(final PhoneBean phone, Connection con) throws SQLException {
		// Deletes all rows of this user on this phone first, then restores, per number of the
		// phone bean, a phone-less placeholder unless the number is still mapped to another phone
		// of the same owner pair.
		this.removeUsersPhoneFromTelephonenumber2TelephoneImpl(phone.getAccountId(), phone.getId(), con);
		// The numbers come from the bean, not from the database, so the caller's bean must list
		// every number the phone carried.
		for (PhoneNumberBean numberBean : phone.getNumberList()) {
			// Group numbers keep the group id in their placeholder; user numbers use group 0.
			if (numberBean.getGroupAccountId() > 0) {
				boolean numberExistsGlobal = this.existsTelephonenumber2TelephoneMappingImpl(numberBean.getGroupAccountId(), phone.getAccountId(),
						Integer.MIN_VALUE, numberBean.getId(), con);
				if (!numberExistsGlobal) {
					this.createTelephonenumber2TelephoneMappingImpl(numberBean.getGroupAccountId(), phone.getAccountId(), 0, numberBean.getId(),
							con);
				}
			} else {
				boolean numberExistsGlobal = this.existsTelephonenumber2TelephoneMappingImpl(0, phone.getAccountId(), Integer.MIN_VALUE,
						numberBean.getId(), con);
				if (!numberExistsGlobal) {
					this.createTelephonenumber2TelephoneMappingImpl(0, phone.getAccountId(), 0, numberBean.getId(), con);
				}
			}
		}
	}

	private void savePhoneAssignmentImpl(PhoneBean phone, Connection con) throws SQLException {
		// Builds one exclusion per number of the phone after a fixed exclusion of number 0:
		// numbers [5, 9] give " AND telephonenumberid <> 0 AND telephonenumberid <> ? AND
		// telephonenumberid <> ?", and an empty list gives only the first clause because joining
		// still adds its prefix.
		String deleteList = phone.getNumberList().stream().map(numberBean1 -> " AND telephonenumberid <> ?")
				.collect(Collectors.joining("", " AND telephonenumberid <> 0", ""));
		// The DELETE is not limited to this phone: every mapping of the user, on any phone and
		// under any group, whose number is not in this phone's list is removed; rows with number 0
		// survive.
		String sql = "DELETE FROM telephonenumber2telephone WHERE useraccountid = ?" + deleteList;
		try (PreparedStatement s = con.prepareStatement(sql)) {
			if (log.isDebugEnabled()) {
				log.debug("savePhoneAssignment: " + sql);
			}
			int parameterIndex = 1;
			s.setInt(parameterIndex++, phone.getAccountId());
			for (PhoneNumberBean numberBean : phone.getNumberList()) {
				s.setInt(parameterIndex++, numberBean.getId());
			}
			s.executeUpdate();
		}
		// Each number is then paired with the phone or, when inactive, parked as a phone-less
		// placeholder, under its group when it has one.
		for (PhoneNumberBean numberBean : phone.getNumberList()) {
			if (numberBean.getGroupAccountId() > 0) {
				this.saveTelephonenumber2TelephoneMappingImpl(numberBean.getGroupAccountId(), phone.getAccountId(), phone.getId(), numberBean, con);
			} else {
				this.saveTelephonenumber2TelephoneMappingImpl(0, phone.getAccountId(), phone.getId(), numberBean, con);
			}
		}
		// If the phone has no row at all for this user under group 0, a number-less placeholder
		// keeps it assigned.
		boolean phoneExistsGlobal = this.existsTelephonenumber2TelephoneMappingImpl(0, phone.getAccountId(), phone.getId(), Integer.MIN_VALUE, con);
		if (!phoneExistsGlobal) {
			this.createTelephonenumber2TelephoneMappingImpl(0, phone.getAccountId(), phone.getId(), 0, con);
		}
	}

    public List<PhoneBean> getPhoneList4AccountId(int accountId) {
        // -1 makes the first row start a new phone, since the query only returns telephone ids
        // above 0.
        int lastPhoneId = -1;
        PhoneBean phone = new PhoneBean();
        List<PhoneBean> phoneList = new ArrayList<PhoneBean>();
        // The rows come from the getNumber2PhoneMapping4accountid database function, limited to
        // real phones and to number ids of 0 or more, and sorted by telephoneid so all rows of one
        // phone are adjacent.
        String sql = "select nu.telephonenumberid, nu.telephoneid, nu.telephonename, nu.primarytelephone ,nu.telephonenumber, nu.active, nb.exitcode, nb.countrycode, nb.localareacode FROM (Select * from getNumber2PhoneMapping4accountid(?) where telephonenumberid >= 0 and telephoneid > 0 order by telephoneid asc, telephonenumber asc) AS nu JOIN telephonenumber as tn ON telephonenumberid=tn.id LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id ORDER BY telephoneid";
        if (log.isDebugEnabled()) log.debug("KONTROLLE: " + sql);
        // Will lookup groupid for each phonenumber
        String getGroupIdSql = "SELECT t2t.groupaccountid from telephonenumber2telephone t2t WHERE useraccountid = 0 AND t2t.telephonenumberid = ?";

        // A second statement, reused for every row, looks up the group of each number through its
        // group-level mapping row.
        try (Connection con = getConnection();
             PreparedStatement groupIdStatement = con.prepareStatement(getGroupIdSql);
             PreparedStatement st = con.prepareStatement(sql)) {

            st.setInt(1, accountId);
            try (ResultSet rs = st.executeQuery()) {
                // Caches number types per id, so a number on several phones is typed with a single
                // query.
                Map<Integer, TelephoneNumberType> typeCache = new HashMap<>();
                while (rs.next()) {
                    int telephoneNumberId = rs.getInt("telephonenumberid");
                    groupIdStatement.setInt(1, telephoneNumberId);
                    PhoneNumberBean phoneNumberBean = new PhoneNumberBean();
                    phoneNumberBean.setUserAcountId(accountId);
                    phoneNumberBean.setPhoneNumber(rs.getString("telephonenumber"));
                    phoneNumberBean.setExitCode(rs.getString("exitcode"));
                    phoneNumberBean.setNationalPrefix(rs.getString("countrycode"));
                    phoneNumberBean.setLocalPrefix(rs.getString("localareacode"));
                    phoneNumberBean.setId(telephoneNumberId);
                    phoneNumberBean.setActive(rs.getBoolean("active"));
                    ResultSet groupIdResultSet = null;
                    // A number without a group-level row gets no group id; with several such rows
                    // the first returned wins.
                    groupIdResultSet = groupIdStatement.executeQuery();
                    if (groupIdResultSet.next()) {
                        phoneNumberBean.setGroupAccountId(groupIdResultSet.getInt(1));
                    }

                    TelephoneNumberType telephoneNumberType = typeCache.get(telephoneNumberId);
                    if (telephoneNumberType == null) {
                        telephoneNumberType = getPhoneNumberTypeByIdImpl(telephoneNumberId, con);
                        typeCache.put(telephoneNumberId, telephoneNumberType);
                    }
                    phoneNumberBean.setType(telephoneNumberType);

                    wireSettingsHandler.setDefaultNationalAndLocalPrefixIfUnset(phoneNumberBean);

                    // Unlike getNumberList4AccountId, a number without a service link gets no
                    // default rule here; its standard rule stays unset.
                    Service service = getServiceForTelephonenumberImpl(con, phoneNumberBean.getId());
                    if (service != null) {
                        CallHandlingServiceBean bean = new CallHandlingServiceBean();
                        int serviceId = service.getId();
                        bean.setLabel(service.getName());
                        bean.setServiceId(serviceId);
                        bean.setServiceName(service.getName());
                        phoneNumberBean.setStdRule(bean);
                    }

                    int thisPhoneId = rs.getInt("telephoneid");
                    // A new telephoneid starts a new PhoneBean; rows with the same id keep adding
                    // numbers to the current one.
                    if (thisPhoneId != lastPhoneId) {
                        phone = new PhoneBean();
                        phone.setId(thisPhoneId);
                        phone.setAccountId(accountId);
                        phone.setName(rs.getString("telephonename"));
                        phone.setPrimary(rs.getBoolean("primarytelephone"));
                        if (phone.getId() > 0)
                            phoneList.add(phone);
                    }
                    // Placeholder rows with number 0 create the phone but add no number, so a
                    // phone without numbers still appears with an empty list.
                    if (telephoneNumberId > 0)
                        phone.addPhonenumberBean(phoneNumberBean);

                    lastPhoneId = thisPhoneId;
                }
            }
        } catch (SQLException e) {
            log.error("SQL: getPhoneList4AccountId ", e);
        }
        return (phoneList);
    }

    private Service getServiceForTelephonenumberImpl(Connection con, int id) throws SQLException {
        String sql = "SELECT s.id, s.name FROM service s JOIN telephonenumber2service t2s ON t2s.serviceid=s.id WHERE t2s.telephonenumberid=?";
        try (PreparedStatement stmt = con.prepareStatement(
                "SELECT s.id, s.name FROM service s JOIN telephonenumber2service t2s ON t2s.serviceid=s.id WHERE t2s.telephonenumberid=?")) {

            stmt.setInt(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first linked service is used; null means the number has no service
                // link.
                if (!rs.next())
                    return null;

                Service service = new Service();
                service.setId(rs.getInt(1));
                service.setName(rs.getString(2));
                return service;
            }
        }
    }

    public Map<Object, TabList> getSelectFilterTabsAll(int tableId) {
        HashMap<Object, TabList> tabLists = new HashMap<Object, TabList>();
        TabList tl = new TabList();
        int lastAccountId = -1;
        int lastFilterKey = -1;
        // Rows are sorted by account, then filter key, then rank, so each tab list is filled in
        // rank order.
        String sql = "SELECT id,accountid,selectmacroid,name,rank,resourcekey,tableid,filterkey,filtersql  FROM selectfilter where tableid = ? order by accountid asc , filterkey asc, rank asc";

        try (Connection con = getConnection();
             PreparedStatement st = con.prepareStatement(sql)) {
            st.setInt(1, tableId);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    SelectFilter selectFilter = new SelectFilter();
                    selectFilter.setId(rs.getInt("id"));
                    selectFilter.setAccountId(rs.getInt("accountid"));
                    selectFilter.setSelectMacroId(rs.getInt("selectmacroid"));
                    selectFilter.setName(rs.getString("name"));
                    selectFilter.setRank(rs.getInt("rank"));
                    if (null != rs.getObject("resourcekey"))
                        selectFilter.setResourceKey(rs.getString("resourcekey"));
                    selectFilter.setTableId(rs.getInt("tableid"));
                    // A NULL filterkey leaves the bean's default filter key; the grouping below
                    // treats -1 as no filter key.
                    if (null != rs.getObject("filterkey"))
                        selectFilter.setFilterKey(rs.getInt("filterkey"));
                    if (null != rs.getObject("filtersql"))
                        selectFilter.setFilterSql(rs.getString("filtersql"));
                    SelectFilterTab tab = new SelectFilterTab(selectFilter);

                    // A new account always starts a new list. It is keyed by HashKey(account,
                    // filterKey) when the filter key is not -1 and the account is not 0, otherwise
                    // by the plain account id, so the map mixes Integer and HashKey keys.
                    if (selectFilter.getAccountId() != lastAccountId) {
                        tl = new TabList();
                        if (-1 != selectFilter.getFilterKey() && selectFilter.getAccountId() != 0)
                            tabLists.put(new HashKey(selectFilter.getAccountId(), selectFilter.getFilterKey()), tl);
                        else
                            tabLists.put(selectFilter.getAccountId(), tl);
                    } else if (selectFilter.getFilterKey() != lastFilterKey && -1 != selectFilter.getFilterKey()) {
                        // Within the same account, a change to a filter key other than -1 starts a
                        // list keyed by HashKey. For account 0 with rows of keys 2 and then 3, the
                        // first row opens list 0 and the second opens HashKey(0, 3).
                        tl = new TabList();
                        tabLists.put(new HashKey(selectFilter.getAccountId(), selectFilter.getFilterKey()), tl);
                    }
                    // Rows with the same account and filter key are appended to the current list,
                    // and so is a row whose key changes back to -1 within the same account.
                    tl.addTab(tab);
                    lastAccountId = selectFilter.getAccountId();
                    lastFilterKey = selectFilter.getFilterKey();
                }
            }
        } catch (SQLException e) {
            log.error("SQL: getSelectFilter4Id ", e);

        }
        return (tabLists);
    }

    public SelectFilter getSelectFilter4Id(int selectFilterId) {
        SelectFilter selectFilter = new SelectFilter();
        String sql = "SELECT id,accountid,selectmacroid,name,rank,resourcekey,tableid,filterkey,filtersql  FROM selectfilter where id = ?";

        try (Connection con = getConnection();
             PreparedStatement st = con.prepareStatement(sql)) {
            st.setInt(1, selectFilterId);

            try (ResultSet rs = st.executeQuery()) {
                // An unknown id yields a bean with default values instead of null, and a SQL error
                // does the same.
                while (rs.next()) {
                    selectFilter.setId(rs.getInt("id"));
                    selectFilter.setAccountId(rs.getInt("accountid"));
                    selectFilter.setSelectMacroId(rs.getInt("selectmacroid"));
                    selectFilter.setName(rs.getString("name"));
                    selectFilter.setRank(rs.getInt("rank"));
                    if (null != rs.getObject("resourcekey"))
                        selectFilter.setResourceKey(rs.getString("resourcekey"));
                    selectFilter.setTableId(rs.getInt("tableid"));
                    if (null != rs.getObject("filterkey"))
                        selectFilter.setFilterKey(rs.getInt("filterkey"));
                    if (null != rs.getObject("filtersql"))
                        selectFilter.setFilterSql(rs.getString("filtersql"));
                }
            }
        } catch (SQLException e) {
            log.error("SQL: getSelectFilter4Id ", e);
        }
        return (selectFilter);
    }

    public SelectCondition getSelectCondition4Id(int selectConditionId) {
        SelectCondition selectCondition = new SelectCondition();
        String sql = "SELECT id,selectoperatorid,selectfunctionid,selectfieldid,value,tableid  FROM selectcondition where id = ?";

        try (Connection con = getConnection();
             PreparedStatement st = con.prepareStatement(sql)) {
            st.setInt(1, selectConditionId);

            try (ResultSet rs = st.executeQuery()) {
                // With no row, or on a SQL error, the returned condition keeps its default values.
                while (rs.next()) {
                    selectCondition.setId(rs.getInt("id"));
                    selectCondition.setSelectOperatorId(rs.getInt("selectoperatorid"));
                    selectCondition.setSelectFunctionId(rs.getInt("selectfunctionid"));
                    selectCondition.setSelectFieldId(rs.getInt("selectfieldid"));
                    selectCondition.setValue(rs.getString("value"));
                    selectCondition.setTableId(rs.getInt("tableid"));
                }
            }
        } catch (SQLException e) {
            log.error("SQL: getSelectCondition4Id ", e);
        }
        return (selectCondition);
    }

    @Nonnull
    public SelectMacro getSelectMacro4Id(int selectMacroId) {
        // Never null: a missing row or a failure returns an empty SelectMacro.
        SelectMacro selectMacro = new SelectMacro();
        // The type definition table is joined twice, once for the access-type name and once for
        // the macro-type name; nullable columns are only copied when non-NULL, so their setters
        // never receive null.
        String sql = " select id, accountid, name, resourcekey, macrotypeid, macrotypedef.macrotypename,accesstypeid, typedef.accesstypename, selectconditionid, selectoperatorid, selectmacroid1, selectmacroid2, tableid, variablename, variablevalue from selectmacro";
        sql += " left join (select id as definitionid,name as accesstypename from selecttypedefinition ) as typedef on accesstypeid=typedef.definitionid";
        sql += " left join (select id as definitionid,name as macrotypename from selecttypedefinition ) as macrotypedef on macrotypeid=macrotypedef.definitionid";
        sql += " where id = ?";
        if (log.isDebugEnabled())
            log.debug("getSelectMacro4Id: sql= " + sql);

        try (Connection con = getConnection();
             PreparedStatement st = con.prepareStatement(sql)) {
            st.setInt(1, selectMacroId);
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) {
                    selectMacro.setId(rs.getInt("id"));
                    selectMacro.setAccountId(rs.getInt("accountid"));
                    selectMacro.setName(rs.getString("name"));
                    if (null != rs.getObject("resourcekey"))
                        selectMacro.setResourceKey(rs.getString("resourcekey"));
                    selectMacro.setMacroTypeId(rs.getInt("macrotypeid"));
                    if (null != rs.getObject("macrotypename"))
                        selectMacro.setMacroTypeName(rs.getString("macrotypename"));
                    selectMacro.setAccessTypeId(rs.getInt("accesstypeid"));
                    if (null != rs.getObject("accesstypename"))
                        selectMacro.setAccessTypeName(rs.getString("accesstypename"));
                    if (null != rs.getObject("selectconditionid"))
                        selectMacro.setSelectConditionId(rs.getInt("selectconditionid"));
                    if (null != rs.getObject("selectoperatorid"))
                        selectMacro.setSelectOperatorId(rs.getInt("selectoperatorid"));
                    if (null != rs.getObject("selectmacroid1"))
                        selectMacro.setSelectMacroId1(rs.getInt("selectmacroid1"));
                    if (null != rs.getObject("selectmacroid2"))
                        selectMacro.setSelectMacroId2(rs.getInt("selectmacroid2"));
                    selectMacro.setTableId(rs.getInt("tableid"));
                    if (null != rs.getObject("variablename"))
                        selectMacro.setVariableName(rs.getString("variablename"));
                    if (null != rs.getObject("variablevalue"))
                        selectMacro.setVariableValue(rs.getString("variablevalue"));
                }
            }
        } catch (SQLException e) {
            log.error("SQL: getSelectMacro4Id ", e);
        }
        return (selectMacro);
    }

    public Map<Number, SelectField> getSelectFieldList() {
        Map<Number, SelectField> fieldList = new HashMap<Number, SelectField>();
        // Loads every select field keyed by its id, with the access-type name joined from
        // selecttypedefinition when present.
        String sql = "select id, name, resourcekey, fieldtypeid, tableid, accesstypeid, typedef.accesstypename from selectfield left join (select id as definitionid,name as accesstypename from selecttypedefinition ) as typedef on accesstypeid=typedef.definitionid";

        try (Connection con = getConnection();
             PreparedStatement st = con.prepareStatement(sql);
             ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                SelectField selectField = new SelectField();
                selectField.setId(rs.getInt("id"));
                selectField.setName(rs.getString("name"));
                if (null != rs.getObject("resourcekey"))
                    selectField.setResourceKey(rs.getString("resourcekey"));
                selectField.setFieldTypeId(rs.getInt("fieldtypeid"));
                selectField.setTableId(rs.getInt("tableid"));
                selectField.setAccesTypeId(rs.getInt("accesstypeid"));
                if (null != rs.getObject("accesstypename"))
                    selectField.setAccessTypeName(rs.getString("accesstypename"));
                fieldList.put(selectField.getId(), selectField);
            }
        } catch (SQLException e) {
            log.error("SQL: getSelectMacro4Id ", e);
        }
        return (fieldList);
    }

    public Map<Number, SelectOperator> getSelectOperatorList() {
        Map<Number, SelectOperator> operatorList = new HashMap<Number, SelectOperator>();
        // Loads every select operator keyed by its id, with the operator-type name joined from
        // selecttypedefinition when present.
        String sql = "select id, name, resourcekey, value, operatortypeid,typedef.operatortypename from selectoperator left join (select id as definitionid,name as operatortypename from selecttypedefinition ) as typedef on operatortypeid=typedef.definitionid";
        try (Connection con = getConnection();
             PreparedStatement st = con.prepareStatement(sql);
             ResultSet rs = st.executeQuery()) {
            while (rs.next()) {
                SelectOperator selectOperator = new SelectOperator();
                selectOperator.setId(rs.getInt("id"));
                selectOperator.setName(rs.getString("name"));
                if (null != rs.getObject("resourcekey"))
                    selectOperator.setResourceKey(rs.getString("resourcekey"));
                selectOperator.setValue(rs.getString("value"));
                selectOperator.setOperatorTypeId(rs.getInt("operatortypeid"));
                if (null != rs.getObject("operatortypename"))
                    selectOperator.setOperatorTypeName(rs.getString("operatortypename"));
                operatorList.put(selectOperator.getId(), selectOperator);
            }
        } catch (SQLException e) {
            log.error("SQL: getSelectMacro4Id ", e);
        }
        return (operatorList);
    }

    private void saveSelectFilterSQL4SelectFilterId(int id) {
        // The filter SQL is generated from the stored filter with this id, so the filter row must
        // already be written; the result is stored back into filtersql on a separate connection.
        String filterSql = new SelectFilterService().generateSql4SelectFilterId(id);
        String sql = "UPDATE selectfilter SET filtersql = ? WHERE id =?";

        if (log.isDebugEnabled()) log.debug("KONTROLLE: SQL = " + sql);
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql)) {

            stmt.setString(1, filterSql);
            stmt.setInt(2, id);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("setSetupKeyValuePairs", e);
        }
    }

    private SelectFilter createSelectFilter(SelectFilter selectFilter) {
        int selectFilterId = -1;
        // Optional columns and their placeholders are appended together so they stay aligned.
        String sql1 = "INSERT INTO selectfilter (accountid, selectmacroid, name,rank";
        String sql2 = "	VALUES (?,?,?,?";

        if (selectFilter.getResourceKey() != null) {
            sql1 += ", resourcekey";
            sql2 += ", ?";
        }
        sql1 += ", tableid";
        sql2 += ",?";

        if (selectFilter.getFilterKey() != -1) {
            sql1 += ", filterkey";
            sql2 += ", ?";
        }

        // With no resource key and filter key 3 the statement is INSERT INTO selectfilter
        // (accountid, selectmacroid, name,rank, tableid, filterkey) with six placeholders;
        // filtersql is filled afterwards.
        String sql = sql1 + ") " + sql2 + ") ";
        if (log.isDebugEnabled()) log.debug("KONTROLLE: SQL = " + sql);

        String currvalSql = "SELECT currval('selectfilter_id_seq'::text)";
        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql);
             PreparedStatement currValStmt = con.prepareStatement(currvalSql)) {
            int parameterIndex = 1;
            stmt.setInt(parameterIndex++, selectFilter.getAccountId());
            stmt.setInt(parameterIndex++, selectFilter.getSelectMacroId());
            stmt.setString(parameterIndex++, selectFilter.getName());
            stmt.setInt(parameterIndex++, selectFilter.getRank());
            if (selectFilter.getResourceKey() != null)
                stmt.setString(parameterIndex++, selectFilter.getResourceKey());
            stmt.setInt(parameterIndex++, selectFilter.getTableId());
            // The filter key is bound last, matching its position in the column list.
            if (selectFilter.getFilterKey() != -1)
                stmt.setInt(parameterIndex, selectFilter.getFilterKey());
            stmt.executeUpdate();

            // currval yields the id drawn by the insert above
            try (ResultSet result = currValStmt.executeQuery()) {
                result.next();
                selectFilterId = result.getInt("currval");
            }
        } catch (SQLException e) {
            log.error("saveSelectFilter", e);
        }

        // If the insert failed, the id stays -1 and is still passed to both follow-up calls, which
        // then return a SelectFilter with default values.
        saveSelectFilterSQL4SelectFilterId(selectFilterId);
        return getSelectFilter4Id(selectFilterId);
    }

    public boolean savePhoneNumbers(Collection<PhoneNumberBean> numbers, int accountId) {
        try {
            try (Connection con = getConnection()) {
                try {
                    // All additions, deletions and rule updates for the account commit together or
                    // not at all.
                    con.setAutoCommit(false);
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                    savePhoneNumbersImpl(numbers, accountId, con);
                    if (log.isDebugEnabled()) log.debug("savePhoneNumbers: Commiting statements.");
                    con.commit();
                } catch (SQLException e) {
                    log.error("savePhoneNumbers, sql-error-code " + e.getErrorCode(), e);
                    try {
                        log.debug("savePhoneNumbers: Rolling back.");
                        con.rollback();
                    } catch (SQLException e2) {
                        log.error("savePhoneNumbers", e);
                    }
                    // false after a rollback; true is reached only after a commit.
                    return false;
                }
            }
        } catch (SQLException e) {
            log.error(e);
            return false;
        }

        // Runs only after a commit, never after a rollback or a connection error.
        ConferenceHandler conferenceHandler = StarfaceComponentProvider.getInstance().fetch(ConferenceHandler.class);
        // Lets the conference handler re-check the account's numbers; the handler is fetched from
        // the component provider at call time.
        conferenceHandler.checkNumberForAccount(accountId);

        return true;
    }

    
    private void savePhoneNumbersImpl(Collection<PhoneNumberBean> numbers, int accountId, Connection con) throws SQLException {
        // Whether the account is a group decides both which existing numbers are compared and
        // whether new rows are created at group or user level.
        boolean accountIsGroup = groupHandler.isGroupAccountId(accountId, con);
        
        // Existing numbers of every type. For a user only rows under group 0 count, so numbers the
        // user holds through a group are never deleted here.
        Collection<PhoneNumberBean> existingNumbers = getNumberList4AccountId(accountId, null, accountIsGroup, false, con);

        // Given numbers are indexed by id; for duplicates the later bean replaces the earlier one
        // and a warning is logged, extended when the two beans differ.
        Map<Integer, PhoneNumberBean> numbersMap = new HashMap<Integer, PhoneNumberBean>(numbers.size());
        for(PhoneNumberBean phoneNumberBean : numbers) {
            PhoneNumberBean previous = numbersMap.put(phoneNumberBean.getId(), phoneNumberBean);
            if(null != previous) {
                String warning = "The phoneNumber with id " + previous.getId() + " for accountid " + accountId + " has been requested to be saved multiple times (previous will be skipped)";
                if(!previous.equals(phoneNumberBean)) {
                    warning += ", and all the worse the phoneNumbers with the same id did not provied the same information!";
                }
                log.warn(warning);
            }
        }

        List<Integer> deletedIds =new LinkedList<Integer>();
        List<PhoneNumberBean> stdRuleUpdatedList =  new LinkedList<PhoneNumberBean>();
        // Starts as all given numbers, and every id also found among the existing ones is removed,
        // leaving only additions. Existing {1, 2} and given {2, 3} yield deleted [1], added {3},
        // and number 2 compared for changes.
        Map<Integer, PhoneNumberBean> addedMap = new HashMap<Integer, PhoneNumberBean>(numbersMap);
        for(PhoneNumberBean existingPhoneNumber : existingNumbers) {
            Integer existingPhoneNumberId = existingPhoneNumber.getId();
            PhoneNumberBean correspondingGivenPhoneNumber = numbersMap.get(existingPhoneNumberId);
            addedMap.remove(existingPhoneNumberId);
            if(null == correspondingGivenPhoneNumber) {
                deletedIds.add(existingPhoneNumberId);
            } else {
                // an existingPhoneNumber is given and might need to be updated
                if(!(correspondingGivenPhoneNumber.equals(existingPhoneNumber))) {
                    // only update, if there is an actual change
                    if(correspondingGivenPhoneNumber.getStdRule() != null && !correspondingGivenPhoneNumber.getStdRule().equals(existingPhoneNumber.getStdRule())) {
                        // Only the standard rule is persisted for an existing number, and only
                        // when the given rule is non-null and differs; a null rule never clears a
                        // stored one here.
                        stdRuleUpdatedList.add(correspondingGivenPhoneNumber);
                    }
                    // Other changed fields are not saved; they are only reported in a warning.
                    logWarningIfOtherFieldsThanStdRuleHaveChanged(accountId, existingPhoneNumber, correspondingGivenPhoneNumber);
                }
            }
        }
        
        // Order: rule updates, then deletions, then additions, all on the same connection.
        updateNumbersStdRuleForAccount(stdRuleUpdatedList, con);
        deleteNumbersForAccount(deletedIds, accountId, accountIsGroup, con);
        addNumbersForAccount(addedMap.values(), accountId, accountIsGroup, con);                
    }

    public boolean addNumbersForAccount(Collection<PhoneNumberBean> added, int accountId, boolean accountIsGroup) {
        try {
            try(Connection con = getConnection()) {
                try {
                    con.setAutoCommit(false);
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                    addNumbersForAccount(added, accountId, accountIsGroup, con);
                    con.commit();
                    // true only after commit; any SQLException rolls back and leads to false.
                    return true;
                } catch (SQLException e) {
                    log.error("addNumbersForAccount, sql-error-code " + e.getErrorCode(), e);
                    try {
                        log.debug("addNumbersForAccount: Rolling back.");
                        con.rollback();
                    } catch (SQLException e2) {
                        log.error("addNumbersForAccount", e);
                    }
                }   
            }
        } catch (SQLException e) {
            log.error(e);
        }      
        return false;
    }

    private void addNumbersForAccount(Collection<PhoneNumberBean> added, int accountId, boolean accountIsGroup, Connection con)
            throws SQLException {
        
        // A group owns the rows as groupaccountid with user 0; a user owns them with group 0.
        int groupaccountId = accountIsGroup ? accountId : 0;
        int useraccountId = accountIsGroup ? 0 : accountId;
        for(PhoneNumberBean phoneNumber : added) {
            int phoneNumberId = phoneNumber.getId();
            // Each new number starts as a phone-less placeholder; pairing with phones is left to
            // other calls. For a group this also activates the number on the members' phones.
            createTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, 0, phoneNumberId, con);
        }
        // Service links are written from each bean's standard rule.
        saveTelephonenumber2ServiceMapping(added, con);
        // Forwards are created through the middleware, not through con.
        createInitialForwardsForNewNumbers(groupaccountId, useraccountId, added);
    }

    private void createInitialForwardsForNewNumbers(int groupaccountId, int useraccountId,
            Collection<PhoneNumberBean> added) throws SQLException {
        assert (groupaccountId > 0 || useraccountId > 0);
        for(PhoneNumberBean number : added) {
            int phoneNumberId = number.getId();
            List<CallForwardBean> forwards = callforwardMiddleware.getCallForwardsForTelephoneNumberId(phoneNumberId);
            // Finds which of the three forward types already exist for the number.
            Optional<CallForwardBean> alwaysO = forwards.stream().filter(fwd->fwd.getForwardtype() == ForwardType.ALWAYS).findFirst();
            Optional<CallForwardBean> busyO = forwards.stream().filter(fwd->fwd.getForwardtype() == ForwardType.BUSY).findFirst();
            Optional<CallForwardBean> timeoutO = forwards.stream().filter(fwd->fwd.getForwardtype() == ForwardType.TIMEOUT).findFirst();
            // The fetched list is then reused to hold only the missing forwards.
            forwards.clear();
            
            if(!alwaysO.isPresent()) {
                forwards.add(callforwardMiddleware.makeForward(phoneNumberId,ForwardType.ALWAYS,useraccountId>0));                
            }
            
            if(!busyO.isPresent()) {
                forwards.add(callforwardMiddleware.makeForward(phoneNumberId,ForwardType.BUSY,useraccountId>0));                
            }
            
            if(!timeoutO.isPresent()) {
                forwards.add(callforwardMiddleware.makeForward(phoneNumberId,ForwardType.TIMEOUT,useraccountId>0));                
            }
     
            // Nothing is saved when all three already exist, so existing forwards are kept as they
            // are, unlike updateOrCreateForwards.
            if(!forwards.isEmpty()) {
                callforwardMiddleware.saveCallForwards(forwards);
            }      
        }
    }


    public boolean deletePhonenumbersForUser(Collection<Integer> numbersToDelete, int userId) {
        try {
            try(Connection con = getConnection()) {
                try {
                    con.setAutoCommit(false);
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                    // Numbers are removed at user level only; group-owned rows are not matched.
                    deleteNumbersForAccount(numbersToDelete,userId, false, con);
                    con.commit();  
                } catch (SQLException e) {
                    log.error("deletePhonenumbersForUser", e);
                    try {
                        log.debug("deletePhonenumbersForUser: Rolling back.");
                        con.rollback();
                    } catch (SQLException e2) {
                        log.error("deletePhonenumbersForUser", e);
                    }
                    return false;
                }               
            }
        } catch (SQLException e) {
            log.error(e);
            return false;
        }
        return true;
    }

    private void deleteNumbersForAccount(Collection<Integer> deletedIds, int accountId, boolean accountIsGroup, Connection con)
            throws SQLException {
        try(PreparedStatement deleteServiceStatement = con.prepareStatement("DELETE FROM telephonenumber2service WHERE telephonenumberid=?")) {
            int groupaccountId = accountIsGroup ? accountId : 0;
            int useraccountId = accountIsGroup ? 0 : accountId;
            // Forwards of all numbers are gathered first and deleted in one middleware call.
            List<CallForwardBean> forwards = new ArrayList<CallForwardBean>();
            for(Integer deletedPhoneNumberId : deletedIds) {
                forwards.addAll(callforwardMiddleware.getCallForwardsForTelephoneNumberId(deletedPhoneNumberId));
            }
            
            callforwardMiddleware.deleteCallForwards(forwards);
            
           for(Integer deletedPhoneNumberId : deletedIds) {
                deleteServiceStatement.setInt(1, deletedPhoneNumberId);
                deleteServiceStatement.executeUpdate();
                // Per number: drop its service link, then its mappings, keeping the affected
                // phones assigned.
                resetTelephonenumber2TelephoneMapping(groupaccountId, useraccountId, deletedPhoneNumberId, con);             
            }

        }
    }

    private void resetTelephonenumber2TelephoneMapping(int groupaccountId, int useraccountId, Integer deletedPhoneNumberId,
            Connection con) throws SQLException {
        
        // Records which phones carried the number for this owner before its rows are deleted.
        String sql = "SELECT telephoneid FROM telephonenumber2telephone WHERE groupaccountid = ? AND useraccountid = ? AND telephonenumberid = ?";
        Set<Integer> prevPhoneIds;
        try(PreparedStatement s = con.prepareStatement(sql)) {
            if (log.isDebugEnabled()) log.debug("savePhoneNumbersImpl:" + sql);
            s.setInt(1, groupaccountId);
            s.setInt(2, useraccountId);
            s.setInt(3, deletedPhoneNumberId);
            
            try(ResultSet r = s.executeQuery()) {
                prevPhoneIds = new HashSet<Integer>();
                while (r.next()) {
                    int prevPhoneId = r.getInt("telephoneid");
                    // Phone id 0 marks the number's own placeholder and is not recorded.
                    if(prevPhoneId > 0) {
                        prevPhoneIds.add(r.getInt("telephoneid"));
                    }
                }
            }
        }
        
        // Wildcard phone: every row of this number under the owner pair is deleted, placeholders
        // included.
        removeTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, Integer.MIN_VALUE, deletedPhoneNumberId, con);
        for(Integer phoneId : prevPhoneIds) {
            // A phone left with no row for the owner gets a number-less placeholder so it stays
            // assigned.
            if(!existsTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, phoneId, Integer.MIN_VALUE, con)) {
                createTelephonenumber2TelephoneMappingImpl(groupaccountId, useraccountId, phoneId, 0, con);       
            }
        }
        
    }

    private void updateNumbersStdRuleForAccount(Collection<PhoneNumberBean> updated, Connection con) throws SQLException {
        // Rule updates consist of rewriting the service links and nothing else.
        saveTelephonenumber2ServiceMapping(updated, con);
    }

    private void logWarningIfOtherFieldsThanStdRuleHaveChanged(int accountId, PhoneNumberBean orig, PhoneNumberBean updated) {
        List<String> warnings = new LinkedList<String>();
        // Compares the fields a save ignores; differences are collected and logged together in one
        // warning.
        if(orig.getGroupAccountId() != updated.getGroupAccountId()) warnings.add("but GroupAccountId has also changed from " + orig.getGroupAccountId() + " to " + updated.getGroupAccountId());
        if(!StringUtils.equals(orig.getName(), updated.getName())) warnings.add("but Name has also changed from " + orig.getName() + " to " + updated.getName());
        if(orig.getNumberblockid() != updated.getNumberblockid()) warnings.add("but Numberblockid has also changed from " + orig.getNumberblockid() + " to " + updated.getNumberblockid());
        if(!StringUtils.equals(orig.getPhoneNumber(), updated.getPhoneNumber())) warnings.add("but PhoneNumber has also changed from " + orig.getPhoneNumber() + " to " + updated.getPhoneNumber());
        if(orig.getType() != updated.getType()) warnings.add("but Type has also changed from " + orig.getType() + " to " + updated.getType());
        if(orig.isActive() != updated.isActive()) warnings.add("but Active has also changed from " + orig.isActive() + " to " + updated.isActive());
        if(orig.isGenerated() != updated.isGenerated()) warnings.add("but Generated has also changed from " + orig.isGenerated() + " to " + updated.isGenerated());
        if(!warnings.isEmpty()) {
            String newline = System.getProperty("line.separator");
            StringBuilder sb = new StringBuilder("savePhoneNumbersImpl:\n Updating a PhoneNumber only considers StdRule ");
            sb.append(newline);
            for(String warning : warnings) {
                sb.append("\t");
                sb.append(warning);
                sb.append(newline);
            }
            sb.append(" for PhoneNumber with Id ").append(orig.getId()).append(" of accountid ").append(accountId);
            log.warn(sb.toString());
        }
    }

    private void saveTelephonenumber2ServiceMapping(Collection<PhoneNumberBean> beans, Connection con) throws SQLException {
        try (
                PreparedStatement delete = con.prepareStatement("DELETE FROM telephonenumber2service WHERE telephonenumberid=?");
                PreparedStatement insert = con.prepareStatement("INSERT INTO telephonenumber2service (telephonenumberid, serviceid) VALUES(?,(SELECT id FROM service WHERE service.name=? LIMIT 1))");
                PreparedStatement insert2 = con.prepareStatement("INSERT INTO telephonenumber2service (telephonenumberid, serviceid) VALUES(?,?)");
                ) {

           for (PhoneNumberBean bean : beans) {
               // Negative ids are skipped before any statement runs for them.
               if (bean.getId() < 0)
                   continue;

                // Existing service links are always deleted first, so a bean with a null rule ends
                // up with no service link at all.
                delete.setInt(1, bean.getId());
                delete.executeUpdate();

                if (bean.getStdRule() != null) {
                    // A positive service id is stored directly; otherwise the service is looked up
                    // by name, the first service of that name being used.
                    if(bean.getStdRule().getServiceId() > 0) {
                        insert2.setInt(1, bean.getId());
                        insert2.setInt(2, bean.getStdRule().getServiceId());
                        insert2.executeUpdate();
                    } else {
                        insert.setInt(1, bean.getId());
                        insert.setString(2, bean.getStdRule().getServiceName());
                        insert.executeUpdate();
                    }
                }
           }
        }
    }

    public void saveInitialServiceForTelephonenumber(PhoneNumberBeanLite phoneNumberBean) {
        try {
            try(Connection con = getConnection()) {
                try {
                    con.setAutoCommit(false);
                    con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                    // Runs in its own transaction; failures are logged and rolled back, and the
                    // caller gets no result.
                    saveInitialServiceForTelephonenumberImpl(phoneNumberBean, con);
                    con.commit();
                } catch (SQLException e) {
                    log.error("saveTelephonenumber2ServiceName", e);
                    try {
                        log.debug("saveTelephonenumber2ServiceName: Rolling back.");
                        con.rollback();
                    } catch (SQLException e2) {
                        log.error("saveTelephonenumber2ServiceName", e);
                    }
                }             
            }   
        } catch (SQLException e) {
            log.error(e);
         }
    }

    static void saveInitialServiceForTelephonenumberImpl(PhoneNumberBeanLite phoneNumberBean, Connection con)
            throws SQLException {
        try (PreparedStatement delete = con.prepareStatement("DELETE FROM telephonenumber2service WHERE telephonenumberid=?")) {
            try (PreparedStatement insert = con.prepareStatement("INSERT INTO telephonenumber2service (telephonenumberid, serviceid) VALUES(?,?)")) {
                // Negative ids return before any statement runs.
                if (phoneNumberBean.getId() < 0)
                    return;
                delete.setInt(1, phoneNumberBean.getId());
                delete.executeUpdate();
                insert.setInt(1, phoneNumberBean.getId());
                // Service id 1, the id other methods here pair with the UserService name, replaces
                // any earlier link.
                insert.setInt(2, 1);
                insert.executeUpdate();
            }
        }
    }

    public List<ServiceEntryPoint> retrieveServices(String instanceId, List<AGIServiceEntryPoint> existing) {
        final String sql = "SELECT id, name FROM service WHERE name LIKE ?";
        List<ServiceEntryPoint> services = new ArrayList<ServiceEntryPoint>();      
        try (Connection con = getConnection();              
                PreparedStatement stmt = con.prepareStatement(sql)) {         
            // The LIKE narrows the rows to names containing the instance id; the exact match is
            // done in Java below.
            stmt.setString(1, "%" + instanceId + "%");         
            try (ResultSet rs = stmt.executeQuery()) {             
                while (rs.next()) {              
                    for (AGIServiceEntryPoint e : existing) {                  
                        ServiceEntryPoint s = new ServiceEntryPoint();            
                        // A row becomes an entry for every entry point whose "instance:entry" text
                        // it contains: instance abc and entry point e1 match a service whose name
                        // contains abc:e1, and one row can produce several entries.
                        if (StringUtils.contains(rs.getString(2), instanceId + ":" + e.getId())) {                  
                            s.setId(rs.getInt(1));                 
                            s.setName(e.getName());   
                            s.setFunctionName(e.getFunctionReference().getTargetName());           
                            s.setEntryPointId(e.getId());             
                            services.add(s);                   
                        }                  
                    }             
                }         
            }      
        } catch (SQLException e) {    
            log.warn(e);            
        }      
        return services; 
    }

    public List<InstanceNumberBean> getInstanceAGIServices(String instanceId) {
        String sql = "SELECT t2s.telephonenumberid, s.name AS servicename, tn.extention, nb.exitcode, nb.countrycode, nb.localareacode, tn.telephonenumbertypeid, tn.name AS numbername, s.id "+
                     "FROM telephonenumber2service AS t2s "+
                     "LEFT JOIN service AS s ON s.id = t2s.serviceid "+
                     "LEFT JOIN telephonenumber AS tn ON tn.id = t2s.telephonenumberid "+
                     "LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id "+
                     "WHERE s.name LIKE ?";
        
        ArrayList<InstanceNumberBean> numbers = new ArrayList<>();
        try (Connection con = getConnection();              
            PreparedStatement pstmt = con.prepareStatement(sql)) {

           pstmt.setString(1, "%" + instanceId + "%");
           try (ResultSet rs = pstmt.executeQuery()) {
               while(rs.next()) {
                   InstanceNumberBean number = new InstanceNumberBean();
                   number.setId(rs.getInt("telephonenumberid"));
                   // The service name is split at colons: "abc:e1" gives instance abc and entry
                   // point e1, while a name without a colon leaves both unset.
                   String[] parts = rs.getString("servicename").split(":");
                   if(parts.length > 1) {
                    number.setInstanceId(parts[0]);
                    number.setEntrypointId(parts[1]);
                   }
                   number.setPhoneNumber(rs.getString("extention"));
                   number.setExitCode(rs.getString("exitcode"));
                   number.setNationalPrefix(rs.getString("countrycode"));
                   number.setLocalPrefix(rs.getString("localareacode"));
                   // A service link whose number has no row gets type id 0 from getInt and becomes
                   // INVALID.
                   number.setType(TelephoneNumberType.getByDbId(rs.getInt("telephonenumbertypeid")));
                   number.setName(rs.getString("numbername"));
                   number.setServiceid(rs.getInt("id"));
                   
                   wireSettingsHandler.setDefaultNationalAndLocalPrefixIfUnset(number);
                   
                   numbers.add(number);
               }
           }
        } catch (SQLException e) {    
            log.warn(e);            
        }
        return numbers;
    }

    public void saveInstanceAGIServices(List<InstanceNumberBean> numbers, int serviceID) {
        // Only null skips the work; an empty list still deletes every link of the service.
        if(numbers != null && numbers.size() >= 0) {
            // All links of the service are replaced in one transaction.
            String sql = "DELETE FROM telephonenumber2service WHERE serviceid = ?";
            try(Connection con = getConnection()) {
                con.setAutoCommit(false);
                try(PreparedStatement pstmt = con.prepareStatement(sql)) {
                    pstmt.setInt(1, serviceID);
                    pstmt.executeUpdate();
                    for(InstanceNumberBean n : numbers) {
                        // Numbers without a positive id are skipped.
                        if(n.getId() > 0) {
                            sql = "INSERT INTO telephonenumber2service (telephonenumberid, serviceid) VALUES (?,?)";
                            try(PreparedStatement ps = con.prepareStatement(sql)) {
                                ps.setInt(1, n.getId());
                                // Each link is inserted with the bean's own service id, not the
                                // serviceID argument.
                                ps.setInt(2, n.getServiceid());
                                ps.executeUpdate();
                            }
                        }
                    }
                    con.commit();
                }catch(Exception e) {
                    // Any exception rolls the whole replacement back through the inherited helper.
                    rollback(con, e);
                }
            }catch(SQLException e) {
                log.error(e);
            }
        }
    }
        
    private SelectFilter updateSelectFilter(SelectFilter selectFilter) {

        // Optional columns are added only when set, and rank is never part of the update.
        String sql = "UPDATE selectfilter set ";
        
        sql += " accountid= ?";
        sql += ", selectmacroid= ?";
        sql += ", name= ?";
        if (selectFilter.getResourceKey() != null)
            sql += ", resourcekey = ?";
        sql += ", tableid = ?";
        if (selectFilter.getFilterKey() != -1)
            sql += ", filterkey = ?";
        // The row must match both id and account, and the account is bound to the same value in
        // SET and WHERE, so a bean whose account differs from the stored one updates nothing.
        sql += " WHERE id = ? and accountid= ?";      
        if (log.isDebugEnabled())
            log.debug("KONTROLLE: SQL = " + sql);
        int parameterIndex = 1;
        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(parameterIndex++, selectFilter.getAccountId());
            stmt.setInt(parameterIndex++, selectFilter.getSelectMacroId());
            stmt.setString(parameterIndex++, selectFilter.getName());
            if (selectFilter.getResourceKey() != null)
                stmt.setString(parameterIndex++, selectFilter.getResourceKey());
            stmt.setInt(parameterIndex++, selectFilter.getTableId());
            if (selectFilter.getFilterKey() != -1)
                stmt.setInt(parameterIndex++, selectFilter.getFilterKey());
            // The last two parameters are the WHERE id and account.
            stmt.setInt(parameterIndex++, selectFilter.getId());
            stmt.setInt(parameterIndex, selectFilter.getAccountId());
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("updateSelectFilter", e);
        }

        // The filter SQL is regenerated and the filter reloaded even when the update touched no
        // row.
        saveSelectFilterSQL4SelectFilterId(selectFilter.getId());
        return getSelectFilter4Id(selectFilter.getId());
    }

	/**
	 * Saves a selectfilter
	 *
	 * @param selectFilter
	 * @return the SelectFilter (new or updated)
	 */
	public SelectFilter saveSelectFilter(final SelectFilter selectFilter)
	{
		// A positive id means an existing row to update; 0 or a negative id creates a new row.
		if (selectFilter.getId() > 0)
		{
			if(log.isDebugEnabled()) log.debug("saveSelectFilter: updating selectfilter");
			return updateSelectFilter(selectFilter);
		}
		else
		{
			if(log.isDebugEnabled()) log.debug("saveSelectFilter: saving selectfilter");
			return createSelectFilter(selectFilter);
		}
	}

	/**
	 * Get a List of all available LineConfigurationBeans
	 *
	 * @return a List of all available LineConfigurationBeans
	 */
	public List<LineConfigurationBean> getLineConfigurationBeansAll() {
		final List<LineConfigurationBean> ret = new ArrayList<>();

		// Lists every line configuration, including id 0, without filtering.
		String sql = "SELECT id, wirename, zapataconf, connectiontype, groupnumber FROM lineconfiguration";
		try(Connection con = this.getConnection();
            	PreparedStatement stmt = con.prepareStatement(sql);
            	ResultSet rs = stmt.executeQuery();) {
			while(rs.next()){
				LineConfigurationBean b = new LineConfigurationBean();
				b.setId(rs.getInt(1));
				b.setWireName(rs.getString(2));
				b.setZapataConf(rs.getString(3));
				b.setConnectionType(rs.getInt(4));
				b.setGroupNumber(rs.getInt(5));
				ret.add(b);
			}
		} catch (SQLException e) {
			log.error("getLineConfigurationBeans", e);
		}
		return ret;
	}

	public List<LineConfigurationBean> getExternalLineConfigurationWithoutFederationBeans() {
		return getExternalLineConfigurationBeans(false);
	}

	/**
	 * Get a List of all available lines, which could be used from outside the system
	 * (no FXO or NT lines; remote federation lines only if includeRemote is set)
	 *
	 * @return a List of all available LineConfigurationBeans
	 */
	public List<LineConfigurationBean> getExternalLineConfigurationBeans(boolean includeRemote) {
		final List<LineConfigurationBean> ret = new ArrayList<>();

		// Keeps lines with a positive id whose zapataconf is neither FXO nor NT.
		String sql = "SELECT ln.id, ln.wirename, ln.zapataconf, ln.connectiontype, ln.groupnumber FROM lineconfiguration as ln WHERE ln.id > 0 AND ln.zapataconf NOT in('FXO','NT')";
		if (!includeRemote)
		{
			// Lines referenced by a site are excluded unless includeRemote is set.
			sql += " AND ln.id NOT IN(SELECT lineconfigid FROM site)";
		}

		try(Connection con = this.getConnection();
            	PreparedStatement stmt = con.prepareStatement(sql);
            	ResultSet rs = stmt.executeQuery();) {
			while(rs.next()){
				LineConfigurationBean b = new LineConfigurationBean();
				b.setId(rs.getInt(1));
				b.setWireName(rs.getString(2));
				b.setZapataConf(rs.getString(3));
				b.setConnectionType(rs.getInt(4));
				b.setGroupNumber(rs.getInt(5));
				ret.add(b);
			}
		} catch (SQLException e) {
			log.error("getLineConfigurationBeans", e);
		}
		return ret;
	}

	@Nonnull
	public List<PhoneNumberInfoBean> getAssignedTelephoneNumbers(int numberTypeID, @Nullable final String searchTerm)
	{
		final List<PhoneNumberInfoBean> list = new ArrayList<>();
		// The search term matches anywhere in the number or in the owner name.
		String search = null;
		if (searchTerm != null)
		{
			search = "%"+searchTerm+"%";
		}

		final StringBuilder sb = new StringBuilder();
		// The outer SELECT wraps a UNION so the search filter applies to both branches at once.
		sb.append("SELECT id,number,type,owner,ownertype,ownername,individualID,lineid,wirename,exitcode,localareacode,countrycode FROM (");

		sb.append(" SELECT DISTINCT tn.id AS id, tn.extention AS number, tn.telephonenumbertypeid AS type, nb.exitcode, nb.countrycode, nb.localareacode, lc.id AS lineid, lc.wirename,");
		// The user branch covers type 1 accounts joined to person, whose name is rendered as
		// "familyname, firstname".
		sb.append(" t2t.useraccountid AS owner, a.accounttypeid AS ownertype, p.familyname || ', ' || p.firstname AS ownername, p.id AS individualID");
		sb.append(" FROM telephonenumber2telephone t2t");
		sb.append(" JOIN telephonenumber tn ON t2t.telephonenumberid=tn.id");
		sb.append(" JOIN account a ON t2t.useraccountid=a.id");
		sb.append(" JOIN person p ON a.id=p.accountid");
		sb.append(" LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id");
		sb.append(" LEFT JOIN lineconfiguration lc ON tn.lineconfigurationid=lc.id");
		sb.append(" WHERE a.accounttypeid = 1");
		if(numberTypeID > 0)
		{
			sb.append(" AND tn.telephonenumbertypeid = ?");
		}
		sb.append(" AND t2t.groupaccountid = 0"); // to avoid double listing

		sb.append(" UNION");

		sb.append(" SELECT DISTINCT tn.id AS id, tn.extention AS number, tn.telephonenumbertypeid AS type, nb.exitcode, nb.countrycode, nb.localareacode, lc.id AS lineid, lc.wirename,");
		// The group branch covers type 5 accounts joined to logicalgroup, named by the group
		// description.
		sb.append(" t2t.groupaccountid AS owner, a.accounttypeid AS ownertype, lg.description AS ownername, lg.id AS individualID");
		sb.append(" FROM telephonenumber2telephone t2t");
		sb.append(" JOIN telephonenumber tn ON t2t.telephonenumberid=tn.id");
		sb.append(" JOIN account a ON t2t.groupaccountid=a.id");
		sb.append(" JOIN logicalgroup lg ON a.id=lg.accountid");
		sb.append(" LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id");
		sb.append(" LEFT JOIN lineconfiguration lc ON tn.lineconfigurationid=lc.id");
		sb.append(" WHERE a.accounttypeid = 5");
		if(numberTypeID > 0)
		{
			sb.append(" AND tn.telephonenumbertypeid = ?");
		}
		sb.append(" AND t2t.useraccountid = 0"); //to avoid double listing
		sb.append(") as foo");


		if(null != search)
		{
			// number LIKE is case-sensitive, while ownername ILIKE ignores case.
			sb.append(" WHERE (number LIKE ? OR ownername ILIKE ?)");
		}

		try(Connection con = this.getConnection();
            	PreparedStatement pstmt = con.prepareStatement(sb.toString()))
		{
			int parameterIndex = 1;

			// The type is bound twice, once per UNION branch, before the two search parameters:
			// type 2 with search "12" binds 2, 2, "%12%", "%12%".
			if(numberTypeID > 0)
			{
				pstmt.setInt(parameterIndex++,numberTypeID);
				pstmt.setInt(parameterIndex++,numberTypeID);
			}

			if(null != search)
			{
				pstmt.setString(parameterIndex++,search);
				pstmt.setString(parameterIndex,search);
			}

			try(ResultSet result = pstmt.executeQuery())
			{
				while(result.next())
				{
					int id = result.getInt("id");
					String extention = result.getString("number");
					int type = result.getInt("type");
					int owner = result.getInt("owner");
					int ownertype = result.getInt("ownertype");
					String ownername = result.getString("ownername");
					// individualID is the person id or the logicalgroup id, read as a string.
					String individualID = result.getString("individualID");
					int lineID = result.getInt("lineid");
					String lineName = result.getString("wirename");

					PhoneNumberInfoBean infoBean = new PhoneNumberInfoBean(id, type, extention, owner, ownertype);
					infoBean.setOwnerName(ownername);
					infoBean.setIndividualID(individualID);
					infoBean.setExitCode(result.getString("exitcode"));
					infoBean.setLocalPrefix(result.getString("localareacode"));
					infoBean.setNationalPrefix(result.getString("countrycode"));
					infoBean.setLineID(lineID);
					// The line name is set only for a real line id; getInt gives 0 when the number
					// has no line.
					if(lineID > 0)
						infoBean.setLineName(lineName);
					list.add(infoBean);
				}
			}
		}
		catch(SQLException e)
		{
			log.error("getAssignedTelephoneNumbers",e);
		}

		return list;
	}

	@Nonnull
	public List<PhoneNumberInfoBean> getAssignedConferenceNumbers(@Nonnull String conferenceDisplayText, int numberTypeID, @Nullable String searchTerm)
	{
		final List<PhoneNumberInfoBean> list = new ArrayList<>();
		// Only numbers linked to the managed conference service are listed, each owned by that
		// service's id.
		final int managedConferenceServiceId = CallServiceId.ManagedConferenceService.getID();
		final String search;
		// A null search becomes "%%", which matches every non-null extension; otherwise the term
		// is upper-cased.
		if(searchTerm == null) search = "%%"; else  search = "%"+searchTerm.toUpperCase()+"%";

		// - build query
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT DISTINCT tn.id AS id, tn.extention AS number, tn.telephonenumbertypeid AS type, nb.exitcode, nb.countrycode, nb.localareacode, lc.id AS lineid, lc.wirename,");
		// Owner type 6 and an empty individual id are fixed literals for every row.
		sb.append(" s.id AS owner, 6 AS ownertype, '' AS individualID");
		sb.append(" FROM telephonenumber AS tn");
		sb.append(" LEFT JOIN telephonenumber2service AS t2s ON t2s.telephonenumberid = tn.id");
		sb.append(" LEFT JOIN service AS s ON s.id = t2s.serviceid");
		sb.append(" LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id");
		sb.append(" LEFT JOIN lineconfiguration lc ON tn.lineconfigurationid=lc.id");
		sb.append(" WHERE tn.id >0 AND s.id = ?");

		if(numberTypeID > 0)
		{
			// The type id is an int appended directly to the SQL text rather than bound.
			sb.append(" AND tn.telephonenumbertypeid = ").append(numberTypeID);
		}

		// search in conference ( room ) number or display text
		sb.append(" AND ( tn.extention LIKE ?");
		// The second test compares the display text with the search: for display text "CONFERENCE"
		// and search "conf", which becomes "%CONF%", every conference number matches whatever its
		// extension.
		sb.append(" OR ? LIKE ? ) ");

		// execute
		final String sql = sb.toString();
		try(Connection con = this.getConnection(); PreparedStatement pstmt = con.prepareStatement(sql))
		{
			// Bind order: service id, search for the extension, upper-cased display text, search
			// again.
			pstmt.setInt(1, managedConferenceServiceId);
			pstmt.setString(2, search);
			pstmt.setString(3, conferenceDisplayText.toUpperCase());
			pstmt.setString(4, search);

			try(ResultSet result = pstmt.executeQuery())
			{
				while(result.next())
				{
					int id = result.getInt("id");
					String extention = result.getString("number");
					int type = result.getInt("type");
					int owner = result.getInt("owner");
					int ownertype = result.getInt("ownertype");
					String individualID = result.getString("individualID");
					int lineID = result.getInt("lineid");
					String lineName = result.getString("wirename");

					PhoneNumberInfoBean infoBean = new PhoneNumberInfoBean(id, type, extention, owner, ownertype);
					// Every row gets the given display text as its owner name.
					infoBean.setOwnerName(conferenceDisplayText);
					infoBean.setIndividualID(individualID);
					infoBean.setExitCode(result.getString("exitcode"));
					infoBean.setLocalPrefix(result.getString("localareacode"));
					infoBean.setNationalPrefix(result.getString("countrycode"));
					infoBean.setLineID(lineID);
					if(lineID > 0)
					{
						infoBean.setLineName(lineName);
					}
					list.add(infoBean);
				}
			}
		}
		catch(SQLException e)
		{
			log.error("getAssignedTelephoneNumbers",e);
		}

		return list;
	}

	@Nonnull
	public List<PhoneNumberInfoBean> getAssignedModuleNumbers(int numberTypeID, @Nullable String searchTerm, @Nonnull ModuleRegistry modReg)
	{
		final List<PhoneNumberInfoBean> list = new ArrayList<>();
		// A null registry returns an empty list despite the @Nonnull annotation.
		if (modReg == null)
			return list;

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT DISTINCT tn.id AS id, tn.extention AS number, tn.telephonenumbertypeid AS type, nb.exitcode, nb.countrycode, nb.localareacode, lc.id AS lineid, lc.wirename,");
		sb.append(" s.id AS owner, 3 AS ownertype, s.name AS ownername, '' AS individualID");
		sb.append(" FROM telephonenumber AS tn");
		sb.append(" LEFT OUTER JOIN telephonenumber2service AS t2s ON t2s.telephonenumberid = tn.id");
		sb.append(" LEFT OUTER JOIN service AS s ON s.id = t2s.serviceid");
		sb.append(" LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id");
		sb.append(" LEFT JOIN lineconfiguration lc ON tn.lineconfigurationid=lc.id");
		// Only services whose name contains a colon qualify; the "%:%" pattern is bound as the
		// first parameter below.
		sb.append(" WHERE tn.id >0 AND s.name LIKE ?");

		if(numberTypeID > 0)
		{
			sb.append(" AND tn.telephonenumbertypeid  = ?");
		}

		final String sql = sb.toString();
		try(Connection con = this.getConnection(); PreparedStatement pstmt = con.prepareStatement(sql))
		{
			pstmt.setString(1, "%:%");

			if(numberTypeID > 0)
			{
				pstmt.setInt(2, numberTypeID);
			}

			try(ResultSet result = pstmt.executeQuery())
			{
				while(result.next())
				{
					int id = result.getInt("id");
					String extention = result.getString("number");
					int type = result.getInt("type");
					int owner = result.getInt("owner");
					int ownertype = result.getInt("ownertype");
					String ownername = result.getString("ownername");
					int lineID = result.getInt("lineid");
					String lineName = result.getString("wirename");

					PhoneNumberInfoBean infoBean = new PhoneNumberInfoBean(id, type, extention, owner, ownertype);
					// Rows whose owner name yields no instance id are dropped silently, since the
					// bean is only added inside this branch.
					Optional<String> instanceIdOption = ModuleRegistry.extractInstanceId(ownername);
					if (instanceIdOption.isPresent())
					{
						final String instanceId = instanceIdOption.get();
						final ModuleInstance i = modReg.getInstance(instanceId);
						// Numbers of instances unknown to the registry are skipped.
						if (i == null)
							continue;
						
						// The displayed owner becomes the instance's name instead of the service
						// name; the search below tests that name ignoring case and the extension
						// as it is.
						ownername = i.getName();
						// no search term matches every module number
						if (searchTerm != null && !ownername.toUpperCase().contains(searchTerm.toUpperCase()) && !extention.contains(searchTerm))
							continue;
						
						infoBean.setOwnerName(ownername);
						infoBean.setIndividualID(instanceId);
						infoBean.setExitCode(result.getString("exitcode"));
						infoBean.setLocalPrefix(result.getString("localareacode"));
						infoBean.setNationalPrefix(result.getString("countrycode"));
						infoBean.setLineID(lineID);
						if(lineID > 0)
							infoBean.setLineName(lineName);
						list.add(infoBean);
					}
				}
			}
		}
		catch(SQLException e)
		{
			log.error("getAssignedTelephoneNumbers",e);
		}

		return list;
	}

	/**
	 * Returns the primary phone id for an accountid
	 *
	 * @param accountId
	 * @return the primary phone id for an accountid (-1 on error or when no account has been found)
	 */
	public int getPrimaryTelephoneId4accountid(int accountId) {
		// The 0 is replaced on every path: by the stored id, or by -1 when no row exists or an
		// error occurs.
		int primaryTelephoneid = 0;
		String sql = "SELECT primarytelephoneid FROM account where id=?;";
		try(Connection con = getConnection();
            	PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setInt(1,accountId);
			if(log.isDebugEnabled()) log.debug("KONTROLLE: Statement: " + sql + " with accountId = " + accountId);
			try(ResultSet result = stmt.executeQuery()) {
				if(result.next()){
					primaryTelephoneid = result.getInt("primarytelephoneid");
				}
				else {
					log.error("PrimaryPhoneID could not be found for accountid "+accountId);
					primaryTelephoneid = -1;
				}
			}
		} catch (SQLException e) {
			log.error("getPrimaryTelephoneId4accountid('"+accountId+"') SQL Error: ", e);
			primaryTelephoneid = -1;
		}
		return primaryTelephoneid;
	}

	public void savePrimaryTelephoneId4Account(int accountId, int primaryTelephoneId){
		try(Connection con = getConnection()) {
			try {
				con.setAutoCommit(false);
				con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

				// The Impl writes within the transaction and hands back the event as a Runnable.
				Runnable primaryPhoneChangedEventTrigger = savePrimaryTelephoneId4AccountImpl(accountId, primaryTelephoneId, con);

				if(log.isDebugEnabled())
					log.debug("savePrimaryTelephoneId4Account: Commiting statements.");

				con.commit();
				// The event runs only after a successful commit; a rollback leaves it unsent.
				primaryPhoneChangedEventTrigger.run();

			} catch (SQLException e){
				log.error("savePrimaryTelephoneId4Account", e);
				try {
					log.debug("savePrimaryTelephoneId4Account: Rolling back.");
					con.rollback();
				} catch (SQLException e2){
					log.error("savePrimaryTelephoneId4Account", e2);
				}
			}
		} catch (SQLException e) {
			log.error(e);
		}
	}


	public Runnable savePrimaryTelephoneId4AccountImpl(int accountId, int primaryTelephoneId, Connection con) throws SQLException {
		// Invalid input (account 0 or below, negative phone id, null connection) writes nothing
		// and returns a no-op.
		if(accountId > 0 && primaryTelephoneId >= 0 && con != null){

			String sql = "SELECT primarytelephoneid from account where id = ?";

			try(PreparedStatement stmt = con.prepareStatement(sql)) {
				int oldPrimaryPhone = 0;

				stmt.setInt(1, accountId);
				// Without an account row the old primary stays 0, so any positive id takes the
				// update path.
				ResultSet rs = stmt.executeQuery();
				if(rs.next()){
					oldPrimaryPhone = rs.getInt(1);
				}

				// An unchanged primary skips the update, the archive entry and the event.
				if(primaryTelephoneId == oldPrimaryPhone) {
					if(log.isDebugEnabled()) log.debug("Primary Phone already up2date accountId: " + accountId + " telephoneId: " + primaryTelephoneId);
				}
				else {
					sql = "UPDATE account SET primarytelephoneid = ? WHERE id =?;";

					try(PreparedStatement stmt2 = con.prepareStatement(sql)){
						stmt2.setInt(1, primaryTelephoneId);
						stmt2.setInt(2, accountId);
						if(log.isDebugEnabled()) log.debug("savePrimaryTelephoneId4Account: "+sql+" with (accountId, primaryTelephoneId) = ("+accountId+", "+primaryTelephoneId+")");
						stmt2.executeUpdate();
					}

					// The archive records the new primary on the same connection; id 0 is never
					// archived.
					addToPrimaryTelephoneArchive(accountId, primaryTelephoneId, con);

					// the event is only sent for a real phone, to be run after the commit
					if(primaryTelephoneId > 0){
						// The phone name is looked up now, before commit, and captured in the
						// returned Runnable.
						String primaryTelephoneName = sipAndPhonesHandler.getPhoneName4telephoneId(primaryTelephoneId);
						return () -> primaryPhoneChangedEventTrigger.sendEvent(accountId, primaryTelephoneName);
					}
				}
			} catch (SQLException e){
				log.error("savePrimaryTelephoneId4AccountImpl", e);
				throw e;
			}
		}
		// Reached when nothing changed, the input was invalid, or the new primary is 0.
		return () -> {};
	}

	/**
	 * Deletes an archive entry of a telephone of an account
	 * @param accountID
	 * @param telephoneID
	 */
	public void removeFromPrimTelephoneArchive(int accountID, int telephoneID)
	{
		// Runs on its own connection, outside any transaction the caller holds.
		String sql = "DELETE FROM primarytelephonearchive WHERE accountid=? AND telephoneID=?;";
		try(Connection con = getConnection();
            	PreparedStatement stmt = con.prepareStatement(sql)){
			stmt.setInt(1, accountID);
			stmt.setInt(2, telephoneID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.error("removeFromPrimTelephoneArchive('"+accountID+"','"+telephoneID+"') SQL Error: ", e);
		}
	}

	/**
	 * Determines the next logical primary phone for this account ID depending on the
	 * primary telephone archive, most recent login first.
	 * @param accountId
	 * @param currentPrimaryPhoneId
	 * @return the next logical primary phone's telephoneid can return a 0
	 */
	public int getNextLogicalPrimaryPhone4AccountId(int accountId, int currentPrimaryPhoneId){
		int primaryPhone = 0;

		try(Connection con = getConnection()){
			// Archive entries are tried newest login first.
			String sql = "SELECT telephoneid FROM primarytelephonearchive WHERE accountid=? ORDER BY lastlogin DESC;";

			try(PreparedStatement stmt1 = con.prepareStatement(sql)){
				stmt1.setInt(1, accountId);
				ResultSet rs = stmt1.executeQuery();
				// The loop ends at the first entry whose phone still carries a real number of the
				// user at user level.
				while(rs.next() && primaryPhone == 0 ){
					sql = "SELECT telephoneid FROM telephonenumber2telephone WHERE useraccountid=? AND groupaccountid=0 AND telephoneid=? AND telephonenumberid > 0 LIMIT 1;";

					try(PreparedStatement stmt2 = con.prepareStatement(sql)){
						stmt2.setInt(1, accountId);
						stmt2.setInt(2, rs.getInt("telephoneid"));
						ResultSet rsTemp = stmt2.executeQuery();

						// Stale entries are removed from the archive through another connection
						// while the loop continues.
						if(rsTemp.next())
							primaryPhone = rsTemp.getInt("telephoneid");
						else
							removeFromPrimTelephoneArchive(accountId, rs.getInt("telephoneid"));
					}
				}
			}

			if(primaryPhone == 0){ //nothing usable in the archive, take the first other phone assigned to the user

				// Any phone of the user at user level with a real number, other than the current
				// primary; 0 stays when none exists.
				sql = "SELECT telephoneid FROM telephonenumber2telephone WHERE useraccountid=? AND groupaccountid=0 AND telephoneid > 0 AND telephoneid!=? AND telephonenumberid > 0 LIMIT 1;";

				try(PreparedStatement stmt3 = con.prepareStatement(sql)){
					stmt3.setInt(1, accountId);
					stmt3.setInt(2, currentPrimaryPhoneId);
					ResultSet rs = stmt3.executeQuery();
					if(rs.next()){
						primaryPhone = rs.getInt("telephoneid");
					}
				}
			}

		} catch(SQLException e) {
			log.error("getNextLogicalPrimaryPhone4AccountId('{}) SQL Error: ",accountId, e);
		}

		return primaryPhone;
	}

    /**
     * Liefert den ersten eingetragenen Account an einem Telefon zurück.
     * @param sipPhoneId ID des Telefones
     * @return Pair: (Account ID, Zeitstempel in Unix-Timestamp)
     */
    public Pair<Integer, Long> getFirstRegisteredAccountOnPhone(int sipPhoneId) {
        // Both parts stay -1 when no account is found; the time also stays -1 when the account
        // comes from the fallback query.
        int lastAccountIdOnPhone = -1;
        long lastLoginTime = -1L;

        // Entries are tried oldest login first, so the account that logged in earliest and still
        // holds the phone wins.
        String sql = "SELECT accountid, lastlogin, telephoneid FROM primarytelephonearchive WHERE telephoneid=? ORDER BY lastlogin ASC;";
        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {

            stmt.setInt(1, sipPhoneId);
            try (ResultSet sqlResult = stmt.executeQuery()) {

                while (sqlResult.next()) {
                    sql = "SELECT telephoneid FROM telephonenumber2telephone WHERE useraccountid=? AND groupaccountid=0 AND telephoneid=? LIMIT 1;";
                    try (PreparedStatement ps = con.prepareStatement(sql)) {
                        ps.setInt(1, sqlResult.getInt("accountid"));
                        ps.setInt(2, sipPhoneId);
                        ResultSet sqlResultTemp = ps.executeQuery();

                        // Only an account still mapped to the phone at user level counts.
                        if (sqlResultTemp.next()) {

                            lastAccountIdOnPhone = sqlResult.getInt("accountid");
                            // getTime gives milliseconds since the epoch.
                            lastLoginTime = sqlResult.getTimestamp("lastlogin").getTime();
                            break;
                        } else {
                            // Die ID ist veraltet, entferne den falschen Eintrag.
                            this.removeFromPrimTelephoneArchive(sqlResult.getInt("accountid"),
                                    sqlResult.getInt("telephoneid"));
                        }
                    }

                }

                // Wurde kein aktueller Account gefunden?
                if (lastAccountIdOnPhone <= 0) {
                    // Wir haben nicht mehr den Verlauf
                    // Aus den Telefondaten die Account ID raussuchen
                    sql = "SELECT useraccountid FROM telephonenumber2telephone WHERE telephoneid=? AND groupaccountid=0 AND telephoneid > 0 AND telephonenumberid > 0 LIMIT 1;";

                    // Fallback without usable history: any user-level mapping of the phone with a
                    // real number.
                    try (PreparedStatement ps = con.prepareStatement(sql)) {
                        ps.setInt(1, sipPhoneId);
                        try (ResultSet rs = ps.executeQuery()) {

                            if (rs.next()) {
                                lastAccountIdOnPhone = rs.getInt("useraccountId");
                            }
                        }
                    }

                }

            }

        } catch (SQLException e) {
            log.error("getFirstRegisteredAccountOnPhone('" + sipPhoneId + ") SQL Error: ", e);
        }

        return Pair.of(lastAccountIdOnPhone, lastLoginTime);
    }

    private void addToPrimaryTelephoneArchive(int accountID, int telephoneID, Connection con)
            throws SQLException {
        // Phone id 0 is never archived.
        if (telephoneID == 0) {
            return;
        }

        // Counts existing entries to choose between refreshing and inserting.
        String sql = "SELECT COUNT(1) FROM primarytelephonearchive WHERE accountid = ? AND telephoneid = ?;";
        try {
            try (PreparedStatement stmt = con.prepareStatement(sql)) {

                stmt.setInt(1, accountID);
                stmt.setInt(2, telephoneID);
                try (ResultSet rs = stmt.executeQuery()) {

                    if (rs.next()) {
                        int rowCount = rs.getInt(1);
                        // Exactly one entry gets its lastlogin set to now; any other count inserts
                        // a new row.
                        if (rowCount == 1) {
                            // Telefon_Id vorhanden: Zeit setzen
                            sql = "UPDATE primarytelephonearchive SET lastlogin = CURRENT_TIMESTAMP WHERE accountid=? AND telephoneid=?;";
                        } else {
                            // Telefon ID unbekannt
                            sql = "INSERT INTO primarytelephonearchive (accountid,telephoneid) VALUES (?, ?);";
                        }

                        try (PreparedStatement ps = con.prepareStatement(sql)) {
                            ps.setInt(1, accountID);
                            ps.setInt(2, telephoneID);
                            ps.executeUpdate();
                        }
                    }

                }

            }

        } catch (SQLException e) {
            log.error("addToPrimaryTelephoneArchive('" + accountID + "','" + telephoneID + "') SQL Error: ",
                    e);
            throw e;
        }

    }

    public String getXmppPasswordForXmppUser(String xmppUserName) {
        // The user name is matched exactly; the first matching row is returned.
        String sql = "SELECT plainpassword FROM ofuser where username = ?";
        try {
            try (Connection con = getConnection()) {
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    ps.setString(1, xmppUserName);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            return rs.getString(1);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            log.error("Could not fetch password for xmpp user " + xmppUserName);
        }
        // An empty string is returned when the user is not found or the query fails; in the
        // failure case only the message, not the exception, is logged.
        return "";
    }

    public String getPrimaryExternPhoneNumberForAccount(int accountId) {
        return getPrimaryPhoneNumberForAccount(accountId, false);
    }

    public String getPrimaryInternPhoneNumberForAccount(int accountId) {
        return getPrimaryPhoneNumberForAccount(accountId, true);
    }

    private String getPrimaryPhoneNumberForAccount(int accountId, boolean isIntern) {
        // Ids below 1 return null without a query.
        if (accountId < 1) {
            if (log.isDebugEnabled()) {
                log.debug("Invalid accountId: " + accountId);
            }
            return null;
        }

        // Only one of two fixed column names is put into the SQL text; nothing from the caller
        // reaches it.
        String column = "primaryinternalnumberid";
        if (!isIntern) {
            column = "primaryexternalnumberid";
        }

        // The WHERE on account.id makes the LEFT JOIN behave like an inner join; null comes back
        // when the account or its number is missing.
        String sql = "SELECT extention FROM telephonenumber LEFT JOIN account ON account." + column
                + " = telephonenumber.id WHERE account.id=?";
        if (log.isDebugEnabled()) {
            log.debug("getPrimaryPhoneNumberForAccount: " + sql);
        }
        try {
            try (Connection con = getConnection()) {
                try (PreparedStatement st = con.prepareStatement(sql)) {
                    st.setInt(1, accountId);

                    try (ResultSet rs = st.executeQuery()) {
                        if (rs.next()) {
                            return rs.getString("extention");
                        }
                    }
                }

            }
        } catch (SQLException e) {
            log.error("getPrimaryPhoneNumberForAccount", e);
        }
        return null;
    }

    public PhoneNumberInfoBean getPhoneNumberInfo(Integer phoneNumberId) {
        // The first branch covers numbers held at user level by type 1 accounts, or held by
        // nobody, excluding numbers with any group mapping; the second joins through
        // groupaccountid to type 5 accounts or none. A number with no mapping appears in both
        // branches with identical values, and UNION keeps one row.
        String sql = "SELECT * FROM (SELECT DISTINCT tn.id AS id, tn.extention AS extention, "
                + "tn.telephonenumbertypeid AS type, nb.exitcode, nb.countrycode, nb.localareacode, "
                + "lc.id AS lineid, lc.wirename, t2t.useraccountid AS owner, a.accounttypeid AS "
                + "ownertype, p.familyname || ', ' || p.firstname AS ownername, p.id AS individualID, "
                + "s.name as servicename "
                + "FROM telephonenumber2telephone t2t "
                + "RIGHT JOIN telephonenumber tn "
                + "ON t2t.telephonenumberid=tn.id "
                + "LEFT JOIN account a "
                + "ON t2t.useraccountid=a.id "
                + "LEFT JOIN person p ON a.id=p.accountid "
                + "LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id "
                + "LEFT JOIN lineconfiguration lc ON tn.lineconfigurationid=lc.id "
                + "LEFT JOIN telephonenumber2service AS t2s ON t2s.telephonenumberid = tn.id "
                + "LEFT JOIN service s ON t2s.serviceid=s.id "
                + "WHERE (a.accounttypeid = 1 OR a.accounttypeid IS NULL) "
                + "AND tn.id NOT IN (SELECT DISTINCT innert2t.telephonenumberid FROM telephonenumber2telephone innert2t WHERE innert2t.groupaccountid > 0)"
                + "UNION "
                + "SELECT DISTINCT tn.id AS id, tn.extention AS extention, tn.telephonenumbertypeid AS type, nb.exitcode, nb.countrycode, nb.localareacode, "
                + "lc.id AS lineid, lc.wirename, t2t.groupaccountid AS owner, a.accounttypeid AS ownertype, "
                + "lg.description AS ownername, lg.id AS individualID, "
                + "s.name as servicename "
                + "FROM telephonenumber2telephone t2t "
                + "RIGHT JOIN telephonenumber tn "
                + "ON t2t.telephonenumberid=tn.id "
                + "LEFT JOIN account a "
                + "ON t2t.groupaccountid=a.id "
                + "LEFT JOIN logicalgroup lg ON a.id=lg.accountid "
                + "LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id "
                + "LEFT JOIN lineconfiguration lc ON tn.lineconfigurationid=lc.id "
                + "LEFT JOIN telephonenumber2service AS t2s ON t2s.telephonenumberid = tn.id "
                + "LEFT JOIN service s ON t2s.serviceid=s.id WHERE (a.accounttypeid = 5 OR a.accounttypeid IS NULL)) as musthaveanalias "
                + "WHERE id = ?";

        try {
            try (Connection con = getConnection()) {
                try (PreparedStatement st = con.prepareStatement(sql)) {
                    if (log.isDebugEnabled()) {
                        log.debug("getPhoneNumberInfo: " + sql);
                    }
                    st.setInt(1, phoneNumberId);

                    try (ResultSet result = st.executeQuery()) {
                        // If several rows match the id, only the first one returned is used.
                        if (result.next()) {
                            int id = result.getInt("id");
                            String extention = result.getString("extention");
                            int type = result.getInt("type");
                            int owner = result.getInt("owner");
                            int ownertype = result.getInt("ownertype");
                            String ownername = result.getString("ownername");
                            String individualID = result.getString("individualID");
                            int lineID = result.getInt("lineid");
                            String lineName = result.getString("wirename");
                            String servicename = result.getString("servicename");

                            PhoneNumberInfoBean infoBean =
                                    new PhoneNumberInfoBean(id, type, extention, owner, ownertype);
                            infoBean.setOwnerName(ownername);
                            infoBean.setIndividualID(individualID);
                            infoBean.setExitCode(result.getString("exitcode"));
                            infoBean.setLocalPrefix(result.getString("localareacode"));
                            infoBean.setNationalPrefix(result.getString("countrycode"));
                            infoBean.setLineID(lineID);
                            infoBean.setServiceName(servicename);
                            if (lineID > 0) {
                                infoBean.setLineName(lineName);
                            }

                            return infoBean;
                        }
                    }
                }

            }
        } catch (SQLException e) {
            log.error("getPrimaryPhoneNumberForAccount", e);
        }
        return null;
    }

    public List<PhoneNumberInfoBean> listPhoneNumberInfos(TelephoneNumberType telephoneNumberType,
            Boolean assigned, int userAccountId) {
        // Without a type, the filter becomes != INVALID's id, so every type but INVALID is listed
        // and a placeholder is still bound.
        String telephoneNumberTypeFilter = telephoneNumberType != null ?
                "AND tn.telephonenumbertypeid = ? " :
                "AND tn.telephonenumbertypeid != ? ";
        // -1 disables the account filter; any other value restricts both branches to rows with
        // that user account id.
        String accountFilter = userAccountId != -1 ? "AND t2t.useraccountid = ? " : "";

        String sql = "SELECT * FROM ("
                + "SELECT DISTINCT tn.id AS id, tn.extention AS extention, tn.telephonenumbertypeid AS type, "
                + "nb.exitcode, nb.countrycode, nb.localareacode, lc.id AS lineid, lc.wirename, t2t.useraccountid AS owner, "
                + "a.accounttypeid AS ownertype, p.familyname || ', ' || p.firstname AS ownername, p.id AS individualID, "
                + "t2s.serviceid, s.name as servicename "
                + "FROM telephonenumber2telephone t2t "
                + "RIGHT JOIN telephonenumber tn ON t2t.telephonenumberid=tn.id "
                + "LEFT JOIN account a ON t2t.useraccountid=a.id "
                + "LEFT JOIN person p ON a.id=p.accountid "
                + "LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id "
                + "LEFT JOIN lineconfiguration lc ON tn.lineconfigurationid=lc.id "
                + "LEFT JOIN telephonenumber2service t2s ON t2s.telephonenumberid=tn.id "
                + "LEFT JOIN service s ON t2s.serviceid=s.id "
                + "WHERE (a.accounttypeid = 1 OR a.accounttypeid IS NULL) AND tn.id NOT IN "
                + "(SELECT DISTINCT innert2t.telephonenumberid FROM telephonenumber2telephone innert2t WHERE innert2t.groupaccountid > 0) "
                + telephoneNumberTypeFilter
                + accountFilter
                + "UNION "
                + "SELECT DISTINCT tn.id AS id, tn.extention AS extention, tn.telephonenumbertypeid AS type, "
                + "nb.exitcode, nb.countrycode, nb.localareacode, lc.id AS lineid, lc.wirename, t2t.groupaccountid AS owner, "
                + "a.accounttypeid AS ownertype, lg.description AS ownername, lg.id AS individualID, "
                + "t2s.serviceid, s.name as servicename "
                + "FROM telephonenumber2telephone t2t "
                + "RIGHT JOIN telephonenumber tn ON t2t.telephonenumberid=tn.id "
                + "LEFT JOIN account a ON t2t.groupaccountid=a.id "
                + "LEFT JOIN logicalgroup lg ON a.id=lg.accountid "
                + "LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id "
                + "LEFT JOIN lineconfiguration lc ON tn.lineconfigurationid=lc.id "
                + "LEFT JOIN telephonenumber2service t2s ON t2s.telephonenumberid=tn.id "
                + "LEFT JOIN service s ON t2s.serviceid=s.id "
                + "WHERE (a.accounttypeid = 5 OR a.accounttypeid IS NULL) "
                + telephoneNumberTypeFilter
                + accountFilter
                + ") as musthaveanalias"
                + createAssignedFilter(assigned);

        try {
            try (Connection con = getConnection(); PreparedStatement st = con.prepareStatement(sql)) {
                if (log.isDebugEnabled()) {
                    log.debug("listPhoneNumberInfos: " + sql);
                }

                int parameterIndex = 1;
                // Each branch takes the type placeholder before the account one, so four
                // parameters are bound with an account filter and two without.
                if (userAccountId != -1) {
                    if (Objects.nonNull(telephoneNumberType)) {
                        st.setInt(parameterIndex++, telephoneNumberType.dbId);
                        st.setInt(parameterIndex++, userAccountId);
                        st.setInt(parameterIndex++, telephoneNumberType.dbId);
                        st.setInt(parameterIndex, userAccountId);
                    } else {
                        st.setInt(parameterIndex++, TelephoneNumberType.INVALID.dbId);
                        st.setInt(parameterIndex++, userAccountId);
                        st.setInt(parameterIndex++, TelephoneNumberType.INVALID.dbId);
                        st.setInt(parameterIndex, userAccountId);
                    }
                } else if (Objects.nonNull(telephoneNumberType)) {
                    st.setInt(parameterIndex++, telephoneNumberType.dbId);
                    st.setInt(parameterIndex, telephoneNumberType.dbId);
                } else {
                    st.setInt(parameterIndex++, TelephoneNumberType.INVALID.dbId);
                    st.setInt(parameterIndex, TelephoneNumberType.INVALID.dbId);
                }

                try (ResultSet result = st.executeQuery()) {
                    List<PhoneNumberInfoBean> infoBeans = new ArrayList<>();

                    while (result.next()) {
                        int id = result.getInt("id");
                        String extention = result.getString("extention");
                        int type = result.getInt("type");
                        int owner = result.getInt("owner");
                        int ownertype = result.getInt("ownertype");
                        String ownername = result.getString("ownername");
                        String individualID = result.getString("individualID");
                        int lineID = result.getInt("lineid");
                        String lineName = result.getString("wirename");
                        // A number without service has a NULL serviceid, which getInt turns into
                        // 0.
                        int serviceId = result.getInt("serviceid");
                        String servicename = result.getString("servicename");
                        PhoneNumberInfoBean infoBean = new PhoneNumberInfoBean(id, type, extention, owner, ownertype);
                        infoBean.setOwnerName(ownername);
                        infoBean.setIndividualID(individualID);
                        infoBean.setExitCode(result.getString("exitcode"));
                        infoBean.setLocalPrefix(result.getString("localareacode"));
                        infoBean.setNationalPrefix(result.getString("countrycode"));
                        infoBean.setServiceName(servicename);
                        infoBean.setLineID(lineID);
                        if (lineID > 0) {
                            infoBean.setLineName(lineName);
                        }

                        infoBean.setServiceId(serviceId);
                        infoBeans.add(infoBean);
                    }

                    return infoBeans;
                }
            }
        } catch (SQLException e) {
            log.error("getPrimaryPhoneNumberForAccount", e);
            // On a SQL error an empty immutable list is returned.
            return Collections.emptyList();
        }
    }

    private static String createAssignedFilter(Boolean assigned) {
        if (assigned == null) {
            return "";
        } else {
            // assigned true gives " WHERE serviceid IS NOT NULL", false gives " WHERE serviceid IS
            // NULL", and null adds no filter; assignment here means having a service link.
            String maybeInverted = assigned ? "NOT " : "";
            return " WHERE serviceid IS " + maybeInverted + "NULL";
        }
    }

    public List<PhoneNumberBeanLite> applySpecialRateNumberFilter(List<PhoneNumberBeanLite> list) {
        // Passing null makes the overload derive the pattern from the system country.
        return applySpecialRateNumberFilter(list, null);
    }

    public List<PhoneNumberBeanLite> applySpecialRateNumberFilter(List<PhoneNumberBeanLite> list, Pattern pattern) {
        List<PhoneNumberBeanLite> filteredList = new LinkedList<>();
        // When the country has no usable default ISDN entry or no pattern can be built, the
        // original list object is returned unfiltered.
        if (pattern == null) {
            CountryDefaultISDNBean cdISDNBean =
                    this.wireSettingsHandler.getCountryDefaultISDNBeanForCountrycode(this.wireSettingsHandler.getCountryCode());
            if (cdISDNBean == null || cdISDNBean.getId() <= 0) {
                return list;
            }

            pattern = this.createSpecialRateNumberPatternByCountryDefaultISDNId(cdISDNBean.getId());
            if (pattern == null) {
                return list;
            }
        }

        for (PhoneNumberBeanLite phoneNumberBeanLite : list) {
            // Only non-null INTERNAL numbers can survive, so external numbers are dropped whenever
            // a pattern applies. find() rejects any number containing a match: with
            // (118)|(11[0-9]), 1180 is dropped here, although getAvailableInternalPhoneNumbers,
            // using matches(), keeps it.
            if (phoneNumberBeanLite != null && phoneNumberBeanLite.getType() == TelephoneNumberType.INTERNAL
                    && !pattern.matcher(phoneNumberBeanLite.getPhoneNumber()).find()) {
                filteredList.add(phoneNumberBeanLite);
            }
        }
        return filteredList;
    }

    public Pattern createSpecialRateNumberPatternBySystemCountry() {
        // Uses the configured system country code.
        return this.createSpecialRateNumberPatternByCountryCode(this.wireSettingsHandler.getCountryCode());
    }

    public Pattern createSpecialRateNumberPatternByCountryCode(String countryCode) {
        // A blank code gives null, meaning no special-rate filtering.
        if (StringUtils.isBlank(countryCode)) {
            return null;
        }
        CountryDefaultISDNBean cDISDNBean = this.wireSettingsHandler
                .getCountryDefaultISDNBeanForCountrycode(countryCode);
        if (cDISDNBean != null) {
            return this.createSpecialRateNumberPatternByCountryDefaultISDNId(cDISDNBean.getId());
        } else {
            return null;
        }
    }

    public Pattern createSpecialRateNumberPatternByCountryDefaultISDNId(int cdISDNID) {
        // Only special-rate numbers marked not assignable become part of the pattern.
        String sql = "SELECT number FROM specialratenumber WHERE countrydefaultisdnid=? AND assignable = 'false'";
        StringBuilder patternBuilder = new StringBuilder();

        try {
            try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
                if (log.isDebugEnabled()) {
                    log.debug("createSpecialRateNumberPatternForCountryDefaultISDNId: " + sql);
                }

                stmt.setInt(1, cdISDNID);
                try (ResultSet result = stmt.executeQuery()) {
                    boolean firstDone = false;

                    while (result.next()) {
                        // Skipped: empty values, values starting with 0, and the four catch-all
                        // forms that would match every number.
                        String value = StringUtils.trimToEmpty(result.getString("number"));
                        // skip empty entries, entries starting with 0 and catch-all patterns
                        if (value.isEmpty() || StringUtils.startsWith(value, "0") || StringUtils.equals(value,
                                "[0-9]*") || StringUtils.equals(value, "[0-9]+") || StringUtils.equals(value,
                                        "\\d+") || StringUtils.equals(value, "\\d*")) {
                            continue;
                        }
                        // Values are joined as alternatives: 118 and 11[0-9] give (118)|(11[0-9]);
                        // each value is used as a regular expression, not as a literal.
                        if (!firstDone) {
                            patternBuilder.append("(").append(value).append(")");
                            firstDone = true;
                        } else {
                            patternBuilder.append("|").append("(").append(value).append(")");
                        }

                    }

                    String pattern = patternBuilder.toString();
                    // No usable value gives null; an invalid expression raises
                    // PatternSyntaxException, which is logged and also turns into null.
                    if (StringUtils.isEmpty(pattern)) {
                        return null;
                    } else {
                        return Pattern.compile(pattern);
                    }
                }
            }

        } catch (SQLException | PatternSyntaxException e) {
            log.warn("createSpecialRateNumberPatternForCountryDefaultISDNId", e);
            return null;
        }
    }
}
