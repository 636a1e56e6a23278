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

public class CATConnectorPGSQL extends DatabaseHandlerAbstract {
	@SubComponentField(0)
	public NumberAssignmentsChangedEventTrigger numbersEventTrigger;
    @SubComponentField(1)
    PhoneAssignmentsChangedEventTrigger phonesEventTrigger;
    @SubComponentField(2)
    DisplayNumberChangedEventTrigger displayNumberEventTrigger;
    @SubComponentField(3)
    PersonDataSavedEventTrigger personDataSavedEventTrigger;
    @SubComponentField(4)
    GroupDataSavedEventTrigger groupDataSavedEventTrigger;
    @SubComponentField(5)
    PrimaryPhoneChangedEventTrigger primaryPhoneChangedEventTrigger;

    @SubComponentField(7)
    CallHandlingDataAccessLayer callHandlingDataAccessLayer;

    @ComponentField
    GroupHandler groupHandler;

    @ComponentField
    ConfigComponent configComponent;

    @ComponentField
    StarfaceSettingsCache starfaceSettingsImpl;

    @ComponentField
    SipAndPhonesHandler sipAndPhonesHandler;
    @ComponentField
    WireSettingsHandler wireSettingsHandler;
    private static final String NO_SCREENING_KEY = "noscreening";

    @ComponentField
    CallForwardMiddleware callforwardMiddleware;
    @ComponentField
    PhoneUtils phoneUtils;

    @ComponentField
    TelephonenumbersignallingMiddleware telephonenumbersignallingMiddleware;

    public static final int DATA_GROUP_DEFAULT = 0;
    private static final int TELEPHONE_NUMBER_DEFAULT_ID = 0;

    public enum ConfigType {
        SIP,
        IAX,
        ZAPATA,
        LINECONF,
        DIALOUT,
        DIALPLANCONFIG
    }

    /**
     * The database ids are not contiguous, and they are not listed in ascending order. Only
     * CALL_WAITING_INDICATION has a default value; getDefaultValue returns null for all the
     * others.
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
         * Scans all values. An id not listed here throws IllegalArgumentException instead of
         * returning INVALID.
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
		// Each group id is queried as an account id, which matches the branch for rows with
		// useraccountid 0. A null type returns numbers of every type, fax numbers included. Each
		// group opens its own connection.
		Set<Integer> ids = groupHandler.getGroupsWhereAccountIsMember(accountId);
		ArrayList<PhoneNumberBean> ret = new ArrayList<PhoneNumberBean>();
		for (Integer id : ids)
			ret.addAll(getNumberList4AccountId(id, null, false, false));
		return ret;
	}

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
     * Returns external numbers, including group numbers. When screening is switched off, it also
     * returns display numbers. It then adds every number that has a signalling entry but is not in
     * the list yet, and sorts the result by national prefix. If every signalled number is already
     * present, the id list is empty and nothing more is added.
     */
    public List<PhoneNumberBean> getNumberDisplayList4AccountId(int accountId) {
        List<PhoneNumberBean> numberDisplayList = getNumberList4AccountId(accountId, TelephoneNumberType.EXTERNAL, true, false);
        Configuration config = configComponent.getConfiguration();
        String noScreening = config.getProperty(NO_SCREENING_KEY, null);
        // Only the exact string "true" enables this. A missing property reads as null, which
        // leaves screening on.
        if ("true".equals(noScreening)) {
            numberDisplayList.addAll(getNumberList4AccountId(accountId, TelephoneNumberType.DISPLAY, true, false));
        }
        List<String> dbIds = new ArrayList<>();
        List<TelephonenumbersignallingBean> telephonenumbersignallingBeanList = telephonenumbersignallingMiddleware.getAllTelephonenumbersignallings();
        for (TelephonenumbersignallingBean telephonenumbersignallingBean : telephonenumbersignallingBeanList){
            boolean found = false;
            for (PhoneNumberBean phoneNumberBean:numberDisplayList){
                if (telephonenumbersignallingBean.getTelefonenumberid().equals(phoneNumberBean.getId())){
                    found = true;
                }
            }
            if (found){
                continue;
            }
            // An id that appears in several signalling entries is added more than once, but the
            // SQL IN clause still returns each number only once.
            dbIds.add(String.valueOf(telephonenumbersignallingBean.getTelefonenumberid()));
        }
        numberDisplayList.addAll(getNumberList4TelephoneNumberIds(dbIds));
        numberDisplayList.sort(PhoneNumberComparator.WITH_NATIONALPREFIX);
        return numberDisplayList;
    }

