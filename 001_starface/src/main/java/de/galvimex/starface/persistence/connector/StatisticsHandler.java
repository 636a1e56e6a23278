/*
 * Reads call detail records from the cdrdata and cdrsummary tables, together with their linked
 * fax, voicemail and monitor rows, deletes them, and turns call times into statistics per time
 * period. The queries use PostgreSQL SQL. Each streaming query builds its SQL text step by step
 * and then binds parameters in the same order the placeholders were appended. It then passes the
 * open connection and result set to getStream, which closes both only when the returned Stream is
 * closed. Multi-table deletes share one connection with auto-commit off and end in
 * deleteFromCdrSummaryAndCdrData, which commits. Statistics are either counted in SQL
 * (getCdrStatistic) or read as CallDateRecord lists and spread over periods by getCdrStatistics,
 * using a counter callback supplied by the caller.
 */
package de.galvimex.starface.persistence.connector;

import de.starface.ch.routing.service.basic.QueueEntryService;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.config.ConfigComponent;
import de.galvimex.starface.helpers.DateUtils;
import de.galvimex.starface.persistence.databean.calllist.CallListRow;
import de.galvimex.starface.persistence.databean.dto.CallDateRecord;
import de.galvimex.starface.persistence.databean.dto.FaxDataRecord;
import de.galvimex.starface.persistence.databean.dto.LineUsageDataRecord;
import de.galvimex.starface.persistence.databean.dto.MonitorDataRecord;
import de.galvimex.starface.persistence.databean.dto.QueueDataRecord;
import de.galvimex.starface.persistence.databean.dto.VoicemailDataRecord;
import de.galvimex.starface.persistence.databean.statistic.CdrStatisticSettings;
import de.galvimex.starface.persistence.databean.statistic.TimeCategory;
import de.galvimex.starface.persistence.databean.statistic.TimeCategoryList;
import de.galvimex.starface.persistence.databean.statistic.TimedStatisticObject;
import de.galvimex.starface.persistence.helper.TimeRange;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.function.ObjLongConsumer;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.RegularTimePeriod;
import org.jooq.impl.DSL;

/**
 * getConnection, log and rollback come from DatabaseHandlerAbstract; every method here opens its
 * own connection through getConnection rather than holding one in a field.
 */
public class StatisticsHandler extends DatabaseHandlerAbstract {


	/**
	 * Read once when the class loads, so a later change to the JVM default zone does not affect
	 * how getCdrStatistics maps truncated timestamps to periods.
	 */
	private static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getDefault();
	/**
	 * starttime is divided by 1000 before to_timestamp, which takes epoch seconds; for example
	 * 1700000000000 becomes 1700000000. The same expression appears in the time-range filters and
	 * the date_trunc selects, so filtering and bucketing use the same instant.
	 */
	private static final String TO_TIMESTAMP_START_TIME_1000 = "to_timestamp(starttime/1000)";
	/**
	 * Direction codes compared with directionCategory; any other value adds no incoming filter, so
	 * both directions are returned.
	 */
	private static final int DIRECTION_OUTGOING = 0;
	private static final int DIRECTION_INCOMING = 1;
	private static final int USER_CONFIG = 0;
	/**
	 * Only this value selects group handling; every other accountCategory value, not just
	 * USER_CONFIG, is treated as a user statistic.
	 */
	private static final int GROUP_CONFIG = 1;

	@ComponentField
	ConfigComponent configComponent;

	public Stream<CallListRow> getCdrCallSteps(int calledAccountId, long startTime, long endTime)
			throws SQLException {
		// The arguments are reordered here because getCdrData takes endTime before startTime;
		// false keeps the callstepid -1 rows out of the result.
		return getCdrData(endTime, startTime, calledAccountId, false);
	}

	/**
	 * Returns callsteps for given endtime,starttime and calledAccountId
	 *
	 * @param endTime          Longvalue for endtime
	 * @param startTime        Longvalue for starttime
	 * @param calledAccountId  AccountId.If no accountId takes <code>null</code>
	 * @param includeLineUsage If set to true multiline usages would included
	 * @return
	 * @throws SQLException
	 */
	public Stream<CallListRow> getCdrData(long endTime, long startTime, Integer calledAccountId,
	                                      boolean includeLineUsage) throws SQLException {
		// The inner query unions cdrdata steps with cdrsummary rows so one stream holds both step
		// rows and summary rows; the outer WHERE then filters the combined set by time and
		// account.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT *, login, acc_id FROM (");
		sql.append("SELECT * FROM cdrdata");
		sql.append(" LEFT JOIN (select login, id as acc_id from account) AS account ON account.acc_id=cdrdata.cdraccountid");
		// Rows with callstepid -1 are the ones getLineUsage reads as line usage; they are included
		// only when includeLineUsage is true.
		if (!includeLineUsage) {
			sql.append(" WHERE callstepid > -1");
		}
		// Both halves must produce the same columns in the same order for UNION, and UNION also
		// drops rows that are identical in every column. The summary half supplies a constant
		// callstepid 0 and summarystep true so callers can tell summary rows apart.
		sql.append(" UNION");
		sql.append(
				" SELECT cdrsummary.id, callid, 0 AS callstepid, callleguuid, cdraccountid, calleraccountid, callercallerid, calledaccountid,");
		sql.append(
				" calledcallerid, serviceid, starttime, ringingtime, linktime, callresulttime, callresult, callresultcausedby, lineid, linename,");
		sql.append(
				" callbacknumber, answeredelsewhere, incoming, answered, hasvoicemail, hasmonitor, hasfax, deleted, privatecall,");
		sql.append(
				" callbacknumberextern, true AS summarystep, duration, login, acc_id FROM cdrsummary");
		sql.append(
				" LEFT JOIN (select login, id as acc_id from account) AS account ON account.acc_id=cdrsummary.cdraccountid");
		sql.append(") as foo");
		// Both bounds are inclusive and compared in the stored starttime units; the first
		// placeholder is the upper bound, which is why endTime is bound first.
		sql.append(" WHERE starttime <=?");
		sql.append(" AND starttime >=?");
		if (calledAccountId != null) {
			sql.append(" AND calledaccountid = ?");
		}
		sql.append(" ORDER BY starttime ASC");

		// The connection is not closed on the success path; ownership passes to the returned
		// Stream through getStream.
		Connection con = getConnection();
		PreparedStatement stmt = null;
		ResultSet sqlResult;
		try {
			stmt = con.prepareStatement(sql.toString());
			// Placeholder 3 exists only when calledAccountId is non-null, matching the conditional
			// append above; binding it otherwise would fail with an index error.
			stmt.setLong(1, endTime);
			stmt.setLong(2, startTime);
			if (calledAccountId != null) {
				stmt.setInt(3, calledAccountId);
			}
			// A fetch size of 100 asks the driver to pull rows in batches while the stream is
			// consumed, rather than all at once.
			stmt.setFetchSize(100);
			sqlResult = stmt.executeQuery();
		} catch (SQLException | RuntimeException e) {
			// Release the statement and connection before passing the error on.
			try (Connection c = con; PreparedStatement s = stmt) {
				// If prepareStatement failed, stmt is still null, and try-with-resources skips
				// null resources; any failure while closing is attached to e as a suppressed
				// exception before e is rethrown.
				throw e;
			}
		}
		// The caller must close the returned stream, for example with try-with-resources, or the
		// connection and result set stay open.
		return getStream(con, sqlResult, this::getCallListRowFromResultSet);
	}

	private CallListRow getCallListRowFromResultSet(org.jooq.Record sqlResult) {
		// Shared by getCdrData and getStatisticsCdr, so both queries must expose every column
		// named here, including login; jOOQ's get(name, type) converts each value to the requested
		// type and the casts box it for the CallListRow constructor.
		return new CallListRow((Long) sqlResult.get("id", long.class),
				(Long) sqlResult.get("callid", long.class),
				(Integer) sqlResult.get("callstepid", int.class),
				(String) sqlResult.get("callleguuid", String.class),
				(Integer) sqlResult.get("cdraccountid", int.class),
				(Integer) sqlResult.get("calleraccountid", int.class),
				(String) sqlResult.get("callercallerid", String.class),
				(Integer) sqlResult.get("calledaccountid", int.class),
				(String) sqlResult.get("calledcallerid", String.class),
				(Integer) sqlResult.get("serviceid", int.class),
				(Long) sqlResult.get("starttime", long.class),
				(Long) sqlResult.get("ringingtime", long.class),
				(Long) sqlResult.get("linktime", long.class),
				(Long) sqlResult.get("callresulttime", long.class),
				(String) sqlResult.get("callresult", String.class),
				(Integer) sqlResult.get("callresultcausedby", int.class),
				(Integer) sqlResult.get("lineid", int.class),
				(String) sqlResult.get("linename", String.class),
				(String) sqlResult.get("callbacknumber", String.class),
				(String) sqlResult.get("answeredelsewhere", String.class),
				(Boolean) sqlResult.get("incoming", boolean.class),
				(Boolean) sqlResult.get("answered", boolean.class),
				(Boolean) sqlResult.get("hasvoicemail", boolean.class),
				(Boolean) sqlResult.get("hasmonitor", boolean.class),
				(Boolean) sqlResult.get("hasfax", boolean.class),
				(Boolean) sqlResult.get("deleted", boolean.class),
				(Boolean) sqlResult.get("privatecall", boolean.class),
				(Boolean) sqlResult.get("callbacknumberextern", boolean.class),
				(Boolean) sqlResult.get("summarystep", boolean.class),
				(Long) sqlResult.get("duration", long.class),
				(String) sqlResult.get("login", String.class));
	}

