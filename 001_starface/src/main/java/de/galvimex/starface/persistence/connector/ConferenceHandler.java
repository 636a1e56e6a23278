/*
 * Reads and writes conference rooms and their participants by two routes: Hibernate sessions for
 * entity queries and merges, and plain JDBC connections from the inherited getConnection for
 * status updates, transactional saves and mapping joined rows by hand. It also manages which
 * internal and external telephone numbers are linked to the managed conference service through
 * telephonenumber2service rows, swapping them in one transaction and then announcing each changed
 * number through CallHandlingUtils. Participants with an account id of 1 or more get their name
 * and email overwritten with current user data when loaded through Hibernate.
 * checkNumberForAccount resets a participant's phone to the account's primary number when the
 * stored phone no longer belongs to that account. Each public method opens and closes its own
 * connection or session, while the private Impl and helper methods run on a connection the caller
 * passes in and leave it open.
 */
package de.galvimex.starface.persistence.connector;

import callhandling.FastAgiHandler;

import de.starface.ch.processing.model.data.PhoneNumber;
import de.starface.ch.processing.model.data.numbers.ExternalNumber;
import de.starface.ch.processing.model.data.participants.ConferenceParticipant;
import de.starface.ch.processing.model.mapper.ConferenceRoom;
import de.starface.ch.routing.service.basic.ManagedConferenceService;
import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.annotation.ComponentField;
import de.starface.rest.conferences.model.SortDirectionEnum;
import de.galvimex.starface.helpers.CallHandlingUtils;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBean;
import de.galvimex.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.galvimex.starface.persistence.databean.core.UserData;
import de.galvimex.starface.persistence.hibernate.HibernateConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

/**
 * getConnection, rollback, log and eventService are not declared here and come from
 * DatabaseHandlerAbstract, so a change to how that base class hands out connections affects every
 * JDBC method below.
 */
public class ConferenceHandler extends DatabaseHandlerAbstract {

  /**
   * No field in this class is assigned in its own code, so all of them must be injected by the
   * component framework before any method that uses them is called.
   */
  @ComponentField
  HibernateConnector hibernateConnector;
  @ComponentField
  PersonAndAccountHandler personAndAccountHandler;
  @ComponentField
  FastAgiHandler fastAgiHandler;
  /**
   * Used only by checkNumberForAccount to list the account's numbers; the static
   * CATConnectorPGSQL.TelephoneNumberType lookups elsewhere do not touch this instance.
   */
  @ComponentField
  CATConnectorPGSQL catConnectorPGSQL;

  /**
   * Used by getAssignedExternalNumberImpl, whereas getExternConferenceNumberImpl fetches its own
   * WireSettingsHandler from StarfaceComponentProvider instead of using this field.
   */
  @ComponentField
  WireSettingsHandler wireSettingsHandler;

  /**
   * getConferenceList formats the lowercased sortBy straight into its ORDER BY clauses, so this
   * list is the only gate on that text; any name added here must be a column selected in that
   * method's inner query.
   */
  public static final List<String> VALID_ORDER_BY_COLUMNS = Arrays.asList("id","name","starttime","creator","started","terminated");

  /**
   * Gets all Conferences for an Account. Accounts are identified by the Id in the database not by a persons Id
   */
  public List<ConferenceRoom> getConferencesForAccount(int accountid) {
    // The session is closed by try-with-resources, and the transaction is committed only when the
    // query succeeds. Because of the INNER JOIN, a conference with no participants is never
    // returned, even when the account created it. DISTINCT folds the one-row-per-participant join:
    // a room the account created that has three participants would otherwise appear three times.
    try (Session session = hibernateConnector.openSession()) {
      Transaction transaction = session.beginTransaction();

      Query<ConferenceRoom> q = session.createQuery(
          "SELECT distinct c\n" +
              "FROM ConferenceRoom as c\n" +
              "INNER JOIN c.participants as p\n" +
              "WHERE (c.creatorId=:accountId OR p.accountId=:accountId)", ConferenceRoom.class);
      q.setParameter("accountId", accountid);
      List<ConferenceRoom> resultList = q.list();

      transaction.commit();

      return resultList;
    }
  }

  /**
   * Gets all Conferences for an Account, that are not terminated. Accounts are identified by the Id in the database not
   * by a persons Id.
   */
  private List<ConferenceRoom> getNotTerminatedConferencesForAccount(int accountid) {
    try (Session session = hibernateConnector.openSession()) {
      Transaction transaction = session.beginTransaction();

      Query<ConferenceRoom> q = session.createQuery(
          "SELECT distinct c\n" +
              "FROM ConferenceRoom as c\n" +
              "INNER JOIN c.participants as p\n" +
              "WHERE (c.creatorId=:accountId OR p.accountId=:accountId) AND c.terminated=false", ConferenceRoom.class);
      q.setParameter("accountId", accountid);
      List<ConferenceRoom> resultList = q.list();

      transaction.commit();

      return resultList;
    }
  }

