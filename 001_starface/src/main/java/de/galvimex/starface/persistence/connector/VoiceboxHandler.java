/*
 * Reads and writes voicebox data in a relational database over JDBC: the voicemailuser rows
 * themselves, their assignments to accounts (account2voicemailuser, expanded through
 * account2parent), announce files (account2voicemailannounce) and recorded voicemails with their
 * links to call records. Public methods mostly open their own connection and turn SQL errors into
 * log entries plus an empty, null, false or -1 result, while the package-private and private
 * helpers take the caller's connection and throw, so they can join one transaction. Mutating
 * methods switch autocommit off, commit at the end, hand any failure to the inherited rollback,
 * and publish voicebox events only after a successful commit. Besides the database, the class
 * creates and deletes voicebox directories and copies announce files through
 * voiceboxAnnounceService, and clears call forwards that point to a box through
 * callForwardMiddleware.
 */
package de.galvimex.starface.persistence.connector;

import callhandling.dataaccesslayer.events.VoicemailBoxChangedEvent;
import callhandling.dataaccesslayer.events.VoicemailBoxConfigsChangedEvent;
import callhandling.dataaccesslayer.events.VoicemailBoxConfigsRemovedEvent;
import callhandling.dataaccesslayer.events.VoicemailBoxRemovedEvent;

import de.starface.bo.voicemailbox.Voicemailbox;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.annotation.SubComponentField;
import de.starface.domainobjects.enums.ForwardTarget;
import de.starface.domainobjects.mutables.CallForwardBean;
import de.starface.middleware.callforward.CallForwardMiddleware;
import de.galvimex.starface.beans.NameBean;
import de.galvimex.starface.beans.PreparedStatementExpression;
import de.galvimex.starface.db.helpers.SystemUtils;
import de.galvimex.starface.helpers.VoiceBoxUtils;
import de.galvimex.starface.helpers.VoiceboxAnnounceService;
import de.galvimex.starface.persistence.connector.events.triggers.VoicemailBoxAssignmentsChangedEventTrigger;
import de.galvimex.starface.persistence.databean.config.voicebox.VoiceboxListItemBean;
import de.galvimex.starface.persistence.databean.config.voicebox.VoiceboxUserAbstractBean;
import de.galvimex.starface.persistence.databean.config.voicebox.VoiceboxUserGroupBean;
import de.galvimex.starface.persistence.databean.config.voicebox.VoiceboxUserPersonBean;
import de.galvimex.starface.persistence.databean.core.Account2VoicemailannounceBean;
import de.galvimex.starface.persistence.databean.phonemenu.VoicemailBean;
import de.galvimex.starface.persistence.databean.selectfilter.SelectFilter;
import de.galvimex.starface.persistence.databean.voicemail.Account2VoicemailuserBean;
import de.galvimex.starface.persistence.databean.voicemail.MailboxBean;
import de.galvimex.starface.persistence.databean.voicemail.VoiceMail;
import de.galvimex.starface.persistence.databean.voicemail.VoiceMailList;
import de.galvimex.starface.persistence.databean.voicemail.VoicemailUserList;
import de.galvimex.starface.persistence.databean.voicemail.VoicemailuserBean;
import de.galvimex.starface.persistence.helper.TimeRange;
import de.galvimex.starface.util.KeyValueEntry;

import java.io.File;
import java.io.IOException;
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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Uses getConnection, log, rollback and eventService from DatabaseHandlerAbstract; none of them is
 * declared in this class.
 */
public class VoiceboxHandler extends DatabaseHandlerAbstract {

    /**
     * Resolves a voicebox's directory from context and mailbox, copies announce files into it and
     * lists the announce files on disk.
     */
    @ComponentField
    VoiceboxAnnounceService voiceboxAnnounceService;

    @SubComponentField(0)
    VoicemailBoxAssignmentsChangedEventTrigger eventTrigger;

    /**
     * Loads and saves the call forwards of an account when a voicebox is detached from it.
     */
    @ComponentField
    CallForwardMiddleware callForwardMiddleware;

    /**
     * Immutable snapshot of a voicemailuser row's id, context and mailbox; deleteVoicebox reads it
     * before the row is removed so the directory path can still be built afterwards.
     */
    public static class VoiceBoxContext {

        private final int id;

        private final String context;
        private final String mailbox;

        public VoiceBoxContext(int id, String context, String mailbox) {
            this.id = id;
            this.context = context;
            this.mailbox = mailbox;
        }

        public int getId() {
            return id;
        }

        public String getContext() {
            return context;
        }

        public String getMailbox() {
            return mailbox;
        }

    }



    /**
     * Returns the password column of the voicemailuser row; a missing row and an SQL error both
     * give an empty string, so callers cannot tell them apart.
     */
    public String getVoicemailUserPin(String voicemailUserId){

        String sql = "SELECT password FROM voicemailuser WHERE id = ?";

        // The id is parsed before the try block that opens the connection, so a non-numeric
        // argument throws NumberFormatException to the caller instead of reaching the catch below.
        int vmuId = Integer.parseInt(voicemailUserId);

        try(Connection con = getConnection()){
            try(PreparedStatement ps = con.prepareStatement(sql)){
                ps.setInt(1, vmuId);
                try (ResultSet rs = ps.executeQuery()){
                    if (rs.next()){
                        return rs.getString(1);
                    }
                }
            }
        } catch (NumberFormatException | SQLException e) {
            log.error("getVoicemailUserMD5Pin: ", e);
        }
        return "";
    }