	/**
	 * Return QueueReportData for given endTime, startTime and queueAccountId.
	 *
	 * @throws SQLException
	 */
	public Stream<QueueDataRecord> getQueueReportData(
			long endTime, long startTime, Integer queueAccountId
	) throws SQLException {
		// Selects every step of each call that has at least one non-incoming cdrdata step to the
		// queue account for the queue service within the range, not just the queue steps
		// themselves.
		String whereClause =
				" WHERE callid IN (SELECT callid FROM cdrdata" +
						" WHERE starttime >= ?" +
						" AND starttime <= ?" +
						" AND calledaccountid=?" +
						" AND serviceid=?" +
						" AND NOT incoming)";
		// The summary half reuses the same whereClause, so its four placeholders appear twice and
		// the statement has eight parameters. Sorting by callid, then callstepid, then id keeps
		// all rows of one call together, with summary rows (callstepid 0) placed among the steps
		// by that number.
		String sql = "SELECT cd.id, cd.callid, cd.callstepid, cd.callleguuid, cd.cdraccountid," +
				" cd.calleraccountid, cd.calledaccountid, cd.serviceid, cd.starttime," +
				" cd.ringingtime, cd.linktime, cd.callresulttime, cd.callresult, cd.linename," +
				" cd.callbacknumber, cd. incoming, cd.answered, cd.callbacknumberextern," +
				" cd.duration, a.login FROM cdrdata cd LEFT JOIN account a ON a.id=cd.cdraccountid" +
				whereClause +
				" UNION SELECT cd.id, cd.callid, 0, cd.callleguuid, cd.cdraccountid," +
				" cd.calleraccountid, cd.calledaccountid, cd.serviceid, cd.starttime," +
				" cd.ringingtime, cd.linktime, cd.callresulttime, cd.callresult, cd.linename," +
				" cd.callbacknumber, cd. incoming, cd.answered, cd.callbacknumberextern," +
				" cd.duration, a.login FROM cdrsummary cd LEFT JOIN account a ON a.id=cd.cdraccountid" +
				whereClause +
				" ORDER BY callid, callstepid, id";

		Connection con = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs;
		try {
			stmt = con.prepareStatement(sql);
			// Positions 1–4 and 5–8 receive identical values in identical order, one set for each
			// copy of whereClause. Here startTime is the lower bound, unlike in getCdrData.
			stmt.setLong(1, startTime);
			stmt.setLong(2, endTime);
			// queueAccountId is unboxed here, so null throws NullPointerException; the
			// RuntimeException branch below closes the connection and rethrows it.
			stmt.setInt(3, queueAccountId);
			stmt.setInt(4, QueueEntryService.SERVICE_ID);
			stmt.setLong(5, startTime);
			stmt.setLong(6, endTime);
			stmt.setInt(7, queueAccountId);
			stmt.setInt(8, QueueEntryService.SERVICE_ID);

			stmt.setFetchSize(100);
			rs = stmt.executeQuery();
		} catch (SQLException | RuntimeException e) {
			// Release the statement and connection before passing the error on.
			try (Connection c = con; PreparedStatement s = stmt) {
				throw e;
			}
		}

		// The column names here must match the select list above, including the unaliased login
		// from the account join.
		return getStream(con, rs,
				queueData -> new QueueDataRecord(
						(Integer) queueData.get("id", int.class),
						(Long) queueData.get("callid", long.class),
						(Integer) queueData.get("callstepid", int.class),
						(String) queueData.get("callleguuid", String.class),
						(Integer) queueData.get("cdraccountid", int.class),
						(Integer) queueData.get("calleraccountid", int.class),
						(Integer) queueData.get("calledaccountid", int.class),
						(Integer) queueData.get("serviceid", int.class),
						(Long) queueData.get("starttime", long.class),
						(Long) queueData.get("ringingtime", long.class),
						(Long) queueData.get("linktime", long.class),
						(Long) queueData.get("callresulttime", long.class),
						(String) queueData.get("callresult", String.class),
						(String) queueData.get("linename", String.class),
						(String) queueData.get("callbacknumber", String.class),
						(Boolean) queueData.get("incoming", boolean.class),
						(Boolean) queueData.get("answered", boolean.class),
						(Boolean) queueData.get("callbacknumberextern", boolean.class),
						(Long) queueData.get("duration", long.class),
						(String) queueData.get("login", String.class))
		);
	}

	/**
	 * @param endTime         Longvalue for endtime
	 * @param calledAccountId AccountId.If no accountId takes <code>null</code>
	 * @return
	 * @throws SQLException
	 */

	public Stream<FaxDataRecord> getFaxData(long endTime, Integer calledAccountId)
			throws SQLException {
		// The query starts from cdrfax and uses LEFT JOINs, so a fax without a summary link still
		// yields a row, with its cdrsummary and account columns null.
		StringBuilder buf = new StringBuilder();
		buf.append(
				"SELECT cdrfax.id as faxid,cdrfax.faxend,cdrfax.file,cdrfax.pages,cdrfax.folder,cdrfax.totpages,cdrfax.successfull,cdrfax.errorcode,cdrfax.tottries,cdrfax.hylajobid,");
		buf.append(
				" cdrfax.faxname,cdrd.id as cdrid,cdrd.starttime,cdrd.ringingtime,cdrd.linktime,cdrd.calledcallerid,cdrd.callercallerid,cdrd.cdraccountid,cdrd.calleraccountid,cdrd.calledaccountid,cdrd.incoming,cdrd.callbacknumber,account.login");
		buf.append(" FROM cdrfax");
		buf.append(
				" LEFT JOIN (SELECT * FROM cdrsummarytofax) AS cdrtofax ON cdrfax.id=cdrtofax.idcdrfax");
		buf.append(
				" LEFT JOIN (SELECT * FROM cdrsummary) AS cdrd ON cdrd.id=cdrtofax.idcdr");
		buf.append(
				" LEFT JOIN (SELECT login, id FROM account) AS account ON account.id=cdrd.cdraccountid");
		// The IS NULL branch keeps unlinked faxes whose starttime is null because of the outer
		// join. No lower time bound is applied, so every fax up to endTime is returned.
		buf.append(" WHERE (starttime <=? OR starttime IS NULL)");
		if (calledAccountId != null) {
			// A null calledaccountid never equals the bound value in SQL, so when an account is
			// given, unlinked faxes are dropped even though the line above admits them.
			buf.append(" AND calledaccountid =?");
		}
		buf.append(" ORDER BY starttime ASC");

		Connection con = getConnection();
		PreparedStatement stmt = null;
		ResultSet sqlResult;
		try {
			stmt = con.prepareStatement(buf.toString());

			stmt.setLong(1, endTime);
			if (calledAccountId != null) {
				stmt.setInt(2, calledAccountId);
			}

			stmt.setFetchSize(100);
			sqlResult = stmt.executeQuery();
		} catch (SQLException | RuntimeException e) {
			// Release the statement and connection before passing the error on.
			try (Connection c = con; PreparedStatement s = stmt) {
				throw e;
			}
		}

		// totdials is not selected by this query, so the constructor receives 0 in its last
		// position, whereas getFaxJournalCdr reads the column.
		return getStream(con, sqlResult,
				faxData -> new FaxDataRecord(
						(Integer) faxData.get("faxid", int.class),
						(Integer) faxData.get("cdraccountid", int.class),
						(Long) faxData.get("starttime", long.class),
						(Boolean) faxData.get("incoming", boolean.class),
						(String) faxData.get("callbacknumber", String.class),
						(Boolean) faxData.get("successfull", boolean.class),
						(Integer) faxData.get("cdrid", int.class),
						(Long) faxData.get("faxend", long.class),
						(String) faxData.get("file", String.class),
						(Integer) faxData.get("pages", int.class),
						(Integer) faxData.get("folder", int.class),
						(Integer) faxData.get("totpages", int.class),
						(String) faxData.get("errorcode", String.class),
						(Integer) faxData.get("tottries", int.class),
						(Long) faxData.get("hylajobid", long.class),
						(Long) faxData.get("faxname", long.class),
						(Long) faxData.get("ringingtime", long.class),
						(Long) faxData.get("linktime", long.class),
						(String) faxData.get("calledcallerid", String.class),
						(String) faxData.get("callercallerid", String.class),
						(Integer) faxData.get("calleraccountid", int.class),
						(Integer) faxData.get("calledaccountid", int.class),
						(String) faxData.get("login", String.class),
						0)
		);
	}

	/**
	 * Returns CallList for given category, userid ,groupid,direction and time range.
	 *
	 * @param accountCategory  Category id for user (0) or group( 1)
	 * @param userId           Userid.If no userId commit <code>0</code>
	 * @param groupId          Groupid.If no groupId commit <code>0</code>
	 * @param directionCategory Defines direction. <br>Direction outgoing-> 0,Direction incoming=1
	 * @param selectedTimeRange
	 * @return
	 * @throws SQLException
	 */
	public Stream<CallListRow> getStatisticsCdr(int accountCategory, long userId,
	                                            long groupId, int directionCategory, TimeRange selectedTimeRange)
			throws SQLException {
		// Reads only cdrsummary rows and reports each as a summary step with callstepid 0, so the
		// shared row mapper can be reused.
		StringBuilder buf = new StringBuilder();
		buf.append(
				"SELECT c.id, callid, 0 AS callstepid, callleguuid, cdraccountid, calleraccountid, callercallerid, calledaccountid, calledcallerid,");
		buf.append(
				" serviceid, starttime, ringingtime, linktime, callresulttime, callresult, callresultcausedby, lineid, linename,");
		buf.append(
				" callbacknumber, answeredelsewhere, incoming, answered, hasvoicemail, hasmonitor, hasfax, deleted, privatecall, callbacknumberextern, true AS summarystep, duration, a.login AS login");
		buf.append(" FROM cdrsummary AS c");
		// For groups, login comes from the account in callresultcausedby; for users, it comes from
		// the owning cdraccountid.
		if (accountCategory == GROUP_CONFIG) {
			// only the called AccountId is of interest, identify AccountId by Login
			buf.append(" LEFT JOIN account AS a ON c.callresultcausedby = a.id");
		} else {
			buf.append(" LEFT JOIN account AS a ON c.cdraccountid = a.id");
		}
		// The lg alias is required because addUserGroupSQLToBuffer may reference lg.id; removing
		// this join breaks the group branch that has no groupId.
		buf.append(" LEFT JOIN logicalgroup lg ON calledaccountid=lg.accountid");
		buf.append(" WHERE TRUE");
		// The filter helper must run before appendSelectedTimeRange because the binding code below
		// sets the account placeholder first and the time placeholders after it.
		addUserGroupSQLToBuffer(accountCategory, userId, groupId, directionCategory, buf);
		appendSelectedTimeRange(selectedTimeRange, buf);
		buf.append(" ORDER BY callid, starttime");

		Connection con = getConnection();
		PreparedStatement stmt = null;
		ResultSet rs;
		try {
			stmt = con.prepareStatement(buf.toString());
			// Auto-commit is turned off and READ_COMMITTED set on the connection that the stream
			// later closes; no commit is issued, since the query only reads.
			con.setAutoCommit(false);
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
			// This mirrors addUserGroupSQLToBuffer: an account placeholder exists only when the
			// relevant id is above 0, so for example userId 0 leaves index 1 for the start stamp.
			int parameterIndex = 1;
			if (accountCategory == GROUP_CONFIG) {
				if (groupId > 0) {
					stmt.setLong(parameterIndex++, groupId);
				}
			} else if (userId > 0) {
				stmt.setLong(parameterIndex++, userId);
			}
			if (selectedTimeRange != null) {
				if (selectedTimeRange.getStartStamp() != null) {
					stmt.setString(parameterIndex++, selectedTimeRange.getStartStamp().toString());
				}
				if (selectedTimeRange.getEndStamp() != null) {
					// There is no increment because the end stamp is always the last placeholder;
					// timestamps are bound as strings and cast to timestamp with time zone in SQL.
					stmt.setString(parameterIndex, selectedTimeRange.getEndStamp().toString());
				}
			}
			stmt.setFetchSize(100);
			rs = stmt.executeQuery();
		} catch (SQLException | RuntimeException e) {
			// Release the statement and connection before passing the error on.
			try (Connection c = con; PreparedStatement s = stmt) {
				throw e;
			}
		}
		// Returns the same CallListRow shape as getCdrData, built from summary rows only.
		return getStream(con, rs, this::getCallListRowFromResultSet);
	}