  /**
   * Gets a Conferences by Id. Gets newest Data for the internal ConferenceParticipants.
   */
  public ConferenceRoom getConference(int id) {
    ConferenceRoom conf;
    try (Session session = hibernateConnector.openSession()) {
      Transaction transaction = session.beginTransaction();

      // session.get returns null when no row has this id, and then null is returned. Evicting
      // detaches the room, and the refresh below runs after the session is closed, so the
      // overwritten names and emails change only the returned objects, not the stored rows.
      conf = (ConferenceRoom) session.get(ConferenceRoom.class, id);
      if (conf != null) {
        session.evict(conf);
      }
      transaction.commit();
    }

    if (conf != null) {
      for (ConferenceParticipant part : conf.getParticipants()) {
        // Participants without an account, such as those with id 0, keep their stored name and
        // email; fillWithNewestPersonData checks the same condition, so this is a shortcut.
        if (part.getAccountId() < 1) continue;

        fillWithNewestPersonData(part);
      }
    }

    return conf;
  }

  /**
   * setMaxResults(1) keeps uniqueResult from throwing when several participants share a pin; which
   * one wins is then up to the database. No match gives null, which fillWithNewestPersonData
   * accepts. Unlike getConference, the refresh here happens while the participant is still
   * attached to the open session and before the commit.
   */
  public ConferenceParticipant getConferenceParticipantForPin(int pin) {
    try (Session session = hibernateConnector.openSession()) {
      Transaction transaction = session.beginTransaction();

      Query<ConferenceParticipant> query =
          session.createQuery("FROM ConferenceParticipant as cp WHERE cp.pin=:pin", ConferenceParticipant.class);
      query.setParameter("pin", pin);
      query.setMaxResults(1);

      ConferenceParticipant participant = query.uniqueResult();

      fillWithNewestPersonData(participant);

      transaction.commit();
      return participant;
    }
  }

  /**
   * Gets the assigned internal PhoneNumber but if no internal number is assigned it will get the assigned
   * external phone number if it exists
   * @return assigned PhoneNumber
   */
  public String resolveExtensionForManagedConference() {
    PhoneNumberBeanLite b = getAssignedInternalNumber();
    if (b != null)
      return b.getPhoneNumber();

    b = getAssignedExternalNumber();
    if (b != null)
      return b.getPhoneNumber();

    return null;
  }

  /**
   * A failure is only logged, with the statement text and id but not the exception, and the caller
   * gets no result; a non-existent id updates no rows without any notice.
   */
  public void setConferenceRoomToStarted(int conferenceRoomId) {
    String sql = "UPDATE conference SET started=true WHERE id=?";
    try (Connection con = getConnection();
        PreparedStatement stmt = con.prepareStatement(sql)) {
      stmt.setInt(1, conferenceRoomId);
      stmt.executeUpdate();
    } catch (SQLException e) {
      log.error("UPDATE conference SET started=true WHERE id=" + conferenceRoomId);
    }
  }

  /**
   * Like setConferenceRoomToStarted: errors are logged and swallowed, and an unknown id changes
   * nothing.
   */
  public void setConferenceRoomToTerminated(int conferenceRoomId) {
    String sql = "UPDATE conference SET terminated=true WHERE id=?";
    try (Connection con = getConnection();
        PreparedStatement stmt = con.prepareStatement(sql)) {
      stmt.setInt(1, conferenceRoomId);
      stmt.executeUpdate();
    } catch (SQLException e) {
      log.error("UPDATE conference SET terminated=true WHERE id=" + conferenceRoomId);
    }
  }

  /**
   * Clears the pin of every participant in the room. getUsedConferenceParticipantPins skips NULL
   * pins, so these values stop counting as used once this runs.
   */
  public void deletePinsOfConferenceParticipantsByRoomId(int conferenceRoomId) {
    String sql = "UPDATE conference_participant SET pin=null WHERE conferenceid=?";
    try (Connection con = getConnection();
        PreparedStatement stmt = con.prepareStatement(sql)) {
      stmt.setInt(1, conferenceRoomId);
      stmt.executeUpdate();
    } catch (SQLException e) {
      log.error("UPDATE conference_participant SET pin=null WHERE conferenceid=" + conferenceRoomId);
    }
  }

  /**
   * Returns the number of deleted rows, so 0 means no conference had this id. Unlike the status
   * updates above, the SQLException is logged and then rethrown to the caller.
   */
  public int deleteConferenceRooom(int conferenceRoomId) throws SQLException {
    String sql = "DELETE FROM conference WHERE id = ?";
    try (Connection con = getConnection();
        PreparedStatement stmt = con.prepareStatement(sql)) {
      stmt.setInt(1, conferenceRoomId);
      return stmt.executeUpdate();
    } catch (SQLException e) {
      log.error(e, e);
      throw e;
    }
  }

