package de.galvimex.starface.persistence.connector;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.annotation.ComponentField;
import de.galvimex.starface.beans.CallHandlingServiceBean;
import de.galvimex.starface.helpers.SelectFilterService;
import de.galvimex.starface.persistence.databean.config.phone.PhoneBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBean;
import de.galvimex.starface.persistence.databean.core.Service;
import de.galvimex.starface.persistence.databean.selectfilter.SelectCondition;
import de.galvimex.starface.persistence.databean.selectfilter.SelectField;
import de.galvimex.starface.persistence.databean.selectfilter.SelectFilter;
import de.galvimex.starface.persistence.databean.selectfilter.SelectMacro;
import de.galvimex.starface.persistence.databean.selectfilter.SelectOperator;
import de.galvimex.starface.persistence.helper.HashKey;
import de.galvimex.starface.viewhelpers.SelectFilterTab;
import de.galvimex.starface.viewhelpers.TabList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Connector for the PostgreSQL tables behind phones, phone numbers and select filters. Read
 * methods log SQL errors and return whatever they have built so far rather than throwing.
 */
public class CATConnectorPGSQL extends DatabaseHandlerAbstract {

    @ComponentField
    WireSettingsHandler wireSettingsHandler;


    /**
     * The dbId values are the ones stored in the database, so each must stay fixed even if
     * constants are reordered or added.
     */
    public enum TelephoneNumberType {
        INVALID(0),
        INTERNAL(1),
        EXTERNAL(2),
        RESERVED(3),
        NT(4),
        DISPLAY(5),
        FXO(6),;

        private int dbId;

        private TelephoneNumberType(int dbId) {
            this.dbId = dbId;
        }

        public int getDbId() {
            return dbId;
        }

        /**
         * Linear scan over the few constants. An id with no constant, such as 7, throws
         * IllegalArgumentException rather than returning INVALID.
         */
        public static TelephoneNumberType getByDbId(int dbId) {
            for (TelephoneNumberType type : TelephoneNumberType.values())
                if (type.getDbId() == dbId)
                    return type;
            throw new IllegalArgumentException("There is no TelephoneNumberType with dbId=" + dbId);
        }

    }