	/**
	 * Returns LineUsageData for given category, userid , groupid,direction and time range.
	 *
	 * @param accountCategory  Category id for user (0) or group( 1)
	 * @param userId           Userid.If no userId commit <code>0</code>
	 * @param groupId          Groupid.If no groupId commit <code>0</code>
	 * @param directionCategory Defines direction.<br>0 ->Outgoing,<br>1-> Incomming
	 * @param selectedTimeRange
	 * @return
	 * @throws SQLException
	 */
	public Stream<LineUsageDataRecord> getLineUsage(int accountCategory, long userId,
	                                                long groupId, int directionCategory, TimeRange selectedTimeRange)
			throws SQLException {
		//Direction: 0->Outgoing; 1-> incomming
		StringBuilder buf = new StringBuilder();
		// Reads only the per-line rows of cdrdata and joins account twice so that both caller and
		// called logins are available, plus lineconfiguration for the wire name.
		buf.append(
				"SELECT c.id, callid, callleguuid, calleraccountid, callercallerid, calledaccountid, calledcallerid,");
		buf.append(
				" starttime, ringingtime, linktime, callresulttime, callresult, lineid, wirename, linename,");
		buf.append(" incoming, answered, duration, a1.login AS callerlogin, a2.login AS calledlogin");
		buf.append(" FROM cdrdata AS c");
		//select the login by the caller/calledAccountId
		buf.append(" LEFT JOIN account AS a1 ON c.calleraccountid=a1.id");
		buf.append(" LEFT JOIN account AS a2 ON c.calledaccountid=a2.id");
		//join the logicalgroup information about the calledAccountId
		buf.append(" LEFT JOIN logicalgroup lg ON calledaccountid=lg.accountid");
		buf.append(" LEFT JOIN lineconfiguration lc ON lineid=lc.id");
		// callstepid -1 marks line-usage rows, the same rows getCdrData leaves out unless
		// includeLineUsage is set.
		buf.append(" WHERE callstepid=-1");
		addLineUsageSQLToBuffer(accountCategory, userId, groupId, directionCategory, buf);
		appendSelectedTimeRange(selectedTimeRange, buf);
		buf.append(" ORDER BY callid, starttime");

		Connection con = getConnection();
		PreparedStatement stmt = null;
		ResultSet sqlResult;
		try {
			stmt = con.prepareStatement(buf.toString());
			// For a user with userId above 0, addLineUsageSQLToBuffer appends two placeholders
			// (caller or called account), so userId is bound twice before the time stamps; for a
			// group, at most one placeholder is bound.
			int parameterIndex = 1;
			if (accountCategory == GROUP_CONFIG) {
				if (groupId > 0) {
					stmt.setLong(parameterIndex++, groupId);
				}
			} else if (userId > 0) {
				//case outgoing calls
				stmt.setLong(parameterIndex++, userId);
				//case of  incoming calls
				stmt.setLong(parameterIndex++, userId);
			}
			if (selectedTimeRange != null) {
				if (selectedTimeRange.getStartStamp() != null) {
					stmt.setString(parameterIndex++, selectedTimeRange.getStartStamp().toString());
				}
				if (selectedTimeRange.getEndStamp() != null) {
					stmt.setString(parameterIndex, selectedTimeRange.getEndStamp().toString());
				}
			}
			stmt.setFetchSize(100);
			sqlResult = stmt.executeQuery();
		} catch (SQLException | RuntimeException e) {
			// Release the statement and connection before passing the error on.
			try (Connection c = con; PreparedStatement s = stmt) {
				throw e;
			}
		}
		// The mapper reads the aliases callerlogin and calledlogin, not login, so the select list
		// above must keep those aliases.
		return getStream(con, sqlResult,
				lineUsage ->
						new LineUsageDataRecord(
								(Long) lineUsage.get("id", long.class),
								(Long) lineUsage.get("callid", long.class),
								(String) lineUsage.get("callleguuid", String.class),
								(Integer) lineUsage.get("calleraccountid", int.class),
								(String) lineUsage.get("callerlogin", String.class),
								(String) lineUsage.get("callercallerid", String.class),
								(Integer) lineUsage.get("calledaccountid", int.class),
								(String) lineUsage.get("calledlogin", String.class),
								(String) lineUsage.get("calledcallerid", String.class),
								(Long) lineUsage.get("starttime", long.class),
								(Long) lineUsage.get("ringingtime", long.class),
								(Long) lineUsage.get("linktime", long.class),
								(Long) lineUsage.get("callresulttime", long.class),
								(String) lineUsage.get("callresult", String.class),
								(Integer) lineUsage.get("lineid", int.class),
								(String) lineUsage.get("wirename", String.class),
								(String) lineUsage.get("linename", String.class),
								(Boolean) lineUsage.get("incoming", boolean.class),
								(Boolean) lineUsage.get("answered", boolean.class),
								(Long) lineUsage.get("duration", long.class)));
	}

	/**
	 * Returns Fax data for given category, userid ,groupid,direction and time range.
	 *
	 * @param accountCategory   Category id for user (0) or group( 1)
	 * @param userId            Userid.If no userId commit <code>0</code>
	 * @param groupId           Groupid.If no groupId commit <code>0</code>
	 * @param directionCategory Defines direction.<br>0 ->Outgoing,<br>1-> Incomming
	 * @param selectedTimeRange
	 * @param faxState          If faxstaus successfull, param must <code>0</code>,
	 *                          If faxstaus not successfull , param must <code>1</code>
	 * @return
	 * @throws SQLException
	 */
	public Stream<FaxDataRecord> getFaxJournalCdr(int accountCategory, long userId,
	                                              long groupId, int directionCategory, TimeRange selectedTimeRange,
	                                              int faxState) throws SQLException {
		// Returns only faxes linked to a cdrsummary row, filtered by account, direction, time
		// range and fax result. The row shape matches getFaxData, except that totdials is read
		// from the table.
		StringBuilder buf = new StringBuilder();

		buf.append("SELECT cf.id AS faxid, cf.faxend, cf.file, cf.pages, cf.folder, cf.totpages, cf.successfull,");
		buf.append("cf.errorcode, cf.totdials, cf.tottries, cf.hylajobid, cf.faxname, c.id as cdrid, c.starttime, c.ringingtime,");
		buf.append("c.linktime, c.calledcallerid, c.callercallerid, c.cdraccountid, c.calleraccountid,");
		buf.append("c.calledaccountid, c.incoming, c.callbacknumber, c.callresulttime, a.login AS login");

		buf.append(" FROM cdrsummary AS c");
		buf.append(" LEFT JOIN account AS a ON c.cdraccountid = a.id");
		//join the logicalgroup information about the calledAccountId
		buf.append(" LEFT JOIN logicalgroup lg ON calledaccountid=lg.accountid");

		// These are inner joins, unlike getFaxData, so summaries without a fax and faxes without a
		// summary are both excluded.
		buf.append(" JOIN cdrsummarytofax AS c2f ON c.id = c2f.idcdr");
		buf.append(" JOIN cdrfax AS cf ON c2f.idcdrfax = cf.id");
		buf.append(" WHERE true");
		addUserGroupSQLToBuffer(accountCategory, userId, groupId, directionCategory, buf);

		appendSelectedTimeRange(selectedTimeRange, buf);

		// faxState 0 keeps only successful faxes and 1 keeps only failed ones; any other value
		// adds no filter and returns both.
		if (faxState == 0) {
			buf.append(" AND successfull");
		} else if (faxState == 1) {
			buf.append(" AND NOT successfull");
		}

		Connection con = getConnection();
		PreparedStatement stmt = null;
		ResultSet sqlResult;
		try {
			// Parameter binding follows the same rule as getStatisticsCdr: the optional account id
			// comes first, then the optional start and end stamps.
			stmt = con.prepareStatement(buf.toString());
			con.setAutoCommit(false);
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

			int parameterIndex = 1;
			if (accountCategory == GROUP_CONFIG) {
				if (groupId > 0) {
					stmt.setLong(parameterIndex++, groupId);
				}
			} else if (userId > 0) {
				stmt.setLong(parameterIndex++, userId);
			}
			if (selectedTimeRange != null) {
				if (selectedTimeRange.getStartStamp() != null) {
					stmt.setString(parameterIndex++, selectedTimeRange.getStartStamp().toString());
				}
				if (selectedTimeRange.getEndStamp() != null) {
					stmt.setString(parameterIndex, selectedTimeRange.getEndStamp().toString());
				}
			}

			stmt.setFetchSize(100);
			sqlResult = stmt.executeQuery();
		} catch (SQLException | RuntimeException e) {
			// Release the statement and connection before passing the error on.
			try (Connection c = con; PreparedStatement s = stmt) {
				throw e;
			}
		}

		return getStream(con, sqlResult,
				faxData -> new FaxDataRecord(
						(Integer) faxData.get("faxid", int.class),
						(Integer) faxData.get("cdraccountid", int.class),
						(Long) faxData.get("starttime", long.class),
						(Boolean) faxData.get("incoming", boolean.class),
						(String) faxData.get("callbacknumber", String.class),
						(Boolean) faxData.get("successfull", boolean.class),
						(Integer) faxData.get("cdrid", int.class),
						(Long) faxData.get("faxend", long.class),
						(String) faxData.get("file", String.class),
						(Integer) faxData.get("pages", int.class),
						(Integer) faxData.get("folder", int.class),
						(Integer) faxData.get("totpages", int.class),
						(String) faxData.get("errorcode", String.class),
						(Integer) faxData.get("tottries", int.class),
						(Long) faxData.get("hylajobid", long.class),
						(Long) faxData.get("faxname", long.class),
						(Long) faxData.get("ringingtime", long.class),
						(Long) faxData.get("linktime", long.class),
						(String) faxData.get("calledcallerid", String.class),
						(String) faxData.get("callercallerid", String.class),
						(Integer) faxData.get("calleraccountid", int.class),
						(Integer) faxData.get("calledaccountid", int.class),
						(String) faxData.get("login", String.class),
						(Integer) faxData.get("totdials", int.class))
		);
	}