  /**
   * Writes the room and its participant list in one transaction: update or insert the room row,
   * delete participant rows missing from the list, then update the kept participants and insert
   * the new ones. An id above 0 marks an existing room or participant. The room id is returned on
   * success and -1 on any failure. For a new room the id taken from conference_id_seq is set on
   * the passed object before the commit, so that object keeps the new id even when the transaction
   * is rolled back.
   */
  public int saveConferenceRoom(ConferenceRoom conferenceRoom) {
    int conferenceId;
    try (Connection con = getConnection()) {
      con.setAutoCommit(false);
      try {
        String sql;
        // The update leaves terminated, started and creator unchanged; those are written only at
        // insert time or by the dedicated setters above.
        if (conferenceRoom.getId() > 0) {
          sql = "UPDATE conference SET name=?, record=?, period=?, comment=?, starttime=?  WHERE id=?";
          try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setString(1, conferenceRoom.getName());
            pstmt.setBoolean(2, conferenceRoom.isRecord());
            pstmt.setInt(3, conferenceRoom.getPeriod());
            pstmt.setString(4, conferenceRoom.getComment());
            pstmt.setLong(5, conferenceRoom.getStartTime());
            pstmt.setInt(6, conferenceRoom.getId());
            pstmt.executeUpdate();
          }
        } else {
          sql = "SELECT nextval('conference_id_seq') AS id";
          try (Statement stmt = con.createStatement();
              ResultSet rs = stmt.executeQuery(sql)) {
            // nextval yields exactly one row, so this loop sets the id once.
            while (rs.next()) {
              conferenceRoom.setId(rs.getInt(1));
            }
          }
          sql = "INSERT INTO conference (id, name, record, terminated, creator, "
              + "period, comment, started, starttime) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)";
          try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, conferenceRoom.getId());
            pstmt.setString(2, conferenceRoom.getName());
            pstmt.setBoolean(3, conferenceRoom.isRecord());
            pstmt.setBoolean(4, false); // terminated == false because new
            pstmt.setInt(5, conferenceRoom.getCreatorId());
            pstmt.setInt(6, conferenceRoom.getPeriod());
            pstmt.setString(7, conferenceRoom.getComment());
            pstmt.setBoolean(8, false); // started == false be cause new
            pstmt.setLong(9, conferenceRoom.getStartTime());
            pstmt.executeUpdate();
          }
        }

