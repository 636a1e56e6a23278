/*
 * Stores backup schedules, their target locations and their run log in three SQL tables through
 * plain JDBC. Each public method takes a connection from the inherited data source, passes it to a
 * private Impl method and closes it afterwards. An SQLException is logged and swallowed, so
 * callers see an empty list, null or -1 instead. Reads build a schedule together with its
 * locations and last year's log entries, all on the same connection. Location user and password
 * values are AES-encrypted by the encryption component before they are written and decrypted when
 * they are read.
 */
package de.galvimex.starface.persistence.connector;

import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.security.EncryptionComponent;
import de.galvimex.starface.db.backup.BackupLocationBean;
import de.galvimex.starface.db.backup.BackupLogBean;
import de.galvimex.starface.db.backup.BackupManager;
import de.galvimex.starface.db.backup.BackupScheduleBean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class BackupDataHandler extends DatabaseHandlerAbstract {

	@ComponentField
	BackupManager backupManager;
	
	/**
	 * Used only by encryptValue and decryptValue, so it must be injected before any location is
	 * saved or listed.
	 */
	@ComponentField
	EncryptionComponent encryptionComponent;
	

	
	/**
	 * Table names are concatenated into the SQL text, while every value is bound as a parameter.
	 */
	private static final String BACKUP_SCHEDULES_TABLE = "backup_schedules";
	private static final String BACKUP_LOCATIONS_TABLE = "backup_locations";
	private static final String BACKUP_LOG_TABLE = "backup_log";

	/**
	 * Read by getNextIdImpl through the PostgreSQL nextval function.
	 */
	private static final String BACKUP_SCHEDULE_ID_SEQUENCE = "backup_schedule_seq";
	
	public BackupDataHandler() {
	}
	
	
	/**
	 * Uses the given ScheduleBean to create the SQL-INSERT, including all LocationBeans
	 * @param bean The Schedule to be saved
	 */
	public void saveScheduleBean(BackupScheduleBean bean) {
		
		// getConnection reports a missing connection as a RuntimeException, which this catch does
		// not handle, so it reaches the caller.
		try (final Connection con = getConnection()){

			saveScheduleBeanImpl(bean, con);				
			
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}		
	}
	
	private void saveScheduleBeanImpl(BackupScheduleBean bean, Connection con) throws SQLException {
		assert con != null;
		assert bean != null;
		
		// A negative id, such as the -1 that getNextId returns on failure, skips the insert, so
		// neither the schedule nor its locations are stored.
		if (bean.getId() < 0)
			return;

		{
			// The id is written explicitly, so callers must get it from getNextId before saving.
			String sql = "INSERT INTO "+BACKUP_SCHEDULES_TABLE+" (\"id\",\"name\",\"mail\",\"type\",\"startdate\",\"backupcdr\",\"backupvoice\",\"compress\",\"encrypt\",\"backupchathistory\") VALUES (?,?,?,?,?,?,?,?,?,?)";
			try (PreparedStatement pstmt = con.prepareStatement(sql)) {
				pstmt.setInt(1, bean.getId());
				pstmt.setString(2, bean.getName());
				pstmt.setString(3, bean.getMail());
				// The stored type name is read back with Type.valueOf, so it must match an enum
				// constant name exactly.
				pstmt.setString(4, bean.getTypeName());
				// Stored as epoch milliseconds. A null start date throws here.
				pstmt.setLong(5, bean.getStartDate().getTime());
				pstmt.setBoolean(6, bean.isBackupCdrVoice());
				pstmt.setBoolean(7, bean.isBackupVoicemailAnnounces());
				pstmt.setBoolean(8, bean.isCompressed());
				pstmt.setBoolean(9, bean.isEnctrypted());
				pstmt.setBoolean(10, bean.isBackupChatHistory());

				logSqlStatement(sql);
				
				pstmt.executeUpdate();

				// Each location is inserted after the schedule row and is linked to it by the
				// schedule's id, not by any id held in the location bean.
				for (BackupLocationBean b : bean.getLocations()){
					saveLocationBeanImpl(b, bean.getId(), con);
				}
				
			}
		}		
	}	

	/**
	 * Updates the given schedule and replaces its stored locations. SQL errors are logged.
	 * @param bean
	 */
	public void updateSchedule(BackupScheduleBean bean) {		
		try (final Connection con = getConnection()){

			updateScheduleImpl(bean, con);				
			
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * There is no check on the id. An id with no row updates nothing, but the location delete and
	 * re-insert still run for that id.
	 */
	private void updateScheduleImpl(BackupScheduleBean bean, Connection con) throws SQLException {
		assert con != null;
		assert bean != null;

		{
			// The lastdate, runinfo and filesize columns are left alone here and are changed only
			// by updateScheduleRuninfo.
			String sql = "UPDATE "+BACKUP_SCHEDULES_TABLE+" SET  name=?, mail=?, type=?, startdate=?, backupcdr=?, backupvoice=?, compress=?, encrypt=?, backupchathistory=? WHERE id = ?";
			try (PreparedStatement pstmt = con.prepareStatement(sql)) {
				pstmt.setString(1, bean.getName());
				pstmt.setString(2, bean.getMail());
				pstmt.setString(3, bean.getTypeName());
				pstmt.setLong(4, bean.getStartDate().getTime());
				pstmt.setBoolean(5, bean.isBackupCdrVoice());
				pstmt.setBoolean(6, bean.isBackupVoicemailAnnounces());
				pstmt.setBoolean(7, bean.isCompressed());
				pstmt.setBoolean(8, bean.isEnctrypted());
				pstmt.setBoolean(9, bean.isBackupChatHistory());
				pstmt.setInt(10, bean.getId());

				logSqlStatement(sql);
				
				pstmt.executeUpdate();	

				//delete all stored Location beans for this schedule and then save them again
				deleteLocationForScheduleImpl(bean.getId(), con);
				
				// deleteLocationForScheduleImpl uses the same connection and has already removed the
				// old rows. Afterwards the stored set is exactly bean.getLocations().
				for (BackupLocationBean b : bean.getLocations()){
					saveLocationBeanImpl(b, bean.getId(), con);
				}				
				
			}	
		}		
	}
	
	/**
	 * Lists all available BackupSchedules including all configured BackupLocations and BackupLogEntries.
	 * @return A List of BackupScheduleBeans
	 */
	public List<BackupScheduleBean> listAllSchedules() {
		LinkedList<BackupScheduleBean> result = new LinkedList<BackupScheduleBean>();

		try (final Connection con = getConnection()){
			// Rows are added only after the whole inner read succeeds, so an SQL error yields an
			// empty list, never a partial one.
			result.addAll(listAllSchedules(con));
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
		
		return result;
	}

	private List<BackupScheduleBean> listAllSchedules(Connection con) throws SQLException {
		LinkedList<BackupScheduleBean> result = new LinkedList<BackupScheduleBean>();
		assert con != null;
		
		{
			String sql = "SELECT id,name,mail,type,startdate,lastdate,runinfo,filesize,compress,encrypt,backupcdr,backupvoice,backupchathistory "
					+ "FROM "+BACKUP_SCHEDULES_TABLE+" ORDER BY id ASC";

			logSqlStatement(sql);
			
			try (PreparedStatement pstmt = con.prepareStatement(sql);
				ResultSet res = pstmt.executeQuery()) {

				// Each row triggers two more queries, one for locations and one for log entries,
				// on the same connection while this result set is still open.
				while (res.next()) {
					BackupScheduleBean bean = new BackupScheduleBean();

					bean.setId(res.getInt("id"));
					bean.setName(res.getString("name"));
					bean.setMail(res.getString("mail"));
					// valueOf throws IllegalArgumentException for an unknown name and
					// NullPointerException for a null. Neither is caught by the SQLException
					// handler.
					bean.setType(BackupScheduleBean.Type.valueOf(res.getString("type")));
					bean.setStartDate(new Date(res.getLong("startdate")));

					// getLong returns 0 for SQL NULL, so a schedule that has never run gets
					// lastdate new Date(0).
					bean.setLastDate(new Date(res.getLong("lastdate")));
					bean.setRuninfo(res.getInt("runinfo"));
					bean.setFilesize(res.getLong("filesize"));

					// The next run time is not stored. It is derived again from the type and start
					// date on every read.
					bean.setNextDate(BackupManager.getNextTime(bean.getType(), bean.getStartDate()));
					
					bean.setCompressed(res.getBoolean("compress"));
					bean.setEnctrypted(res.getBoolean("encrypt"));
					bean.setBackupCdrVoice(res.getBoolean("backupcdr"));
					bean.setBackupVoicemailAnnounces(res.getBoolean("backupvoice"));
					bean.setBackupChatHistory(res.getBoolean("backupchathistory"));

					bean.setLocations(listLocationsForScheduleImpl(bean.getId(), con));
					bean.setLog(listLogForScheduleImpl(bean.getId(), con));
					
					result.add(bean);
				}				
			}
		}
		return result;
	}

	/**
	 * Queries a specific schedule from the database. Even the log information is returned.
	 * @param scheduleId The schedule identifier
	 * @return The associated schedule with the given scheduleId
	 */
	public BackupScheduleBean getSchedule(int scheduleId) {
		BackupScheduleBean result = null;
	
		try (final Connection con = getConnection()){
			// Returns null both when no row has the id and when an SQL error occurs.
			result = getScheduleImpl(scheduleId, con);
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}	
		return result;	
	}
	private BackupScheduleBean getScheduleImpl(int scheduleId, Connection con) throws SQLException {
		BackupScheduleBean result = null;
		assert con != null;

		{
			String sql = "SELECT id,name,mail,type,startdate,lastdate,runinfo,filesize,compress,encrypt,backupcdr,backupvoice,backupchathistory FROM "+BACKUP_SCHEDULES_TABLE+" WHERE id = ?";

			try (PreparedStatement stmt = con.prepareStatement(sql)) {
				stmt.setInt(1, scheduleId);
				
				try (ResultSet res = stmt.executeQuery()) {
					// The lookup is by id. If several rows ever matched, each would overwrite
					// result and the last one would win.
					while (res.next()) {
						BackupScheduleBean bean = new BackupScheduleBean();

						bean.setId(res.getInt("id"));
						bean.setName(res.getString("name"));
						bean.setMail(res.getString("mail"));
						bean.setType(BackupScheduleBean.Type.valueOf(res.getString("type")));
						bean.setStartDate(new Date(res.getLong("startdate")));
						bean.setLastDate(new Date(res.getLong("lastdate")));
						bean.setRuninfo(res.getInt("runinfo"));
						bean.setFilesize(res.getLong("filesize"));
						bean.setNextDate(BackupManager.getNextTime(bean.getType(), bean.getStartDate()));
						bean.setCompressed(res.getBoolean("compress"));
						bean.setEnctrypted(res.getBoolean("encrypt"));
						bean.setBackupCdrVoice(res.getBoolean("backupcdr"));
						bean.setBackupVoicemailAnnounces(res.getBoolean("backupvoice"));
						bean.setBackupChatHistory(res.getBoolean("backupchathistory"));
						
						bean.setLocations(listLocationsForScheduleImpl(bean.getId(), con));
						bean.setLog(listLogForScheduleImpl(bean.getId(), con));

						result = bean;
					}
				}
			}
		}		
		return result;
	}

	private List<BackupLogBean> listLogForScheduleImpl(int scheduleId, Connection con) throws SQLException {
		assert con != null;

		// time holds epoch milliseconds, so it is divided by 1000 for to_timestamp. For example,
		// 5000 becomes to_timestamp(5). Only entries from the last year are returned, newest
		// first.
		String sql = "SELECT schedule,location,time,message,runinfo FROM "+BACKUP_LOG_TABLE+" WHERE \"schedule\" = ? AND to_timestamp(time/1000) >= NOW() - INTERVAL '1 YEAR' ORDER BY \"time\" DESC";

		try (PreparedStatement pstmt = con.prepareStatement(sql)) {
			ArrayList<BackupLogBean> result = new ArrayList<BackupLogBean>();
			pstmt.setInt(1, scheduleId);
			
			try (ResultSet res = pstmt.executeQuery()) {
				while (res.next()) {
					BackupLogBean bean = new BackupLogBean();
					
					bean.setScheduleId(res.getInt("schedule"));
					bean.setLocation(res.getString("location"));
					bean.setDate(new Date(res.getLong("time")));
					bean.setMessage(res.getString("message"));
					bean.setRuninfo(res.getInt("runinfo"));
					
					result.add(bean);					
				}
			}
			return result;
		}
	}

	@SuppressWarnings("resource")
	private List<BackupLocationBean> listLocationsForScheduleImpl(int scheduleId, Connection con) throws SQLException {
		assert con != null;
		
		String sql = "SELECT id, schedule, btype, blimit, mail, host, path, buser, pass, bucket, region, smbsec FROM "+BACKUP_LOCATIONS_TABLE+" WHERE schedule = ?";
		
		try (PreparedStatement pstmt = con.prepareStatement(sql)){
			pstmt.setInt(1, scheduleId);
			
			try (ResultSet res = pstmt.executeQuery()) {
				LinkedList<BackupLocationBean> result = new LinkedList<BackupLocationBean>();
				while (res.next()) {
					BackupLocationBean bean = new BackupLocationBean();
					
					bean.setLocationId(res.getInt("id"));
					bean.setScheduleID(res.getInt("schedule"));
					bean.setType(BackupLocationBean.Type.valueOf(res.getString("btype")));
					bean.setMaxCopies(res.getInt("blimit"));
					bean.setMail(res.getString("mail"));
					bean.setHost(res.getString("host"));
					bean.setPath(res.getString("path"));
					// Only the user and password columns are encrypted at rest. Every other column
					// is plain text.
					bean.setUser(decryptValue(res.getString("buser")));
					bean.setPass(decryptValue(res.getString("pass")));
					bean.setBucket(res.getString("bucket"));
					bean.setRegion(res.getString("region"));
					bean.setSmbSec(res.getString("smbsec"));
					
					result.add(bean);
				}
				
				return result;
			}
		}		
	}
	
	private void saveLocationBeanImpl(BackupLocationBean bean, int scheduleId, Connection con) throws SQLException{
		assert con != null;
		assert bean != null;

		{
			// The location id column is not written, so its value is left to the database.
			String sql = "INSERT INTO "+BACKUP_LOCATIONS_TABLE+" (mail , host, path, buser, pass, blimit, btype, schedule, bucket, region, smbsec) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
			
			try (PreparedStatement pstmt = con.prepareStatement(sql)) {
				pstmt.setString(1, bean.getMail());
				pstmt.setString(2, bean.getHost());
				pstmt.setString(3, bean.getPath());
				// Encrypted here and decrypted in listLocationsForScheduleImpl, so both sides must
				// use the same encryption component.
				pstmt.setString(4, encryptValue(bean.getUser()));
				pstmt.setString(5, encryptValue(bean.getPass()));
				pstmt.setInt(6, bean.getMaxCopies());
				// Read back through BackupLocationBean.Type.valueOf, so the name must match an
				// enum constant exactly.
				pstmt.setString(7, bean.getTypeName());
				pstmt.setInt(8, scheduleId);
				pstmt.setString(9, bean.getBucket());
				pstmt.setString(10, bean.getRegion());
				pstmt.setString(11, bean.getSmbSec());
				
				pstmt.executeUpdate();
			}
		}
	}
	
	/**
	 * Deletes all BackupLocations from the database for a given Schedule-Identifier.
	 * @param scheduleId The Schedule-Identifier
	 */
	public void deleteLocationForSchedule(int scheduleId) {
		try (final Connection con = getConnection()){

			// Runs on its own connection. updateScheduleImpl calls the Impl variant directly so
			// that it can reuse its connection.
			deleteLocationForScheduleImpl(scheduleId, con);
			
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
	}
	
	private void deleteLocationForScheduleImpl(int scheduleId, Connection con) throws SQLException {
		assert con != null;

		String sql = "DELETE FROM "+BACKUP_LOCATIONS_TABLE+" WHERE schedule=?";
		
		logSqlStatement(sql);
		
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setInt(1, scheduleId);
			
			stmt.executeUpdate();
		}				
	}
	
	/**
	 * Stores a new log information in the database for a specific schedule
	 * @param bean The log information to be stored
	 */
	public void saveLogBean(BackupLogBean bean) {					
		
		try (final Connection con = getConnection()){

			saveLogBeanImpl(bean, con);
			
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
	}
	
	private void saveLogBeanImpl(BackupLogBean bean, Connection con) throws SQLException {
		assert con != null;
		assert bean != null;
		
		// Log entries for a negative schedule id are dropped silently.
		if (bean.getScheduleId() < 0)
			return;

		String sql = "INSERT INTO "+BACKUP_LOG_TABLE+" (\"location\",\"schedule\",\"message\",\"time\",\"runinfo\") VALUES (?,?,?,?,?)";
		try (PreparedStatement pstmt = con.prepareStatement(sql)) {
			pstmt.setString(1, bean.getLocation());
			pstmt.setInt(2, bean.getScheduleId());
			pstmt.setString(3, bean.getMessage());
			// Written as epoch milliseconds, matching the time/1000 conversion in the log query.
			pstmt.setLong(4, bean.getDate().getTime());
			pstmt.setInt(5, bean.getRuninfo());
			
			logSqlStatement(sql);
			
			pstmt.executeUpdate();	
		}		
	}
	
	/**
	 * Deletes a BackupSchedule from the schedules table.
	 * @param scheduleId The Schedule-Identifier which has to be deleted.
	 */
	public void deleteSchedule(int scheduleId) {
		
		try (final Connection con = getConnection()){

			deleteScheduleImpl(scheduleId, con);
			
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}
	}
	
	private void deleteScheduleImpl(int scheduleId, Connection con) throws SQLException {
		assert con != null;

		// Deletes only the schedule row. Its locations and log entries are removed only if the
		// caller also invokes deleteLocationForSchedule or equivalent.
		String sql = "DELETE FROM "+BACKUP_SCHEDULES_TABLE+" WHERE id=?";
		
		logSqlStatement(sql);
		
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setInt(1, scheduleId);
			
			stmt.executeUpdate();
		}				
	}		
	
	/**
	 * Updates the runinfo, lastdate and filesize columns of a schedule.
	 * @param bean
	 */
	public void updateScheduleRuninfo(BackupScheduleBean bean) {
		try (final Connection con = getConnection()){

			updateScheduleRunInfoImpl(bean, con);				
			
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}				
	}

	/**
	 * Writes just the three run-result columns for the schedule with the bean's id. A null last
	 * date throws.
	 */
	private void updateScheduleRunInfoImpl(BackupScheduleBean bean, Connection con) throws SQLException {
		assert con != null;
		assert bean != null;		

		{
			String sql = "UPDATE "+BACKUP_SCHEDULES_TABLE+" SET  \"runinfo\"=?, \"lastdate\"=?, \"filesize\"=? WHERE id = ?";
			try (PreparedStatement pstmt = con.prepareStatement(sql)) {
				pstmt.setInt(1, bean.getRuninfo());
				pstmt.setLong(2, bean.getLastDate().getTime());
				pstmt.setLong(3, bean.getFilesize());
				pstmt.setInt(4, bean.getId());

				logSqlStatement(sql);
				
				pstmt.executeUpdate();	
			}
		}
	}		
	
	/**
	 * Retrieves the next available id for the schedule table. Uses the database sequence.
	 * @return The next id
	 */
	public int getNextId(){
		// Stays -1 if the connection or query fails. saveScheduleBean then skips that bean because
		// of its negative-id check.
		int id = -1;

		try (final Connection con = getConnection()){
			id = getNextIdImpl(con);				
			
		} catch (SQLException e) {
			log.error(e.getMessage(), e);
		}				
		
		return id;				
	}
	
	private int getNextIdImpl(Connection con) throws SQLException {
		assert con != null;

		int id = -1;
		
		String sql = "SELECT nextval('"+BACKUP_SCHEDULE_ID_SEQUENCE+"')";
		
		try (PreparedStatement stmt = con.prepareStatement(sql);
				ResultSet res = stmt.executeQuery()) {
			
			// nextval yields one row. If no row came back, id would remain -1.
			while(res.next())
				id = res.getInt(1);
		}				
		
		return id;
	}
	
	private String encryptValue(String value) {
		return encryptionComponent.encryptAes(value);
	}
	
	private String decryptValue(String value) {
		return encryptionComponent.decryptAes(value);
	}

	private void logSqlStatement(String sql) {
		// Logs only the statement text with its placeholders, never the bound values.
		log.debug("SQL Statement: {}", sql);
	}

}