	/**
	 * Deletes cdr by id in cdr-table.
	 *
	 * @param cdrid
	 * @return <code>true</code> if successfully deleted, otherwise <code>false</code>
	 * @throws SQLException
	 */
	public boolean deleteFromCdrTable(String cdrid) throws SQLException {
		// Returns false without touching the database when cdrid is null, empty or whitespace;
		// otherwise it returns true only if at least one row was removed.
		boolean isDeleted = false;
		String sql = "DELETE from cdrdata where id=?";

		if (StringUtils.isNotBlank(cdrid)) {
			try (Connection con = getConnection();
			     PreparedStatement stmt = con.prepareStatement(sql)) {
				// A non-numeric cdrid throws NumberFormatException, which the SQLException catch
				// below does not handle, so it reaches the caller without being logged.
				stmt.setInt(1, Integer.parseInt(cdrid));
				isDeleted = stmt.executeUpdate() > 0;
			} catch (SQLException e) {
				log.error("Error while deleting data from db: ", e);
				throw e;
			}
		}

		return isDeleted;
	}

	/**
	 * Deletes cdr by id in cdrSummary-table.
	 *
	 * @param cdrid
	 * @throws SQLException
	 */

	public void deleteFromCdrsummaryTable(String cdrid) throws SQLException {
		// Unlike deleteFromCdrTable, the update count is discarded, so callers cannot tell whether
		// a row existed.
		String sql = "DELETE from cdrsummary where id=?";

		if (StringUtils.isNotBlank(cdrid)) {
			try (Connection con = getConnection();
			     PreparedStatement stmt = con.prepareStatement(sql)) {
				stmt.setInt(1, Integer.parseInt(cdrid));
				stmt.executeUpdate();
			} catch (SQLException e) {
				log.error("Error while deleting data from db: ", e);
				throw e;
			}
		}

	}

	/**
	 * Delete all data in VoicemaiTable,cdrSummaryTable and cdrDataTable tables,if <code>ids</code> !=null.
	 *
	 * @param voicemailListId
	 * @param cdrid
	 * @return
	 * @throws SQLException
	 * @see #deleteFromCdrsummaryTable(String) #deleteFromCdrTable(String)
	 */
	public int deleteFromVoicemailTable(String voicemailListId, String cdrid) throws SQLException {
		// Deletes the voicemail row and its two link rows, then the summary row and all cdrdata
		// rows of its call, on one connection, and returns the summed update counts.
		int rowsAffected = 0;
		String sql = "DELETE FROM cdrvoicemail WHERE id=?";
		String sql1 = "DELETE FROM cdrtovoicemail WHERE idcdrvoicemail=?";
		String sql2 = "DELETE FROM cdrsummarytovoicemail WHERE idcdrvoicemail=?";

		try (Connection con = getConnection()) {
			// Auto-commit is off, so every delete below stays pending until
			// deleteFromCdrSummaryAndCdrData commits, and rollback can undo all of them together.
			con.setAutoCommit(false);

			try (PreparedStatement stmt = con.prepareStatement(sql);
			     PreparedStatement stmt1 = con.prepareStatement(sql1);
			     PreparedStatement stmt2 = con.prepareStatement(sql2);) {

				// A blank voicemailListId skips the voicemail deletes, but the summary and cdrdata
				// deletes and the commit still run.
				if (StringUtils.isNotBlank(voicemailListId)) {
					stmt.setInt(1, Integer.parseInt(voicemailListId));
					rowsAffected += stmt.executeUpdate();

					stmt1.setInt(1, Integer.parseInt(voicemailListId));
					rowsAffected += stmt1.executeUpdate();

					stmt2.setInt(1, Integer.parseInt(voicemailListId));
					rowsAffected += stmt2.executeUpdate();
				}

				// This call issues the commit, even when cdrid is blank, so the voicemail deletes
				// above are committed by it as well.
				rowsAffected += deleteFromCdrSummaryAndCdrData(cdrid, con);
			} catch (SQLException e) {
				// On SQLException every pending delete is rolled back before the error is
				// rethrown.
				rollback(con, e);
				throw e;
			}
		}

		return rowsAffected;
	}

	/**
	 * Requires a connection with auto-commit off, opened by the caller; it always ends by
	 * committing that connection, including when cdrid is blank and nothing here ran.
	 */
	private int deleteFromCdrSummaryAndCdrData(String cdrid, Connection con) throws SQLException {
		int rowsAffected = 0;
		String sql1 = "SELECT callid FROM cdrsummary WHERE id=?";
		String sql2 = "DELETE FROM cdrsummary WHERE id=?";

		if (StringUtils.isNotBlank(cdrid)) {
			// callId stays 0 when no summary row matches, and 0 skips the cdrdata delete below.
			long callId = 0;

			try (PreparedStatement stmt = con.prepareStatement(sql1);
			     PreparedStatement stmt2 = con.prepareStatement(sql2)) {
				stmt.setInt(1, Integer.parseInt(cdrid));

				// callid is read before the summary row is deleted, because afterwards it can no
				// longer be looked up by id.
				try (ResultSet rs = stmt.executeQuery()) {
					if (rs.next()) {
						callId = rs.getLong("callid");
					}

					stmt2.setInt(1, Integer.parseInt(cdrid));
					rowsAffected += stmt2.executeUpdate();

					// Deletes every cdrdata step of the call, not only one row; for example, a
					// call with three steps adds 3 to rowsAffected.
					if (callId > 0) {
						final String sql3 = "DELETE FROM cdrdata WHERE callid=?";

						try (PreparedStatement stmt3 = con.prepareStatement(sql3)) {
							stmt3.setLong(1, callId);
							rowsAffected += stmt3.executeUpdate();
						}
					}
				}
			}
		}

		// This single commit finishes the caller's whole transaction, including the media and link
		// deletes the caller issued before calling this method.
		con.commit();
		return rowsAffected;
	}

	/**
	 * Deletes data in cdrfax,cdrtofax and cdrsummarytofax table.
	 *
	 * @param faxId
	 * @param cdrid
	 * @return Number of deleted rows
	 * @throws SQLException
	 * @see #deleteFromCdrSummaryAndCdrData(String, Connection)
	 */
	public int deleteFromFaxTable(String faxId, String cdrid) throws SQLException {
		// Same transaction pattern as deleteFromVoicemailTable: the fax row and its cdrtofax and
		// cdrsummarytofax links are deleted first, then the summary and call data, with one commit
		// at the end.
		int rowsAffected = 0;
		String sql = "DELETE FROM cdrfax WHERE id=?";
		String sql1 = "DELETE FROM cdrtofax WHERE idcdrfax=?";
		String sql2 = "DELETE FROM cdrsummarytofax WHERE idcdrfax=?";

		try (Connection con = getConnection();
		     PreparedStatement stmt = con.prepareStatement(sql);
		     PreparedStatement stmt1 = con.prepareStatement(sql1);
		     PreparedStatement stmt2 = con.prepareStatement(sql2);) {

			try {
				con.setAutoCommit(false);


				if (StringUtils.isNotBlank(faxId)) {
					stmt.setInt(1, Integer.parseInt(faxId));
					stmt1.setInt(1, Integer.parseInt(faxId));
					stmt2.setInt(1, Integer.parseInt(faxId));

					rowsAffected += stmt.executeUpdate();
					rowsAffected += stmt1.executeUpdate();
					rowsAffected += stmt2.executeUpdate();
				}

				// The commit inside this call makes the fax deletes permanent; any SQLException
				// before it rolls everything back.
				rowsAffected += deleteFromCdrSummaryAndCdrData(cdrid, con);
			} catch (SQLException e) {
				rollback(con, e);
				throw e;
			}
		}
		return rowsAffected;
	}