        // Collects the ids of participants that already have rows. For participants with ids 5, 0
        // and 9 it builds ",5,9", and substring(1) turns that into "5,9", giving NOT IN (5,9). The
        // new participant with id 0 has no row yet and is skipped. Only int ids are appended, so
        // the string holds nothing but digits, minus signs and commas.
        String toStayIds = "";
        for (ConferenceParticipant participant : conferenceRoom.getParticipants()) {
          if (participant.getId() > 0) {
            toStayIds += "," + participant.getId();
          }
        }
        if (StringUtils.isNotEmpty(toStayIds)) {
          sql = "DELETE FROM conference_participant WHERE conferenceid=? AND id NOT IN (" + toStayIds.substring(1) + ")";
          try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, conferenceRoom.getId());
            pstmt.executeUpdate();
          }
        } else {
          // With no kept participants the NOT IN list would be empty, which is not valid SQL, so
          // every participant row of the room is deleted instead.
          sql = "DELETE FROM conference_participant WHERE conferenceid=?";
          try (PreparedStatement pstmt = con.prepareStatement(sql)) {
            pstmt.setInt(1, conferenceRoom.getId());
            pstmt.executeUpdate();
          }
        }

        // Updates never change pin or conferenceid. A pin is written only when the participant row
        // is inserted. Generated participant ids are not read back, so new participants in the
        // passed room still carry id 0 after saving.
        for (ConferenceParticipant participant : conferenceRoom.getParticipants()) {
          if (participant.getId() > 0) {
            sql = "UPDATE conference_participant SET name=?, phone=?, email=?, tocall=?, admin=?, accountid=?  WHERE id=?";
            try (PreparedStatement pstmt = con.prepareStatement(sql)) {
              pstmt.setString(1, participant.getName());
              pstmt.setString(2, participant.getPhoneNumber());
              pstmt.setString(3, participant.getEmail());
              pstmt.setBoolean(4, participant.isToCall());
              pstmt.setBoolean(5, participant.isAdmin());
              pstmt.setInt(6, participant.getAccountId());
              pstmt.setInt(7, participant.getId());
              pstmt.executeUpdate();
            }
          } else {
            sql = "INSERT INTO conference_participant (pin, name, phone, email, tocall, admin, conferenceid, accountid) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
            try (PreparedStatement pstmt = con.prepareStatement(sql)) {
              pstmt.setInt(1, participant.getPin());
              pstmt.setString(2, participant.getName());
              pstmt.setString(3, participant.getPhoneNumber());
              pstmt.setString(4, participant.getEmail());
              pstmt.setBoolean(5, participant.isToCall());
              pstmt.setBoolean(6, participant.isAdmin());
              pstmt.setInt(7, conferenceRoom.getId());
              pstmt.setInt(8, participant.getAccountId());
              pstmt.executeUpdate();
            }
          }
        }

        con.commit();
        conferenceId = conferenceRoom.getId();
      } catch (Exception e) {
        rollback(con, e);
        conferenceId = -1;
      }
    } catch (SQLException e) {
      log.error(e);
      conferenceId = -1;
    }

    return conferenceId;
  }

  /**
   * Never returns null: an error from getConnection gives an empty list, and errors in the query
   * itself are handled inside getAllConferencesImpl.
   */
  public List<ConferenceRoom> getAllConferences() {
    try (Connection con = getConnection()) {
      return getAllConferencesImpl(con);
    } catch (Exception e) {
      log.error("getAllConferences", e);
      return new ArrayList<>(0);
    }
  }

  /**
   * Turns one joined query into rooms. Rows are ordered by c.id, so the rows of a room are
   * consecutive, and a new ConferenceRoom is started whenever cid changes, after the previous one
   * has been added. Rows (1,a), (1,b), (2,c) give room 1 with a and b, then room 2 with c, which
   * is added after the loop. -1 marks that no row has been read yet. Because of the inner join,
   * rooms without participants are left out. If the query fails partway, rooms that are already
   * complete are returned and the room in progress is dropped.
   */
  private List<ConferenceRoom> getAllConferencesImpl(@Nonnull Connection con) {
    List<ConferenceRoom> conferences = new ArrayList<>();
    String sql = "SELECT c.id AS cid, c.name AS confname, record, terminated, creator, period, comment, started, "
        + "starttime, cp.id AS cpid, pin, cp.name AS participantname, phone AS phonenumber, email, tocall, admin, "
        + "accountid FROM conference c JOIN conference_participant cp ON c.id=cp.conferenceid ORDER BY c.id";

    try (Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql)) {
      ConferenceRoom conferenceRoom = null;
      int lastConfId = -1;
      while (rs.next()) {
        // All reads use column positions, so the select list above and these indexes must change
        // together.
        if (rs.getInt(1) != lastConfId) {
          if (lastConfId != -1) {
            conferences.add(conferenceRoom);
          }
          conferenceRoom = new ConferenceRoom();
          conferenceRoom.setId(rs.getInt(1));
          conferenceRoom.setName(rs.getString(2));
          conferenceRoom.setRecord(rs.getBoolean(3));
          conferenceRoom.setTerminated(rs.getBoolean(4));
          conferenceRoom.setCreatorId(rs.getInt(5));
          conferenceRoom.setPeriod(rs.getInt(6));
          conferenceRoom.setComment(rs.getString(7));
          conferenceRoom.setStarted(rs.getBoolean(8));
          conferenceRoom.setStartTime(rs.getLong(9));
        }

        // Add the conference participant
        ConferenceParticipant conferenceParticipant = new ConferenceParticipant();
        conferenceParticipant.setId(rs.getInt(10));
        // getInt returns 0 for SQL NULL, so a participant whose pin was cleared comes back with
        // pin 0.
        conferenceParticipant.setPin(rs.getInt(11));
        conferenceParticipant.setName(rs.getString(12));
        conferenceParticipant.setPhoneNumber(rs.getString(13));
        conferenceParticipant.setEmail(rs.getString(14));
        conferenceParticipant.setToCall(rs.getBoolean(15));
        conferenceParticipant.setAdmin(rs.getBoolean(16));
        conferenceParticipant.setAccountId(rs.getInt(17));
        conferenceRoom.addConferenceParticipant(conferenceParticipant);

        lastConfId = rs.getInt(1);
      }
      if (lastConfId != -1) {
        conferences.add(conferenceRoom);
      }

    } catch (Exception e) {
      log.error("Fehler in SQL", e);
    }

    return conferences;
  }

  /**
   * Returns null both when the connection fails and when getConferenceByIdImpl finds nothing.
   */
  public ConferenceRoom getConferenceById(int conferenceRoomId) {
    try (Connection con = getConnection()) {
      return getConferenceByIdImpl(con, conferenceRoomId);
    } catch (Exception e) {
      log.error("getConferenceById", e);
      return null;
    }
  }

  /**
   * Same row mapping as getAllConferencesImpl but filtered to one id, so the room is created on
   * the first row only. Because of the inner join, a room that exists but has no participants
   * yields null here, whereas getConferenceRoomById still returns it. A query error is logged, and
   * the room as built so far, or null, is returned.
   */
  @Nullable
  private ConferenceRoom getConferenceByIdImpl(@Nonnull Connection con, int conferenceRoomId) {
    ConferenceRoom conferenceRoom = null;
    String sql = "SELECT c.id AS cid, c.name AS confname, record, terminated, creator, period, comment, started, "
        + "starttime, cp.id AS cpid, pin, cp.name AS participantname, phone AS phonenumber, email, tocall, admin, "
        + "accountid FROM conference c JOIN conference_participant cp ON c.id=cp.conferenceid WHERE c.id=?";
    try (PreparedStatement stmt = con.prepareStatement(sql)) {
      stmt.setInt(1, conferenceRoomId);

      int lastConfId = -1;
      try (ResultSet rs = stmt.executeQuery()) {
        while (rs.next()) {
          if (rs.getInt(1) != lastConfId) {
            conferenceRoom = new ConferenceRoom();
            conferenceRoom.setId(rs.getInt(1));
            conferenceRoom.setName(rs.getString(2));
            conferenceRoom.setRecord(rs.getBoolean(3));
            conferenceRoom.setTerminated(rs.getBoolean(4));
            conferenceRoom.setCreatorId(rs.getInt(5));
            conferenceRoom.setPeriod(rs.getInt(6));
            conferenceRoom.setComment(rs.getString(7));
            conferenceRoom.setStarted(rs.getBoolean(8));
            conferenceRoom.setStartTime(rs.getLong(9));
          }
          // Add the conference participant
          ConferenceParticipant conferenceParticipant = new ConferenceParticipant();
          conferenceParticipant.setId(rs.getInt(10));
          conferenceParticipant.setPin(rs.getInt(11));
          conferenceParticipant.setName(rs.getString(12));
          conferenceParticipant.setPhoneNumber(rs.getString(13));
          conferenceParticipant.setEmail(rs.getString(14));
          conferenceParticipant.setToCall(rs.getBoolean(15));
          conferenceParticipant.setAdmin(rs.getBoolean(16));
          conferenceParticipant.setAccountId(rs.getInt(17));
          conferenceRoom.addConferenceParticipant(conferenceParticipant);

          lastConfId = rs.getInt(1);
        }
      }
    } catch (Exception e) {
      log.error("Fehler in SQL", e);
    }

    return conferenceRoom;
  }

  /**
   * Reads the room row first and its participants with a second query on the same connection, so a
   * room without participants is returned with an empty list. If the participant query fails, the
   * room is still returned, without any participants, because none are added until the full list
   * has been read.
   */
  public ConferenceRoom getConferenceRoomById(int conferenceRoomId) {
    ConferenceRoom ret = null;
    String sql = "SELECT name,record,terminated,creator,period,comment,started,starttime "
        + "FROM conference WHERE id=?";
    try (Connection con = getConnection();
        PreparedStatement pstmt = con.prepareStatement(sql)) {
      pstmt.setInt(1, conferenceRoomId);
      // This ResultSet is not closed on its own; it is closed along with its statement.
      ResultSet result = pstmt.executeQuery();
      if (result.next()) {
        ret = new ConferenceRoom();
        ret.setId(conferenceRoomId);
        ret.setName(result.getString("name"));
        ret.setRecord(result.getBoolean("record"));
        ret.setTerminated(result.getBoolean("terminated"));
        ret.setCreatorId(result.getInt("creator"));
        ret.setPeriod(result.getInt("period"));
        ret.setComment(result.getString("comment"));
        ret.setStarted(result.getBoolean("started"));
        ret.setStartTime(result.getLong("starttime"));
      }

      if (ret != null) {
        // Add the conference participants
        getConferenceParticipants(con, conferenceRoomId).forEach(ret::addConferenceParticipant);
      }
    } catch (SQLException e) {
      log.error("getConferenceRoomById", e);
    }
    return ret;
  }

  /**
   * NULL pins are excluded, and duplicate pins collapse in the set. On an error the set is
   * returned empty or only partly filled, so callers then see fewer pins in use than actually
   * exist.
   */
  public Set<Integer> getUsedConferenceParticipantPins() {
    Set<Integer> ret = new HashSet<>();
    String sql = "SELECT pin FROM conference_participant WHERE pin IS NOT NULL";
    try (Connection con = getConnection();
        Statement stmt = con.createStatement()) {
      ResultSet rs = stmt.executeQuery(sql);
      while (rs.next()) {
        ret.add(rs.getInt(1));
      }
    } catch (SQLException e) {
      log.error("getUsedConferenceParticipantPins", e);
    }
    return ret;
  }

  // Will remove existing internal or external number from ManagedConferenceService
  public void savePhonenumbersForConference(int internal, int external) throws SQLException {
    int oldInternal = -1, oldExternal = -1;
    try (Connection con = getConnection()) {
      con.setAutoCommit(false);
      con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
      try {
        PhoneNumberBeanLite phonenumber = getAssignedInternalNumberImpl(con);
        if (phonenumber != null) {
          oldInternal = phonenumber.getId();
          // deleteAssignedPhonenumbersImpl removes every service link of that number, not only its
          // link to the conference service.
          deleteAssignedPhonenumbersImpl(con, phonenumber.getId());
        }
        phonenumber = getAssignedExternalNumberImpl(con);
        if (phonenumber != null) {
          oldExternal = phonenumber.getId();
          deleteAssignedPhonenumbersImpl(con, phonenumber.getId());
        }
        if (internal > -1) {
          addPhonenumberForConferenceImpl(con, internal);
        }
        if (internal != external && external > -1) {
          addPhonenumberForConferenceImpl(con, external);
        }
        con.commit();
      } catch (SQLException e) {
        try {
          con.rollback();
        } catch (SQLException e1) {
          log.error("savePhonenumbersForConference:rollback", e);
        }
        throw e;
      }
    }

    // These announcements run only after the commit and after the connection is closed, so
    // listeners read the new links; both the new and the previous ids are announced.
    if (internal > -1) {
      CallHandlingUtils.updatePhoneNumber(eventService, internal);
    }
    if (internal != external && external > -1) {
      CallHandlingUtils.updatePhoneNumber(eventService, external);
    }
    if (oldInternal > -1) {
      CallHandlingUtils.updatePhoneNumber(eventService, oldInternal);
    }
    if (oldExternal > -1) {
      CallHandlingUtils.updatePhoneNumber(eventService, oldExternal);
    }
  }

  public PhoneNumber getInternConferenceNumber() {
    try (Connection con = getConnection()) {
      return getInternConferenceNumberImpl(con);
    } catch (Exception e) {
      log.error("getInternConferenceNumber", e);
      return null;
    }
  }

  /**
   * Finds the internal extension linked to the service whose name equals
   * ManagedConferenceService's class name; only the first row is used, and null means none is
   * linked. SQL errors reach the caller.
   */
  private PhoneNumber getInternConferenceNumberImpl(Connection con) throws SQLException {
    PhoneNumber phoneNumber = null;
    String sql = "SELECT DISTINCT extention FROM telephonenumber tn JOIN telephonenumber2service t2s ON t2s.telephonenumberid=tn.id WHERE t2s.telephonenumberid=tn.id AND tn.telephonenumbertypeid="
        + CATConnectorPGSQL.TelephoneNumberType.INTERNAL.getDbId() + " AND t2s.serviceid=(SELECT id FROM service WHERE service.name='"
        + ManagedConferenceService.class.getName() + "' LIMIT 1)";
    try (Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql)) {
      if (rs.next()) {
        phoneNumber = new PhoneNumber(rs.getString("extention"));
      }
    }
    return phoneNumber;
  }

  public PhoneNumberBeanLite getAssignedInternalNumber() {
    try (Connection con = getConnection()) {
      return getAssignedInternalNumberImpl(con);
    } catch (SQLException e) {
      log.error("getAssignedInternalNumber", e);
      return null;
    }
  }

  /**
   * Like getInternConferenceNumberImpl but also returns the number's id, which
   * savePhonenumbersForConference needs for unlinking. With several internal numbers linked, the
   * query has no ORDER BY, so which row comes first is not fixed.
   */
  private PhoneNumberBeanLite getAssignedInternalNumberImpl(Connection con) throws SQLException {
    String sql = "SELECT DISTINCT tn.id, tn.extention FROM telephonenumber tn, telephonenumber2service t2s WHERE t2s.telephonenumberid=tn.id AND tn.telephonenumbertypeid="
        + CATConnectorPGSQL.TelephoneNumberType.INTERNAL.getDbId() + " AND t2s.serviceid=(SELECT id FROM service WHERE service.name='"
        + ManagedConferenceService.class.getName() + "' LIMIT 1)";
    try (Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql)) {
      if (rs.next()) {
        PhoneNumberBeanLite ret = new PhoneNumberBeanLite();
        ret.setId(rs.getInt("id"));
        ret.setPhoneNumber(rs.getString("extention"));
        ret.setType(CATConnectorPGSQL.TelephoneNumberType.INTERNAL);
        return ret;
      }
    }
    return null;
  }

  public PhoneNumberBeanLite getAssignedExternalNumber() {
    try (Connection con = getConnection()) {
      return getAssignedExternalNumberImpl(con);
    } catch (SQLException e) {
      log.error("getAssignedExternalNumber", e);
      return null;
    }
  }

  /**
   * Returns null when no external number is linked or on any error.
   */
  public PhoneNumber getExternConferenceNumber() {
    try (Connection con = getConnection()) {
      return getExternConferenceNumberImpl(con);
    } catch (Exception e) {
      log.error("getExternConferenceNumber", e);
      return null;
    }
  }

  /**
   * Starts from the system-wide exit, country and local area codes and replaces each one with the
   * number block's value when that value is non-empty. With settings 0, 1 and 2 and a block
   * holding "", "" and 5, the result uses 0, 1 and 5. The lineconfiguration join leaves out
   * external numbers that have no line configuration. Errors are caught here, so this method never
   * throws, and it returns null when nothing is found.
   */
  private PhoneNumber getExternConferenceNumberImpl(Connection con) {
    WireSettingsHandler wsh = StarfaceComponentProvider.getInstance().fetch(WireSettingsHandler.class);
    Map<WireConfig, String> wireConfigs = wsh.getConfigValues(WireConfig.COUNTRY_AREA_CODE,
        WireConfig.LOCAL_AREA_CODE,
        WireConfig.EXIT_CODE);
    // A setting missing from the map becomes an empty string, so it takes effect only if the
    // number block supplies a value.
    String exitCode = wireConfigs.getOrDefault(WireConfig.EXIT_CODE, "");
    String countryCode = wireConfigs.getOrDefault(WireConfig.COUNTRY_AREA_CODE, "");
    String localAreaCode = wireConfigs.getOrDefault(WireConfig.LOCAL_AREA_CODE, "");
    ExternalNumber externalNumber = null;
    String sql = "SELECT nb.exitcode, nb.countrycode, nb.localareacode, extention, tn.id FROM telephonenumber tn JOIN "
        + "telephonenumber2service t2s ON t2s.telephonenumberid=tn.id JOIN lineconfiguration lc ON tn.lineconfigurationid=lc.id "
        + "JOIN numberblocks AS nb ON tn.numberblockid = nb.id WHERE tn.telephonenumbertypeid="
        + CATConnectorPGSQL.TelephoneNumberType.EXTERNAL.getDbId()
        + " AND t2s.serviceid=(SELECT id FROM service WHERE service.name='"
        + ManagedConferenceService.class.getName() + "' LIMIT 1)";
    try (Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql)) {
      if (rs.next()) {
        String lineExitCode = rs.getString("exitcode");
        String lineCountryCode = rs.getString("countrycode");
        String lineLocalAreaCode = rs.getString("localareacode");
        if (StringUtils.isNotEmpty(lineExitCode)) {
          exitCode = lineExitCode;
        }
        if (StringUtils.isNotEmpty(lineCountryCode)) {
          countryCode = lineCountryCode;
        }
        if (StringUtils.isNotEmpty(lineLocalAreaCode)) {
          localAreaCode = lineLocalAreaCode;
        }

        externalNumber = new ExternalNumber(exitCode, countryCode, localAreaCode, rs.getString("extention"),
            rs.getInt("id"));

        // Fetches the handler from the provider again instead of using wsh or the injected field.
        StarfaceComponentProvider.getInstance().fetch(WireSettingsHandler.class)
            .fillRemainingInformationsForExternalNumber(externalNumber);
      }
    } catch (Exception e) {
      log.error("Error in SQL", e);
    }
    return externalNumber;
  }

  /**
   * Unlike getExternConferenceNumberImpl, there is no lineconfiguration join, so a number without
   * a line configuration is found here but not there. Both methods need a numberblocks row for the
   * number. The raw block prefixes are copied first, and only then is wireSettingsHandler called
   * on the bean.
   */
  private PhoneNumberBeanLite getAssignedExternalNumberImpl(Connection con) throws SQLException {
    String sql = "SELECT DISTINCT tn.*, nb.exitcode, nb.countrycode, nb.localareacode FROM telephonenumber AS tn "
        + "JOIN numberblocks AS nb ON tn.numberblockid = nb.id, telephonenumber2service t2s WHERE t2s.telephonenumberid=tn.id "
        + "AND tn.telephonenumbertypeid=" + CATConnectorPGSQL.TelephoneNumberType.EXTERNAL.getDbId()
        + " AND t2s.serviceid=(SELECT id FROM service WHERE service.name='"
        + ManagedConferenceService.class.getName() + "' LIMIT 1)";
    try (Statement stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery(sql)) {
      if (rs.next()) {
        PhoneNumberBeanLite ret = new PhoneNumberBeanLite();
        ret.setId(rs.getInt("id"));
        ret.setExitCode(rs.getString("exitcode"));
        ret.setNationalPrefix(rs.getString("countrycode"));
        ret.setLocalPrefix(rs.getString("localareacode"));
        ret.setPhoneNumber(rs.getString("extention"));
        ret.setType(CATConnectorPGSQL.TelephoneNumberType.EXTERNAL);
        wireSettingsHandler.setDefaultNationalAndLocalPrefixIfUnset(ret);
        return ret;
      }
    }
    return null;
  }

  /**
   * The service id comes from a subquery on the service name, which is bound as a parameter here
   * but concatenated into the SQL by the lookup queries above.
   */
  private void addPhonenumberForConferenceImpl(Connection con, int numberId) throws SQLException {
    String sql = "INSERT INTO telephonenumber2service (telephonenumberid,serviceid) VALUES(?, (SELECT id FROM service WHERE service.name=? LIMIT 1))";
    try (PreparedStatement stmt = con.prepareStatement(sql)) {
      stmt.setInt(1, numberId);
      stmt.setString(2, ManagedConferenceService.class.getName());
      stmt.executeUpdate();
    }
  }

  /**
   * Deletes by number id alone, so any other service links of that number are removed too.
   */
  private void deleteAssignedPhonenumbersImpl(Connection con, int numberId) throws SQLException {
    String sql = "DELETE FROM telephonenumber2service WHERE telephonenumberid=?";
    try (PreparedStatement pstmt = con.prepareStatement(sql)) {
      pstmt.setInt(1, numberId);
      pstmt.executeUpdate();
    }
  }

  /**
   * Null participants and participants without an account are left as they are. The account id is
   * mapped to a person id through a cached lookup, and that person's user data then replaces the
   * email and name; the phone number is kept.
   */
  private void fillWithNewestPersonData(ConferenceParticipant part) {
    if (part == null) return;
    if (part.getAccountId() < 1) return;

    UserData ud = personAndAccountHandler.getUserDataByPersonId(
        personAndAccountHandler.getPersonidForAccountIdCached(part.getAccountId()));

    part.setEmail(ud.getEmail());
    part.setName(ud.getName());
  }

  /**
   * Builds the set of the account's external and internal numbers. For each non-terminated
   * conference the account created or takes part in, any participant of this account whose phone
   * is not in that set gets the account's primary number. If the account owns 100 and 200 and a
   * participant holds 105, the phone becomes the primary number. Each change is merged in its own
   * session and transaction, so earlier changes stay even if a later one fails.
   */
  void checkNumberForAccount(int accountId) {
    String primaryNumber = fastAgiHandler.getPrimaryNumber4Accountid(accountId);
    Set<String> numbers = new HashSet<>();

    for (PhoneNumberBean nb : catConnectorPGSQL.getExtNumberList4AccountId(accountId, false)) {
      numbers.add(nb.getPhoneNumber());
    }

    for (PhoneNumberBean nb : catConnectorPGSQL.getIntNumberList4AccountId(accountId, false)) {
      numbers.add(nb.getPhoneNumber());
    }

    for (ConferenceRoom conf : getNotTerminatedConferencesForAccount(accountId)) {
      for (ConferenceParticipant part : conf.getParticipants()) {
        // Participants of other accounts and external participants in the same conference are not
        // checked.
        if (part.getAccountId() != accountId) continue;

        if (!numbers.contains(part.getPhoneNumber())) {
          try (Session session = hibernateConnector.openSession()) {
            Transaction transaction = session.beginTransaction();

            part.setPhoneNumber(primaryNumber);
            session.merge(part);

            transaction.commit();
          }
        }
      }
    }
  }

  /**
   * No startup or shutdown work is needed, because every method opens its own connection or
   * session per call.
   */
  @Override
  public void startComponent() throws Throwable {
    // Nothing
  }

  @Override
  public void shutdownComponent() throws Throwable {
    // Nothing
  }

  /**
   * Pages through the conferences a user created or takes part in. sortBy is lowercased and
   * checked against VALID_ORDER_BY_COLUMNS, throwing IllegalStateException when it is not listed.
   * A null userId, pos1 or pos2 throws NullPointerException when unboxed.
   */
  public List<ConferenceRoom> getConferenceList(Integer userId, Integer pos1, Integer pos2, String sortBy,
      SortDirectionEnum sortDirection) throws SQLException {
    List<ConferenceRoom> conferenceRoomList;
    conferenceRoomList = new ArrayList<>();

    sortBy = sortBy.toLowerCase();

    if (!VALID_ORDER_BY_COLUMNS.contains(sortBy)) {
      throw new IllegalStateException("Invalid sortBy key provided.");
    }

    // ROW_NUMBER numbers the user's conferences in sort order starting at 1, and pos1 to pos2 is
    // an inclusive range of those numbers, so 1 and 10 give the first ten and 11 and 20 the next
    // ten. In PostgreSQL the unnamed window column is called row_number, which the outer WHERE
    // uses. The outer ORDER BY sorts the slice again because the subquery order is not kept. Using
    // IN on conference_participant lists each conference once, however many times the user takes
    // part.
    String cmdQuery = String.format("SELECT id,name,starttime,creator,started,terminated "
        + "FROM   (SELECT id,name,starttime,creator,started,terminated, ROW_NUMBER () OVER (ORDER BY %s %s) "
        + "  FROM conference "
        + "  WHERE creator = ? OR id IN (SELECT conferenceId from conference_participant"
        + "    WHERE accountId = ?)) x "
        + "WHERE ROW_NUMBER BETWEEN ? AND ? "
        + "ORDER BY %s %s", sortBy, sortDirection, sortBy, sortDirection);

    try (Connection con = getConnection();
        PreparedStatement stmt = con.prepareStatement(cmdQuery)) {
      con.setAutoCommit(false);
      con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

      stmt.setInt(1, userId);
      stmt.setInt(2, userId);
      stmt.setInt(3, pos1);
      stmt.setInt(4, pos2);
      try (ResultSet rs1 = stmt.executeQuery()) {
        while (rs1.next()) {
          ConferenceRoom conferenceRoom = new ConferenceRoom();
          conferenceRoom.setId(rs1.getInt("id"));
          conferenceRoom.setName(rs1.getString("name"));
          conferenceRoom.setStartTime(rs1.getLong("starttime"));
          conferenceRoom.setCreatorId(rs1.getInt("creator"));
          conferenceRoom.setStarted(rs1.getBoolean("started"));
          conferenceRoom.setTerminated(rs1.getBoolean("terminated"));
          // Participants are loaded with one extra query per room on the same connection.
          conferenceRoom.setParticipants(getConferenceParticipants(con, conferenceRoom.getId()));
          conferenceRoomList.add(conferenceRoom);
        }
      }
    }
    return conferenceRoomList;
  }

  /**
   * Used by getConferenceRoomById and getConferenceList on the caller's connection, which stays
   * open. Rows come back in no fixed order, and a NULL pin becomes 0.
   */
  private List<ConferenceParticipant> getConferenceParticipants(Connection con, int conferenceRoomId) throws SQLException {
    List<ConferenceParticipant> participants;
    participants = new ArrayList<>();
    String participantsQuery = "SELECT id,pin,name,phone,email,tocall,admin,accountid FROM conference_participant WHERE conferenceid = ?";
    try (PreparedStatement st = con.prepareStatement(participantsQuery)) {
      st.setInt(1, conferenceRoomId);
      try (ResultSet rs2 = st.executeQuery()) {
        while (rs2.next()) {
          ConferenceParticipant participant = new ConferenceParticipant();
          participant.setId(rs2.getInt("id"));
          participant.setPin(rs2.getInt("pin"));
          participant.setName(rs2.getString("name"));
          participant.setPhoneNumber(rs2.getString("phone"));
          participant.setEmail(rs2.getString("email"));
          participant.setToCall(rs2.getBoolean("tocall"));
          participant.setAdmin(rs2.getBoolean("admin"));
          participant.setAccountId(rs2.getInt("accountid"));
          participants.add(participant);
        }
      }
    }
    return participants;
  }

  /**
   * Merging copies the room's state into a session-managed instance; the passed object itself
   * stays detached. false covers a null room and any HibernateException, and other runtime
   * exceptions reach the caller.
   */
  public boolean updateManagedConference(ConferenceRoom conference) {
    if (conference != null) {
      try {
        try (Session session = hibernateConnector.openSession()) {
          Transaction transaction = session.beginTransaction();

          session.merge(conference);

          transaction.commit();
          return true;
        }
      } catch (HibernateException ex) {
        return false;
      }
    }
    return false;
  }
}
