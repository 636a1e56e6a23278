package de.galvimex.starface.persistence.connector;
import de.starface.core.asterisk.config.StarfaceSettingsCache;
import de.starface.core.component.annotation.ComponentField;
import de.galvimex.starface.helpers.CallHandlingUtils;
import de.galvimex.starface.persistence.databean.config.CallmanagerFunction;
import de.galvimex.starface.persistence.databean.config.ConfWriterData;
import de.galvimex.starface.persistence.databean.config.ConfWriterHeader;
import de.galvimex.starface.persistence.databean.config.ConfWriterInfo;
import de.galvimex.starface.persistence.databean.config.phone.PhoneBeanLite;
import de.galvimex.starface.persistence.databean.core.ExternalPhoneNumber;
import de.galvimex.starface.persistence.databean.core.InstanceNumberBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class CATConnectorPGSQL extends DatabaseHandlerAbstract {

    @ComponentField
    StarfaceSettingsCache starfaceSettingsImpl;

    @ComponentField
    WireSettingsHandler wireSettingsHandler;

    /**
     * Constant names are looked up verbatim in configtype.name via name(), so renaming a constant
     * breaks the config lookups.
     */
    public enum ConfigType {
        SIP, IAX, ZAPATA, LINECONF, DIALOUT, DIALPLANCONFIG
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
         * This is a linear scan over the constants. An unknown dbId throws instead of mapping to
         * INVALID.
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

    /**
     * Liefert nur eine Liste aller externen Rufnummern zum angegebenen Account.
     */
    public List<ExternalPhoneNumber> getExternalPhoneNumbersForAccountId(int accountId) {

        // Ids below 1 are rejected before any database access.
        if (accountId < 1) {
            log.debug("getExternalPhoneNumbersForAccountId: Called with illegal argument accountId=" + accountId);
            throw new IllegalArgumentException("accountId is not a legal account id.");
        }

        List<ExternalPhoneNumber> list = new ArrayList<ExternalPhoneNumber>();
        int primaryNumber = getPrimaryExternPhoneNumberId4Account(accountId);
        // Joining telephonenumber2telephone gives one row per phone a number is assigned to. The
        // GROUP BY folds these back into one row per number. extention::int8 sorts numerically, so
        // "9" comes before "10".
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
                    number.setAreaCode(result.getString("localareacode"));
                    number.setCountryCode(result.getString("countrycode"));
                    number.setLocalPrefix(result.getString("localareacode"));
                    number.setNationalPrefix(result.getString("countrycode"));

                    // Blank per-numberblock values fall back to the system-wide settings, so every
                    // returned number carries an exit, area and country code.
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

                    // primaryNumber is Integer.MIN_VALUE when the account row is missing or its
                    // lookup failed, so no id matches and the list keeps its extension order.
                    // Otherwise the primary external number is moved to index 0.
                    if (number.getId() == primaryNumber) {
                        list.add(0, number);
                    } else {
                        list.add(number);
                    }
                }
            }
        } catch (SQLException e) {
            // Numbers read before the error stay in the returned list.
            log.error("getExternalPhoneNumbersForAccountId", e);
        }
        return list;
    }

    public void updateUserNumbersWithoutService(List<InstanceNumberBean> phoneNumberBeans) {

        try (Connection con = getConnection();) {
            // With auto-commit off, all inserts and assignments for the whole list commit
            // together. Any exception rolls back every number, not just the failing one.
            con.setAutoCommit(false);
            String checkSQL = "SELECT t2t.groupaccountid, t2t.useraccountid, serviceid FROM telephonenumber2telephone t2t LEFT JOIN telephonenumber2service t2s ON t2t.telephonenumberid = t2s.telephonenumberid WHERE t2t.telephonenumberid = ?";
            // The values are positional, so this depends on telephonenumber2service having the
            // number id first and the service id second.
            String updateSQL = "INSERT INTO telephonenumber2service VALUES (?,1)";
            try (PreparedStatement checkPs = con.prepareStatement(checkSQL);
                 PreparedStatement updatePs = con.prepareStatement(updateSQL);) {

                for (InstanceNumberBean phonenumberBean : phoneNumberBeans) {
                    int currentPhoneNumberId = phonenumberBean.getId();
                    checkPs.setInt(1, currentPhoneNumberId);
                    ResultSet rs = checkPs.executeQuery();
                    if (rs.next()) {
                        int serviceid = rs.getInt(3);
                        // The LEFT JOIN yields NULL serviceid when the number has no service row,
                        // and getInt maps NULL to 0. Only the first row is inspected. A number
                        // that already has a service row is left untouched.
                        if (serviceid == 0) {
                            int groupaccountId = rs.getInt(1);
                            int useraccountId = rs.getInt(2);

                            updatePs.setInt(1, currentPhoneNumberId);
                            updatePs.execute();

                            PhoneNumberBeanLite dbNumber = wireSettingsHandler.getPhoneNumberForId(currentPhoneNumberId);

                            // A mapping row fills either the user or the group column and leaves
                            // the other at 0. A user account takes precedence when both are set.
                            int accountId = useraccountId == 0 ? groupaccountId : useraccountId;
                            for (PhoneBeanLite phone : getPhoneList4AccountId(accountId)) {
                                // Passing con keeps every assignment inside the same transaction
                                // as the service insert.
                                savePhoneNumberAssignmentImpl(groupaccountId, useraccountId, dbNumber, phone, con);
                            }

                            // This runs for each changed number before the commit at the end of
                            // the loop.
                            CallHandlingUtils.updateUserToNumberFunction(getEventService(), accountId);
                        }
                    }
                }
                con.commit();
            } catch (Exception e) {
                rollback(con, e);
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    public List<PhoneBeanLite> getAvailablePhonesForAccountId(int accountId) {

        StringBuilder where = new StringBuilder("SELECT t.id, t.telephone FROM telephone t");
        where.append(" WHERE t.id NOT IN(SELECT DISTINCT t2t.telephoneid FROM telephonenumber2telephone t2t WHERE useraccountid = ?)");
        where.append(" AND t.telephone NOT LIKE '%N870' AND t.telephone NOT LIKE '%N670'");
        where.append(" AND t.telephone NOT LIKE '%N610' AND t.telephone NOT LIKE '%M900'");
        where.append(" AND t.telephone NOT LIKE '%M400'");

        // The subquery placeholder is present whatever accountId is, so parameter 1 is always
        // bound. Only the extra id filter depends on a positive accountId.
        if (accountId > 0) {
            where.append(" AND id > 0");
        }
        // Settfays für Fax ausgenommen
        where.append(" AND t.description <> 'faxmodem' AND t.description <> 'FMC' AND t.description <> 'proxy-phone'");

        String sql = where.toString();

        List<PhoneBeanLite> l = new ArrayList<>();

        try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql);) {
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

        String sql = "SELECT id,tablename,filepath FROM configtype WHERE name=?";

        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql);) {
            stmt.setString(1, type.toUpperCase());
            try (ResultSet rs = stmt.executeQuery();) {
                // If several configtype rows share the name, the last row read wins. With no match
                // or an SQL error, the result carries type id 0 and empty strings. A null type
                // throws before any query runs.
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

        // UNION removes duplicates, so an account appears once even when the number is mapped to
        // several of its phones. The != 0 filters drop the unused account column of each mapping.
        String sql = "SELECT useraccountid AS accountid FROM telephonenumber2telephone WHERE telephonenumberid=? AND useraccountid!=0 " +
                "UNION " +
                "SELECT groupaccountid AS accountid FROM telephonenumber2telephone WHERE telephonenumberid=? AND groupaccountid!=0";

        List<Integer> accounts = new ArrayList<Integer>();

        // Negative ids return an empty list without querying. Zero is still queried.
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


    /**
     * Asserts only run with -ea. An unknown name throws the unchecked IllegalArgumentException,
     * which the public callers do not catch. With duplicate names the lowest id is used.
     */
    private int getConfigTypeIdByNameImpl(String configTypeName, Connection con) throws SQLException {

        assert configTypeName != null;
        assert con != null;

        String sql = "SELECT id FROM configtype WHERE name = ? ORDER BY id LIMIT 1";
        try (PreparedStatement s = con.prepareStatement(sql);) {
            s.setString(1, configTypeName);
            try (ResultSet r = s.executeQuery();) {
                if (r.next()) {
                    return r.getInt(1);
                } else {
                    throw new IllegalArgumentException(configTypeName + " is not a legal name of a config type.");
                }
            }
        } catch (SQLException e) {
            log.debug("getConfigTypeIdByNameImpl", e);
            throw e;
        }
    }

    /**
     * Returns null both when the key does not exist and when an SQL error occurs, so callers
     * cannot tell the two apart.
     */
    public String getConfigValue(ConfigType type, String key) {

        try (Connection con = getConnection();) {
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

        // If several rows share type and key, the lowest id is read.
        String sql = "SELECT value FROM configgeneral WHERE type=? AND key=? ORDER BY id LIMIT 1";

        try (PreparedStatement s = con.prepareStatement(sql);) {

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

    /**
     * SQL errors are logged at debug level only and swallowed, so the caller gets no signal that
     * the value was not stored.
     */
    public void setConfigValue(ConfigType type, String key, String value) {

        try (Connection con = getConnection()) {
            setConfigValueImpl(type, key, value, con);
        } catch (SQLException e) {
            log.debug("setConfigValue", e);
        }
    }

    /**
     * The UPDATE changes every row matching type and key. The INSERT only happens when none
     * matched, giving at most one new row per call.
     */
    private void setConfigValueImpl(ConfigType type, String key, String value, Connection con) throws SQLException {

        assert type != null;
        assert key != null;
        assert value != null;
        assert con != null;

        String sql = "UPDATE configgeneral SET value=? WHERE type=? AND key=?";
        String sql2 = "INSERT INTO configgeneral (value, type, key) VALUES (?,?,?)";

        try (PreparedStatement s = con.prepareStatement(sql);) {

            int typeId = getConfigTypeIdByNameImpl(type.name(), con);
            s.setString(1, value);
            s.setInt(2, typeId);
            s.setString(3, key);
            int updated = s.executeUpdate();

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

        try (Connection con = getConnection();
             PreparedStatement stmt = con.prepareStatement(sql);) {
            // The statement must hold exactly one placeholder when sipaccountId is given and none
            // when it is null. Otherwise execution fails and an empty result is returned.
            if (Objects.nonNull(sipaccountId)) {
                stmt.setInt(1, sipaccountId);
            }
            try (ResultSet rs = stmt.executeQuery();) {
                ResultSetMetaData rsmd = rs.getMetaData();
                // A column whose name cannot be read is logged and skipped, so the header list can
                // be shorter than the row maps.
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    try {
                        ret.addNewColumnName(rsmd.getColumnName(i));
                    } catch (SQLException sqle) {
                        log.error("getConfWriterData", sqle);
                    }
                }

                while (rs.next()) {
                    // Rows are keyed by column name. Columns sharing a name collapse into one
                    // entry, and getString by label returns the first column with that name.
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

    public ConfWriterData getConfWriterDataForSipAccount(String peerName) {

        ConfWriterData ret = new ConfWriterData();

        // SELECT * means the column names and their order follow the sipaccount table definition.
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

    /**
     * Only internal address-book contacts are checked; everything else is allowed. A blank or
     * non-numeric id is looked up as 0. Access is refused only when an owner greater than 0 exists
     * and differs from accountId. A missing ACL row or a lookup error yields -1 and therefore
     * allows.
     */
    public boolean checkOwnership(int accountId, String contactIdStr, boolean isInternalAddressbook) {
        if (isInternalAddressbook) {
            int contactId = 0;
            if (StringUtils.isNotBlank(contactIdStr) && StringUtils.isNumeric(contactIdStr)) {
                contactId = Integer.parseInt(contactIdStr);
            }

            long ownerAccountId = getAclIdForPersonId(contactId);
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
                // If several ACL rows exist for the person, the last one read is returned.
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

        // MIN_VALUE means there is no account row or the query failed. A NULL column reads as 0,
        // so callers see 0 for "no primary number".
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

    /**
     * Integer.MIN_VALUE for telephoneId or telephoneNumberId means "any" and drops that condition.
     * Both account ids are matched exactly, so the unused one must be passed as 0.
     */
    private boolean existsTelephonenumber2TelephoneMappingImpl(int groupaccountId, int useraccountId, int telephoneId, int telephoneNumberId, Connection con) throws SQLException {

        assert con != null;
        assert (groupaccountId > 0 || useraccountId > 0);
        assert telephoneNumberId >= 0 || telephoneNumberId == Integer.MIN_VALUE;
        assert telephoneId >= 0 || telephoneId == Integer.MIN_VALUE;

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

            // Parameters must be bound in the same order the clauses were appended. For example,
            // with telephoneId = MIN_VALUE and telephoneNumberId = 5 the query has three
            // placeholders, and 5 goes to index 3.
            if (telephoneId != Integer.MIN_VALUE) {
                stmt.setInt(parameterIndex++, telephoneId);
            }
            if (telephoneNumberId != Integer.MIN_VALUE) {
                stmt.setInt(parameterIndex, telephoneNumberId);
            }
            try (ResultSet rs = stmt.executeQuery();) {
                // The first row is enough to answer.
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
}