	public List<TimedStatisticObject> getCdrStatisticChannels(
			CdrStatisticSettings statisticSettings) {
		// Ignores the seconds argument and adds 1 for each period a call touches, so a call
		// spanning two hours counts once in each hour.
		ObjLongConsumer<TimedStatisticObject> numberCalculator = (timedStatistic, lineUsageAddition) -> timedStatistic.setNumber(timedStatistic.getNumber() + 1);
		try {
			// Uses line-usage rows from cdrdata; a database error is logged and produces an empty
			// list rather than an exception.
			return getCdrStatistics(statisticSettings,
					numberCalculator, getCallDateFromCdrData(statisticSettings));
		} catch (SQLException e) {
			log.error("getCdrStatisticChannels", e);
			return Collections.emptyList();
		}
	}

	public List<TimedStatisticObject> getCdrStatistics(CdrStatisticSettings statisticSettings, ObjLongConsumer<TimedStatisticObject> lineUsageCounter, List<CallDateRecord> callDateList) {
		// Keyed by the period itself, so calls falling in the same minute, hour, day or month
		// accumulate into one TimedStatisticObject.
		HashMap<RegularTimePeriod, TimedStatisticObject> ret = new HashMap<>();
		TimeCategory tc = TimeCategoryList.getCategoryForId(statisticSettings.getTimeCategoryId());
		for (CallDateRecord callDateRecord : callDateList) {
			Timestamp truncDate = callDateRecord.truncDate();
			Timestamp callDate = callDateRecord.callDate();
			long duration = callDateRecord.duration();
			log.debug(truncDate);
			log.debug(callDate);
			TimedStatisticObject numberOfCallsWithinPeriod;
			// The period type (minute, hour, day or month) comes from the time category, and
			// truncDate places the call in its first period in the default zone.
			RegularTimePeriod period = RegularTimePeriod.createInstance(tc.getJfreeTime(), truncDate, DEFAULT_TIME_ZONE);
			// This is the part of the first period left after the call starts. With an hour
			// category, a call at 10:50:00 gets about 600 seconds until the 10:00 block ends.
			long secondsTillEndOfBlock = DateUtils.getSecondDifference(callDate, period.getEnd());

			// Continuing the example, a 900 s call passes 600 s to the counter for 10:00, leaving
			// 300 s; then the 11:00 block takes the remaining 300 s. The loop ends when
			// isCallWithinPeriod reports the period no longer applies.
			while (statisticSettings.isCallWithinPeriod(period, duration)) {
				Date periodStartDate = period.getStart();
				// A new object is created the first time a period is seen and is dated at the
				// period start; later calls in the same period reuse it.
				numberOfCallsWithinPeriod = ret.computeIfAbsent(period, k -> new TimedStatisticObject(periodStartDate));
				// When the call runs past this block, only the seconds up to the block end are
				// passed to the counter, and the rest carries into the next block.
				if (duration > secondsTillEndOfBlock) {
					lineUsageCounter.accept(numberOfCallsWithinPeriod, secondsTillEndOfBlock);

					// subtract the part already counted for this block
					duration -= secondsTillEndOfBlock;

					// next block the whole timeslot can be used
					secondsTillEndOfBlock = tc.getMinutes() * 60L;
				} else {
					lineUsageCounter.accept(numberOfCallsWithinPeriod, duration);
					//call finished
					duration = 0;
				}
				// Moves to the following period of the same type; JFreeChart's next() handles
				// month lengths and day boundaries.
				period = period.next();
			}

		}

		// The list follows HashMap iteration order, not time order; callers that need
		// chronological output must sort it.
		return new ArrayList<>(ret.values());
	}

	private void appendSelectedTimeRange(CdrStatisticSettings statisticSettings, StringBuilder buf
	) {
		appendSelectedTimeRange(statisticSettings.getSelectedTimeRange(), buf);
	}

	/**
	 * Appends up to two conditions, start first and then end, matching the order in which every
	 * caller binds the stamps; a null range or null stamp adds nothing and takes no placeholder.
	 */
	private void appendSelectedTimeRange(TimeRange selectedTimeRange, StringBuilder buf) {
		if (selectedTimeRange != null) {
			if (selectedTimeRange.getStartStamp() != null) {
				// The stamp is bound as a string and cast in SQL, so its toString form must be a
				// text PostgreSQL accepts as a timestamp.
				buf.append(" AND ").append(TO_TIMESTAMP_START_TIME_1000)
						.append(" >= ?::timestamp with time zone");
			}
			if (selectedTimeRange.getEndStamp() != null) {
				buf.append(" AND ").append(TO_TIMESTAMP_START_TIME_1000)
						.append(" <= ?::timestamp with time zone");
			}
		}
	}

	/**
	 * Calculate the call duration of a call
	 *
	 * @param statisticSettings Get data
	 * @return
	 */
	public List<TimedStatisticObject> getCdrStatisticDuration(CdrStatisticSettings statisticSettings) {
		// Adds the seconds passed in, converted to minutes, so a 90 s part adds 1.5; each period's
		// number then holds call minutes rather than a call count.
		ObjLongConsumer<TimedStatisticObject> statisticNumberCalculator = (timedStatistic, lineUsagePeriod) -> timedStatistic.setNumber(timedStatistic.getNumber() + lineUsagePeriod / 60d);

		try {

			return getCdrStatistics(statisticSettings,
					statisticNumberCalculator,
					getCallDateFromCdrSummary(statisticSettings)
			);

		} catch (SQLException e) {
			log.error("getCdrStatisticDuration", e);
			return Collections.emptyList();
		}
	}

	private List<CallDateRecord> getCallDateFromCdrSummary(CdrStatisticSettings statisticSettings) throws SQLException {
		StringBuilder buf = new StringBuilder();
		// The truncation unit is concatenated into the SQL text; it can only be one of the four
		// words getTruncUnit returns.
		buf.append("SELECT date_trunc('").append(getTruncUnit(statisticSettings)).append("',").append(TO_TIMESTAMP_START_TIME_1000)
				.append(") AS truncDate, ").append(TO_TIMESTAMP_START_TIME_1000).append(" AS calldate, duration");
		// Calls with no duration are excluded, so unanswered calls add nothing to the duration
		// statistic.
		buf.append(" FROM cdrsummary LEFT JOIN logicalgroup lg ON calledaccountid=lg.accountid WHERE duration > 0");
		addUserGroupSQLToBuffer(statisticSettings.getCategory(), statisticSettings.getAccountId(), statisticSettings.getGroupAccountId(),
				statisticSettings.getIncoming(), buf);

		appendSelectedTimeRange(statisticSettings, buf);

		return getCallDateData(statisticSettings, buf.toString());
	}

	/**
	 * Reads per-line rows for lines whose name starts with DAHDI or Srx; no user or group filter
	 * is added, so only the time range is bound.
	 */
	private List<CallDateRecord> getCallDateFromCdrData(CdrStatisticSettings statisticSettings) throws SQLException {
		StringBuilder buf = new StringBuilder();
		buf.append("SELECT substring(linename,1,3) AS channeltype, ");
		// Duration is computed from the millisecond columns: for example, a starttime of 1000 and
		// a callresulttime of 61000 give 60 seconds.
		buf.append("date_trunc('").append(getTruncUnit(statisticSettings)).append("',").append(TO_TIMESTAMP_START_TIME_1000).append(") AS truncdate, ")
				.append(TO_TIMESTAMP_START_TIME_1000).append(" AS calldate, (callresulttime-starttime)/1000 AS duration FROM cdrdata ");
		buf.append("WHERE lineid>0 AND callstepid=-1 AND (linename like 'DAHDI%' OR linename like 'Srx%')");

		appendSelectedTimeRange(statisticSettings, buf);
		buf.append(" order by starttime");

		return getCallDateData(statisticSettings, buf.toString());
	}

	private List<CallDateRecord> getCallDateData(CdrStatisticSettings statisticSettings,
	                                             String sql) throws SQLException {
		// Returns all rows as a list, unlike the streaming queries, and closes the connection
		// before returning.
		try (Connection con = getConnection(); PreparedStatement stmt = con.prepareStatement(sql)) {

			int parameterIndex = 1;
			// Only queries built with addUserGroupSQLToBuffer carry the account placeholder.
			boolean hasAccountPlaceholder = sql.contains("cdraccountid=?");
			// Both query builders feed this method, but only the summary query contains the
			// account placeholder; without the check, the cdrdata query would receive an extra
			// parameter.
			if (statisticSettings.getCategory() == GROUP_CONFIG) {
				if (hasAccountPlaceholder && statisticSettings.getGroupAccountId() > 0) {
					stmt.setLong(parameterIndex++, statisticSettings.getGroupAccountId());
				}
			} else if (hasAccountPlaceholder && statisticSettings.getAccountId() > 0) {
				stmt.setLong(parameterIndex++, statisticSettings.getAccountId());
			}

			// Time stamps follow the optional account id, in the order appendSelectedTimeRange
			// appended them.
			if (statisticSettings.getSelectedTimeRange() != null) {
				if (statisticSettings.getSelectedTimeRange().getStartStamp() != null) {
					stmt.setString(parameterIndex++, statisticSettings.getSelectedTimeRange().getStartStamp().toString());
				}

				if (statisticSettings.getSelectedTimeRange().getEndStamp() != null) {
					stmt.setString(parameterIndex, statisticSettings.getSelectedTimeRange().getEndStamp().toString());
				}
			}
			// The PostgreSQL aliases truncDate and calldate are folded to lower case, which the
			// lookups below rely on.
			ResultSet rs = stmt.executeQuery();
			List<CallDateRecord> result = new ArrayList<>();
			while (rs.next()) {
				CallDateRecord callDate = new CallDateRecord(rs.getTimestamp("truncdate"), rs.getTimestamp("calldate"), rs.getLong("duration"));
				result.add(callDate);
			}
			return result;
		}
	}

	/**
	 * Deletes fax with some id in cdrfax,cdrtofax and cdrsummarytofax.
	 *
	 * @param fileName
	 * @return Number of deleted rows
	 * @throws SQLException
	 */

