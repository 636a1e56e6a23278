package de.galvimex.starface.persistence.connector;
import de.starface.bo.events.FmcChangedEvent;
import de.starface.core.component.annotation.ComponentField;
import de.galvimex.starface.helpers.StringParameter;
import de.galvimex.starface.persistence.databean.config.phone.FMCBean;
import de.galvimex.starface.persistence.databean.config.routing.DayOfWeek;
import de.galvimex.starface.persistence.databean.config.routing.TimeFrame;
import de.galvimex.starface.persistence.hibernate.doorline.DoorlineBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SipAndPhonesHandler extends DatabaseHandlerAbstract {
    @ComponentField
    CATConnectorPGSQL catConnectorPGSQL;

    /**
     * Loads one routing of the account together with its time frames. Returns null when the id
     * does not belong to the account or when a database error occurs; the error is only logged.
     */
    public FMCBean getFMCBeanForAccount(int accountId, int fmcId) {
		// DISTINCT collapses the duplicate rows that appear when the telephone has several numbers
		// for the same account, since every selected column is then equal.
		String sql = "SELECT DISTINCT tmr.id, t2t.useraccountid, t.id AS telephoneid, tmr.externnumber, tmr.calldelay, tmr.usevoicemailcheck, tmr.usespecifiedperiod, tmr.active "
				+ "FROM telephonemobilerouting tmr "
				+ "JOIN telephone t ON tmr.telephoneid=t.id "
				+ "JOIN telephonenumber2telephone t2t ON t2t.telephoneid=t.id "
				+ "WHERE t2t.useraccountid=? AND tmr.id=?";
		try (Connection con = getConnection()) {
			try (PreparedStatement statement = con.prepareStatement(sql)) {
				statement.setInt(1, accountId);
				statement.setInt(2, fmcId);
				try (ResultSet rs = statement.executeQuery()) {
					// Only the first row is used; after DISTINCT there is at most one row per
					// routing id.
					if (rs.next()) {
						FMCBean fmcb = new FMCBean();
						fmcb.setId(rs.getInt("id"));
						fmcb.setAccountid(rs.getInt("useraccountid"));
						fmcb.setTelephoneid(rs.getInt("telephoneid"));
						fmcb.setExternnumber(rs.getString("externnumber"));
						fmcb.setCalldelay(rs.getInt("calldelay"));
						fmcb.setUsevoicemailcheck(rs.getBoolean("usevoicemailcheck"));
						fmcb.setUsespecifiedperiod(rs.getBoolean("usespecifiedperiod"));
						fmcb.setActive(rs.getBoolean("active"));

						sql = "SELECT id,tfbegin,tfend,monday,tuesday,wednesday,thursday,friday,saturday,sunday FROM telephonemobileroutingtimeframe WHERE telephonemobileroutingid=?";
						// The time frames are read on the same connection while the outer result
						// set is still open.
						try (PreparedStatement timeFrameStmt = con.prepareStatement(sql)) {
							timeFrameStmt.setInt(1, fmcb.getId());
							try (ResultSet timeFrameRs = timeFrameStmt.executeQuery()) {
								while (timeFrameRs.next()) {
									TimeFrame tf = new TimeFrame();
									tf.setId(timeFrameRs.getInt("id"));
									tf.setTimeBegin(timeFrameRs.getInt("tfbegin"));
									tf.setTimeEnd(timeFrameRs.getInt("tfend"));
									if (timeFrameRs.getBoolean("monday"))
										tf.getDays().add(DayOfWeek.MONDAY);
									if (timeFrameRs.getBoolean("tuesday"))
										tf.getDays().add(DayOfWeek.TUESDAY);
									if (timeFrameRs.getBoolean("wednesday"))
										tf.getDays().add(DayOfWeek.WEDNESDAY);
									if (timeFrameRs.getBoolean("thursday"))
										tf.getDays().add(DayOfWeek.THURSDAY);
									if (timeFrameRs.getBoolean("friday"))
										tf.getDays().add(DayOfWeek.FRIDAY);
									if (timeFrameRs.getBoolean("saturday"))
										tf.getDays().add(DayOfWeek.SATURDAY);
									if (timeFrameRs.getBoolean("sunday"))
										tf.getDays().add(DayOfWeek.SUNDAY);
									fmcb.addTimeFrame(tf);
								}
							}
						}
						return fmcb;
					}
				}
			}
		} catch (SQLException e) {
			log.error("getFMCBeansForAccount", e);
		}
		return null;
	}

	/**
	 * Returns all routings of the account ordered by id, each with its time frames. On a database
	 * error the error is logged and the list built so far is returned, possibly empty or with
	 * missing time frames.
	 */
	public List<FMCBean> getFMCBeansForAccount(int accountId) {
		ArrayList<FMCBean> ret = new ArrayList<FMCBean>();
		String sql = "SELECT DISTINCT tmr.id, t2t.useraccountid, t.id AS telephoneid, tmr.externnumber, tmr.calldelay, tmr.usevoicemailcheck, tmr.usespecifiedperiod, tmr.active "
				+ "FROM telephonemobilerouting tmr "
				+ "JOIN telephone t ON tmr.telephoneid=t.id "
				+ "JOIN telephonenumber2telephone t2t ON t2t.telephoneid=t.id "
				+ "WHERE t2t.useraccountid=? "
				+ "ORDER BY tmr.id";

		try (Connection con = getConnection(); PreparedStatement statement = con.prepareStatement(sql)) {
			statement.setInt(1, accountId);
			try (ResultSet rs = statement.executeQuery()) {
				while (rs.next()) {
					FMCBean fmcb = new FMCBean();
					fmcb.setId(rs.getInt("id"));
					fmcb.setAccountid(rs.getInt("useraccountid"));
					fmcb.setTelephoneid(rs.getInt("telephoneid"));
					fmcb.setExternnumber(rs.getString("externnumber"));
					fmcb.setCalldelay(rs.getInt("calldelay"));
					fmcb.setUsevoicemailcheck(rs.getBoolean("usevoicemailcheck"));
					fmcb.setUsespecifiedperiod(rs.getBoolean("usespecifiedperiod"));
					fmcb.setActive(rs.getBoolean("active"));
					ret.add(fmcb);
				}

				// Routings are collected first and their time frames are then read with one query
				// per routing.
				sql = "SELECT id,tfbegin,tfend,monday,tuesday,wednesday,thursday,friday,saturday,sunday FROM telephonemobileroutingtimeframe WHERE telephonemobileroutingid=?";
				for (FMCBean fmcb :ret) {
					try (PreparedStatement stmt = con.prepareStatement(sql)){
						stmt.setInt(1, fmcb.getId());
						try (ResultSet fmcbRs = stmt.executeQuery()) {
							while (fmcbRs.next()) {
								TimeFrame tf = new TimeFrame();
								tf.setId(fmcbRs.getInt("id"));
								tf.setTimeBegin(fmcbRs.getInt("tfbegin"));
								tf.setTimeEnd(fmcbRs.getInt("tfend"));
								if (fmcbRs.getBoolean("monday"))
									tf.getDays().add(DayOfWeek.MONDAY);
								if (fmcbRs.getBoolean("tuesday"))
									tf.getDays().add(DayOfWeek.TUESDAY);
								if (fmcbRs.getBoolean("wednesday"))
									tf.getDays().add(DayOfWeek.WEDNESDAY);
								if (fmcbRs.getBoolean("thursday"))
									tf.getDays().add(DayOfWeek.THURSDAY);
								if (fmcbRs.getBoolean("friday"))
									tf.getDays().add(DayOfWeek.FRIDAY);
								if (fmcbRs.getBoolean("saturday"))
									tf.getDays().add(DayOfWeek.SATURDAY);
								if (fmcbRs.getBoolean("sunday"))
									tf.getDays().add(DayOfWeek.SUNDAY);
								fmcb.addTimeFrame(tf);
							}
						}
					}
				}
			}
		} catch (SQLException e) {
			log.error("getFMCBeansForAccount", e);
		}
		return ret;
	}

	/**
	 * Updates existing routings and their time frames, and creates new routings, for the given
	 * account.
	 */
	public void updateFMCBeansForAccount(int accountId, List<FMCBean> modifiedFMCs, boolean useMetaUpdater) throws Exception {
		try (Connection con = getConnection()) {
			// All beans in the list are written in one transaction. Any failure rolls back every
			// change and is rethrown wrapped with the account id.
			con.setAutoCommit(false);
			try {
				for (FMCBean fmcb : modifiedFMCs) {
					// A positive id marks an existing routing row; zero or a negative id means it
					// is created.
					if (fmcb.getId() > 0) {// vorhandene mobile forwarding daten ändern
						String sql = "UPDATE telephonemobilerouting SET externnumber=?, calldelay=? ,usevoicemailcheck=?, active=? WHERE id=?";
						try (PreparedStatement stmt = con.prepareStatement(sql)) {
							stmt.setString(1, fmcb.getExternnumber());
							stmt.setInt(2, fmcb.getCalldelay());
							stmt.setBoolean(3, fmcb.isUsevoicemailcheck());
							stmt.setBoolean(4, fmcb.isActive());
							stmt.setInt(5, fmcb.getId());
							stmt.executeUpdate();
						}

						// Collects the ids of every frame that still exists after this pass,
						// whether updated or newly inserted. The delete below removes all other
						// frames of this routing.
						Set<Integer> telephonemobileroutingidSet =  new HashSet<>();
						for (TimeFrame tf : fmcb.getTimeFrames()) {
							if (tf.getId() > 0) { // existierendes zeitfenster ändern...
								if (!updateFmcTimeframe(con, telephonemobileroutingidSet, tf)) {
									// A positive id that matches no row is treated as a new frame
									// and gets a fresh id; the bean's own id is not changed.
									insertFmcTimeframe(con, fmcb, telephonemobileroutingidSet, tf);
								}
							} else
								insertFmcTimeframe(con, fmcb, telephonemobileroutingidSet, tf);
						}

						if (!telephonemobileroutingidSet.isEmpty()) {
							// The kept ids are integers read back from the database, so they are
							// joined into the SQL text rather than bound. The guard avoids an
							// empty "NOT IN ()" list; when no frame was kept, no frames are
							// deleted.
							sql = "DELETE FROM telephonemobileroutingtimeframe WHERE telephonemobileroutingid =? AND id NOT IN (" + StringParameter
									.join(telephonemobileroutingidSet) + ")";
							try (PreparedStatement stmt = con.prepareStatement(sql)) {
								stmt.setInt(1, fmcb.getId());
								stmt.executeUpdate();
							}
						}
					} else { // neues mobile forwarding anlegen
						String sql = "SELECT id FROM telephone WHERE telephone=?";
						try (PreparedStatement stmt = con.prepareStatement(sql)) {
							stmt.setString(1, "FMC/" + fmcb.getExternnumber());
							int newTelephoneId = -1;
							ResultSet rs = stmt.executeQuery();
							if (rs.next()) {
								newTelephoneId = rs.getInt(1);
							}
							// If no telephone row named "FMC/" plus the external number exists,
							// this bean is skipped without error and keeps its non-positive id.
							if (newTelephoneId > -1) {
								sql = "INSERT INTO telephonemobilerouting (telephoneid, externnumber, calldelay, usevoicemailcheck, usespecifiedperiod, active) VALUES(?,?,?,?,?,?) returning id;";
								int newTelephoneMobileRoutingId;
								try (PreparedStatement insertStmt = con.prepareStatement(sql)) {
									insertStmt.setInt(1, newTelephoneId);
									insertStmt.setString(2, fmcb.getExternnumber());
									insertStmt.setInt(3, fmcb.getCalldelay());
									insertStmt.setBoolean(4, fmcb.isUsevoicemailcheck());
									insertStmt.setBoolean(5, fmcb.isUsespecifiedperiod());
									insertStmt.setBoolean(6, fmcb.isActive());
									newTelephoneMobileRoutingId = -1;
									rs = insertStmt.executeQuery();
									if (rs.next()) {
										newTelephoneMobileRoutingId = rs.getInt(1);
									}
								}
								if (newTelephoneMobileRoutingId > -1) {
									// Writes the generated id back into the caller's bean, so a
									// later call updates this routing instead of inserting it
									// again.
									fmcb.setId(newTelephoneMobileRoutingId);
									for (TimeFrame tf : fmcb.getTimeFrames()) {
										// A new routing has no earlier frames, so every frame is
										// inserted and no delete pass is needed.
										sql = "INSERT INTO telephonemobileroutingtimeframe (telephonemobileroutingid, tfbegin, tfend, monday, tuesday, wednesday, thursday, friday, saturday, sunday) VALUES(?,?,?,?,?,?,?,?,?,?)";
										try (PreparedStatement insertStmt = con.prepareStatement(sql)) {
											insertStmt.setInt(1, newTelephoneMobileRoutingId);
											insertStmt.setInt(2, tf.getTimeBegin());
											insertStmt.setInt(3, tf.getTimeEnd());
											insertStmt.setBoolean(4, tf.getDays().contains(DayOfWeek.MONDAY));
											insertStmt.setBoolean(5, tf.getDays().contains(DayOfWeek.TUESDAY));
											insertStmt.setBoolean(6, tf.getDays().contains(DayOfWeek.WEDNESDAY));
											insertStmt.setBoolean(7, tf.getDays().contains(DayOfWeek.THURSDAY));
											insertStmt.setBoolean(8, tf.getDays().contains(DayOfWeek.FRIDAY));
											insertStmt.setBoolean(9, tf.getDays().contains(DayOfWeek.SATURDAY));
											insertStmt.setBoolean(10, tf.getDays().contains(DayOfWeek.SUNDAY));
											insertStmt.executeUpdate();
										}
									}
								}
							}
						}
					}
				}
				con.commit();
			} catch (Exception e) {
				rollback(con, e);
				throw new Exception("Unable to save iFMC for account: " + accountId, e);
			}
		} catch (SQLException e) {
			throw new Exception("Unable to save iFMC for account: " + accountId, e);
		}

		// Events are sent only after the commit, because every failure above leaves the method by
		// an exception.
		for (FMCBean fmcb : modifiedFMCs) {
			catConnectorPGSQL.getPhonesEventTrigger().sendFMCPhoneUpdatedEvent(accountId, fmcb.getTelephoneid());
		}
		// FmcChangedEvent is published once per call, and only when at least one bean was passed.
		if (modifiedFMCs != null && !modifiedFMCs.isEmpty() && getEventService() != null) {
			getEventService().publish(new FmcChangedEvent(accountId), log);
		}
		if (useMetaUpdater) {
			catConnectorPGSQL.getCallHandlingDataAccessLayer().sendPhoneDataChangedEvent(accountId);
		}
	}

	/**
	 * Inserts a frame under the routing id currently held by the bean and records the generated id
	 * in the set.
	 */
	private void insertFmcTimeframe(Connection con, FMCBean fmcb, Set<Integer> telephonemobileroutingidSet, TimeFrame tf) throws SQLException {
		String sql = "INSERT INTO telephonemobileroutingtimeframe (telephonemobileroutingid, tfbegin, tfend, monday, tuesday, wednesday, thursday, friday, saturday, sunday)"
				+ " VALUES(?,?,?,?,?,?,?,?,?,?) returning id;";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setInt(1, fmcb.getId());
			stmt.setInt(2, tf.getTimeBegin());
			stmt.setInt(3, tf.getTimeEnd());
			stmt.setBoolean(4, tf.getDays().contains(DayOfWeek.MONDAY));
			stmt.setBoolean(5, tf.getDays().contains(DayOfWeek.TUESDAY));
			stmt.setBoolean(6, tf.getDays().contains(DayOfWeek.WEDNESDAY));
			stmt.setBoolean(7, tf.getDays().contains(DayOfWeek.THURSDAY));
			stmt.setBoolean(8, tf.getDays().contains(DayOfWeek.FRIDAY));
			stmt.setBoolean(9, tf.getDays().contains(DayOfWeek.SATURDAY));
			stmt.setBoolean(10, tf.getDays().contains(DayOfWeek.SUNDAY));
			ResultSet rs = stmt.executeQuery();
			if (rs.next())
				telephonemobileroutingidSet.add(rs.getInt(1));
		}
	}

	/**
	 * Updates a frame by its id alone and records that id in the set. Returns false when no row
	 * matched, so the caller can insert it instead.
	 */
	private boolean updateFmcTimeframe(Connection con, Set<Integer> telephonemobileroutingidSet, TimeFrame tf) throws SQLException {
		String sql = "UPDATE telephonemobileroutingtimeframe SET tfbegin=?, tfend=?, monday=?, tuesday=?, wednesday=?, thursday=?, friday=?, saturday=?, sunday=? WHERE id=?";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setInt(1, tf.getTimeBegin());
			stmt.setInt(2, tf.getTimeEnd());
			stmt.setBoolean(3, tf.getDays().contains(DayOfWeek.MONDAY));
			stmt.setBoolean(4, tf.getDays().contains(DayOfWeek.TUESDAY));
			stmt.setBoolean(5, tf.getDays().contains(DayOfWeek.WEDNESDAY));
			stmt.setBoolean(6, tf.getDays().contains(DayOfWeek.THURSDAY));
			stmt.setBoolean(7, tf.getDays().contains(DayOfWeek.FRIDAY));
			stmt.setBoolean(8, tf.getDays().contains(DayOfWeek.SATURDAY));
			stmt.setBoolean(9, tf.getDays().contains(DayOfWeek.SUNDAY));
			stmt.setInt(10, tf.getId());
			int rowsUpdated = stmt.executeUpdate();
			if (rowsUpdated > 0) {
				telephonemobileroutingidSet.add(tf.getId());
				return true;
			}
			return false;
		}
	}

	/**
	 * Brings the doorline row in line with current, given the previous state. The same id gives an
	 * in-place update; otherwise the previous sip account's doorline is deleted and current, if
	 * present, is inserted. A null current with a non-null previous only deletes.
	 */
	private void writeDoorline(DoorlineBean current, DoorlineBean previous, Connection con) throws SQLException {
        if (previous != null) {
            // If the id is the same, only an update is required
            if (current != null && previous.getId() == current.getId()) {
                String sql = "UPDATE doorline SET sipaccountid=?, cameraurl=?, dtmf=?, refreshrate=?, xsize=?, ysize=? WHERE id=?";
                try (PreparedStatement stmt = con.prepareStatement(sql)) {
                    stmt.setInt(1, current.getSipaccountid());
                    stmt.setString(2, current.getCameraurl());
                    stmt.setString(3, current.getDtmf());
                    stmt.setInt(4, current.getRefreshrate());
                    stmt.setInt(5, current.getXsize());
                    stmt.setInt(6, current.getYsize());
                    stmt.setInt(7, current.getId());
                    stmt.executeUpdate();
                }
                return;
            } else {
                String sql = "DELETE FROM doorline WHERE sipaccountid = ?";
                try (PreparedStatement stmt = con.prepareStatement(sql)) {
                    stmt.setInt(1, previous.getSipaccountid());
                    stmt.executeUpdate();
                }
            }
        }

        if (current != null) { // insert
            String sql = "INSERT INTO doorline (sipaccountid, cameraurl, dtmf, refreshrate, xsize, ysize) VALUES(?,?,?,?,?,?) returning id";
            try (PreparedStatement stmt = con.prepareStatement(sql)) {
                stmt.setInt(1, current.getSipaccountid());
                stmt.setString(2, current.getCameraurl());
                stmt.setString(3, current.getDtmf());
                stmt.setInt(4, current.getRefreshrate());
                stmt.setInt(5, current.getXsize());
                stmt.setInt(6, current.getYsize());
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    int id = rs.getInt(1);
                    // The generated id is written back into current.
                    current.setId(id);
                }
            }
        }
    }

    /**
     * The join leaves out doorlines whose sip account row does not exist. On any error the error
     * is logged and the rows read so far are returned.
     */
    public List<DoorlineBean> getDoorlines() {
        LinkedList<DoorlineBean> doorlines = new LinkedList<DoorlineBean>();
        final String sql = "SELECT d.id, d.sipaccountid, d.cameraurl, d.dtmf, d.refreshrate, d.xsize, d.ysize, s.username as sipname FROM doorline d JOIN sipaccount s ON d.sipaccountid = s.id ORDER BY d.id";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            final ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                DoorlineBean dl = new DoorlineBean();
                dl.setId(rs.getInt("id"));
                dl.setSipaccountid(rs.getInt("sipaccountid"));
                dl.setCameraurl(rs.getString("cameraurl"));
                dl.setDtmf(rs.getString("dtmf"));
                dl.setRefreshrate(rs.getInt("refreshrate"));
                dl.setYsize(rs.getInt("ysize"));
                dl.setXsize(rs.getInt("xsize"));
                dl.setSipname(rs.getString("sipname"));
                doorlines.add(dl);
            }
        } catch (Exception ex) {
            log.error("An error occured while fetching all doorlines:", ex);
        }
        return doorlines;
    }

    /**
     * Returns the doorline of the sip account with that username, or null when none matches or an
     * error occurs. Only the first matching row is used.
     */
    public DoorlineBean getDoorlineBean(String sipName) {
        final String sql = "SELECT d.id, d.sipaccountid, d.cameraurl, d.dtmf, d.refreshrate, d.xsize, d.ysize, s.username as sipname FROM doorline d JOIN sipaccount s ON d.sipaccountid = s.id WHERE s.username = ?";
        try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
            ps.setString(1, sipName);
            final ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                DoorlineBean dl = new DoorlineBean();
                dl.setId(rs.getInt("id"));
                dl.setSipaccountid(rs.getInt("sipaccountid"));
                dl.setCameraurl(rs.getString("cameraurl"));
                dl.setDtmf(rs.getString("dtmf"));
                dl.setRefreshrate(rs.getInt("refreshrate"));
                dl.setYsize(rs.getInt("ysize"));
                dl.setXsize(rs.getInt("xsize"));
                dl.setSipname(rs.getString("sipname"));
                return dl;
            }
        } catch (Exception ex) {
            log.error("Could not get entry by sipaccount username: {}", sipName, ex);
        }
        return null;
    }

}