    public List<PhoneNumberBean> getIntNumberList4AccountId(int accountId, boolean onlyNonFax) {
        return getIntNumberList4AccountId(accountId, onlyNonFax, false);
    }

    public List<PhoneNumberBean> getIntNumberList4AccountId(int accountId, boolean onlyNonFax, boolean includeGroupNumbers) {
        return getNumberList4AccountId(accountId, TelephoneNumberType.INTERNAL, includeGroupNumbers, onlyNonFax);
    }

    public List<PhoneNumberBean> getIntAndExtNumberList4AccountId(int accountId, boolean onlyNonFax) {
        List<PhoneNumberBean> retValue = new ArrayList<>();
        // External numbers come before internal ones. Nothing is deduplicated between the two
        // lists.
        retValue.addAll(getExtNumberList4AccountId(accountId, onlyNonFax, false));
        retValue.addAll(getIntNumberList4AccountId(accountId, onlyNonFax, false));
        return retValue;
    }

    public List<PhoneNumberBean> getIntAndExtNumberList4AccountId(int accountId, boolean onlyNonFax, boolean includeGroupNumbers) {
        List<PhoneNumberBean> retValue = new ArrayList<>();
        retValue.addAll(getExtNumberList4AccountId(accountId, onlyNonFax, includeGroupNumbers));
        retValue.addAll(getIntNumberList4AccountId(accountId, onlyNonFax, includeGroupNumbers));
        return retValue;
    }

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
     * Runs no query for an empty id list and returns an empty list. Every id must be a decimal
     * integer string; otherwise Integer.parseInt throws NumberFormatException, which is not caught
     * here. For ids ["4","9","12"] the clause becomes " WHERE tn.id in (?, ?, ?)".
     */
    private List<PhoneNumberBean> getNumberList4TelephoneNumberIds(List<String> telephoneNumberIds, Connection con) throws SQLException {
        List<PhoneNumberBean> l = new ArrayList<>();
        String globalSignallingConfig = "";
        if (!telephoneNumberIds.isEmpty()) {
            String placeHolders = String.join(", ", Collections.nCopies(telephoneNumberIds.size(), "?"));
            globalSignallingConfig += " WHERE tn.id in (" + placeHolders + ")";

        String SQL = "select tn.id,tn.telephonenumbertypeid, tn.extention, nb.id as numberblockid, nb.exitcode, nb.countrycode, nb.localareacode from telephonenumber tn LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id" + globalSignallingConfig;

        try (PreparedStatement ps = con.prepareStatement(SQL)) {
            for (int i = 0; i < telephoneNumberIds.size(); i++) {
                ps.setInt((i + 1), Integer.parseInt(telephoneNumberIds.get(i)));
            }

            try (ResultSet r = ps.executeQuery()) {
                while (r.next()) {
                    // These numbers belong to no account, so the user account id is -1. They
                    // always get the user service (id 1) as their standard rule, with no service
                    // lookup.
                    PhoneNumberBean number = new PhoneNumberBean();
                    number.setUserAcountId(-1);
                    number.setId(r.getInt("id"));
                    number.setExitCode(r.getString("exitcode"));
                    number.setNationalPrefix(r.getString("countrycode"));
                    number.setLocalPrefix(r.getString("localareacode"));
                    number.setPhoneNumber(r.getString("extention"));
                    number.setType(TelephoneNumberType.getByDbId(r.getInt("telephonenumbertypeid")));
                    number.setNumberblockid(r.getInt("numberblockid"));
                    wireSettingsHandler.setDefaultNationalAndLocalPrefixIfUnset(number);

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
        assert(accountId > 0);
        List<PhoneNumberBean> l = new ArrayList<>();
        try (Connection con = this.getConnection()) {
            return getNumberList4AccountId(accountId, type, includeGroupNumbers, onlyNonFax,  con);
        } catch (SQLException e) {
            log.error("getNumberList4AccountId", e);
        }
        return l;
    }

    /**
     * Builds and runs the number query on the caller's connection. The WHERE clause opens two
     * parentheses, and the group restriction must close both of them. The fax and type
     * restrictions therefore apply to both branches of the OR. Placeholders 1 and 2 are always the
     * account id. Placeholder 3 exists only when a type is given, so the type restriction must
     * stay the last one that binds a value.
     */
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

        // Both variants end with "))". Without the extra condition, a user's rows come back
        // whatever their groupaccountid is. With it, only rows assigned directly to the user
        // (groupaccountid 0) are kept. The first OR branch, where useraccountid is 0, is not
        // affected.
        String groupRestriction = includeGroupNumbers ? ")) " : " AND t2t.groupaccountid=0)) ";
        // "OR serviceid IS NULL" keeps numbers that have no telephonenumber2service row, because
        // the LEFT JOIN yields NULL for them. Without it, every number without a service would be
        // filtered out.
        String faxRestriction = (onlyNonFax ? "AND (serviceid != 12 AND serviceid != 16 AND serviceid != 17 OR serviceid IS NULL)" : "");
        String typeRestriction = type != null ? "AND telephonenumbertypeid = ?" : "";
        SQL = StringUtils.replace(SQL, "##GROUPRESTRICTION##", groupRestriction);
        SQL = StringUtils.replace(SQL, "##FAXRESTRICTION##", faxRestriction);
        SQL = StringUtils.replace(SQL, "##TYPERESTRICTION##", typeRestriction);

        try (PreparedStatement ps = con.prepareStatement(SQL)) {
            ps.setInt(1, accountId);
            ps.setInt(2, accountId);
            if (Objects.nonNull(type)) {
                ps.setInt(3, type.getDbId());
            }

            try (ResultSet r = ps.executeQuery()) {
                while (r.next()) {
                    // Assignment rows that point to telephone number id 0 are skipped and never
                    // become beans.
                    if (r.getInt("telephonenumberid") != TELEPHONE_NUMBER_DEFAULT_ID) {
                        PhoneNumberBean number = new PhoneNumberBean();
                        number.setUserAcountId(accountId);
                        number.setId(r.getInt("id"));
                        number.setExitCode(r.getString("exitcode"));
                        number.setNationalPrefix(r.getString("countrycode"));
                        number.setLocalPrefix(r.getString("localareacode"));
                        number.setPhoneNumber(r.getString("extention"));
                        number.setType(TelephoneNumberType.getByDbId(r.getInt("telephonenumbertypeid")));
                        number.setNumberblockid(r.getInt("numberblockid"));
                        wireSettingsHandler.setDefaultNationalAndLocalPrefixIfUnset(number);

                        // A group account id is set only when group numbers were requested and the
                        // row came through a group, which means a non-zero groupaccountid.
                        if (includeGroupNumbers) {
                            int groupAccountId = r.getInt("groupaccountid");
                            if (groupAccountId != 0) {
                                number.setGroupAccountId(groupAccountId);
                            }
                        }
                        // Looks up the service once per row on the same open connection. A number
                        // without a service gets the user service with id 1 as its standard rule.
                        Service service = getServiceForTelephonenumberImpl(con, number.getId());
                        if(service != null){
                            CallHandlingServiceBean bean = new CallHandlingServiceBean();
                            bean.setLabel(service.getName());
                            bean.setServiceId(service.getId());
                            bean.setServiceName(service.getName());
                            number.setStdRule(bean);
                        } else{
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

	/**
	 * Persons and remote accounts are read from person, groups from logicalgroup. For groups the
	 * description goes into familyname and firstname stays null. Accounts without a primary
	 * internal number drop out because of the inner join. Errors are logged and give a partial or
	 * empty map.
	 */
	public Map<Integer, CallHandlingAccountBean> getAccount2ParamsMapIdAndName() {
		HashMap<Integer, CallHandlingAccountBean> ret = new HashMap<>();
		int accounttypeId = -1;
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

					// This evaluates to false only for REMOTE_PERSON. All other types, including
					// REMOTE_GROUP, count as local.
					boolean local = (accounttypeId != PersonAndAccountHandler.AccountType.REMOTE_PERSON.getDbId())
							|| (accounttypeId == PersonAndAccountHandler.AccountType.REMOTE_GROUP.getDbId());

					String primaryInternalPhonenumber = rs.getString("extention");

					// If an account id appears in both UNION halves, the row read last replaces
					// the earlier one.
					ret.put(accountid, new CallHandlingAccountBean(accountid,primaryInternalPhonenumber,
							"", "" , firstname, familyname, local,false, PersonAndAccountHandler.AccountType.getByDbId(accounttypeId)));
				}
			}
		} catch (SQLException e) {
			log.error("getAccount2ParamsMap", e);
		}
		return ret;
	}

    /**
     * Parameters 1 and 5 are the account id; 2–4 and 6 are the account types, in the same order as
     * the map query. Only the first row is used, and local is always true here, unlike the map
     * variant. Returns null when nothing matches or an SQLException occurs.
     */
    public CallHandlingAccountBean getAccount2ParamsMapIdAndNameForAccountId(int accountId) {
        HashMap<Integer, CallHandlingAccountBean> ret = new HashMap<>();
        int accounttypeId = -1;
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
}