	public int deleteCdrFaxes(String fileName) throws SQLException {
		// Removes every cdrfax row whose faxname equals the number in fileName, together with its
		// link rows, in one transaction; it returns the total number of deleted rows.
		int affectedRows = 0;
		String sql = "SELECT id FROM cdrfax WHERE faxname = ?";

		try (Connection con = getConnection();
		     PreparedStatement stmt = con.prepareStatement(sql)) {
			con.setAutoCommit(false);
			// faxname is compared as an integer, so a non-numeric fileName throws
			// NumberFormatException before any delete.
			stmt.setInt(1, Integer.parseInt(fileName));

			ResultSet result = stmt.executeQuery();

			boolean dbEntryExists = false;
			// Link rows are deleted for each matching fax id before the fax rows themselves are
			// removed below.
			while (result.next()) {
				dbEntryExists = true;
				long idfax = result.getLong("id");
				affectedRows += deleteCdrToFaxBy(con, idfax);
				affectedRows += deleteCdrSummaryToFaxBy(con, idfax);
			}

			// If no fax matched, the cdrfax delete is skipped and 0 is returned.
			if (dbEntryExists) {
				affectedRows += deleteCdrFaxBy(con, fileName);
			}
			// Only this commit makes the deletes permanent; there is no rollback on error.
			con.commit();
		}

		return affectedRows;
	}

