// Stand-in for the PBX core: the call forwards of the phone numbers, kept in the "callforward" table of the PBX database.
package de.starface.middleware.callforward;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import callhandling.dataservicelayer.postgresql.PbxDatabase;
import de.starface.domainobjects.enums.ForwardTarget;
import de.starface.domainobjects.enums.ForwardType;
import de.starface.domainobjects.mutables.CallForwardBean;

/**
 * Types and targets are stored by name. A failed statement is logged; reads then give the
 * forwards read so far.
 */
public class CallForwardMiddleware {

    private static final Logger log = LogManager.getLogger(CallForwardMiddleware.class);

    private static final String SELECT = "SELECT id, telephonenumberid, forwardtype, forwardtarget, callnumber, voicemailuserid, active FROM callforward ";

    /**
     * @return a modifiable list, ordered by id
     */
    public List<CallForwardBean> getCallForwardsForTelephoneNumberId(int telephoneNumberId) {
        return query(SELECT + "WHERE telephonenumberid = ? ORDER BY id", telephoneNumberId);
    }

    /**
     * @return the forward of the type for the phone number, if one is stored
     */
    public Optional<CallForwardBean> getCallForwardForTelephoneNumberIdAndType(int telephoneNumberId, ForwardType forwardType) {
        return getCallForwardsForTelephoneNumberId(telephoneNumberId).stream().filter(f -> f.getForwardtype() == forwardType).findFirst();
    }

    /**
     * @return the forwards of the numbers that belong to the account itself, not through a group
     */
    public List<CallForwardBean> getCallForwardsForAccountId(int accountId) {
        return query(SELECT + "WHERE telephonenumberid IN (SELECT telephonenumberid FROM telephonenumber2telephone "
                + "WHERE (useraccountid = ? AND groupaccountid = 0) OR (useraccountid = 0 AND groupaccountid = ?)) ORDER BY id",
                accountId, accountId);
    }

    /**
     * @return a new, inactive forward that is not stored yet; a user's number forwards to the
     *         voicemail box, a group's to a call number
     */
    public CallForwardBean makeForward(int telephoneNumberId, ForwardType forwardType, boolean userNumber) {
        CallForwardBean forward = new CallForwardBean();
        forward.setTelephonenumberid(telephoneNumberId);
        forward.setForwardtype(forwardType);
        forward.setForwardtarget(userNumber ? ForwardTarget.VOICEMAILBOX : ForwardTarget.CALLNUMBER);
        forward.setActive(false);
        return forward;
    }

    /**
     * Inserts the forwards without id (and sets their id), updates the others; all or none.
     */
    public void saveCallForwards(List<CallForwardBean> forwards) {
        String columns = "telephonenumberid = ?, forwardtype = ?, forwardtarget = ?, callnumber = ?, voicemailuserid = ?, active = ?";
        try (Connection con = PbxDatabase.getConnection()) {
            con.setAutoCommit(false);
            try (PreparedStatement insert = con.prepareStatement("INSERT INTO callforward (telephonenumberid, forwardtype, "
                    + "forwardtarget, callnumber, voicemailuserid, active) VALUES (?, ?, ?, ?, ?, ?) RETURNING id");
                    PreparedStatement update = con.prepareStatement("UPDATE callforward SET " + columns + " WHERE id = ?")) {
                for (CallForwardBean forward : forwards) {
                    if (forward.getId() == null) {
                        bind(insert, forward);
                        try (ResultSet rs = insert.executeQuery()) {
                            rs.next();
                            forward.setId(rs.getInt(1));
                        }
                    } else {
                        bind(update, forward);
                        update.setInt(7, forward.getId());
                        update.executeUpdate();
                    }
                }
                con.commit();
            } catch (SQLException e) {
                con.rollback();
                throw e;
            }
        } catch (SQLException e) {
            log.error("Saving call forwards failed", e);
        }
    }

    /**
     * Forwards without id are not stored and are skipped.
     */
    public void deleteCallForwards(List<CallForwardBean> forwards) {
        Integer[] ids = forwards.stream().map(CallForwardBean::getId).filter(Objects::nonNull).toArray(Integer[]::new);
        try (Connection con = PbxDatabase.getConnection();
                PreparedStatement stmt = con.prepareStatement("DELETE FROM callforward WHERE id = ANY (?)")) {
            stmt.setArray(1, con.createArrayOf("integer", ids));
            stmt.executeUpdate();
        } catch (SQLException e) {
            log.error("Deleting call forwards failed", e);
        }
    }

    private static void bind(PreparedStatement stmt, CallForwardBean forward) throws SQLException {
        stmt.setObject(1, forward.getTelephonenumberid(), Types.INTEGER);
        stmt.setString(2, forward.getForwardtype() == null ? null : forward.getForwardtype().name());
        stmt.setString(3, forward.getForwardtarget() == null ? null : forward.getForwardtarget().name());
        stmt.setString(4, forward.getCallnumber());
        stmt.setObject(5, forward.getVoicemailuserid(), Types.INTEGER);
        stmt.setObject(6, forward.getActive(), Types.BOOLEAN);
    }

    private static List<CallForwardBean> query(String sql, int... params) {
        List<CallForwardBean> forwards = new ArrayList<>();
        try (Connection con = PbxDatabase.getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setInt(i + 1, params[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    CallForwardBean forward = new CallForwardBean();
                    forward.setId(rs.getInt("id"));
                    forward.setTelephonenumberid(rs.getObject("telephonenumberid", Integer.class));
                    String type = rs.getString("forwardtype");
                    forward.setForwardtype(type == null ? null : ForwardType.valueOf(type));
                    String target = rs.getString("forwardtarget");
                    forward.setForwardtarget(target == null ? null : ForwardTarget.valueOf(target));
                    forward.setCallnumber(rs.getString("callnumber"));
                    forward.setVoicemailuserid(rs.getObject("voicemailuserid", Integer.class));
                    forward.setActive(rs.getObject("active", Boolean.class));
                    forwards.add(forward);
                }
            }
        } catch (SQLException e) {
            log.error("Reading call forwards failed", e);
        }
        return forwards;
    }
}