    /**
     * Maps a voicemailuser id to its mailbox number; returns null when no row matches or the query
     * fails.
     */
    public String getVoicemailboxAsteriskId(int voicemailUserId) {
        try(Connection con = getConnection()){
            try(PreparedStatement pstmt = con.prepareStatement("SELECT mailbox FROM voicemailuser WHERE id=?")){
                pstmt.setInt(1,voicemailUserId) ;
                try(ResultSet  result = pstmt.executeQuery()) {
                    if (result.next()) {
                        return result.getString(1);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("",e);
        }

        return null;
    }

    /**
     * True only when the voicemail's mailbox is assigned to the account itself or to one of its
     * parent accounts; for example, account 7 with parent 3 may edit voicemail 40 if 40 lies in a
     * mailbox assigned to 3.
     */
    public boolean voicemailEditPermission(long accountid, long voicemailid) {

        // The inner "union select ?" adds the account's own id to its parent ids, which is why the
        // account id is bound twice before the voicemail id.
        String sql = "	select id from cdrvoicemail where mailbox in " +
                "(SELECT mailbox FROM voicemailuser vmu JOIN account2voicemailuser a2v " +
                " ON vmu.id = a2v.voicemailuserid WHERE a2v.accountid in " +
                " (select parentid from account2parent where accountid = ? union select ?) " +
                ") " +
                "and id = ?";

        if (log.isDebugEnabled()) {
            log.debug("Kontrolle: " + sql);
        }

        boolean editPermission = false;

        try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql);) {

            pstmt.setLong(1, accountid);
            pstmt.setLong(2, accountid);
            pstmt.setLong(3, voicemailid);

            try (ResultSet result = pstmt.executeQuery()) {

                if (result.next()) {
                    editPermission = true;
                }
            }
        } catch (SQLException e) {
            log.error("voicemailEditPermission", e);
        }

        return editPermission;
    }

    /**
     * Opens a connection only to run the helper below; an SQL error while connecting yields an
     * empty set.
     */
    public Collection<Integer> getAccountIds4VoicemailUserIdWithGroupRelationsUnresolved(int voicemailUserId) {
        try (Connection con = getConnection()) {
            return getAccountIds4VoicemailUserIdWithGroupRelationsUnresolvedImpl(voicemailUserId, con);
        } catch (SQLException e) {
            log.error("getAccountIds4VoicemailUserIdWithGroupRelationsUnresolved: ", e);
        }
        return new HashSet<>();
    }

    /**
     * Returns only the accounts listed directly in account2voicemailuser for the box, with no
     * parent expansion; an SQL error is logged and an empty set returned instead of thrown, so a
     * calling transaction carries on with no accounts.
     */
    private Collection<Integer> getAccountIds4VoicemailUserIdWithGroupRelationsUnresolvedImpl(int voicemailUserId, Connection con) {
        final String sql = "SELECT accountid FROM account2voicemailuser WHERE voicemailuserid = ?";
        Set<Integer> accountIds = new HashSet<>();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, voicemailUserId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    accountIds.add(rs.getInt(1));
                }
            }
            return accountIds;
        } catch (SQLException e) {
            log.error("getAccountIds4VoicemailUserIdWithGroupRelationsUnresolved: ", e);
        }
        return new HashSet<>();
    }

    /**
     * Returns the directly assigned accounts plus every account whose parent holds the box; e.g.
     * box 10 assigned to group account 3 with child accounts 7 and 8 yields {3, 7, 8}, and
     * duplicates collapse in both the UNION and the Set.
     */
    public Collection<Integer> getAccountIds4VoicemailUserIdWithGroupRelationsResolved(int voicemailUserId) {

        final String sql = "SELECT a2v.accountid FROM account2voicemailuser a2v "
                + "WHERE a2v.voicemailuserid = ? "
                + "UNION "
                + "SELECT a2p.accountid FROM account2parent a2p "
                + "JOIN account2voicemailuser a2v ON a2p.parentid = a2v.accountid "
                + "WHERE a2v.voicemailuserid = ?";

        Set<Integer> accountIds = new HashSet<>();
        try (Connection con = getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setInt(1, voicemailUserId);
                ps.setInt(2, voicemailUserId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        accountIds.add(rs.getInt(1));
                    }
                }
            }
            return accountIds;
        } catch (SQLException e) {
            log.error("getAccountIds4VoicemailUserIdWithGroupRelationsResolved: ", e);
        }
        return new HashSet<>();
    }

    /**
     * Returns the stored file path of a voicemail; when several rows come back the last one wins,
     * and a missing row or SQL error gives an empty string.
     */
    public String getVoicemailFilePathForId(long voicemailid) {

        String sql = "	select file from cdrvoicemail where id= ?";
        String filepath = "";

        try (Connection con = getConnection(); PreparedStatement pstmt = con.prepareStatement(sql);) {

            pstmt.setLong(1, voicemailid);

            try (ResultSet result = pstmt.executeQuery()) {
                while (result.next()) {

                    filepath = result.getString("file");
                }
            }
        } catch (SQLException e) {
            log.error("getVoicemailFiePathForId", e);
        }

        return filepath;
    }

    /**
     * Finds the voicemailuser whose mailbox number equals the voicemail's mailbox; -1 means no
     * match or an error, and if several rows share that mailbox the last one read is returned.
     */
    public int getVoicemailUserIdforVoicemailId(long voicemailid) {

        String sql = "select id from voicemailuser where mailbox = (select mailbox from cdrvoicemail where id=?)";
        int voicemailUserId  = -1;

        try(Connection con = getConnection()) {

            try(PreparedStatement stmt = con.prepareStatement(sql)){
                stmt.setLong(1, voicemailid);

                try(ResultSet rs = stmt.executeQuery()){
                    while (rs.next()) {
                        voicemailUserId = rs.getInt("id");
                    }
                }
            }
        } catch (SQLException e) {
            log.error("getVoicemailUserIdforVoicemailId", e);
        }

        return voicemailUserId;
    }

    /**
     * Like the method above but starting from the mailbox number; only the first matching row is
     * used and -1 means not found.
     */
    public int getVoicemailUserIdforVoicemailboxAsteriskId(String mailbox) {

        String sql = "select id from voicemailuser where mailbox = ?";
        int voicemailUserId  = -1;

        try(Connection con = getConnection()) {

            try(PreparedStatement stmt = con.prepareStatement(sql)){
                 stmt.setString(1, mailbox);

                try(ResultSet rs = stmt.executeQuery()){
                    if (rs.next()) {
                        voicemailUserId = rs.getInt("id");
                    }
                }
            }
        } catch (SQLException e) {
            log.error("getVoicemailUserIdforVoicemailboxAsteriskId", e);
        }
        return voicemailUserId;
    }

    /**
     * Existence check by voicemail id; SQL errors are logged and reported as not existing.
     */
    public boolean existsVoicemail(long voicemailid) {

        String sql = "select 1 from cdrvoicemail where id = ?";
        boolean exists = false;

        try(Connection con = getConnection()) {

            try(PreparedStatement stmt = con.prepareStatement("select 1 from cdrvoicemail where id = ?")){

                stmt.setLong(1, voicemailid);
                try(ResultSet result = stmt.executeQuery()){

                    if (result.next()) {
                        exists = true;
                    }
                }
            }
        } catch (SQLException e) {
            log.error("existsVoicemail", e);
        }

        return exists;
    }

    /**
     * Removes a voicemail and keeps the hasvoicemail flags consistent; each step below uses its
     * own connection, so a failure in one step is logged and the later steps still run.
     */
    public boolean deleteVoicemail(long voicemailId) {

        // we need all cdrdataIds to update their cdrdata.hasvoicemail correct
        List<Long> cdrdataIds = getAllCdrdataIdsMappedToVoicemailId(voicemailId);
        // The summary ids must also be read before the link rows are deleted, because
        // updateCdrSummaryOnVoicemailEntry recomputes flags only for the ids passed in.
        List<Long> cdrsummaryIds = getAllCdrsummaryIdsMappedToVoicemailId(voicemailId);

        String sql = "DELETE FROM cdrvoicemail WHERE id= ?";
        int success = -1;

        try(Connection con = getConnection()) {
            try(PreparedStatement stmt = con.prepareStatement(sql)){
                stmt.setLong(1, voicemailId);
                success = stmt.executeUpdate();
            }
        } catch (SQLException e) {
            log.error("deleteVoicemail", e);
        }

        // Link rows go after the voicemail row, and the flag recomputation that follows must come
        // after this so its COUNT no longer sees the deleted links.
        deleteCdrToVoicemailConnection(voicemailId);
        updateCdrDataOnVoicemailEntry(cdrdataIds);
        updateCdrSummaryOnVoicemailEntry(cdrsummaryIds);

        // True only when exactly one cdrvoicemail row was deleted; the link cleanup runs even when
        // the row was already gone.
        return success == 1;
    }

    /**
     * Deletion of entry in table "cdrtovoicemail" and "cdrsummarytovoicemail"
     */
    private void deleteCdrToVoicemailConnection(long id) {

        final String sql1 = "DELETE from cdrtovoicemail where idcdrvoicemail = ?";
        final String sql2 = "DELETE from cdrsummarytovoicemail where idcdrvoicemail = ?";

        try(Connection con = getConnection()) {

            try(PreparedStatement pstmt1 = con.prepareStatement(sql1);
                PreparedStatement pstmt2 = con.prepareStatement(sql2)){

                pstmt1.setLong(1, id);
                pstmt2.setLong(1, id);

                try {
                    // Both link deletes run in one transaction, so an error in either rolls back
                    // both.
                    con.setAutoCommit(false);
                    pstmt1.execute();
                    pstmt2.execute();
                    con.commit();

                } catch (Exception e) {
                    rollback(con, e);
                }
            }

        } catch (SQLException e) {
            log.error(e);
        }
    }

    /**
     * update correct value of hasvoicemail field
     */
    private void updateCdrDataOnVoicemailEntry(List<Long> cdrdataIds) {

        try(Connection con = getConnection()) {

            // 1: cdrId -> 2: updatedCdrId
            final String sql = "UPDATE cdrdata SET hasvoicemail=((select COUNT(*) from cdrtovoicemail where idcdr=?)>0) WHERE id=?";

            try {
                con.setAutoCommit(false);
                try(PreparedStatement pstmt = con.prepareStatement(sql)){

                    // An empty id list executes nothing and just commits an empty transaction.
                    for (Long cdrDataId : cdrdataIds) {
                        pstmt.setLong(1, cdrDataId);
                        pstmt.setLong(2, cdrDataId);
                        pstmt.execute();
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
     * update correct value of hasvoicemail field
     */
    private void updateCdrSummaryOnVoicemailEntry(List<Long> cdrdataIds) {

        try(Connection con = getConnection()) {

            // 1: cdrsummaryId -> 2: updatedCdrsummaryId
            final String sql = "UPDATE cdrsummary SET hasvoicemail=((select COUNT(*) from cdrsummarytovoicemail where idcdr=?)>0) WHERE id=?";
            // Autocommit is switched off before the inner try, so an error from this call reaches
            // only the outer catch and is logged without a rollback.
            con.setAutoCommit(false);

            try {
                try(PreparedStatement pstmt = con.prepareStatement(sql)){

                    for (Long cdrDataId : cdrdataIds) {
                        pstmt.setLong(1, cdrDataId);
                        pstmt.setLong(2, cdrDataId);
                        pstmt.execute();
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
     * Collects the call-record ids linked to a voicemail; on any exception the ids read so far,
     * possibly none, are returned, so fewer flags are recomputed afterwards.
     */
    private List<Long> getAllCdrdataIdsMappedToVoicemailId(long voicemailId) {
        List<Long> cdrdataIds = new ArrayList<>();

        String sql = "select idcdr from cdrtovoicemail where idcdrvoicemail=?";

        try(Connection con = getConnection();
            PreparedStatement pstmt = con.prepareStatement(sql)) {

            pstmt.setLong(1, voicemailId);
            pstmt.execute();

            try(ResultSet resultSet = pstmt.getResultSet()) {
                while (resultSet.next()){
                    cdrdataIds.add(resultSet.getLong(1));
                }
            }
        } catch (Exception e) {
            log.error("getAllCdrdataIdsMappedToVoicemailId", e);
        }

        return cdrdataIds;
    }

    /**
     * Counterpart for the summary link table; same partial-result behaviour on errors.
     */
    private List<Long> getAllCdrsummaryIdsMappedToVoicemailId(long voicemailId) {
        List<Long> cdrdataIds = new ArrayList<>();

        String sql = "select idcdr from cdrsummarytovoicemail where idcdrvoicemail=?";

        try(Connection con = getConnection();
            PreparedStatement pstmt = con.prepareStatement(sql)) {

            pstmt.setLong(1, voicemailId);
            pstmt.execute();

            try(ResultSet resultSet = pstmt.getResultSet()) {
                while (resultSet.next()){
                    cdrdataIds.add(resultSet.getLong(1));
                }
            }
        } catch (Exception e) {
            log.error("getAllCdrsummaryIdsMappedToVoicemailId", e);
        }

        return cdrdataIds;
    }



    /**
     * Rewrites the file path of every voicemail whose path ends with oldFilePath, since the LIKE
     * pattern is "%" followed by that value; any % or _ inside oldFilePath also acts as a
     * wildcard.
     */
    public boolean changeVoicemailFilepath(String oldFilePath, String newFilepath) {

        String sql = "UPDATE cdrvoicemail SET file = ? WHERE file LIKE ?";
        int success = -1;

        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql);) {

            stmt.setString(1, newFilepath);
            stmt.setString(2, "%" + oldFilePath);

            success = stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("changeVoicemailFilepath", e);
        }
        // Reports success only when exactly one row changed; if the suffix matched three rows, all
        // three are rewritten but false is returned.
        return (success == 1);
    }

    /**
     * Inserts a voicemailuser row inside the caller's transaction and returns its generated id,
     * also writing it into the bean; the caller commits or rolls back.
     */
    private int createVoicemailUserImpl(VoicemailuserBean vmub, Connection con) throws SQLException {
        if (con.getAutoCommit()) {
            throw new SQLException("Connection in autocommit mode.");
        }
        String sql = "INSERT INTO voicemailuser (context, mailbox, \"password\", email, pager, options, stamp, mailboxname) VALUES (?,?,?,?,?,?,?,?)";
        try (PreparedStatement pst = con.prepareCall(sql);
             Statement stmt = con.createStatement()) {
            pst.setString(1, vmub.getContext());
            pst.setString(2, vmub.getMailbox());
            pst.setString(3, vmub.getPassword());
            pst.setString(4, vmub.getEmail());
            pst.setString(5, vmub.getPager());
            pst.setString(6, vmub.getOptions());
            pst.setTimestamp(7, vmub.getStamp());
            pst.setString(8, vmub.getMailboxname());
            if (log.isDebugEnabled()) {
                log.debug("saveVoicemailUserBeanImpl: " + sql);
            }
            pst.executeUpdate();
            // currval is per session in PostgreSQL, so it returns the id this connection's insert
            // just drew even when other sessions insert concurrently; it must run after the
            // insert, because currval fails in a session that has not yet used the sequence.
            sql = "SELECT currval(\'voicemailuser_id_seq\'::text)";
            if (log.isDebugEnabled()) {
                log.debug("saveVoicemailUserBeanImpl: " + sql);
            }
            try (ResultSet rs = stmt.executeQuery(sql)) {
                rs.next();
                int voicemailUserId = rs.getInt("currval");
                vmub.setVoicemailuserId(voicemailUserId);
                return voicemailUserId;
            }
        } catch (SQLException e) {
            log.error("saveVoicemailUserBeanImpl:", e);
            throw e;
        }
    }

    /**
     * Connection-owning wrapper; any exception, or an unknown id, yields null.
     */
    public VoiceBoxContext getVoiceBoxContextById(int voiceMailUserId) {
        try (Connection con = getConnection()) {
            return getVoiceBoxContext(voiceMailUserId, con);
        } catch (Exception e) {
            log.error("getVoiceBoxContextById: ", e);
        }
        return null;
    }

    /**
     * The asserts only run with assertions enabled; otherwise a non-positive id simply finds no
     * row and null is returned, while SQL errors are rethrown so the caller's transaction can roll
     * back.
     */
    VoiceBoxContext getVoiceBoxContext(int voiceMailUserId, Connection con) throws SQLException {
        assert voiceMailUserId > 0;
        assert con != null;

        String sql = "SELECT v.context, v.mailbox FROM voicemailuser v WHERE v.id=?";
        try (PreparedStatement pst = con.prepareStatement(sql)) {
            pst.setInt(1, voiceMailUserId);
            try (ResultSet rs = pst.executeQuery()) {
                if (rs.next()) {
                    return new VoiceBoxContext(voiceMailUserId, rs.getString("context"), rs.getString("mailbox"));
                }
            }
        } catch (SQLException e) {
            log.error("getVoiceBoxContext:", e);
            throw e;
        }
        return null;
    }

    /**
     * Creates a box and assigns it to one account within a single caller-owned transaction; the
     * order matters because createVoicemailUserImpl fills in the bean's id that the assignment
     * insert reads.
     */
    void createVoiceMailUserAssignmentImpl(int accountId, VoicemailuserBean vmub, Connection con) throws SQLException {
        assert accountId > 0;
        assert con != null;

        if (con.getAutoCommit()) {
            throw new SQLException("Connection is in autocommit mode.");
        }

        try {
            createVoicemailUserImpl(vmub, con);
            // The assignment gets an empty per-account mailbox name, so readers fall back to the
            // box's own mailboxname.
            createAccount2VoicemailUserImpl(accountId, vmub.getVoicemailuserId(), "", con);

        } catch (SQLException e) {
            log.error("saveVoiceMailUserAssignmentImpl", e);
            throw e;
        }
    }

    /**
     * Inserts one account-to-box link with the given per-account name; errors are logged and
     * rethrown to the calling transaction.
     */
    private void createAccount2VoicemailUserImpl(int accountId, int voicemailUserId, String boxname, Connection con) throws SQLException {
        String sql = "INSERT INTO account2voicemailuser (accountid, voicemailuserid, mailboxname) VALUES (?,?,?)";
        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, accountId);
            stmt.setInt(2, voicemailUserId);
            stmt.setString(3, boxname);
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("saveAccount2VoicemailUserImpl", e);
            throw e;
        }
    }


    /**
     * Returns the boxes for which the given account is the only direct assignee; e.g. if account 5
     * holds boxes 10 and 11 and box 10 is also assigned to account 6, box 10 counts 2 and is
     * dropped, box 11 counts 1 and is returned.
     */
    public List<Integer> getVoicemailboxIdsThatHaveOneAccountAssigned(int accountId, Connection con) throws SQLException {

        List<Integer> voiceboxIds = new ArrayList<>();

        final String selectQuery = "SELECT numberOfVoicemaiboxAssignees.id "
                + "FROM (   SELECT count(a1.accountid) AS amount, a1.voicemailuserid AS id "
                + "         FROM account2voicemailuser a1 "
                + "         WHERE a1.voicemailuserid IN ( "
                + "             SELECT a2.voicemailuserid "
                + "             FROM account2voicemailuser a2 "
                + "             WHERE a2.accountid = ?) "
                + "         GROUP BY a1.voicemailuserid) numberOfVoicemaiboxAssignees "
                + "WHERE numberOfVoicemaiboxAssignees.amount = 1;";

        // Unlike most public methods this one uses the caller's connection and lets SQL errors
        // propagate.
        try (PreparedStatement pstmt = con.prepareStatement(selectQuery)) {

            pstmt.setInt(1, accountId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    voiceboxIds.add(rs.getInt(1));
                }
            }
        }
        return voiceboxIds;
    }






    /**
     * Builds the list of boxes an account can use in two passes, first its own assignments and
     * then those of its parent accounts, sharing one connection for both passes and for the
     * announce lookups.
     */
    public VoicemailUserList getVoicemailBoxesForAccountIdWithGroup(int theAccountid) {

        String sql = "SELECT vmu.id,context,vmu.mailbox,vmu.password,a.comment,vmu.email,vmu.pager,vmu.options, stamp,"
                + "a2v.mailboxname as mbn1,vmu.mailboxname as mbn2, unavailannounceid, busyannounceid, "
                + "a2v.id AS account2voicemailboxId, a2va1.filename AS unavailfilename, a2va2.filename AS busyfilename, a2v.sendmail "
                + "FROM voicemailuser vmu "
                + "JOIN account2voicemailuser a2v ON vmu.id = a2v.voicemailuserid "
                + "LEFT JOIN account2voicemailannounce a2va1 ON vmu.unavailannounceid=a2va1.id "
                + "LEFT JOIN account2voicemailannounce a2va2 ON vmu.busyannounceid=a2va2.id "
                + "LEFT JOIN account a ON a.id = a2v.accountid WHERE a2v.accountid = ? "
                + "ORDER BY mailbox";

        VoicemailUserList list = new VoicemailUserList();
        try (Connection con = getConnection()) {

            // Holds the voicemailuser ids already added, so a box that is reachable both directly
            // and through a parent appears once, with the data from the first pass.
            HashSet<Integer> ids = new HashSet<Integer>();

            //Member aus eigenen Account
            {
                try (PreparedStatement ps = con.prepareStatement(sql)) {
                    ps.setInt(1, theAccountid);
                    ResultSet result = ps.executeQuery();
                    while (result.next()) {

                        Account2VoicemailuserBean vmUser = new Account2VoicemailuserBean();

                        vmUser.setAccount2voicemailboxId(result.getInt("account2voicemailboxId"));
                        vmUser.setAccountId(theAccountid);
                        vmUser.setVoicemailuserId(result.getInt("id"));
                        // add returns false for an id already seen; the check sits before the
                        // remaining columns and the announce query, so a duplicate costs no
                        // further work.
                        if(!ids.add(vmUser.getVoicemailuserId())) {
                            continue;
                        }
                        vmUser.setContext(result.getString("context"));
                        vmUser.setMailbox(result.getString("mailbox"));
                        vmUser.setPassword(result.getString("password"));
                        // In this pass the full name comes from the comment of the queried account
                        // itself.
                        vmUser.setFullname(result.getString("comment"));
                        vmUser.setEmail(result.getString("email"));
                        vmUser.setPager(result.getString("pager"));
                        vmUser.setOptions(result.getString("options"));
                        vmUser.setStamp(result.getTimestamp("stamp"));
                        vmUser.setMailboxname(result.getString("mbn2"));
                        vmUser.setCustomName(result.getString("mbn1"));
                        vmUser.setUnavaiableAnnounceId(result.getInt("unavailannounceid"));
                        vmUser.setBusyAnnounceId(result.getInt("busyannounceid"));
                        vmUser.setSendMail(result.getBoolean("sendmail"));
                        // Each entry is given the announces of the accounts assigned to the box
                        // plus the shared account-0 announces, queried on the same connection.
                        vmUser.getPossibleAnnounces().addAll(getVoiceboxAnnouncesForVoicebox(vmUser.getId(), con));
                        list.addUserBean(vmUser);
                    }
                }
            }

            //Member der Eltern
            {
                // The parent pass joins account2parent to find boxes assigned to the account's
                // parents; the full name is the parent account's comment, aliased as fullname.
                sql = "SELECT vmu.id,context,vmu.mailbox,vmu.password,vmu.email,vmu.pager,vmu.options, stamp,"
                        + "a2v.mailboxname as mbn1, a.comment as fullname,vmu.mailboxname as mbn2, unavailannounceid, busyannounceid, "
                        + "a2v.id AS account2voicemailboxId, a2va1.filename AS unavailfilename, a2va2.filename AS busyfilename, a2v.sendmail "
                        + "FROM account2parent a2p "
                        + "JOIN account2voicemailuser a2v ON a2p.parentid = a2v.accountid "
                        + "JOIN voicemailuser vmu ON vmu.id = a2v.voicemailuserid "
                        + "LEFT JOIN account a ON a.id = a2v.accountid "
                        + "LEFT JOIN account2voicemailannounce a2va1 ON vmu.unavailannounceid =a2va1.id "
                        + "LEFT JOIN account2voicemailannounce a2va2 ON vmu.busyannounceid = a2va2.id "
                        + "WHERE a2p.accountid = ? "
                        + "ORDER BY mailbox";

                try (PreparedStatement ps = con.prepareStatement(sql)) {

                    ps.setInt(1, theAccountid);
                    try (ResultSet result = ps.executeQuery()) {
                        while (result.next()) {

                            Account2VoicemailuserBean vmUser = new Account2VoicemailuserBean();

                            vmUser.setAccount2voicemailboxId(result.getInt("account2voicemailboxId"));
                            // The entry carries the queried account id even though the assignment
                            // row belongs to the parent account.
                            vmUser.setAccountId(theAccountid);
                            vmUser.setVoicemailuserId(result.getInt("id"));
                            if(!ids.add(vmUser.getVoicemailuserId())) {
                                continue;
                            }
                            vmUser.setContext(result.getString("context"));
                            vmUser.setMailbox(result.getString("mailbox"));
                            vmUser.setPassword(result.getString("password"));
                            vmUser.setFullname(result.getString("fullname"));
                            vmUser.setEmail(result.getString("email"));
                            vmUser.setPager(result.getString("pager"));
                            vmUser.setOptions(result.getString("options"));
                            vmUser.setStamp(result.getTimestamp("stamp"));
                            vmUser.setMailboxname(result.getString("mbn2"));
                            vmUser.setCustomName(result.getString("mbn1"));
                            vmUser.setUnavaiableAnnounceId(result.getInt("unavailannounceid"));
                            vmUser.setBusyAnnounceId(result.getInt("busyannounceid"));
                            vmUser.setSendMail(result.getBoolean("sendmail"));
                            vmUser.getPossibleAnnounces().addAll(getVoiceboxAnnouncesForVoicebox(vmUser.getId(), con));
                            list.addUserBean(vmUser);
                        }
                    }
                }
            }

        } catch (SQLException e) {
            log.error("getVoicemailBoxesForAccountIdWithGroup", e);
        }

        return list;
    }

    /**
     * Direct assignments only, with no parent pass and no duplicate check, but it also reads
     * onlyannounce and recordvmlength, which the group-aware variant above leaves unset.
     */
    public VoicemailUserList getVoicemailBoxesForAccountId(int theAccountid) {

        String sql = "SELECT vmu.id,context,vmu.mailbox,vmu.password,a.comment,vmu.email,vmu.pager,vmu.options,vmu.onlyannounce,vmu.recordvmlength, stamp,"
                + "a2v.mailboxname as mbn1,vmu.mailboxname as mbn2, unavailannounceid, busyannounceid, "
                + "a2v.id AS account2voicemailboxId, a2va1.filename AS unavailfilename, a2va2.filename AS busyfilename, a2v.sendmail "
                + "FROM voicemailuser vmu "
                + "JOIN account2voicemailuser a2v ON vmu.id = a2v.voicemailuserid "
                + "LEFT JOIN account2voicemailannounce a2va1 ON vmu.unavailannounceid=a2va1.id "
                + "LEFT JOIN account2voicemailannounce a2va2 ON vmu.busyannounceid=a2va2.id "
                + "LEFT JOIN account a ON a.id = a2v.accountid WHERE a2v.accountid = ? "
                + "ORDER BY mailbox";

        VoicemailUserList list = new VoicemailUserList();
        try (Connection con = getConnection();
                PreparedStatement ps = con.prepareStatement(sql)) {

            ps.setInt(1, theAccountid);
            try (ResultSet result = ps.executeQuery()) {
                while (result.next()) {

                    Account2VoicemailuserBean vmUser = new Account2VoicemailuserBean();

                    vmUser.setAccount2voicemailboxId(result.getInt("account2voicemailboxId"));
                    vmUser.setAccountId(theAccountid);
                    vmUser.setVoicemailuserId(result.getInt("id"));
                    vmUser.setContext(result.getString("context"));
                    vmUser.setMailbox(result.getString("mailbox"));
                    vmUser.setPassword(result.getString("password"));
                    vmUser.setFullname(result.getString("comment"));
                    vmUser.setEmail(result.getString("email"));
                    vmUser.setPager(result.getString("pager"));
                    vmUser.setOptions(result.getString("options"));
                    vmUser.setStamp(result.getTimestamp("stamp"));
                    vmUser.setMailboxname(result.getString("mbn2"));
                    vmUser.setCustomName(result.getString("mbn1"));
                    vmUser.setUnavaiableAnnounceId(result.getInt("unavailannounceid"));
                    vmUser.setBusyAnnounceId(result.getInt("busyannounceid"));
                    vmUser.setSendMail(result.getBoolean("sendmail"));
                    vmUser.setOnlyAnnounce(result.getBoolean("onlyannounce"));
                    vmUser.setRecordvmlength(result.getInt("recordvmlength"));
                    vmUser.getPossibleAnnounces().addAll(getVoiceboxAnnouncesForVoicebox(vmUser.getId(), con));
                    list.addUserBean(vmUser);
                }
            }
        } catch (SQLException e) {
            log.error("getVoicemailBoxesForAccountId", e);
        }

        return list;
    }

    /**
     * Pages through the voicemails an account may see, via its own or its parents' boxes, and also
     * fills in the total hit count; the same positional parameters are bound to a count query and
     * a page query built from one SQL string.
     */
    public VoiceMailList getVoicemailListForSelectfilter(SelectFilter selectFilter, int limit, int offset, TimeRange timeRange) {

        // Limit is capped at 3000; a limit of 0 or below adds no LIMIT clause at all, so every row
        // is returned.
        if (limit > 3000) {
            limit = 3000;
        }

        // The order field "clid" is mapped to sorting by callername.
        boolean orderByCallerName = StringUtils.equals(selectFilter.getOrderField(), "clid");

        // The CTE narrows voicemails to the account's boxes; DISTINCT ON(id) then keeps one row
        // per voicemail even when it links to several call summaries, and groupaccountid becomes
        // NULL when the called account is the filtering account itself.
        String sql = "SELECT * FROM \n"
            + "(\n"
            + "    WITH voicemail_temp AS\n"
            + "    (\n"
            + "        SELECT DISTINCT cv.id AS id, cv.exten, cv.voicemailend, cv.file, cv.duration, vu.id AS mailboxid, vu.mailboxname AS mailboxname,a2v.mailboxname AS customname\n"
            + "        FROM cdrvoicemail cv \n"
            + "        JOIN voicemailuser vu ON cv.mailbox=vu.mailbox \n"
            + "        JOIN account2voicemailuser a2v ON a2v.voicemailuserid=vu.id \n"
            + "        WHERE (a2v.accountid = ? OR a2v.accountid IN (SELECT parentId FROM account2parent WHERE accountid = ?))\n"
            + "        AND  voicemailend >= 0 \n"
            + "        AND vu.id > 0 \n"
            + (StringUtils.isNotBlank(selectFilter.getFilterSql()) ? "        AND " + selectFilter.getFilterSql() + "\n" : "")
            + "    )\n"
            + "    SELECT DISTINCT ON(id) cv.id AS id, cv.exten, cv.voicemailend, cv.file, cv.duration, cv.mailboxid, cv.mailboxname AS mailboxname, cv.customname, CASE c.calledaccountid WHEN " + selectFilter.getAccountId() + " THEN null::int ELSE c.calledaccountid END as groupaccountid, c.id AS cdrid, c.cdraccountid as cdraccountid, c.calleraccountid, c.callername, c.callernumber, c.calledname \n"
            + "    FROM voicemail_temp cv \n"
            + "    JOIN cdrsummarytovoicemail c2v ON cv.id=c2v.idcdrvoicemail \n"
            + "    JOIN cdrsummary c ON c.id=c2v.idcdr) AS t2 \n\n"
            + "WHERE true ";

        // The two time-range markers added here are bound right after the two account ids,
        // matching the index counting below.
        if (timeRange != null) {
            sql = sql + "AND  voicemailend >= ? AND voicemailend <= ? ";
        }

        // A positive filter key restricts the result to that one box id; otherwise any positive
        // box id is accepted.
        if (selectFilter.getFilterKey() > 0) {
            sql += "AND mailboxid = ? ";
        } else {
            sql += "AND mailboxid > 0 ";
        }

        // The filter fragment is spliced in as text, so it must not contain ? markers; any marker
        // would shift the positional indexes counted below.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(selectFilter.getFilterSql())) {
            sql += "AND " + selectFilter.getFilterSql() + " ";
        }

        // Known sort keys map to fixed columns; "calltime", "origdate" and "origtime" all sort by
        // voicemailend, and any other value is lower-cased after stripping, e.g. "calledname;x"
        // becomes "callednamex".
        if (selectFilter.getOrderField() != null) {
            if (orderByCallerName) {
                sql += "ORDER BY callername ";
            } else if (org.apache.commons.lang3.StringUtils.equalsAnyIgnoreCase(selectFilter.getOrderField(), "calltime", "origdate", "origtime")) {
                sql += "ORDER BY voicemailend ";
            } else if (org.apache.commons.lang3.StringUtils.equals(selectFilter.getOrderField(), "duration")) {
                sql += "ORDER BY duration ";
            } else if (org.apache.commons.lang3.StringUtils.equals(selectFilter.getOrderField(), "callerid")) {
                sql += "ORDER BY callernumber ";
            } else if (org.apache.commons.lang3.StringUtils.equals(selectFilter.getOrderField(), "group")) {
                sql += "ORDER BY calledname ";
            } else {
                // only column name characters are allowed in the order field
                sql += "ORDER BY lower(" + selectFilter.getOrderField().replaceAll("[^\\w.]", "") + ") ";
            }
            // orderAsc -1 leaves the database's default direction, 0 sorts descending and any
            // other value ascending.
            if (selectFilter.getOrderAsc() != -1) {
                if (selectFilter.getOrderAsc() == 0) {
                    sql += "DESC ";
                } else {
                    sql += "ASC ";
                }
            }
        }

        // The count wraps the sorted query before LIMIT and OFFSET are appended, so it reports the
        // full number of hits, not the page size.
        String countSql = "SELECT count(id) FROM (" + sql + ") AS t";

        // LIMIT and OFFSET are appended only for positive values, so offset 0 adds no clause and
        // no parameter.
        if (limit > 0) {
            sql += " LIMIT ?";
        }
        if (offset > 0) {
            sql += " OFFSET ?";
        }

        if (log.isDebugEnabled()) {
            log.debug("kontrolle: " + sql);
        }
        VoiceMailList vl = new VoiceMailList();

        try (Connection con = getConnection()) {

            try (PreparedStatement pstmt1 = con.prepareStatement(countSql)) {

                pstmt1.setInt(1, selectFilter.getAccountId());
                pstmt1.setInt(2, selectFilter.getAccountId());

                // Counting starts at 2 because markers 1 and 2 are the account ids; e.g. with a
                // time range and filter key 9 the count query binds 3 and 4 to the range and 5 to
                // the key.
                int index = 2;

                if (timeRange != null) {
                    index++;
                    pstmt1.setLong(index, timeRange.getStartStampLong());
                    index++;
                    pstmt1.setLong(index, timeRange.getEndStampLong());
                }

                if (selectFilter.getFilterKey() > 0) {
                    index++;
                    pstmt1.setInt(index, selectFilter.getFilterKey());
                }

                try (ResultSet result = pstmt1.executeQuery()) {
                    // The count query yields a single row; the loop simply stores its value.
                    while (result.next()) {
                        vl.setResultLength(result.getInt(1));
                    }
                }
            }

            try (PreparedStatement pstmt2 = con.prepareStatement(sql)) {

                pstmt2.setInt(1, selectFilter.getAccountId());
                pstmt2.setInt(2, selectFilter.getAccountId());

                // Same binding order as the count query, then limit and offset; with a time range,
                // key, limit 50 and offset 100 the indexes run 3, 4, 5, 6 and 7.
                int index = 2;

                if (timeRange != null) {
                    index++;
                    pstmt2.setLong(index, timeRange.getStartStampLong());
                    index++;
                    pstmt2.setLong(index, timeRange.getEndStampLong());
                }

                if (selectFilter.getFilterKey() > 0) {
                    index++;
                    pstmt2.setInt(index, selectFilter.getFilterKey());
                }

                if (limit > 0) {
                    index++;
                    pstmt2.setInt(index, limit);
                }

                if (offset > 0) {
                    index++;
                    pstmt2.setInt(index, offset);
                }

                try (ResultSet result = pstmt2.executeQuery()) {

                    while (result.next()) {
                        VoiceMail datensatz = convertResultSetToVoiceMail(result);
                        vl.addVoicemail(datensatz);
                    }
                }
            }
        } catch (SQLException e) {
            // On an SQL error the list returned holds whatever was filled before the failure,
            // possibly only the count.
            log.error("getVoicemailListForSelectfilter, SQL = " + sql, e);
        }

        return vl;
    }

    /**
     * Loads one voicemail if its mailbox is assigned to the account or one of its parents; the
     * outer LEFT JOIN supplies groupaccountid when the call went to a parent account that holds
     * the same mailbox.
     */
    public VoiceMail getVoiceMailOfAccountById(int accountId, int voicemailId) {

        String resultSql = "SELECT DISTINCT * FROM "
                + "(SELECT cdrvoicemail.mailbox,cdrvoicemail.id,cdrvoicemail.exten,cdrd.id AS cdrid,cdrd.calleraccountid,cdrd.callername,cdrd.calledaccountid,cdrd.callernumber,cdrvoicemail.voicemailend,cdrvoicemail.file,cdrvoicemail.duration,mailboxname,customname,mailboxid from cdrvoicemail "
                + "JOIN (SELECT idcdr,idcdrvoicemail from cdrsummarytovoicemail) AS cdrtovm ON idcdrvoicemail=cdrvoicemail.id "
                + "LEFT JOIN( SELECT * from cdrsummary) AS cdrd ON cdrd.id=cdrtovm.idcdr "
                + "JOIN ( SELECT account2voicemailuser.accountid AS accountid, voicemailuser.id AS mailboxid, account2voicemailuser.mailboxname AS customname, mailbox, voicemailuser.mailboxname as mailboxname "
                + "FROM account2voicemailuser "
                + "LEFT JOIN voicemailuser ON account2voicemailuser.voicemailuserid=voicemailuser.id "
                + "WHERE accountid IN (SELECT parentid FROM account2parent WHERE accountid=? "
                + "UNION SELECT ?) ) AS box "
                + "ON box.mailbox=cdrvoicemail.mailbox AND cdrvoicemail.id=? ";

        resultSql += ") AS data LEFT JOIN (SELECT accountid AS groupaccountid, mailbox AS groupmailbox "
                + "FROM account2voicemailuser "
                + "JOIN voicemailuser ON voicemailuserid = voicemailuser.id "
                + "WHERE accountid IN (SELECT parentid FROM account2parent WHERE accountid = ?)) AS groupdata "
                + "ON groupmailbox = data.mailbox AND calledaccountid = groupdata.groupaccountid";

        try (Connection con = getConnection()) {
            try (PreparedStatement pstmt = con.prepareStatement(resultSql)) {
                // Parameters 1 and 2 are the account id for the parent union, 3 the voicemail id,
                // 4 the account id again for the group lookup.
                pstmt.setInt(1, accountId);
                pstmt.setInt(2, accountId);
                pstmt.setInt(3, voicemailId);
                pstmt.setInt(4, accountId);

                try (ResultSet rs = pstmt.executeQuery()) {
                    // When the join still yields several rows only the first is mapped; no row
                    // gives null.
                    if (rs.next()) {
                        return convertResultSetToVoiceMail(rs);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("getVoiceMailById", e);
        }
        return null;
    }

    /**
     * Maps one joined row into a VoiceMail; the result set must carry every column read here,
     * which both voicemail queries alias to match.
     */
    private VoiceMail convertResultSetToVoiceMail(ResultSet result) throws SQLException {

        VoiceMail datensatz = new VoiceMail();

        datensatz.setId(result.getLong("id"));
        datensatz.setCdrId(result.getLong("cdrid"));
        datensatz.setDialedNumber(result.getString("exten"));
        datensatz.setMailboxId(result.getInt("mailboxid"));

        // A non-blank per-account custom name wins over the box's own name.
        if (StringUtils.isBlank(result.getString("customname"))) {
            datensatz.setMailboxname(result.getString("mailboxname"));
        } else {
            datensatz.setMailboxname(result.getString("customname"));
        }

        datensatz.setCallerAccountId(result.getInt("calleraccountid"));
        datensatz.setClidName(result.getString("callername"));
        datensatz.setClidNumber(result.getString("callernumber"));
        datensatz.setOrigtime(result.getLong("voicemailend"));
        datensatz.setFilepath(result.getString("file"));
        datensatz.setDuration(result.getInt("duration"));

        // Checked through getObject because getInt returns 0 for SQL NULL, which would otherwise
        // look like a real group account id.
        if (null != result.getObject("groupaccountid")) {
            datensatz.setGroupAccountId(result.getInt("groupaccountid"));
        }

        return datensatz;

    }

    /**
     * Creates a box in two phases: one transaction inserts the row, reads the generated ids and
     * makes sure the directory exists; after commit updateVoiceboxData stores announces, users and
     * groups in a second transaction.
     */
    public void createNewVoicebox(Voicemailbox<VoiceboxUserPersonBean, VoiceboxUserGroupBean, Account2VoicemailannounceBean> voicemailbox) {
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                // READ COMMITTED is set explicitly for this transaction, as in the other
                // multi-statement writes.
                con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                {
                    // Only name, password and context "default" are inserted; the remaining
                    // columns are written by updateVoiceboxData afterwards.
                    String sql = "INSERT INTO voicemailuser (mailboxname, password, context) VALUES(?,?,?)";
                    try (PreparedStatement pStmt = con.prepareStatement(sql)) {
                        pStmt.setString(1, voicemailbox.getVoiceboxName());
                        pStmt.setString(2, voicemailbox.getPassword());
                        pStmt.setString(3, "default");
                        pStmt.executeUpdate();
                    }
                }
                {
                    // currval on the same connection returns the id the insert just generated.
                    String sql = "SELECT currval('voicemailuser_id_seq')";
                    try (PreparedStatement pstmt = con.prepareStatement(sql); ResultSet rs = pstmt.executeQuery()) {
                        if (rs.next()) {
                            voicemailbox.setId(rs.getInt(1));
                        } else {
                            throw new java.sql.SQLException("Empty voiceboxId");
                        }
                    }
                }
                {
                    // currval only succeeds if this session has already advanced
                    // voicemailnumber_id_seq, i.e. if the insert drew its mailbox number from it;
                    // otherwise the error rolls the insert back.
                    String sql = "SELECT currval('voicemailnumber_id_seq')";
                    try (PreparedStatement pstmt = con.prepareStatement(sql); ResultSet rs = pstmt.executeQuery()) {
                        if (rs.next()) {
                            voicemailbox.setMailbox(Integer.toString(rs.getInt(1)));
                        } else {
                            throw new java.sql.SQLException("Empty mailbox column");
                        }
                    }
                }
                // The context directory is created before the mailbox directory beneath it.
                File dir = voiceboxAnnounceService.getVoicemailDirForMailbox(voicemailbox.getContext(), voicemailbox.getMailbox());
                if (!dir.exists()) {
                    File contextDir = dir.getParentFile();
                    if (contextDir != null && !contextDir.exists()) {
                        SystemUtils.createDirectoryForAsteriskIfNotExist(contextDir.getAbsolutePath());
                    }
                    SystemUtils.createDirectoryForAsteriskIfNotExist(dir.getAbsolutePath());
                }

                // Re-checked because directory creation reports no result here; a missing
                // directory raises IOException, which rolls back the insert.
                if (!dir.exists()) {
                    throw new IOException("Cannot create the voicebox directory " + dir.getAbsolutePath());
                }
                // The row is committed only after its directory exists.
                con.commit();
            } catch (Exception e) {
                rollback(con, e);
                // A failed first phase returns here, so updateVoiceboxData is never called for a
                // box that was rolled back.
                return;
            }
        } catch (SQLException e) {
            log.error(e);
        }

        // A blank name is replaced with the mailbox number, e.g. mailbox "1234" gives
        // "voicemailbox 1234".
        if (StringUtils.isBlank(voicemailbox.getVoiceboxName())) {
            voicemailbox.setVoiceboxName("voicemailbox " + voicemailbox.getMailbox());
        }
        updateVoiceboxData(voicemailbox);
    }

    /**
     * Maps each account id to the mailboxes it may use, directly or through a parent account; the
     * UNION drops rows that are identical in all columns.
     */
    public Map<Integer, List<MailboxBean>> getMailboxMapping() {
        HashMap<Integer, List<MailboxBean>> ret = new HashMap<Integer, List<MailboxBean>>();
        String sql = "SELECT a2v.accountid,vmu.mailbox,context,a2v.mailboxname as name1,vmu.mailboxname as name2 "
                + "FROM voicemailuser vmu "
                + "JOIN account2voicemailuser a2v ON vmu.id = a2v.voicemailuserid "
                + "UNION "
                + "SELECT a2p.accountid,vmu.mailbox,context,a2v.mailboxname as name1,vmu.mailboxname as name2 "
                + "FROM account2parent a2p "
                + "JOIN account2voicemailuser a2v ON a2p.parentid = a2v.accountid "
                + "JOIN voicemailuser vmu ON vmu.id = a2v.voicemailuserid";

        try (Connection con = getConnection();
                PreparedStatement pstmt = con.prepareStatement(sql);
                ResultSet rs = pstmt.executeQuery()) {

            while (rs.next()) {
                Integer accountid = rs.getInt("accountid");
                String mailbox = rs.getString("mailbox");
                String context = rs.getString("context");
                String name = rs.getString("name1");
                // Name priority: per-account name, then the box's own name, then
                // "mailbox@context".
                if (name.isEmpty()) {
                    name = rs.getString("name2");
                }
                if (name.isEmpty()) {
                    name = (mailbox + "@" + context);
                }

                // Key vorhanden?
                List<MailboxBean> tempvec;
                // The list for an account is created on first sight and extended for later rows of
                // the same account.
                if (ret.containsKey(accountid)) {
                    //schon gefuellter Vector
                    tempvec = ret.get(accountid);
                } else {
                    //neuer Vector
                    tempvec = new Vector<MailboxBean>();
                }

                //Element anfuegen
                tempvec.add(new MailboxBean(context, mailbox, name));
                ret.put(accountid, tempvec);
            }
        } catch (SQLException e) {
            log.error("getMailboxMapping", e);
        }
        return ret;
    }

    /**
     * Draws a new mailbox number; -1 signals an SQL error.
     */
    public long getNextVoicemailnumberId() {
        try (Connection con = getConnection()) {
            return getNextVoicemailnumberIdImpl(con);
        } catch (SQLException e) {
            log.error("getNextVoicemailnumberId", e);
        }
        return -1;
    }

    long getNextVoicemailnumberIdImpl(Connection con) throws SQLException {
        // nextval advances the sequence on every call, so each call consumes a number even if the
        // caller never uses it.
        String sql = "SELECT nextval('voicemailnumber_id_seq')";
        long ret = -1;
        try (PreparedStatement pstmt = con.prepareStatement(sql); ResultSet rs = pstmt.executeQuery()) {
            if (rs.next()) {
                ret = rs.getLong(1);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("getNextVoicemailnumberId: Returning " + ret);
        }
        return ret;
    }

    /**
     * Loads a box with its users, groups and available announces; an unknown id returns a bean
     * whose id has not been set.
     */
    public Voicemailbox<VoiceboxUserPersonBean, VoiceboxUserGroupBean, Account2VoicemailannounceBean> getVoicemailBox(int voiceboxId) {
        Voicemailbox<VoiceboxUserPersonBean, VoiceboxUserGroupBean, Account2VoicemailannounceBean> voicemailbox = new Voicemailbox<>();
        {
            String sql = "SELECT v.mailboxname, v.password, v.busyannounceid, v.unavailannounceid, a1.filename as busyfilename, a2.filename as unavailableFilename, v.mailbox, v.context, v.onlyannounce, v.recordvmlength FROM voicemailuser v "
                    + "LEFT JOIN account2voicemailannounce a1 ON v.busyannounceid=a1.id "
                    + "LEFT JOIN account2voicemailannounce a2 ON v.unavailannounceid=a2.id "
                    + " WHERE v.id= ?";
            try (Connection con = getConnection();
                    PreparedStatement pstmt = con.prepareStatement(sql)) {
                // For ids below 1 the shared account-0 announces are loaded first, so the bean
                // returned early below still carries them.
                if (voiceboxId < 1) {
                    voicemailbox.setAvailableAnnounces(getVoiceboxAnnouncesForAccount(0, con));
                }
                pstmt.setInt(1, voiceboxId);
                try (ResultSet rs = pstmt.executeQuery()) {
                    if (rs.next()) {
                        voicemailbox.setId(voiceboxId);
                        voicemailbox.setVoiceboxName(rs.getString(1));
                        voicemailbox.setPassword(rs.getString(2));
                        voicemailbox.setBusyAnnounce(rs.getInt(3));
                        voicemailbox.setUnavailableAnnounce(rs.getInt(4));
                        voicemailbox.setMailbox(rs.getString(7));
                        voicemailbox.setContext(rs.getString(8));
                        voicemailbox.setOnlyAnnounce(rs.getBoolean(9));
                        voicemailbox.setRecordvmlength(rs.getInt(10));
                    } else {
                        return voicemailbox;
                    }
                }
                // Users and groups are loaded only when the box row exists, reusing the open
                // connection.
                voicemailbox.setVoiceboxUsers(getVoiceboxUsers(voiceboxId, con));
                voicemailbox.setVoiceboxGroups(getGroupsForVoicebox(voiceboxId, con));
                // Available announces are the shared account-0 set plus those of each assigned
                // user account; group accounts add none.
                voicemailbox.setAvailableAnnounces(getVoiceboxAnnouncesForAccount(0, con));
                for (VoiceboxUserPersonBean user : voicemailbox.getVoiceboxUsers()) {
                    voicemailbox.getAvailableAnnounces().addAll(getVoiceboxAnnouncesForAccount(user.getAccountId(), con));
                }
            } catch (SQLException e) {
                log.error("fillVoiceboxDataForm", e);
            }
        }

        return voicemailbox;
    }

    /**
     * The WHERE on v.id drops rows with no box, so the LEFT JOINs behave as inner joins and only
     * groups assigned to this box come back.
     */
    private List<VoiceboxUserGroupBean> getGroupsForVoicebox(int voiceboxId, Connection con) throws SQLException {
        String sql = "SELECT a.id, v.mailboxname, a2v.mailboxname AS usermailboxname, a2v.sendmail, g.description, g.id as groupid"
                + " FROM account a JOIN logicalgroup g ON g.accountid=a.id"
                + " LEFT JOIN account2voicemailuser a2v ON a.id=a2v.accountid"
                + " LEFT JOIN voicemailuser v ON v.id=a2v.voicemailuserid WHERE v.id=? ORDER BY description";
        try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            List<VoiceboxUserGroupBean> ret = new ArrayList<VoiceboxUserGroupBean>();
            pstmt.setInt(1, voiceboxId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    VoiceboxUserGroupBean bean = new VoiceboxUserGroupBean();
                    bean.setAccountId(rs.getInt("id"));
                    String name = rs.getString("usermailboxname");
                    // The per-assignment name is used, falling back to the box's own name when it
                    // is empty.
                    if (StringUtils.isEmpty(name)) {
                        name = rs.getString("mailboxname");
                    }
                    bean.setVoiceboxName(name);
                    bean.setNotifyByEmail(rs.getBoolean("sendmail"));
                    bean.setName(rs.getString("description"));
                    bean.setGroupId(rs.getInt("groupid"));
                    ret.add(bean);
                }
            }
            return ret;
        }
    }

    /**
     * Every logical group with its account id and description, independent of any box; errors give
     * the partial list.
     */
    public List<VoiceboxUserGroupBean> getAllGroupsForVoiceboxes() {
        List<VoiceboxUserGroupBean> ret = new ArrayList<VoiceboxUserGroupBean>();
        String sql = "SELECT a.id, g.description, g.id as groupid FROM account a JOIN logicalgroup g ON g.accountid=a.id ORDER BY description";
        try (Connection con = getConnection();
                PreparedStatement pstmt = con.prepareStatement(sql);
                ResultSet rs = pstmt.executeQuery()) {
            while (rs.next()) {
                VoiceboxUserGroupBean bean = new VoiceboxUserGroupBean();
                bean.setAccountId(rs.getInt(1));
                bean.setName(rs.getString(2));
                bean.setGroupId(rs.getInt(3));
                ret.add(bean);
            }
        } catch (SQLException e) {
            log.error("getAllGroupsForVoiceboxes", e);
        }
        return ret;
    }

    /**
     * Concatenates the per-account announce lists in iteration order; an account listed twice
     * contributes its announces twice.
     */
    private List<Account2VoicemailannounceBean> getVoiceboxAnnouncesForAccounts(Collection<? extends Number> accounts, Connection con) {
        List<Account2VoicemailannounceBean> ret = new ArrayList<Account2VoicemailannounceBean>();
        for (Number account : accounts) {
            ret.addAll(getVoiceboxAnnouncesForAccount(account.intValue(), con));
        }
        return ret;
    }

    /**
     * Connection-owning wrapper; any exception yields an empty list.
     */
    public List<Account2VoicemailannounceBean> getVoiceboxAnnouncesForVoicebox(int voicemailuser) {

        try (Connection con = getConnection()) {
            return getVoiceboxAnnouncesForVoicebox(voicemailuser, con);
        } catch (Exception e) {
            log.error("getVoiceboxAnnouncesForVoicebox()", e);
        }

        return new ArrayList<Account2VoicemailannounceBean>(0);
    }

    private List<Account2VoicemailannounceBean> getVoiceboxAnnouncesForVoicebox(int voicemailuser, Connection con) throws SQLException {
        String sql = "SELECT accountid FROM account2voicemailuser WHERE voicemailuserid=?";
        try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, voicemailuser);
            ArrayList<Number> accounts = new ArrayList<Number>();
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    accounts.add(rs.getInt(1));
                }
            }
            // Account 0 is appended last, so the shared announces always follow the
            // account-specific ones; e.g. accounts 5 and 8 give announces of 5, then 8, then 0.
            accounts.add(0);
            return getVoiceboxAnnouncesForAccounts(accounts, con);
        }
    }

    /**
     * SQL errors are logged and the announces read so far are returned.
     */
    private List<Account2VoicemailannounceBean> getVoiceboxAnnouncesForAccount(int accountId, Connection con) {
        List<Account2VoicemailannounceBean> ret = new ArrayList<Account2VoicemailannounceBean>();
        String sql = "SELECT id, filename, description FROM account2voicemailannounce WHERE accountid=?";
        try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, accountId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    Account2VoicemailannounceBean bean = new Account2VoicemailannounceBean();
                    bean.setAccountId(accountId);
                    bean.setId(rs.getInt(1));
                    bean.setFilename(rs.getString(2));
                    bean.setDescription(rs.getString(3));
                    ret.add(bean);
                    // The row with id 0 is always labelled "default" and gets filename "0" when
                    // its stored filename is blank; changing the bean after add still affects the
                    // list entry, since the list holds the same object.
                    if (bean.getId() == 0) {
                        bean.setDescription("default");
                        if (StringUtils.isBlank(bean.getFilename())) {
                            bean.setFilename("0");
                        }
                    }
                }
            }
        } catch (SQLException e) {
            log.error("getVoiceboxAnnouncesForAccount", e);
        }
        return ret;
    }

    /**
     * Connection-owning wrapper; returns null when the id is unknown or the query fails.
     */
    public Account2VoicemailannounceBean getVoicemailAnnounceForId(int id) {
        try (Connection con = getConnection()) {
            return getVoicemailAnnounceForId(id, con);
        } catch (SQLException e) {
            log.error("getVoicemailAnnounceForId", e);
        }
        return null;
    }

    /**
     * Applies the same id-0 normalisation as the list loader; throws SQL errors so callers inside
     * a transaction can roll back.
     */
    public Account2VoicemailannounceBean getVoicemailAnnounceForId(int id, Connection con) throws SQLException {
        String sql = "SELECT accountid, filename, description FROM account2voicemailannounce WHERE id=?";
        try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, id);
            try (ResultSet rs = pstmt.executeQuery()) {
                Account2VoicemailannounceBean ret = null;
                if (rs.next()) {
                    ret = new Account2VoicemailannounceBean();
                    ret.setAccountId(rs.getInt(1));
                    ret.setId(id);
                    ret.setFilename(rs.getString(2));
                    ret.setDescription(rs.getString(3));
                    if (ret.getId() == 0) {
                        ret.setDescription("default");
                        if (StringUtils.isBlank(ret.getFilename())) {
                            ret.setFilename("0");
                        }
                    }
                }
                return ret;
            }
        }
    }

    /**
     * Deletes the box directory with everything in it; a missing directory is a no-op, and the id
     * is used only in the error message.
     */
    public void deleteVoiceBoxFolder(int id, VoiceBoxContext ub) throws IOException {
        final File dir = voiceboxAnnounceService.getVoicemailDirForMailbox(ub.getContext(), ub.getMailbox());
        try {
            if (dir.exists()) {
                FileUtils.forceDelete(dir);
            }
        } catch (IOException e) {
            throw new IOException("Cannot delete directory " + dir.getAbsolutePath() + " for the mailbox " + id, e);
        }
    }

    /**
     * Deletes only the voicemailuser row, on the caller's connection; errors propagate.
     */
    public void deleteVoiceBoxImpl(int voiceBoxId, Connection con) throws SQLException {
        String sql = "DELETE FROM voicemailuser WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setInt(1, voiceBoxId);
            ps.executeUpdate();
        }
    }

    /**
     * Order: read the context while the row still exists, detach the box from the call forwards of
     * each directly assigned account, delete the row, delete the directory and commit.
     */
    public void deleteVoicebox(int id) {
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            try {
                final VoiceBoxContext ub = getVoiceBoxContext(id, con);
                if (ub == null) {
                    // An unknown id aborts through the catch below, so nothing is deleted and no
                    // event is sent.
                    throw new IllegalArgumentException("No voicebox with id " + id + " found");
                }

                final Collection<Integer> accountIds = getAccountIds4VoicemailUserIdWithGroupRelationsUnresolvedImpl(id, con);
                for (Integer accountId : accountIds) {
                    // Call forwards are changed through callForwardMiddleware, not through this
                    // connection.
                    deactivateVoicemailboxFromAccount(accountId, id);
                }

                deleteVoiceBoxImpl(id, con);
                // The directory is deleted before commit; if that throws IOException the row
                // deletion is rolled back.
                deleteVoiceBoxFolder(id, ub);

                con.commit();
            } catch (Exception e) {
                log.error("Failed to delete voicebox with id {}: {}", id, e.getMessage(), e);
                rollback(con, e);
                return;
            }
        } catch (SQLException e) {
            log.error(e);
            return;
        }
        // The removal event goes out only after a successful commit; every failure path returns
        // before this line.
        eventService.publish(new VoicemailBoxRemovedEvent(id), log);
    }

    /**
     * Lists boxes matching an alphabetic range and a search term, folding the
     * one-row-per-assignment join result into one entry per box with its assigned users and
     * groups.
     */
    public List<VoiceboxListItemBean> getVoiceboxList(String searchTerm, String rangeFromTo) {

        // voiceboxes with their assigned users and groups
        String sql = "SELECT v.id, v.mailboxname, p.firstname, p.familyname, p.accountid as useraccountid, g.accountid as groupaccountid, g.description, mailbox ";
        sql += "FROM voicemailuser v ";
        sql += "LEFT JOIN account2voicemailuser a2v ON v.id = a2v.voicemailuserid ";
        sql += "LEFT JOIN account a ON a.id = a2v.accountid LEFT JOIN person p ON p.accountid=a.id ";
        sql += "LEFT JOIN logicalgroup g ON g.accountid = a.id ";
        // SIMILAR TO applies the range pattern to the lower-cased box name; the ILIKE clause then
        // matches box name, concatenated person name, group description or mailbox number.
        sql += "WHERE lower(v.mailboxname) SIMILAR TO ? ";

        // search term on box name, user name, group name or mailbox number
        sql += "AND (v.mailboxname ILIKE ? OR (p.firstname||p.familyname) ILIKE ? OR g.description ILIKE ? OR v.mailbox ILIKE ?)";

        // The search term is normalised by VoiceBoxUtils before PreparedStatementExpression
        // derives the range and term parameters from it.
        searchTerm = VoiceBoxUtils.checkSearchAll(searchTerm);
        // convert searchTerm and rangeFromTo to PreparedStatement
        PreparedStatementExpression pstmtExpression = new PreparedStatementExpression(searchTerm, rangeFromTo);

        // A TreeMap keyed by box id groups the rows and returns the boxes in ascending id order.
        Map<Integer, VoiceboxListItemBean> mapIdToVoicebox = new TreeMap<Integer, VoiceboxListItemBean>();

        try (Connection con = getConnection();
                PreparedStatement pstmt = con.prepareStatement(sql)) {

            pstmt.setString(1, pstmtExpression.getAlphabeticRange());
            pstmt.setString(2, pstmtExpression.getSearchTerm());
            pstmt.setString(3, pstmtExpression.getSearchTerm());
            pstmt.setString(4, pstmtExpression.getSearchTerm());
            // The mailbox column gets its own term from VoiceBoxUtils instead of the shared search
            // term.
            pstmt.setString(5, VoiceBoxUtils.sanitizeMailboxSearchTerm(searchTerm, pstmtExpression));

            try (ResultSet resultSet = pstmt.executeQuery()) {
                while (resultSet.next()) {
                    VoiceboxListItemBean voicebox = getOrCreateVoicebox(resultSet, mapIdToVoicebox);
                    addAssignedUser(resultSet, voicebox);
                    addAssignedGroup(resultSet, voicebox);
                }
            }
        } catch (SQLException e) {
            log.error("Unable to execute SQL query", e);
        }

        return new ArrayList<VoiceboxListItemBean>(mapIdToVoicebox.values());
    }


    /**
     * getInt returns 0 for SQL NULL, so rows without a joined person account are skipped.
     */
    private void addAssignedUser(ResultSet resultSet, VoiceboxListItemBean voicebox) throws SQLException {
        String familyname = resultSet.getString("familyname");
        String firstname = resultSet.getString("firstname");
        int accountid = resultSet.getInt("useraccountid");

        if (accountid > 0) {
            voicebox.addAssignedUser(NameBean.getName(familyname, firstname));
        }
    }

    /**
     * Same NULL-to-0 test for rows where the assigned account is not a logical group.
     */
    private void addAssignedGroup(ResultSet resultSet, VoiceboxListItemBean voicebox) throws SQLException {
        String description = resultSet.getString("description");
        int accountid = resultSet.getInt("groupaccountid");

        if (accountid > 0) {
            voicebox.addAssignedGroup(description);
        }
    }

    /**
     * The first row of a box creates its entry; later rows for the same id reuse it so their users
     * and groups accumulate.
     */
    private VoiceboxListItemBean getOrCreateVoicebox(ResultSet resultSet,
            Map<Integer, VoiceboxListItemBean> mapIdToVoicebox) throws SQLException {
        int voiceboxID = resultSet.getInt("id");
        VoiceboxListItemBean phoneBean = mapIdToVoicebox.get(voiceboxID);
        if (phoneBean == null) {
            // new voicebox
            phoneBean = createVoicebox(resultSet);
            mapIdToVoicebox.put(voiceboxID, phoneBean);
        }
        return phoneBean;
    }

    private VoiceboxListItemBean createVoicebox(ResultSet resultSet) throws SQLException {
        // create new voicebox entry
        VoiceboxListItemBean entry = new VoiceboxListItemBean();
        entry.setId(resultSet.getInt("id"));
        entry.setVoiceboxName(resultSet.getString("mailboxname"));
        entry.setMailboxNumber(resultSet.getString("mailbox"));
        return entry;
    }

    /**
     * Returns caller id, end time and duration of a voicemail from the first linked call summary;
     * null when the voicemail has no summary link or the query fails.
     */
    public VoicemailBean getVoicemailInfo(int voicemailId) {

        String sql = "SELECT cdrsummary.callercallerid,cdrvoicemail.voicemailend,cdrvoicemail.duration FROM cdrsummary "
                + "JOIN cdrsummarytovoicemail ON cdrsummary.id=cdrsummarytovoicemail.idcdr "
                + "JOIN cdrvoicemail ON cdrsummarytovoicemail.idcdrvoicemail=cdrvoicemail.id "
                + "WHERE cdrvoicemail.id = ?";

        VoicemailBean bean = null;

        try (Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(sql)) {

            stmt.setInt(1, voicemailId);

            try (ResultSet result = stmt.executeQuery()) {
                if (result.next()) {
                    bean = new VoicemailBean(Integer.toString(voicemailId), result.getString("callercallerid"),
                            result.getLong("voicemailend"), result.getInt("duration"), "", 0);
                }
            }
        } catch (SQLException e) {
            log.error("getVoicemailInfo: ", e);
        }
        return bean;
    }

    /**
     * Loads the person accounts assigned to a box; language, email address and title are joined
     * from persondata using the DataDefault ids, each of which may be NULL.
     */
    private List<VoiceboxUserPersonBean> getVoiceboxUsers(int voiceboxId, Connection con) throws SQLException {
        String sql = "SELECT DISTINCT a.id, p.firstname, p.familyname, a2v.mailboxname, a2v.sendmail, p.id as personid,"
                + "v.mailboxname as mbn2, pd.value as language,pd2.value as emailaddress, pd3.value as title"
                + " FROM account a JOIN person p ON p.accountid=a.id"
                + " LEFT JOIN account2voicemailuser a2v ON a.id=a2v.accountid"
                + " LEFT JOIN voicemailuser v ON v.id=a2v.voicemailuserid"
                + " left JOIN persondata pd on pd.personid=p.id AND pd.datadefaultid = ?"
                + " left JOIN persondata pd2 on pd2.personid=p.id AND pd2.datadefaultid = ?"
                + " left JOIN persondata pd3 on pd3.personid=p.id AND pd3.datadefaultid = ?"
                + " WHERE v.id=? ORDER BY familyname";

        try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            List<VoiceboxUserPersonBean> ret = new ArrayList<VoiceboxUserPersonBean>();
            pstmt.setInt(1, CATConnectorPGSQL.DataDefault.LANGUAGE.getDbId());
            pstmt.setInt(2, CATConnectorPGSQL.DataDefault.EMAIL.getDbId());
            pstmt.setInt(3, CATConnectorPGSQL.DataDefault.TITLE.getDbId());
            pstmt.setInt(4, voiceboxId);
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    VoiceboxUserPersonBean bean = new VoiceboxUserPersonBean();
                    bean.setAccountId(rs.getInt(1));
                    String firstname = rs.getString(2);
                    String familyname = rs.getString(3);
                    String mailboxname = rs.getString(4);
                    boolean sendmail = rs.getBoolean(5);
                    int personid = rs.getInt(6);
                    String mailboxName2 = rs.getString("mbn2");
                    String language = rs.getString("language");
                    String emailAddress = rs.getString("emailaddress");
                    String title = rs.getString("title");
                    String name = "";
                    // Name is "family, first", e.g. "F" and "A" give "F, A"; only a first name
                    // gives ", A", and neither gives an empty string.
                    if (familyname != null && !familyname.trim().isEmpty()) {
                        name = familyname;
                    }
                    if (firstname != null && !firstname.trim().isEmpty()) {
                        name += ", " + firstname;
                    }
                    bean.setName(name);
                    // The per-assignment name wins; an empty or null one falls back to the box's
                    // own name.
                    if (StringUtils.isNotEmpty(mailboxname)) {
                        bean.setVoiceboxName(mailboxname);
                    } else {
                        bean.setVoiceboxName(mailboxName2);
                    }
                    bean.setNotifyByEmail(sendmail);
                    bean.setPersonId(personid);
                    bean.setLanguage(language);
                    bean.setEmailAddress(emailAddress);
                    bean.setFamilyName(familyname);
                    bean.setFirstName(firstname);
                    bean.setTitle(title);
                    ret.add(bean);
                }
            }
            return ret;
        }
    }

    /**
     * Returns (standard name, custom name) for the first box matching the mailbox pattern that is
     * assigned to the account or to one of its parents; null when none matches or on error.
     */
    public KeyValueEntry<String, String> getMailboxNames(int accountId, String mailbox) {

        String sql = "select vmu.mailboxname standardname, a2v.mailboxname customname "
                + "from voicemailuser vmu "
                + "join account2voicemailuser a2v on vmu.id = a2v.voicemailuserid "
                + "left outer join account2parent a2p on a2p.parentid=a2v.accountid "
                + "where mailbox like ? and (a2v.accountid = ? or a2p.accountid = ?)";

        try (Connection con = getConnection()) {

            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                // The mailbox is bound as a LIKE pattern, so % or _ inside it act as wildcards.
                stmt.setString(1, mailbox);
                stmt.setInt(2, accountId);
                stmt.setInt(3, accountId);

                try (ResultSet rs = stmt.executeQuery()) {

                    if (rs.next()) {

                        String standardName = rs.getString(1);
                        String customName = rs.getString(2);

                        return new KeyValueEntry<>(standardName, customName);
                    }
                }
            }
        } catch (Exception e) {
            log.error("getMailboxNames: ", e);
        }

        return null;
    }

    /**
     * All person accounts with a positive id and the PERSON account type, ordered by family name,
     * with names built as in the box-specific loader.
     */
    public List<VoiceboxUserPersonBean> getVoiceboxUsers() {
        List<VoiceboxUserPersonBean> ret = new ArrayList<VoiceboxUserPersonBean>();
        String sql = "SELECT DISTINCT a.id, p.firstname, p.familyname, p.id as personid FROM account a JOIN person p ON p.accountid=a.id WHERE a.id > 0 AND a.accounttypeid=? ORDER BY p.familyname";
        try (Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setInt(1, PersonAndAccountHandler.AccountType.PERSON.getDbId());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    VoiceboxUserPersonBean bean = new VoiceboxUserPersonBean();
                    bean.setAccountId(rs.getInt(1));
                    String firstname = rs.getString(2);
                    String familyname = rs.getString(3);
                    int personid = rs.getInt(4);
                    String name = "";
                    if (familyname != null && !familyname.trim().isEmpty()) {
                        name = familyname;
                    }
                    if (firstname != null && !firstname.trim().isEmpty()) {
                        name += ", " + firstname;
                    }
                    bean.setName(name);
                    bean.setPersonId(personid);
                    ret.add(bean);
                }
            }
        } catch (SQLException e) {
            log.error("getVoiceboxUsers", e);
        }
        return ret;
    }

    /**
     * Saves a box and reconciles its assignments in one transaction, then publishes events; a null
     * box or an id of 0 or below does nothing.
     */
    public void updateVoiceboxData(Voicemailbox<VoiceboxUserPersonBean, VoiceboxUserGroupBean, Account2VoicemailannounceBean> voicemailbox) {
        if (voicemailbox == null || voicemailbox.getId() <= 0) {
            return;
        }

        // Set when any assignment row is inserted or updated; it selects the configs-changed event
        // after commit.
        boolean voicemailBoxConfigChanged = false;
        // After the reconciliation below this set holds only the account ids that were removed; it
        // is also read after commit for the removal event.
        final Set<Integer> previousAccountIds = new HashSet<>();

        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                // This inner try catches only IllegalArgumentException from the blank-context
                // check; the IllegalStateException and IOException below reach the outer catch and
                // roll back everything.
                try {
                    // throws IllegalArgumentException if context is not properly set

                    if (voicemailbox.getContext() == null || voicemailbox.getContext().trim().isEmpty()) {
                        throw new IllegalArgumentException("Empty voiceboxuser context");
                    }

                    String busyFilename;
                    String unavailableFilename;
                    {
                        // Both announces must exist; a missing one aborts the whole save.
                        final Account2VoicemailannounceBean announce = getVoicemailAnnounceForId(voicemailbox.getBusyAnnounce(), con);
                        if (announce == null) {
                            throw new IllegalStateException("Voicebox announce with id " + voicemailbox.getBusyAnnounce() + " doesn't exists");
                        }
                        busyFilename = announce.getFilename();
                        // When busy and unavailable use the same announce it is looked up once and
                        // its filename reused.
                        if (voicemailbox.getBusyAnnounce() != voicemailbox.getUnavailableAnnounce()) {
                            final Account2VoicemailannounceBean announce2 = getVoicemailAnnounceForId(voicemailbox.getUnavailableAnnounce(), con);
                            if (announce2 == null) {
                                throw new IllegalStateException("Voicebox announce with id " + voicemailbox.getUnavailableAnnounce() + " doesn't exists");
                            }
                            unavailableFilename = announce2.getFilename();
                        } else {
                            unavailableFilename = busyFilename;
                        }
                    }

                    // Announce files are copied before the row is updated, and a failed copy rolls
                    // the transaction back.
                    if (!voiceboxAnnounceService.copyFilesForVoicebox(voicemailbox.getMailbox(), voicemailbox.getContext(), busyFilename, unavailableFilename)) {
                        throw new IOException("Copy of announce files failed");
                    }

                    // voicebox specific config
                    final String sql1 = "UPDATE voicemailuser SET mailboxname=?, password=?, unavailannounceid=?, busyannounceid=?, onlyannounce=?, recordvmlength=? WHERE id=?";
                    try (PreparedStatement stmt = con.prepareStatement(sql1)) {
                        stmt.setString(1, voicemailbox.getVoiceboxName());
                        stmt.setString(2, voicemailbox.getPassword());
                        stmt.setInt(3, voicemailbox.getUnavailableAnnounce());
                        stmt.setInt(4, voicemailbox.getBusyAnnounce());
                        stmt.setBoolean(5, voicemailbox.isOnlyAnnounce());
                        stmt.setInt(6, voicemailbox.getRecordvmlength());
                        stmt.setInt(7, voicemailbox.getId());
                        stmt.executeUpdate();
                    }
                } catch (IllegalArgumentException iaex) {
                    log.error("updateVoiceboxData: copy of voicebox announce file(s) failed.", iaex);
                    // With a blank context only name and password are saved; announce ids and
                    // options keep their stored values, and the assignment reconciliation below
                    // still runs.
                    final String sql = "UPDATE voicemailuser SET mailboxname=?, password=? WHERE id=?";
                    try (PreparedStatement stmt = con.prepareStatement(sql)) {
                        stmt.setString(1, voicemailbox.getVoiceboxName());
                        stmt.setString(2, voicemailbox.getPassword());
                        stmt.setInt(3, voicemailbox.getId());
                        stmt.executeUpdate();
                    }
                }

                // voicebox user & group config
                {
                    // The box id is an int, so it is concatenated straight into the SQL text.
                    final String sql = "SELECT accountid FROM account2voicemailuser WHERE voicemailuserid=" + voicemailbox.getId();
                    try (PreparedStatement stmt2 = con.prepareStatement(sql); ResultSet rs2 = stmt2.executeQuery()) {
                        while (rs2.next()) {
                            previousAccountIds.add(rs2.getInt("accountid"));
                        }
                    }
                }
                {
                    // insert
                    String sql = "INSERT INTO account2voicemailuser (accountid,voicemailuserid, mailboxname, sendmail) VALUES(?," + voicemailbox.getId() + ",?,?)";

                    // add new users and groups
                    for (VoiceboxUserAbstractBean ub : voicemailbox.getVoiceboxUsers()) {
                        // The set is still unchanged at this point, so only accounts already
                        // linked before this save are skipped.
                        if (previousAccountIds.contains(ub.getAccountId())) {
                            continue;
                        }
                        try (PreparedStatement insert = con.prepareStatement(sql)) {
                            insert.setInt(1, ub.getAccountId());
                            insert.setString(2, ub.getVoiceboxName());
                            insert.setBoolean(3, ub.getNotifyByEmail());
                            insert.executeUpdate();
                            voicemailBoxConfigChanged = true;
                        }
                    }

                    for (VoiceboxUserAbstractBean ub : voicemailbox.getVoiceboxGroups()) {
                        if (previousAccountIds.contains(ub.getAccountId())) {
                            continue;
                        }
                        try (PreparedStatement insert = con.prepareStatement(sql)) {
                            insert.setInt(1, ub.getAccountId());
                            insert.setString(2, "");
                            insert.setBoolean(3, ub.getNotifyByEmail());
                            insert.executeUpdate();
                            voicemailBoxConfigChanged = true;
                        }
                    }
                }

                {
                    // update
                    String sql = "UPDATE account2voicemailuser SET mailboxname=?, sendmail=? WHERE accountid=? AND voicemailuserid=" + voicemailbox.getId();

                    for (VoiceboxUserAbstractBean ub : voicemailbox.getVoiceboxUsers()) {
                        if (!previousAccountIds.contains(ub.getAccountId())) {
                            continue;
                        }
                        try (PreparedStatement update = con.prepareStatement(sql)) {
                            update.setString(1, ub.getVoiceboxName());
                            update.setBoolean(2, ub.getNotifyByEmail());
                            update.setInt(3, ub.getAccountId());
                            update.executeUpdate();
                            // Removing the id here is what keeps this account from being deleted
                            // below.
                            previousAccountIds.remove(ub.getAccountId());
                            voicemailBoxConfigChanged = true;
                        }
                    }

                    for (VoiceboxUserAbstractBean ub : voicemailbox.getVoiceboxGroups()) {
                        if (!previousAccountIds.contains(ub.getAccountId())) {
                            continue;
                        }
                        try (PreparedStatement update = con.prepareStatement(sql)) {
                            update.setString(1, "");
                            update.setBoolean(2, ub.getNotifyByEmail());
                            update.setInt(3, ub.getAccountId());
                            update.executeUpdate();
                            previousAccountIds.remove(ub.getAccountId());
                            voicemailBoxConfigChanged = true;
                        }
                    }
                }

                // in previousAccountIds map should be left only that ids, that are already inserted, but not presented in new config
                // it means that this ids should be deleted
                if (!previousAccountIds.isEmpty()) {
                    {
                        // delete
                        String sql = "DELETE FROM account2voicemailuser WHERE accountid=? AND voicemailuserid=" + voicemailbox.getId();
                        // Each remaining id is an account dropped from the configuration; its link
                        // row is deleted.
                        for (Integer id : previousAccountIds) {
                            try (PreparedStatement delete = con.prepareStatement(sql)) {
                                delete.setInt(1, id);
                                delete.executeUpdate();
                                // also deactivate call forwards of the removed account that point to this voicebox
                                deactivateVoicemailboxFromAccount(id, voicemailbox.getId());
                            }
                        }
                    }
                }
                // update email field of voicemailuser
                {
                    // Runs after all assignment changes so the recomputed email list reflects the
                    // new sendmail flags.
                    writeEmailColumnForVoicemailuser(voicemailbox.getId(), con);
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

        // The changed event always fires after commit; the other two fire only when assignments
        // were written or removed, e.g. the example above publishes all three, the last one with
        // {9}.
        eventService.publish(new VoicemailBoxChangedEvent(voicemailbox.getId()), log);
        if (voicemailBoxConfigChanged) {
            eventService.publish(new VoicemailBoxConfigsChangedEvent(voicemailbox.getId()), log);
        }
        if (!previousAccountIds.isEmpty()) {
            eventService.publish(new VoicemailBoxConfigsRemovedEvent(voicemailbox.getId(), previousAccountIds), log);
        }
    }

    /**
     * Clears this box from every call forward of the account and deactivates those whose target is
     * the voicebox; other forwards keep their active state and only lose the box reference.
     */
    void deactivateVoicemailboxFromAccount(int accountId, int voicemailUserId) {
        List<CallForwardBean> callForwardBeans = callForwardMiddleware.getCallForwardsForAccountId(accountId);
        for (CallForwardBean callForwardBean : callForwardBeans) {
            if (callForwardBean.getVoicemailuserid() != null && voicemailUserId == callForwardBean.getVoicemailuserid().intValue()) {
                callForwardBean.setVoicemailuserid(null);
                if (ForwardTarget.VOICEMAILBOX == callForwardBean.getForwardtarget()) {
                    callForwardBean.setActive(false);
                }
            }
        }
        // The full list is saved, including forwards that did not change.
        callForwardMiddleware.saveCallForwards(callForwardBeans);
    }

    /**
     * Recomputes the voicemailuser email column from persondata values of person accounts assigned
     * with sendmail, excluding group accounts, plus child accounts of any sendmail-assigned
     * account.
     */
    private void writeEmailColumnForVoicemailuser(int voicemailuserId, Connection con) throws SQLException {
        String innerSql = "SELECT accountid FROM "
                + "account2voicemailuser a2v  JOIN voicemailuser v ON v.id=a2v.voicemailuserid "
                + " WHERE  v.id=? AND a2v.sendmail=true "
                + " AND a2v.accountid NOT IN(SELECT accountid FROM logicalgroup) "
                + "UNION SELECT a2p.accountid FROM account2parent a2p "
                + "JOIN account2voicemailuser a2v2 ON a2p.parentid=a2v2.accountid "
                + "JOIN voicemailuser v2 ON v2.id=a2v2.voicemailuserid WHERE v2.id=? AND a2v2.sendmail=true";
        String sql = "SELECT value FROM persondata pd JOIN person p ON pd.personid=p.id "
                + "WHERE pd.datadefaultid=4 AND p.accountid IN("
                + innerSql + ")";
        try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, voicemailuserId);
            pstmt.setInt(2, voicemailuserId);
            // A set removes duplicate addresses; its iteration order, and so the order in the
            // stored list, is not defined.
            Set<String> email = new HashSet<String>();
            try (ResultSet rs = pstmt.executeQuery()) {
                while (rs.next()) {
                    email.add(rs.getString(1));
                }
            }
            StringBuilder val = new StringBuilder();
            for (Iterator<String> iter = email.iterator(); iter.hasNext();) {
                // Each value is filtered through the character pattern before being joined with
                // commas, e.g. a leading space is removed; no matching rows writes an empty
                // string.
                val.append(iter.next().replaceAll("[^\\w-@\\.]", ""));
                if (iter.hasNext()) {
                    val.append(',');
                }
            }
            String updateSql = "UPDATE voicemailuser SET email=? WHERE id=?";
            try (PreparedStatement pStmt = con.prepareStatement(updateSql)) {
                pStmt.setString(1, val.toString());
                pStmt.setInt(2, voicemailuserId);
                pStmt.executeUpdate();
            }
        }
    }

    /**
     * Recomputes the email column of every box the account is assigned to with sendmail, on the
     * caller's connection.
     */
    public void updateEmailForAccount(int accountid, Connection con) throws SQLException {
        String sql = "SELECT voicemailuserid FROM account2voicemailuser WHERE sendmail=true AND accountid=?";
        try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, accountid);
            try (ResultSet rs = pstmt.executeQuery()) {
                ArrayList<Integer> ids = new ArrayList<Integer>();
                while (rs.next()) {
                    ids.add(rs.getInt(1));
                }
                for (Integer id : ids) {
                    writeEmailColumnForVoicemailuser(id, con);
                }
            }
        }
    }

    /**
     * Id 0 is refused and returns false, leaving the shared default announce row in place;
     * otherwise true means a row was deleted.
     */
    public boolean deleteAccount2Voicemailannounce(int id) {
        if (id == 0) {
            return false;
        }

        final String sql = "DELETE FROM account2voicemailannounce WHERE id=" + id;
        log.debug("deleteAccount2Voicemailannounce: " + sql);

        try (Connection con = getConnection()) {
            try (PreparedStatement pstmt = con.prepareStatement(sql)) {
                int count = pstmt.executeUpdate();
                return (count > 0);
            }
        } catch (SQLException e) {
            log.error("deleteAccount2Voicemailannounce", e);
        }

        return false;
    }

    /**
     * Upserts an announce by id: an existing row gets only its description changed, while a new
     * one is inserted and the generated id written back into the bean.
     */
    public boolean writeAccount2Voicemailannounce(Account2VoicemailannounceBean announce) {
        try (Connection con = getConnection()) {
            con.setAutoCommit(false);
            {
                String sql = "SELECT count(*) FROM account2voicemailannounce WHERE id=?";
                try {
                    final int count;
                    try (PreparedStatement stmt = con.prepareStatement(sql)) {
                        stmt.setInt(1, announce.getId());
                        try (ResultSet rs = stmt.executeQuery()) {
                            rs.next();
                            count = rs.getInt(1);
                        }
                    }
                    // For an existing id the filename and account id in the bean are ignored.
                    if (count > 0) {
                        sql = "UPDATE account2voicemailannounce SET description=? WHERE id=?";
                        try (PreparedStatement stmt2 = con.prepareStatement(sql)) {
                            stmt2.setString(1, announce.getDescription());
                            stmt2.setInt(2, announce.getId());
                            stmt2.execute();
                        }
                    } else {
                        sql = "INSERT INTO account2voicemailannounce (accountid, filename, description) VALUES (?,?,?)";
                        try (PreparedStatement stmt2 = con.prepareStatement(sql)) {
                            stmt2.setInt(1, announce.getAccountId());
                            stmt2.setString(2, announce.getFilename());
                            stmt2.setString(3, announce.getDescription());
                            stmt2.execute();
                        }
                        // currval returns the id from the insert just done on this connection.
                        sql = "SELECT currval('account2voicemailannounce_id_seq')";
                        try (PreparedStatement stmt3 = con.prepareStatement(sql); ResultSet rs2 = stmt3.executeQuery()) {
                            if (rs2.next()) {
                                announce.setId(rs2.getInt(1));
                            } else {
                                throw new java.sql.SQLException("Empty voiceboxId");
                            }
                        }

                    }
                    con.commit();
                } catch (Exception e) {
                    // Any failure rolls back and returns false; the bean's id is changed only
                    // after the insert has succeeded.
                    rollback(con, e);
                    return false;
                }
            }
        } catch (SQLException e) {
            log.error(e);
            return false;
        }
        return true;
    }

    /**
     * Boxes that use the announce as busy or unavailable announce, with id, mailbox, context and
     * both announce ids filled.
     */
    public Collection<VoicemailuserBean> getVoiceboxesWithAnnounceId(int announceId) {
        final String sql = "SELECT v.id, v.mailbox, v.context, v.busyannounceid, a1.filename AS busy_file, "
                + "v.unavailannounceid, a2.filename AS unavail_file FROM voicemailuser AS v "
                + "LEFT JOIN account2voicemailannounce AS a1 ON v.busyannounceid=a1.id "
                + "LEFT JOIN account2voicemailannounce AS a2 ON v.unavailannounceid=a2.id "
                + "WHERE unavailannounceid=? OR busyannounceid=?";
        final ArrayList<VoicemailuserBean> ret = new ArrayList<VoicemailuserBean>();
        try (Connection con = getConnection()) {
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                ps.setInt(1, announceId);
                ps.setInt(2, announceId);

                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        VoicemailuserBean bean = new VoicemailuserBean();
                        bean.setVoicemailuserId(rs.getInt(1));
                        bean.setMailbox(rs.getString(2));
                        bean.setContext(rs.getString(3));
                        bean.setBusyAnnounceId(rs.getInt(4));
                        bean.setUnavaiableAnnounceId(rs.getInt(6));
                        ret.add(bean);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("getVoiceboxesWithAnnounceId", e);
        }
        return ret;
    }

    /**
     * Updates several boxes and copies their announce files; announce rows are cached by id across
     * beans, so a shared announce is read once.
     */
    public void updateVoicemailusers(List<Account2VoicemailuserBean> beans) {
        Map<Integer, Account2VoicemailannounceBean> announces = new HashMap<Integer, Account2VoicemailannounceBean>();
        try (Connection con = getConnection()) {
            final String sql = "UPDATE voicemailuser SET context=?, password=?, mailboxname=?, unavailannounceid=?, "
                    + "busyannounceid=?, onlyannounce=?, recordvmlength=? WHERE id=?";
            for (Account2VoicemailuserBean b : beans) {
                String busyFilename;
                String unavaiableFilename;

                Account2VoicemailannounceBean announce = announces.get(b.getBusyAnnounceId());
                if (announce == null) {
                    // The busy announce is read on the open connection, while the unavailable one
                    // below goes through the overload that opens its own connection.
                    announce = getVoicemailAnnounceForId(b.getBusyAnnounceId(), con);
                    announces.put(b.getBusyAnnounceId(), announce);
                }
                if (announce == null) {
                    // A missing announce throws, and the outer catch returns before any event:
                    // beans processed earlier have already had their UPDATE executed, the rest are
                    // not touched.
                    throw new IllegalStateException("Voicebox announce with id " + b.getBusyAnnounceId() + " doesn't exists");
                }
                busyFilename = announce.getFilename();

                announce = announces.get(b.getUnavaiableAnnounceId());
                if (announce == null) {
                    announce = getVoicemailAnnounceForId(b.getUnavaiableAnnounceId());
                    announces.put(b.getUnavaiableAnnounceId(), announce);
                }
                if (announce == null) {
                    throw new IllegalStateException("Voicebox announce with id " + b.getUnavaiableAnnounceId() + " doesn't exists");
                }
                unavaiableFilename = announce.getFilename();

                // Files are copied before the row is updated; a failed copy stops the loop the
                // same way.
                if (!voiceboxAnnounceService.copyFilesForVoicebox(b.getMailbox(), b.getContext(), busyFilename, unavaiableFilename)) {
                    throw new IOException("Copy of announce files failed");
                }

                try (PreparedStatement stmt = con.prepareStatement(sql)) {
                    stmt.setString(1, b.getContext());
                    stmt.setString(2, b.getPassword());
                    stmt.setString(3, b.getMailboxname());
                    stmt.setInt(4, b.getUnavaiableAnnounceId());
                    stmt.setInt(5, b.getBusyAnnounceId());
                    stmt.setBoolean(6, b.isOnlyAnnounce());
                    stmt.setInt(7, b.getRecordvmlength());
                    stmt.setInt(8, b.getVoicemailuserId());
                    stmt.executeUpdate();
                    stmt.clearParameters();
                }
            }
        } catch (Exception e) {
            log.error("updateVoicemailusers", e);
            return;
        }
        // One changed event per bean, sent only when the whole loop finished without an exception.
        for (Account2VoicemailuserBean b : beans) {
            eventService.publish(new VoicemailBoxChangedEvent(b.getVoicemailuserId()), log);
        }
    }

    /**
     * Updates per-account names and sendmail flags in one transaction, then recomputes the email
     * column of each affected box once and publishes one event per box.
     */
    public void updateAccount2Voicemailuser(Collection<Account2VoicemailuserBean> beans) {
        if (beans == null || beans.isEmpty()) {
            return;
        }

        final Set<Integer> modifiedVoicemailBoxIds = new HashSet<>();
        try (Connection con = getConnection()) {
            try {
                con.setAutoCommit(false);
                con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
                final String sql = "UPDATE account2voicemailuser SET mailboxname=?, sendmail=? WHERE "
                        + "accountid=? AND voicemailuserid=?";
                for (Account2VoicemailuserBean b : beans) {
                    try (PreparedStatement stmt = con.prepareStatement(sql)) {
                        stmt.setString(1, b.getCustomName());
                        stmt.setBoolean(2, b.getSendMail());
                        stmt.setInt(3, b.getAccountId());
                        stmt.setInt(4, b.getVoicemailuserId());
                        stmt.executeUpdate();
                        stmt.clearParameters();
                    }
                    // Collecting ids in a set means beans for boxes 10, 10 and 11 trigger two
                    // recomputations and two events.
                    modifiedVoicemailBoxIds.add(b.getVoicemailuserId());
                }

                // update email field of voicemailuser
                for (Integer id : modifiedVoicemailBoxIds) {
                    writeEmailColumnForVoicemailuser(id, con);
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
        for (Integer id : modifiedVoicemailBoxIds) {
            eventService.publish(new VoicemailBoxConfigsChangedEvent(id), log);
        }
    }

    /**
     * Counts the voicemails stored for a box whose file path contains "INBOX"; a negative id logs
     * and returns 0.
     */
    @Deprecated
    public int getVoicemailCount4MailboxId(int mailboxId) {
        if(mailboxId < 0) {
            log.error("VoiceboxHandler.getVoicemailCount4MailboxId: negative mailboxId.");
            return 0;
        }
        String sql = "SELECT COUNT(*)FROM cdrvoicemail WHERE origmailbox=? and file like('%'||'INBOX'||'%')";
        int counter = 0;
        try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {

            // origmailbox is compared as text, so the int is converted to its decimal string.
            stmt.setString(1, Integer.toString(mailboxId));

            try (ResultSet result = stmt.executeQuery()) {
                result.next();
                counter = result.getInt(1);
            }
        } catch (SQLException e) {
            log.error("getVoicemailCount4MailboxId", e);
        }
        return counter;
    }

    /**
     * Lists the boxes of an account and its parents, each mailbox number once; name priority is
     * per-account name, box name, then "context-mailbox".
     */
    public List<VoicemailuserBean> getVoicemail(int accountid) {
        Vector<VoicemailuserBean> rows = new Vector<VoicemailuserBean>();
        String sql = "SELECT vmu.id, context, mailbox, a2v.mailboxname as mbn1, vmu.mailboxname as mbn2 "
                + "FROM voicemailuser vmu "
                + "JOIN account2voicemailuser a2v ON vmu.id = a2v.voicemailuserid "
                + "WHERE a2v.accountid IN (select parentid as accountid from account2parent where accountid =?  union select ?)";

        try (Connection con = getConnection();
                PreparedStatement ps = con.prepareStatement(sql)) {
            // Q1 fuer account
            ps.setInt(1, accountid);
            ps.setInt(2, accountid);

            if (log.isDebugEnabled()) {
                log.debug("getVoicemail: " + sql + " with parameters: 1,2=" + accountid);
            }

            try (ResultSet result = ps.executeQuery()) {
                while (result.next()) {

                    VoicemailuserBean vmUser = new VoicemailuserBean();
                    vmUser.setVoicemailuserId(result.getInt("id"));
                    vmUser.setMailbox(result.getString("mailbox"));

                    if (!result.getString("mbn1").isEmpty()) {
                        vmUser.setMailboxname(result.getString("mbn1"));
                    } else if (!result.getString("mbn2").isEmpty()) {
                        vmUser.setMailboxname(result.getString("mbn2"));
                    } else {
                        vmUser.setMailboxname(result.getString("context") + "-" + result.getString("mailbox"));
                    }

                    // Linear scan over the rows added so far; the first row for a mailbox wins.
                    if (rows.stream().noneMatch(vmb -> StringUtils.equals(vmb.getMailbox(), vmUser.getMailbox()))) {
                        rows.add(vmUser);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("getVoicemail", e);
        }
        return rows;
    }

    /**
     * An SQL error, already logged by the helper, is reported as not existing.
     */
    public boolean existsVoicemailUser(String context, String mailbox) {
        boolean ret = false;
        try (Connection con = getConnection()) {
            ret = existsVoicemailUserImpl(context, mailbox, con);
        } catch (SQLException e) {
            // already logged by existsVoicemailUserImpl, treated as not existing
        }
        return ret;
    }

    /**
     * True only if a box with this context and mailbox has a non-empty password.
     */
    public boolean hasVoicemailUserPassword(String context, String mailbox) {
        assert context != null;
        assert mailbox != null;

        boolean ret = false;
        final String sql = "SELECT true AS exists FROM voicemailuser WHERE context =? and mailbox =? and password <> ''";
        try (Connection con = getConnection();
                PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, context);
            stmt.setString(2, mailbox);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    ret = true;
                }
            }
        } catch (SQLException e) {
            log.error("hasVoicemailUserpassword", e);
        }
        return ret;
    }

    /**
     * Caller-connection variant that rethrows SQL errors after logging them.
     */
    boolean existsVoicemailUserImpl(String context, String mailbox, Connection con) throws SQLException {
        assert con != null;
        assert context != null;
        assert mailbox != null;

        final String sql = "SELECT true AS exists FROM voicemailuser WHERE context =? and mailbox =? ";

        try (PreparedStatement stmt = con.prepareStatement(sql)) {
            stmt.setString(1, context);
            stmt.setString(2, mailbox);

            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return true;
                }
            }
        } catch (SQLException e) {
            log.error("existsVoicemailUserImpl", e);
            throw e;
        }
        return false;
    }

    /**
     * All announce rows without the id-0 normalisation used by the per-account loaders.
     */
    public Collection<Account2VoicemailannounceBean> getAccount2Voicemailannounces() {
        ArrayList<Account2VoicemailannounceBean> ret = new ArrayList<Account2VoicemailannounceBean>();
        String sql = "SELECT id,accountid,filename,description FROM account2voicemailannounce";
        try (Connection con = getConnection();
                PreparedStatement pstmt = con.prepareStatement(sql);
                ResultSet rs = pstmt.executeQuery();) {

            while (rs.next()) {
                Account2VoicemailannounceBean b = new Account2VoicemailannounceBean();
                b.setId(rs.getInt("id"));
                b.setAccountId(rs.getInt("accountid"));
                b.setFilename(rs.getString("filename"));
                b.setDescription(rs.getString("description"));

                ret.add(b);

            }
        } catch (SQLException e) {
            log.error("getVoiceboxAnnounceFileNames()", e);
        }
        return ret;
    }

    /**
     * Matches announce files on disk against database rows by "filename.wav", deletes rows whose
     * file is missing (except id 0) and returns the files that no row refers to.
     */
    private Collection<File> syncAnnounceFilesWithDB(Collection<File> existingFiles) {
        HashMap<String, File> nameToFile = new HashMap<String, File>();
        HashSet<String> sync = new HashSet<String>();
        for (File file : existingFiles) {
            if (file != null && file.isFile()) {
                nameToFile.put(file.getName(), file);
            }
        }
        for (Account2VoicemailannounceBean b : getAccount2Voicemailannounces()) {
            String filename = b.getFilename() + ".wav";
            // A second row naming an already matched file is kept because its name is in sync;
            // e.g. files a.wav and b.wav with rows a, c (id 7) and a (id 9) delete row 7 and
            // return b.wav.
            if (nameToFile.remove(filename) != null) {
                sync.add(filename);
            } else if (!sync.contains(filename)) {
                //orphaned database entry
                if (b.getId() != 0) {
                    log.warn("Deleting orphan account2voicemailannounce row. Filename: " + b.getFilename() + " Description: " + b.getDescription());
                    deleteAccount2Voicemailannounce(b.getId());
                }
            }
        }
        return nameToFile.values();
    }

    /**
     * Deletes from disk the announce files that no database row refers to, checking each is still
     * a regular file first.
     */
    public void syncAnnounceFilesWithDB() {
        for (File file : syncAnnounceFilesWithDB(voiceboxAnnounceService.getAnnounceFiles())) {
            if (file.isFile()) {
                log.warn("Deleting orphan voice mailbox announce file " + file.getAbsolutePath());
                file.delete();
            }
        }
    }

    /**
     * Ids of all voicemailuser rows; on error an empty set that cannot be modified.
     */
    public Set<Integer> getAllVoiceboxUserIds() {
        String sql = "SELECT id FROM voicemailuser";
        try (Connection con = getConnection();
             PreparedStatement pstmt = con.prepareStatement(sql);
             ResultSet rs = pstmt.executeQuery();) {
            Set<Integer> voiceboxUserIds = new HashSet<>();
            while (rs.next()) {
                voiceboxUserIds.add(rs.getInt("id"));
            }
            return voiceboxUserIds;
        } catch (SQLException e) {
            log.error("existsVoicemailUserImpl", e);
        }
        return Collections.emptySet();
    }
}