	/**
	 * Delete fax in cdrtofax table by fax id.
	 *
	 * @param con      Connection nehmen von deleteCdrFaxes
	 * @param idCdrFax
	 * @return Number of deleted rows
	 * @throws SQLException
	 * @see #deleteCdrSummaryToFaxBy(Connection, long)
	 */
	private int deleteCdrToFaxBy(Connection con, long idCdrFax) throws SQLException {
		// Runs on the caller's transaction and does not commit; deleteCdrFaxes commits.
		String sql = "DELETE FROM cdrtofax WHERE idcdrfax = ?";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setLong(1, idCdrFax);

			return stmt.executeUpdate();
		}
	}

	/**
	 * Delete fax in cdrsummarytofax table by fax id.
	 *
	 * @param con      Connection nehmen von deleteCdrFaxes
	 * @param idCdrFax
	 * @return Number of deleted rows
	 * @throws SQLException
	 * @see #deleteCdrToFaxBy(Connection, long)
	 */
	private int deleteCdrSummaryToFaxBy(Connection con, long idCdrFax) throws SQLException {
		String sql = "DELETE FROM cdrsummarytofax WHERE idcdrfax = ?";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setLong(1, idCdrFax);
			return stmt.executeUpdate();
		}
	}

	/**
	 * Deletes fax by name in table cdrfax.
	 *
	 * @param con
	 * @param faxName
	 * @return Number of deleted rows
	 * @throws SQLException
	 */
	private int deleteCdrFaxBy(Connection con, String faxName) throws SQLException {
		// Uses the same faxname value as the select in deleteCdrFaxes, so it removes exactly the
		// rows whose link rows were just cleared, within the same transaction.
		String sql = "DELETE FROM cdrfax WHERE faxname = ?";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setInt(1, Integer.parseInt(faxName));

			return stmt.executeUpdate();
		}
	}

	/**
	 * Deletes monitor by fileName in tables cdrmonitor,cdrtomonitor and cdrsummarytomonitor.
	 *
	 * @param fileName Part of the name of the monitor
	 * @return Number of deleted rows
	 * @throws SQLException
	 */
	public int deleteCdrMonitors(String fileName) throws SQLException {
		// Matches monitor files by suffix, then deletes their link rows and the monitor rows in
		// one transaction, returning the summed counts.
		int affectedRows = 0;
		String sql = "SELECT * FROM cdrmonitor WHERE file like ?";

		try (Connection con = getConnection();
		     PreparedStatement stmt = con.prepareStatement(sql)) {
			con.setAutoCommit(false);
			// The leading % makes this a suffix match: "a.wav" matches "/rec/a.wav" and also
			// "/rec/xa.wav". Any % or _ inside fileName also act as LIKE wildcards.
			stmt.setString(1, "%" + fileName);

			ResultSet result = stmt.executeQuery();

			boolean dbEntryExists = false;

			while (result.next()) {
				dbEntryExists = true;
				long monitorId = result.getLong("id");
				affectedRows += deleteCdrToMonitorBy(con, monitorId);
				affectedRows += deleteCdrSummaryToMonitorBy(con, monitorId);
			}

			if (dbEntryExists) {
				// The same suffix pattern is used for the delete, so the rows removed are the ones
				// whose links were cleared above.
				affectedRows += deleteCdrMonitorLike(con, fileName);
			}
			con.commit();
		}

		return affectedRows;
	}

	/**
	 * Delete monitor in cdrtomonitor table by monitor id.
	 *
	 * @param con       Connection mit deleteCdrMonitors
	 * @param monitorId
	 * @return Number of deleted rows
	 * @throws SQLException
	 * @see #deleteCdrSummaryToMonitorBy(Connection, long)
	 */
	private int deleteCdrToMonitorBy(Connection con, long monitorId) throws SQLException {
		String sql = "DELETE FROM cdrtomonitor WHERE idcdrmonitor = ?";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setLong(1, monitorId);

			return stmt.executeUpdate();
		}
	}

	/**
	 * Delete monitor in cdrsummarytomonitor table by monitor id.
	 *
	 * @param con       Connection mit deleteCdrMonitors
	 * @param monitorId
	 * @return Number of deleted rows
	 * @throws SQLException
	 * @see #deleteCdrToMonitorBy(Connection, long)
	 */
	private int deleteCdrSummaryToMonitorBy(Connection con, long monitorId) throws SQLException {
		String sql = "DELETE FROM cdrsummarytomonitor WHERE idcdrmonitor = ?";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setLong(1, monitorId);

			return stmt.executeUpdate();
		}
	}

	/**
	 * Deletes monitor in table cdrmonitor by fileName.
	 *
	 * @param con
	 * @param fileName
	 * @return Number of deleted rows
	 * @throws SQLException
	 */
	private int deleteCdrMonitorLike(Connection con, String fileName) throws SQLException {
		// Must build the pattern exactly as deleteCdrMonitors does, or link rows and monitor rows
		// would fall out of step.
		String sql = "DELETE FROM cdrmonitor WHERE file like ?";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setString(1, "%" + fileName);

			return stmt.executeUpdate();
		}
	}

	/**
	 * Deletes voicemail by <code>fileName</code>.
	 *
	 * @param fileName
	 * @return Number of deleted rows
	 * @throws SQLException
	 */
	public int deleteCdrVoicemail(String fileName) throws SQLException {
		// Same suffix-match and transaction flow as deleteCdrMonitors, applied to cdrvoicemail and
		// its two link tables.
		int affectedRows = 0;
		String sql = "SELECT id FROM cdrvoicemail WHERE file LIKE ?";

		try (Connection con = getConnection();
		     PreparedStatement stmt = con.prepareStatement(sql)) {
			con.setAutoCommit(false);
			stmt.setString(1, "%" + fileName);

			ResultSet result = stmt.executeQuery();

			boolean dbEntryExists = false;

			while (result.next()) {
				dbEntryExists = true;
				// The id read here is the cdrvoicemail id, despite the variable name, and it is
				// passed to both link deletes.
				long monitorId = result.getLong("id");
				affectedRows += deleteCdrToVoicemailBy(con, monitorId);
				affectedRows += deleteCdrSummaryToVoicemailBy(con, monitorId);
			}

			if (dbEntryExists) {
				affectedRows += deleteCdrVoicemailLike(con, fileName);
			}
			con.commit();
		}

		return affectedRows;
	}

	/**
	 * Deletes voicemail in cdrtovoicemail by <code>idCdrVoicemail</code>.
	 *
	 * @param con
	 * @param cdrVoicemailId
	 * @return
	 * @throws SQLException
	 * @see #deleteCdrSummaryToVoicemailBy(Connection, long)
	 */
	private int deleteCdrToVoicemailBy(Connection con, long cdrVoicemailId) throws SQLException {
		String sql = "DELETE FROM cdrtovoicemail WHERE idcdrvoicemail = ?";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setLong(1, cdrVoicemailId);

			return stmt.executeUpdate();
		}
	}

	/**
	 * Deletes voicemail <code>idCdrVoicemail</code> in table cdrsummarytovoicemail.
	 *
	 * @param con
	 * @param cdrVoicemailId
	 * @return Number of deleted rows
	 * @see #deleteCdrToVoicemailBy(Connection, long)
	 */
	private int deleteCdrSummaryToVoicemailBy(Connection con, long cdrVoicemailId)
			throws SQLException {
		String sql = "DELETE FROM cdrsummarytovoicemail WHERE idcdrvoicemail = ?";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setLong(1, cdrVoicemailId);

			return stmt.executeUpdate();
		}
	}

	/**
	 * @param con
	 * @param fileName Part of the filename for a voicemail
	 * @return Number of deleted rows
	 * @throws SQLException
	 */
	private int deleteCdrVoicemailLike(Connection con, String fileName) throws SQLException {
		// Uses the same "%" + fileName pattern as the select in deleteCdrVoicemail.
		String sql = "DELETE FROM cdrvoicemail WHERE file LIKE ?";
		try (PreparedStatement stmt = con.prepareStatement(sql)) {
			stmt.setString(1, "%" + fileName);

			return stmt.executeUpdate();
		}
	}

	public List<TimedStatisticObject> getCdrStatistic(CdrStatisticSettings statisticSettings) {
		// Counts summary rows per truncated period in SQL; periods with no calls are simply absent
		// instead of appearing with a count of 0.
		List<TimedStatisticObject> ret = new ArrayList<>();
		String truncUnit;

		try (Connection con = getConnection()) {

			// Here the unit is bound as a parameter rather than concatenated into the SQL text,
			// which makes it the first placeholder.
			truncUnit = getTruncUnit(statisticSettings);
			con.setAutoCommit(false);
			con.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

			StringBuilder sql = new StringBuilder();
			// The inner query truncates each call's start to the unit, and the outer query groups
			// and counts them, ordered by period; for example, three calls at 10:05, 10:40 and
			// 11:10 with unit hour give 2 for 10:00 and 1 for 11:00.
			sql.append("SELECT count (truncDate) as number, truncDate FROM (");
			sql.append(" SELECT date_trunc(?," + TO_TIMESTAMP_START_TIME_1000 + ") AS truncDate");
			sql.append(
					" FROM cdrsummary LEFT JOIN logicalgroup lg ON calledaccountid=lg.accountid WHERE TRUE");
			addUserGroupSQLToBuffer(statisticSettings.getCategory(),
					statisticSettings.getAccountId(), statisticSettings.getGroupAccountId(),
					statisticSettings.getIncoming(), sql);
			appendSelectedTimeRange(statisticSettings, sql);
			sql.append(")as outerfoo group by truncDate order by truncDate ");
			if (log.isDebugEnabled()) {
				log.debug("getCdrStatistic - sql: {}", sql);
			}

			try (PreparedStatement stmt = con.prepareStatement(sql.toString())) {
				int parameterIndex = 1;
				// Binding order is unit, then the optional account id, then the optional start and
				// end stamps, matching the order in which the fragments were appended.
				stmt.setString(parameterIndex++, truncUnit);
				if (statisticSettings.getCategory() == GROUP_CONFIG) {
					if (statisticSettings.getGroupAccountId() > 0) {
						stmt.setLong(parameterIndex++, statisticSettings.getGroupAccountId());
					}
				} else if (statisticSettings.getAccountId() > 0) {
					stmt.setLong(parameterIndex++, statisticSettings.getAccountId());
				}

				if (statisticSettings.getSelectedTimeRange() != null) {
					if (statisticSettings.getSelectedTimeRange().getStartStamp() != null) {
						stmt.setString(parameterIndex++,
								statisticSettings.getSelectedTimeRange().getStartStamp().toString());
					}
					if (statisticSettings.getSelectedTimeRange().getEndStamp() != null) {
						stmt.setString(parameterIndex, statisticSettings.getSelectedTimeRange().getEndStamp().toString());
					}
				}

				try (ResultSet rs = stmt.executeQuery()) {
					while (rs.next()) {
						TimedStatisticObject tSO = new TimedStatisticObject();
						tSO.setDate(rs.getTimestamp("truncDate"));
						tSO.setNumber(rs.getInt("number"));
						ret.add(tSO);
					}
				}
			}
		} catch (SQLException e) {
			// The error is only logged, so the caller receives whatever rows were added before the
			// failure, often an empty list.
			log.error("getCdrStatistic", e);
			//TODO Throw the exception further on and show an error to the user instead
		}
		return ret;
	}

	// get the truncate unit for the given category id
	private String getTruncUnit(CdrStatisticSettings statisticSettings) {
		// hour is the fallback for any time category whose JFreeChart class is not one of the four
		// checked below.
		String truncUnit = "hour";
		TimeCategory tc = TimeCategoryList.getCategoryForId(statisticSettings.getTimeCategoryId());
		if (tc.getJfreeTime() == Minute.class) {
			truncUnit = "minute";
		} else if (tc.getJfreeTime() == Hour.class) {
			truncUnit = "hour";
		} else if (tc.getJfreeTime() == Day.class) {
			truncUnit = "day";
		} else if (tc.getJfreeTime() == Month.class) {
			truncUnit = "month";
		}
		return truncUnit;
	}

	/**
	 * Every caller must have joined logicalgroup as lg, because the group branch without an id
	 * references lg.id. The placeholder appended here is bound by each caller only when the id is
	 * above 0.
	 */
	private void addUserGroupSQLToBuffer(int accountCategory, long userAccountId,
	                                     long groupAccountId, int directionCategory, StringBuilder sql) {
		// cdrdata=cdrsummary, all entries with accountId 0 are automatically logicalGroups entries
		if (accountCategory == GROUP_CONFIG) {
			// With a group id, rows are matched on the account that owns the record, and one
			// placeholder is added.
			if (groupAccountId > 0L) {
				sql.append(" AND cdraccountid=? ");
			} else {
				// Without a group id, the query keeps rows that a group recorded for its own call,
				// identified by cdraccountid equal to calledaccountid where the called account is
				// a logical group.
				sql.append(" AND cdraccountid=calledaccountid AND lg.id > 0 ");
			}
		} else {// User Statistics
			if (userAccountId > 0L) {
				sql.append(" AND cdraccountid=? ");
			} else {
				// A user id of 0 or less selects all rows with a non-zero owner, since rows with
				// account 0 belong to groups.
				sql.append(" AND cdraccountid!=0 ");
			}

			// Direction is applied only in the user branch; group statistics always include both
			// directions.
			if (directionCategory == DIRECTION_OUTGOING) {
				sql.append(" AND incoming=false ");
			} else if (directionCategory == DIRECTION_INCOMING) {
				sql.append(" AND incoming=true ");
			}
		}
	}

	/**
	 * Works like addUserGroupSQLToBuffer, but on caller and called accounts, because cdrdata line
	 * rows are matched by who placed or received the call.
	 */
	private void addLineUsageSQLToBuffer(int accountCategory, long userAccountId,
	                                     long groupAccountId, int directionCategory, StringBuilder sql) {
		// cdrdata=cdrsummary, all entries with accountId 0 are automatically logicalGroups entries
		if (accountCategory == GROUP_CONFIG) {
			if (groupAccountId > 0L) {
				sql.append(" AND calledaccountid=? ");
			} else {
				sql.append(" AND lg.id > 0");
			}
		} else {// User Statistics
			if (userAccountId > 0L) {
				// Adds two placeholders, and getLineUsage binds userId to both, so a user matches
				// as either caller or callee.
				sql.append(" AND (calleraccountid=? OR calledaccountid=?) ");
			    //accounts without accountId are identified as groups => not considered in results
			} else {
				// Without a user id, this keeps rows with a known caller, or rows with a known
				// callee that is not a logical group.
				sql.append(" AND (calleraccountid!=0 OR (calledaccountid!=0 AND lg.id IS NULL)) ");
			}

			if (directionCategory == DIRECTION_OUTGOING) {
				sql.append(" AND incoming=false ");
			} else if (directionCategory == DIRECTION_INCOMING) {
				sql.append(" AND incoming=true ");
			}
		}
	}

	/**
	 * Returns voicemail for given endTime and calledAccountId.
	 *
	 * @param endTime         Longvalue for endtime
	 * @param calledAccountId Userid or groupid.If no userId|groupid commits <code>null</code>
	 * @return List of voicemail
	 * @throws SQLException
	 */
	public Stream<VoicemailDataRecord> getVoicemailData(long endTime, Integer calledAccountId)
			throws SQLException {
		// Starts from cdrvoicemail with LEFT JOINs, so voicemails without a linked summary are
		// returned with null call columns.
		StringBuilder sql = new StringBuilder();
		sql.append(
				"SELECT voicemail.id, voicemail.voicemailend, voicemail.duration, voicemail.file, voicemail.mailbox, voicemail.exten, cdrd.id as cdrid, cdrd.starttime, cdrd.ringingtime, cdrd.linktime, cdrd.calledcallerid, cdrd.callercallerid, cdrd.cdraccountid, cdrd.calleraccountid, cdrd.calledaccountid, cdrd.callbacknumber, account.login");
		sql.append(" FROM cdrvoicemail AS voicemail");
		sql.append(
				" LEFT JOIN cdrsummarytovoicemail ON cdrsummarytovoicemail.idcdrvoicemail = voicemail.id");
		sql.append(" LEFT JOIN cdrsummary AS cdrd ON cdrd.id = cdrsummarytovoicemail.idcdr");
		sql.append(
				" LEFT JOIN (select login, id from account) AS account ON account.id=cdrd.cdraccountid");
		// Only an upper bound applies; the IS NULL branch keeps unlinked voicemails unless the
		// account filter below is added, since a null calledaccountid never matches it.
		sql.append(" WHERE (starttime <=? OR starttime IS NULL)");
		if (calledAccountId != null) {
			sql.append(" AND calledaccountid =?");
		}
		// Newest first, unlike the fax and monitor queries, which sort ascending.
		sql.append(" ORDER BY starttime desc");

		Connection con = getConnection();
		PreparedStatement stmt = null;
		ResultSet sqlResult;
		try {
			stmt = con.prepareStatement(sql.toString());
			stmt.setLong(1, endTime);
			if (calledAccountId != null) {
				stmt.setInt(2, calledAccountId);
			}

			stmt.setFetchSize(100);
			sqlResult = stmt.executeQuery();
		} catch (SQLException | RuntimeException e) {
			// Release the statement and connection before passing the error on.
			try (Connection c = con; PreparedStatement s = stmt) {
				throw e;
			}
		}

		// Column names follow the select list above; cdrid is the alias for the linked summary row
		// id.
		return getStream(con, sqlResult,
				voicemailData -> new VoicemailDataRecord(
						(Integer) voicemailData.get("id", int.class),
						(Long) voicemailData.get("voicemailend", long.class),
						(Integer) voicemailData.get("duration", int.class),
						(String) voicemailData.get("file", String.class),
						(String) voicemailData.get("mailbox", String.class),
						(String) voicemailData.get("exten", String.class),
						(Integer) voicemailData.get("cdrid", int.class),
						(Long) voicemailData.get("starttime", long.class),
						(Long) voicemailData.get("ringingtime", long.class),
						(Long) voicemailData.get("linktime", long.class),
						(String) voicemailData.get("calledcallerid", String.class),
						(String) voicemailData.get("callercallerid", String.class),
						(Integer) voicemailData.get("cdraccountid", int.class),
						(Integer) voicemailData.get("calleraccountid", int.class),
						(Integer) voicemailData.get("calledaccountid", int.class),
						(String) voicemailData.get("callbacknumber", String.class),
						(String) voicemailData.get("login", String.class))
		);
	}

	/**
	 * Returns monitorData for given endTime, startTime and calledAccountId.
	 *
	 * @param endTime         Longvalue for endtime
	 * @param startTime       Longvalue for starttime
	 * @param calledAccountId userid or groupid.If no userId|groupid commits <code>null</code>
	 * @return List of monitors
	 * @throws SQLException
	 */
	public Stream<MonitorDataRecord> getMonitorData(long endTime, long startTime,
	                                                Integer calledAccountId) throws SQLException {
		// Starts from cdrmonitor with LEFT JOINs, and aliases the account id as accountid so it
		// does not clash with the monitor's id.
		StringBuilder sql = new StringBuilder();
		sql.append(
				"SELECT cdrmon.id AS monitorid, cdrmon.monitortimestart, cdrmon.monitortimeend, cdrmon.duration, cdrmon.file, cdrd.id AS cdrid, cdrd.starttime, cdrd.ringingtime, cdrd.linktime, cdrd.calledcallerid, cdrd.callercallerid, cdrd.cdraccountid, cdrd.calleraccountid, cdrd.calledaccountid, cdrd.callbacknumber, account.login");
		sql.append(" FROM cdrmonitor AS cdrmon");
		sql.append(
				" LEFT JOIN cdrsummarytomonitor ON cdrsummarytomonitor.idcdrmonitor = cdrmon.id");
		sql.append(" LEFT JOIN cdrsummary AS cdrd ON cdrd.id = cdrsummarytomonitor.idcdr");
		sql.append(
				" LEFT JOIN (select login, id AS accountid from account) AS account ON accountid=cdrd.cdraccountid");
		// AND binds tighter than OR, so this keeps rows with startTime < starttime <= endTime,
		// plus rows with no linked summary.
		sql.append(" WHERE (starttime <=? AND starttime >? OR starttime IS NULL)");
		if (calledAccountId != null) {
			sql.append(" AND calledaccountid =?");
		}
		sql.append(" ORDER BY starttime asc");

		Connection con = getConnection();
		PreparedStatement stmt = null;
		ResultSet sqlResult;
		try {
			stmt = con.prepareStatement(sql.toString());
			// endTime fills the upper bound and startTime the exclusive lower bound; the optional
			// account id is placeholder 3.
			stmt.setLong(1, endTime);
			stmt.setLong(2, startTime);
			if (calledAccountId != null) {
				stmt.setInt(3, calledAccountId);
			}

			stmt.setFetchSize(100);
			sqlResult = stmt.executeQuery();
		} catch (SQLException | RuntimeException e) {
			// Release the statement and connection before passing the error on.
			try (Connection c = con; PreparedStatement s = stmt) {
				throw e;
			}
		}

		return getStream(con, sqlResult,
				monitorData -> new MonitorDataRecord(
						(Integer) monitorData.get("monitorid", int.class),
						(Long) monitorData.get("monitortimestart", long.class),
						(Long) monitorData.get("monitortimeend", long.class),
						(Integer) monitorData.get("duration", int.class),
						(String) monitorData.get("file", String.class),
						(Integer) monitorData.get("cdrid", int.class),
						(Long) monitorData.get("starttime", long.class),
						(String) monitorData.get("calledcallerid", String.class),
						(String) monitorData.get("callercallerid", String.class),
						(Integer) monitorData.get("cdraccountid", int.class),
						(Integer) monitorData.get("calleraccountid", int.class),
						(Integer) monitorData.get("calledaccountid", int.class),
						(String) monitorData.get("callbacknumber", String.class),
						(String) monitorData.get("login", String.class),
						(Long) monitorData.get("ringingtime", long.class),
						(Long) monitorData.get("linktime", long.class))
		);
	}

	/**
	 * Deletes monitor by <code>id</code>.
	 *
	 * @param monitorId
	 * @param cdrId
	 * @return Number of deleted rows
	 * @throws SQLException
	 * @see #deleteFromCdrSummaryAndCdrData(String, Connection)
	 */
	public int deleteFromMonitorTable(String monitorId, String cdrId) throws SQLException {
		// Same transaction pattern as deleteFromFaxTable, applied to cdrmonitor and its two link
		// tables, followed by the summary row and the call's cdrdata rows.
		int rowsAffected = 0;
		String sql = "DELETE FROM cdrmonitor WHERE id=?";
		String sql1 = "DELETE FROM cdrtomonitor WHERE idcdrmonitor=?";
		String sql2 = "DELETE FROM cdrsummarytomonitor WHERE idcdrmonitor=?";

		try (Connection con = getConnection();
		     PreparedStatement stmt = con.prepareStatement(sql);
		     PreparedStatement stmt1 = con.prepareStatement(sql1);
		     PreparedStatement stmt2 = con.prepareStatement(sql2);) {

			try {
				con.setAutoCommit(false);

				if (StringUtils.isNotBlank(monitorId)) {
					stmt.setInt(1, Integer.parseInt(monitorId));
					stmt1.setInt(1, Integer.parseInt(monitorId));
					stmt2.setInt(1, Integer.parseInt(monitorId));

					rowsAffected += stmt.executeUpdate();
					rowsAffected += stmt1.executeUpdate();
					rowsAffected += stmt2.executeUpdate();
				}
				// The commit in this helper also commits the monitor deletes above; a blank cdrId
				// still reaches that commit.
				rowsAffected += deleteFromCdrSummaryAndCdrData(cdrId, con);
			} catch (SQLException e) {
				rollback(con, e);
				throw e;
			}
		}

		return rowsAffected;
	}

	/**
	 * Returns if a voicemail is linked to the given cdr entry.
	 *
	 * @param id            Id of the cdr entry
	 * @param isSummaryStep true to look up the link in cdrsummarytovoicemail, false for cdrtovoicemail
	 * @return true if voicemail exists, otherwise false
	 */
	public boolean isCdrVoicemailEntryValid(String id, boolean isSummaryStep) {
		// Counts link rows joining cdrvoicemail to the given cdr id; a positive count gives true.
		// isSummaryStep chooses between the summary link table and the step link table.
		boolean result = false;
		String sql;
		if (isSummaryStep) {
			sql = "select count(id)" +
					"from (SELECT id from cdrvoicemail cv join cdrsummarytovoicemail ctv " +
					"on ctv.idcdrvoicemail=cv.id where ctv.idcdr=?)as id";
		} else {
			sql = "select count(id)" +
					"from (SELECT id from cdrvoicemail cv join cdrtovoicemail ctv " +
					"on ctv.idcdrvoicemail=cv.id where ctv.idcdr=?)as id";
		}

		try (Connection con = getConnection();
		     PreparedStatement statement = con.prepareStatement(sql)) {
			// A null or non-numeric id throws, and the catch-all below turns it into false.
			statement.setInt(1, Integer.parseInt(id));

			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					int count = resultSet.getInt(1);

					if (count > 0) {
						result = true;
					}
				}
			}
		} catch (Exception e) {
			// Every failure, including database errors, is logged and reported as false, so
			// callers cannot tell an error from a missing link.
			log.error("isCdrVoicemailEntryValid id: {} isSummaryStep{}", id, isSummaryStep, e);
		}

		return result;
	}

	/**
	 * Returns if a monitor is linked to the given cdr entry.
	 *
	 * @param id            Id of the cdr entry
	 * @param isSummaryStep true to look up the link in cdrsummarytomonitor, false for cdrtomonitor
	 * @return true if monitor exists, otherwise false
	 */
	public boolean isCdrMonitorEntryValid(String id, boolean isSummaryStep) {
		// Same lookup as isCdrVoicemailEntryValid, against cdrmonitor and its link tables.
		boolean result = false;
		String sql;

		if (isSummaryStep) {
			sql = "select count(id)" +
					"from (SELECT id from cdrmonitor cm join cdrsummarytomonitor ctm " +
					"on ctm.idcdrmonitor=cm.id where ctm.idcdr=?)as id";
		} else {
			sql = "select count(id)" +
					"from (SELECT id from cdrmonitor cm join cdrtomonitor ctm " +
					"on ctm.idcdrmonitor=cm.id where ctm.idcdr=?)as id";
		}

		try (Connection con = getConnection();
		     PreparedStatement statement = con.prepareStatement(sql)) {

			statement.setInt(1, Integer.parseInt(id));
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					int count = resultSet.getInt(1);

					if (count > 0) {
						result = true;
					}
				}
			}
		} catch (Exception e) {
			log.error("isCdrMonitorEntryValid id: {} isSummaryStep{}", id, isSummaryStep, e);
		}

		return result;
	}

	/**
	 * Returns if a fax is linked to the given cdr entry.
	 *
	 * @param id            Id of the cdr entry
	 * @param isSummaryStep true to look up the link in cdrsummarytofax, false for cdrtofax
	 * @return true if fax exists, otherwise false
	 */
	public boolean isCdrFaxEntryValid(String id, boolean isSummaryStep) {
		// Same lookup as isCdrVoicemailEntryValid, against cdrfax and its link tables.
		boolean result = false;
		String sql;
		if (isSummaryStep) {
			sql = "select count(id)" +
					"from (SELECT id from cdrfax cf join cdrsummarytofax ctf " +
					"on ctf.idcdrfax=cf.id where ctf.idcdr=?)as id";
		} else {
			sql = "select count(id)" +
					"from (SELECT id from cdrfax cf join cdrtofax ctf " +
					"on ctf.idcdrfax=cf.id where ctf.idcdr=?)as id";
		}

		try (Connection con = getConnection();
		     PreparedStatement statement = con.prepareStatement(sql)) {
			statement.setInt(1, Integer.parseInt(id));

			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					int count = resultSet.getInt(1);

					if (count > 0) {
						result = true;
					}
				}
			}
		} catch (Exception e) {
			log.error("isCdrFaxEntryValid id: {} isSummaryStep{}", id, isSummaryStep, e);
		}

		return result;
	}

	private <T> Stream<T> getStream(Connection connection, ResultSet sqlResult,
	                                Function<org.jooq.Record, T> mapper) {
		// jOOQ maps the open JDBC result set lazily, row by row, as the stream is consumed;
		// onClose ties releasing the connection to closing the stream.
		return DSL.using(connection).fetchStream(sqlResult)
				.map(mapper)
				.onClose(() -> close(connection, sqlResult));
	}

	private void close(Connection connection, ResultSet resultSet) {
		try {
			// The result set is closed before its connection; an SQLException is wrapped because
			// the onClose Runnable cannot throw checked exceptions.
			resultSet.close();
			connection.close();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

}
