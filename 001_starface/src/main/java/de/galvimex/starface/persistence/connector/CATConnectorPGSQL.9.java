package de.galvimex.starface.persistence.connector;
import de.starface.core.component.annotation.ComponentField;
import de.galvimex.starface.persistence.databean.config.line.CountryDefaultISDNBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.galvimex.starface.persistence.databean.core.PhoneNumberInfoBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class CATConnectorPGSQL extends DatabaseHandlerAbstract {

    /**
     * Supplies the system country code and the country default used for special-rate filtering.
     */
    @ComponentField
    WireSettingsHandler wireSettingsHandler;

    /**
     * dbId holds the value stored in telephonenumber.telephonenumbertypeid.
     */
    public enum TelephoneNumberType {
        INVALID(0), INTERNAL(1), EXTERNAL(2), RESERVED(3), NT(4), DISPLAY(5), FXO(6);

        private int dbId;

        TelephoneNumberType(int dbId) {
            this.dbId = dbId;
        }

        public int getDbId() {
            return this.dbId;
        }

        /**
         * Throws IllegalArgumentException for an id with no constant, rather than returning null.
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
     * Liefert den ersten eingetragenen Account an einem Telefon zurück.
     * @param sipPhoneId ID des Telefones
     * @return Pair: (Account ID, Zeitstempel in Unix-Timestamp)
     */
    public Pair<Integer, Long> getFirstRegisteredAccountOnPhone(int sipPhoneId) {
        // -1 in either slot means nothing was found. The same pair is returned on SQL error.
        int lastAccountIdOnPhone = -1;
        long lastLoginTime = -1L;

        // Oldest login first, so the first archive entry whose account still holds the phone as a
        // user (groupaccountid=0) wins.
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

                        // Only an account still mapped to this phone counts. Archive rows that
                        // fail this check are removed while iterating.
                        if (sqlResultTemp.next()) {

                            lastAccountIdOnPhone = sqlResult.getInt("accountid");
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

                    // Fallback when the archive yields nothing: any user mapping of the phone with
                    // a real number. The login time stays -1 because there is no history.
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

    /**
     * Uses the caller's connection and leaves it open. Errors are logged and rethrown so the
     * caller can handle its transaction.
     */
    private void addToPrimaryTelephoneArchive(int accountID, int telephoneID, Connection con)
            throws SQLException {
        // Telephone id 0 means no phone, so nothing is archived.
        if (telephoneID == 0) {
            return;
        }

        String sql = "SELECT COUNT(1) FROM primarytelephonearchive WHERE accountid = ? AND telephoneid = ?;";
        try {
            try (PreparedStatement stmt = con.prepareStatement(sql)) {

                stmt.setInt(1, accountID);
                stmt.setInt(2, telephoneID);
                try (ResultSet rs = stmt.executeQuery()) {

                    if (rs.next()) {
                        int rowCount = rs.getInt(1);
                        // Exactly one existing row gets its timestamp refreshed; any other count,
                        // including 0, inserts a new row.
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
        // LIKE treats % and _ in the user name as wildcards; the first matching row is returned.
        String sql = "SELECT plainpassword FROM ofuser where username like ?";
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
        // An empty string stands for no user found as well as for a query failure.
        return "";
    }

    public String getPrimaryExternPhoneNumberForAccount(int accountId) {
        return getPrimaryPhoneNumberForAccount(accountId, false);
    }

    public String getPrimaryInternPhoneNumberForAccount(int accountId) {
        return getPrimaryPhoneNumberForAccount(accountId, true);
    }

    /**
     * accountId below 1 returns null without a query. Null is also returned when the account or
     * its primary number is absent, or on SQL error.
     */
    private String getPrimaryPhoneNumberForAccount(int accountId, boolean isIntern) {
        if (accountId < 1) {
            if (log.isDebugEnabled()) {
                log.debug("Invalid accountId: " + accountId);
            }
            return null;
        }

        // The column name is concatenated into the SQL, so it must stay one of these two fixed
        // names.
        String column = "primaryinternalnumberid";
        if (!isIntern) {
            column = "primaryexternalnumberid";
        }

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
        // The first half covers numbers owned by a user account (type 1) or by no one, excluding
        // any number linked to a group. The second half covers group accounts (type 5), reporting
        // the group account as owner. PostgreSQL requires the alias on the derived table.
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
                        // A number linked to several services yields several rows; only the first
                        // is used, so the service name is whichever row comes first.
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
                            // getInt returns 0 for SQL NULL, so an unconfigured line gives lineID
                            // 0 and leaves the line name unset.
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
        // A null type turns this into an exclusion filter rather than dropping it, which keeps the
        // placeholder count independent of the type argument.
        String telephoneNumberTypeFilter = telephoneNumberType != null ?
                "AND tn.telephonenumbertypeid = ? " :
                "AND tn.telephonenumbertypeid != ? ";
        // -1 means no account filter. In both UNION halves it compares t2t.useraccountid.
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

                // Both UNION halves carry the type filter and then the account filter, so
                // placeholders are bound as type, account, type, account, or type, type when
                // userAccountId is -1. Changing either filter string means changing this binding
                // order too.
                int parameterIndex = 1;
                if (userAccountId != -1) {
                    if (Objects.nonNull(telephoneNumberType)) {
                        st.setInt(parameterIndex++, telephoneNumberType.dbId);
                        st.setInt(parameterIndex++, userAccountId);
                        st.setInt(parameterIndex++, telephoneNumberType.dbId);
                        st.setInt(parameterIndex, userAccountId);
                    } else {
                        // With no type given the filter reads "!= ?", so binding INVALID's dbId
                        // (0) selects every type except INVALID.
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
                        // A number with no service gives serviceId 0, the JDBC value for SQL NULL.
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
            return Collections.emptyList();
        }
    }

    /**
     * Null means no filter. true keeps rows whose serviceid IS NOT NULL (linked to a service),
     * false keeps rows where it IS NULL. The leading space matters because the text is appended
     * directly after the derived-table alias.
     */
    private static String createAssignedFilter(Boolean assigned) {
        if (assigned == null) {
            return "";
        } else {
            String maybeInverted = assigned ? "NOT " : "";
            return " WHERE serviceid IS " + maybeInverted + "NULL";
        }
    }

    public List<PhoneNumberBeanLite> applySpecialRateNumberFilter(List<PhoneNumberBeanLite> list) {
        return applySpecialRateNumberFilter(list, null);
    }

    /**
     * Keeps only non-null INTERNAL numbers that contain no special-rate match. Without a pattern
     * one is derived from the system country.
     */
    public List<PhoneNumberBeanLite> applySpecialRateNumberFilter(List<PhoneNumberBeanLite> list, Pattern pattern) {
        List<PhoneNumberBeanLite> filteredList = new LinkedList<>();
        if (pattern == null) {
            CountryDefaultISDNBean cdISDNBean =
                    this.wireSettingsHandler.getCountryDefaultISDNBeanForCountrycode(this.wireSettingsHandler.getCountryCode());
            // With no country default or no pattern, the input list itself is returned unfiltered,
            // including non-internal and null entries.
            if (cdISDNBean == null || cdISDNBean.getId() <= 0) {
                return list;
            }

            pattern = this.createSpecialRateNumberPatternByCountryDefaultISDNId(cdISDNBean.getId());
            if (pattern == null) {
                return list;
            }
        }

        for (PhoneNumberBeanLite phoneNumberBeanLite : list) {
            // find() matches anywhere in the number, not only as a prefix.
            if (phoneNumberBeanLite != null && phoneNumberBeanLite.getType() == TelephoneNumberType.INTERNAL
                    && !pattern.matcher(phoneNumberBeanLite.getPhoneNumber()).find()) {
                filteredList.add(phoneNumberBeanLite);
            }
        }
        return filteredList;
    }

    public Pattern createSpecialRateNumberPatternBySystemCountry() {
        return this.createSpecialRateNumberPatternByCountryCode(this.wireSettingsHandler.getCountryCode());
    }

    /**
     * Null for a blank country code or an unknown country default.
     */
    public Pattern createSpecialRateNumberPatternByCountryCode(String countryCode) {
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

    /**
     * Builds one alternation from the non-assignable special-rate numbers of a country default.
     * For rows "900", "0180", "19[0-9]+" the result is "(900)|(19[0-9]+)". Each entry is wrapped
     * in its own group so an alternation inside an entry stays contained.
     */
    public Pattern createSpecialRateNumberPatternByCountryDefaultISDNId(int cdISDNID) {
        // assignable is compared as the string 'false'.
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
                        // Entries beginning with 0 or matching any digit string are skipped, since
                        // they would match every number.
                        String value = StringUtils.trimToEmpty(result.getString("number"));
                        // skip empty entries, entries starting with 0 and catch-all patterns
                        if (value.isEmpty() || StringUtils.startsWith(value, "0") || StringUtils.equals(value,
                                "[0-9]*") || StringUtils.equals(value, "[0-9]+") || StringUtils.equals(value,
                                        "\\d+") || StringUtils.equals(value, "\\d*")) {
                            continue;
                        }
                        if (!firstDone) {
                            patternBuilder.append("(").append(value).append(")");
                            firstDone = true;
                        } else {
                            patternBuilder.append("|").append("(").append(value).append(")");
                        }

                    }

                    // No usable entries gives null, not an empty pattern that would match
                    // everything.
                    String pattern = patternBuilder.toString();
                    if (StringUtils.isEmpty(pattern)) {
                        return null;
                    } else {
                        return Pattern.compile(pattern);
                    }
                }
            }

        } catch (SQLException | PatternSyntaxException e) {
            // A stored entry that is not a valid regex discards the whole pattern, returning null
            // just as a query failure does.
            log.warn("createSpecialRateNumberPatternForCountryDefaultISDNId", e);
            return null;
        }
    }
}