    /**
     * Builds one PhoneBean per telephoneid, each holding its numbers. Grouping works only because
     * the query orders by telephoneid, so all rows of one phone arrive together. If a later row
     * fails, the phones read so far are still returned.
     */
    public List<PhoneBean> getPhoneList4AccountId(int accountId) {
        // Starts at -1, which no row can carry because the query keeps only telephoneid > 0, so
        // the first row always opens a new phone.
        int lastPhoneId = -1;
        PhoneBean phone = new PhoneBean();
        List<PhoneBean> phoneList = new ArrayList<PhoneBean>();
        // The LEFT JOIN on numberblocks leaves exitcode, countrycode and localareacode null for
        // numbers without a block.
        String sql = "select nu.telephonenumberid, nu.telephoneid, nu.telephonename, nu.primarytelephone ,nu.telephonenumber, nu.active, nb.exitcode, nb.countrycode, nb.localareacode FROM (Select * from getNumber2PhoneMapping4accountid(?) where telephonenumberid >= 0 and telephoneid > 0 order by telephoneid asc, telephonenumber asc) AS nu JOIN telephonenumber as tn ON telephonenumberid=tn.id LEFT JOIN numberblocks AS nb ON tn.numberblockid = nb.id ORDER BY telephoneid";
        if (log.isDebugEnabled()) log.debug("KONTROLLE: " + sql);
        // Will lookup groupid for each phonenumber
        String getGroupIdSql = "SELECT t2t.groupaccountid from telephonenumber2telephone t2t WHERE useraccountid = 0 AND t2t.telephonenumberid = ?";

        try (Connection con = getConnection();
             PreparedStatement groupIdStatement = con.prepareStatement(getGroupIdSql);
             PreparedStatement st = con.prepareStatement(sql)) {

            st.setInt(1, accountId);
            try (ResultSet rs = st.executeQuery()) {
                // A number can appear under several phones, so its type is looked up once per call
                // and reused.
                Map<Integer, TelephoneNumberType> typeCache = new HashMap<>();
                while (rs.next()) {
                    int telephoneNumberId = rs.getInt("telephonenumberid");
                    // One group-id statement is prepared once and rebound for every row instead of
                    // being prepared per number.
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
                    groupIdResultSet = groupIdStatement.executeQuery();
                    // Without a matching row the group account id is left at the bean's default.
                    if (groupIdResultSet.next()) {
                        phoneNumberBean.setGroupAccountId(groupIdResultSet.getInt(1));
                    }

                    TelephoneNumberType telephoneNumberType = typeCache.get(telephoneNumberId);
                    if (telephoneNumberType == null) {
                        telephoneNumberType = getPhoneNumberTypeByIdImpl(telephoneNumberId, con);
                        typeCache.put(telephoneNumberId, telephoneNumberType);
                    }
                    phoneNumberBean.setType(telephoneNumberType);

                    // Runs after the block prefixes are set, so it sees the loaded values, which
                    // may be null.
                    wireSettingsHandler.setDefaultNationalAndLocalPrefixIfUnset(phoneNumberBean);

                    // Only the first service row found for the number becomes its standard rule.
                    // With none, no rule is set.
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
                    // A change of telephoneid closes the previous phone. Earlier rows keep their
                    // reference through phoneList.
                    if (thisPhoneId != lastPhoneId) {
                        phone = new PhoneBean();
                        phone.setId(thisPhoneId);
                        phone.setAccountId(accountId);
                        phone.setName(rs.getString("telephonename"));
                        phone.setPrimary(rs.getBoolean("primarytelephone"));
                        if (phone.getId() > 0)
                            phoneList.add(phone);
                    }
                    // The query admits telephonenumberid 0. Such a row still opens its phone but
                    // adds no number to it.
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

    /**
     * Returns null when the number has no service. With several, the first row returned wins.
     */
    private Service getServiceForTelephonenumberImpl(Connection con, int id) throws SQLException {
        String sql = "SELECT s.id, s.name FROM service s JOIN telephonenumber2service t2s ON t2s.serviceid=s.id WHERE t2s.telephonenumberid=?";
        try (PreparedStatement stmt = con.prepareStatement(
                "SELECT s.id, s.name FROM service s JOIN telephonenumber2service t2s ON t2s.serviceid=s.id WHERE t2s.telephonenumberid=?")) {

            stmt.setInt(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next())
                    return null;

                Service service = new Service();
                service.setId(rs.getInt(1));
                service.setName(rs.getString(2));
                return service;
            }
        }
    }

    /**
     * Groups filter tabs into TabLists keyed either by the Integer account id or by
     * HashKey(accountId, filterKey). The grouping depends on the ORDER BY accountid, filterkey,
     * rank. For example, account 0 with no key, then account 5 with keys 1, 1, 2 gives Integer 0
     * with one tab, HashKey(5,1) with two and HashKey(5,2) with one.
     */
    public Map<Object, TabList> getSelectFilterTabsAll(int tableId) {
        HashMap<Object, TabList> tabLists = new HashMap<Object, TabList>();
        TabList tl = new TabList();
        // Both start at -1 so the first row always opens a new list.
        int lastAccountId = -1;
        int lastFilterKey = -1;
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
                    if (null != rs.getObject("filterkey"))
                        selectFilter.setFilterKey(rs.getInt("filterkey"));
                    if (null != rs.getObject("filtersql"))
                        selectFilter.setFilterSql(rs.getString("filtersql"));
                    SelectFilterTab tab = new SelectFilterTab(selectFilter);

                    // The first row of an account decides the key. Account 0, or a filter key of
                    // -1, uses the plain account id.
                    if (selectFilter.getAccountId() != lastAccountId) {
                        tl = new TabList();
                        if (-1 != selectFilter.getFilterKey() && selectFilter.getAccountId() != 0)
                            tabLists.put(new HashKey(selectFilter.getAccountId(), selectFilter.getFilterKey()), tl);
                        else
                            tabLists.put(selectFilter.getAccountId(), tl);
                    } else if (selectFilter.getFilterKey() != lastFilterKey && -1 != selectFilter.getFilterKey()) {
                        tl = new TabList();
                        tabLists.put(new HashKey(selectFilter.getAccountId(), selectFilter.getFilterKey()), tl);
                    }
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

    /**
     * Never returns null. A missing id or an SQL error yields a fresh SelectFilter with default
     * values. If several rows matched, the last one would win.
     */
    public SelectFilter getSelectFilter4Id(int selectFilterId) {
        SelectFilter selectFilter = new SelectFilter();
        String sql = "SELECT id,accountid,selectmacroid,name,rank,resourcekey,tableid,filterkey,filtersql  FROM selectfilter where id = ?";

        try (Connection con = getConnection();
             PreparedStatement st = con.prepareStatement(sql)) {
            st.setInt(1, selectFilterId);

            try (ResultSet rs = st.executeQuery()) {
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

    /**
     * A missing id or an SQL error yields a fresh SelectCondition with default values.
     */
    public SelectCondition getSelectCondition4Id(int selectConditionId) {
        SelectCondition selectCondition = new SelectCondition();
        String sql = "SELECT id,selectoperatorid,selectfunctionid,selectfieldid,value,tableid  FROM selectcondition where id = ?";

        try (Connection con = getConnection();
             PreparedStatement st = con.prepareStatement(sql)) {
            st.setInt(1, selectConditionId);

            try (ResultSet rs = st.executeQuery()) {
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

    /**
     * Annotated non-null. A missing id or an SQL error returns an empty SelectMacro instead.
     */
    @Nonnull
    public SelectMacro getSelectMacro4Id(int selectMacroId) {
        SelectMacro selectMacro = new SelectMacro();
        String sql = " select id, accountid, name, resourcekey, macrotypeid, macrotypedef.macrotypename,accesstypeid, typedef.accesstypename, selectconditionid, selectoperatorid, selectmacroid1, selectmacroid2, tableid, variablename, variablevalue from selectmacro";
        // selecttypedefinition is joined twice, once for the access type name and once for the
        // macro type name. Its id is renamed definitionid in both subqueries, so the id in the
        // WHERE clause can only mean selectmacro.id.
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

    /**
     * Keys are the Integer ids autoboxed by put. A lookup with a Long of the same value does not
     * match, because Integer.equals(Long) is false.
     */
    public Map<Number, SelectField> getSelectFieldList() {
        Map<Number, SelectField> fieldList = new HashMap<Number, SelectField>();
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

    /**
     * Generates the filter SQL from the stored filter and writes it back. It therefore needs the
     * row to exist already.
     */
    private void saveSelectFilterSQL4SelectFilterId(int id) {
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

    /**
     * The column list and the placeholder list are grown under the same conditions. The parameter
     * binding below must follow the same conditions and order. For example, with no resource key
     * and filter key 3 there are six columns: accountid, selectmacroid, name, rank, tableid and
     * filterkey.
     */
    private SelectFilter createSelectFilter(SelectFilter selectFilter) {
        int selectFilterId = -1;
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

        String sql = sql1 + ") " + sql2 + ") ";
        if (log.isDebugEnabled()) log.debug("KONTROLLE: SQL = " + sql);

        // In PostgreSQL, currval is per session, so it must run on the same connection right after
        // the insert to read that insert's id.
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

        // If the insert failed, selectFilterId is still -1, and both of these calls run with -1.
        saveSelectFilterSQL4SelectFilterId(selectFilterId);
        return getSelectFilter4Id(selectFilterId);
    }

    /**
     * Saves all numbers in one READ_COMMITTED transaction. Any SQLException inside rolls back
     * everything and returns false, so no partial save is committed.
     */
    public boolean savePhoneNumbers(Collection<PhoneNumberBean> numbers, int accountId) {
        try {
            try (Connection con = getConnection()) {
                try {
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
                        // Logs the original failure, not the rollback error e2.
                        log.error("savePhoneNumbers", e);
                    }
                    return false;
                }
            }
        } catch (SQLException e) {
            log.error(e);
        }

        // Runs only after a commit or an outer connection error, never after a rollback.
        ConferenceHandler conferenceHandler = (ConferenceHandler) StarfaceComponentProvider.getInstance().fetch(ConferenceHandler.class);
        conferenceHandler.checkNumberForAccount(accountId);

        return true;
    }

}
