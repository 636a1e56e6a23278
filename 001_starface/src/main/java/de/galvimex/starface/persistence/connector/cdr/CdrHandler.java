/*
 * Reads and updates call-detail data: fax entries and call-list rows from the cdrsummary and
 * cdrfax tables, plus the comment and called-back flags of single call-list entries. Fax and
 * call-list searches first build SQL text with "?" placeholders from the filter, then bind values
 * in exactly the same order with a running parameter index, so the SQL builder and the binder must
 * always change together. Comment and called-back edits check the caller's rights, write through
 * CdrSummaryPersistor, copy the change to every group member's row of the same call, and publish
 * two events per affected row. A cached lower bound on start time, kept in two instance fields and
 * refreshed at most hourly, narrows every call-list query.
 */
package de.galvimex.starface.persistence.connector.cdr;

import callhandling.FastAgiHandler;

import de.starface.bo.CallListBusinessObject;
import de.starface.bo.GroupBusinessObject;
import de.starface.bo.events.ChangedCallListEntryEvent;
import de.starface.callhandling.cdr.CdrChannelStep;
import de.starface.ch.processing.model.enums.CDRCallResult;
import de.starface.core.asterisk.config.StarfaceSettingsCache;
import de.starface.core.component.annotation.ComponentField;
import de.starface.db.api.persistors.cdrsummary.CalledBackStateChange;
import de.starface.db.api.persistors.cdrsummary.CdrSummaryPersistor;
import de.starface.db.api.persistors.cdrsummary.CommentStateChange;
import de.starface.db.api.persistors.person.PersonPersistor;
import de.starface.db.jooq.generated.tables.pojos.Cdrsummary;
import de.starface.integration.callinfo.CallParticipant;
import de.starface.integration.uci.bo.events.UpdatedCdrDataInfoEvent;
import de.starface.integration.uci.java.v30.exceptions.UciIllegalAccessException;
import de.starface.integration.uci.java.v30.exceptions.UciIllegalArgumentException;
import de.starface.integration.uci.java.v30.types.CallListEntry;
import de.starface.integration.uci.java.v30.values.CdrUpdateType;
import de.galvimex.starface.frontend.calldetail.form.SearchBean;
import de.galvimex.starface.frontend.calldetail.form.SearchResult;
import de.galvimex.starface.persistence.connector.DatabaseHandlerAbstract;
import de.galvimex.starface.persistence.helper.TimeRange;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Database handler that gets connections from its parent class and builds CallInfo objects, call
 * lists, search results and events from the rows it reads.
 */
public class CdrHandler extends DatabaseHandlerAbstract
{
  @ComponentField
  private GroupBusinessObject groupBusinessObject;
  @ComponentField
  private CdrSummaryPersistor cdrSummaryPersistor;
  @ComponentField
  private PersonPersistor personPersistor;
  @ComponentField
  private CallListBusinessObject callListBusinessObject;
  
  public StarfaceSettingsCache starfaceSettingsImpl;

  /**
   * Cached result of getMinStarttime; -1 until the first computation.
   */
  private long minStarttimeCached = -1;
  /**
   * Wall-clock millis of the last getMinStarttime computation; -1 makes the first call always
   * query the database.
   */
  private long lastMinStarttimeCachedTime = -1;

  @Override
  public void startComponent() throws Throwable
  {

  }

  @Override
  public boolean startupCondition()
  {
    return true;
  }

  @Override
  public void shutdownComponent() throws Throwable
  {

  }

  /**
   * A fax is not deleted as a row: its file column is set to the empty string, and every fax query
   * here filters on file != '', so the entry disappears from findByFaxId and searchForFaxList. SQL
   * errors are only logged.
   */
  public void deleteFax(de.starface.integration.callinfo.CallInfo persistentInstance)
  {
    log.debug("deleting CallInfo instance");

    int faxId = persistentInstance.getFaxId();
    String sql = "UPDATE cdrfax SET file = '' WHERE faxname = ?";

    try (Connection con = getConnection();
        PreparedStatement pstmt = con.prepareStatement(sql))
    {
      pstmt.setInt(1, faxId);
      pstmt.executeUpdate();
    } catch (SQLException e)
    {
      log.warn(e);
    }
  }

  /**
   * Returns the first matching fax as a CallInfo, or null when no row matches or any exception
   * occurs; exceptions are logged, not rethrown.
   */
  public de.starface.integration.callinfo.CallInfo findByFaxId(Integer faxId)
  {
    de.starface.integration.callinfo.CallInfo callInfo = null;
    String sql = createFaxSQLForId();

    try (Connection con = getConnection();
        PreparedStatement stmt = con.prepareStatement(sql)
      )
    {
      stmt.setInt(1, faxId);

      try (ResultSet rs = stmt.executeQuery())
      {
        // Matches are looked up by faxname, and only the first row is used.
        if (rs.next())
        {
          callInfo = buildCallInfoFromResultSet(rs);
        }
      }
    } catch (Exception e)
    {
      log.error("findById", e);
    }
    return callInfo;
  }

  /**
   * Runs a counted, paged fax search: the count query returns the total number of matches, and the
   * select query returns only the requested page. On any exception the error is logged and the
   * result keeps whatever was set before, for example a count without a list.
   */
  public SearchResult searchForFaxList(SearchBean searchBean)
  {
    SearchResult result = new SearchResult();
    final String selectSql = createFaxSQL(searchBean);
    // The count wraps the unpaged select, so it binds the same common parameters and none of the
    // pagination ones.
    String countSql = "SELECT count(faxid) FROM (" + selectSql + ") as sub ";
    List<de.starface.integration.callinfo.CallInfo> callInfoList = new ArrayList<>();

    if (log.isDebugEnabled())
    {
      log.debug("Executing: " + selectSql);
    }

    // Both statements and both result sets share one connection and are closed in reverse order by
    // try-with-resources.
    try (Connection con = getConnection();
        PreparedStatement countStmt = buildFaxListSearchPreparedStatement(con, searchBean, countSql, false);
        PreparedStatement selectStmt = buildFaxListSearchPreparedStatement(con, searchBean, selectSql, true);
        ResultSet countRs = countStmt.executeQuery();
        ResultSet selectRs = selectStmt.executeQuery())
    {
      if (countRs.next())
      {
        result.setSearchCount(countRs.getInt(1));
      }
      while (selectRs.next())
      {
        callInfoList.add(buildCallInfoFromResultSet(selectRs));
      }
      result.setResultList(callInfoList);
    } catch (Exception e)
    {
      log.error(selectSql, e);
    }
    return result;
  }

  /**
   * Prepares either the count or the page statement. Pagination SQL is appended before preparing,
   * and its values are bound after the common ones, so the parameter index returned by
   * setCommonParameters continues where the filter parameters end.
   */
  private PreparedStatement buildFaxListSearchPreparedStatement(Connection connection,
                                                                SearchBean searchBean,
                                                                String sqlWithQuestionMarks,
                                                                boolean applyPagination) throws SQLException
  {
    final String sql = applyPagination ? addPaginationToSql(sqlWithQuestionMarks, searchBean) : sqlWithQuestionMarks;
    PreparedStatement preparedStatement = connection.prepareStatement(sql);
    int parameterIndex = setCommonParameters(preparedStatement, searchBean);
    if (applyPagination) {setPaginationParameters(preparedStatement, searchBean, parameterIndex);}
    return preparedStatement;
  }

  /**
   * Appends OFFSET only for a positive start index and LIMIT only for a positive page size. A page
   * size of 0 means no limit at all.
   */
  private String addPaginationToSql(String sql, SearchBean searchBean)
  {
    if (searchBean.getStartIndex() > 0)
    {
      sql += " OFFSET ?";
    }
    if (searchBean.getPageSize() > 0)
    {
      // Page sizes above 3000 get a literal LIMIT 3000 with no placeholder;
      // setPaginationParameters skips binding in that case so the parameter counts still match.
      // Example: page size 5000 gives "LIMIT 3000", page size 50 gives "LIMIT ?" bound to 50.
      if (searchBean.getPageSize() > 3000)
      {
        sql += " LIMIT 3000";
      } else
      {
        sql += " LIMIT ?";
      }
    }
    return sql;
  }

  /**
   * Binds the placeholders of createFaxSQL in its textual order and returns the next free index.
   * Example: account 5, folder 2, groups {10, 20}, non-group items included gives 5, 5, 2, 10, 20,
   * 5, 5, start, end, 5, so the method returns 11.
   */
  private int setCommonParameters(PreparedStatement preparedStatement, SearchBean searchBean) throws SQLException
  {
    int parameterIndex = 1;
    int accountId = searchBean.getAccountId();

    // Set account ids for the cdraccountid subquery
    preparedStatement.setInt(parameterIndex++, accountId);
    preparedStatement.setInt(parameterIndex++, accountId);

    if (searchBean.getFolder() != 0)
    {
      preparedStatement.setInt(parameterIndex++, searchBean.getFolder());
    }

    Set<Integer> groups = searchBean.getGroupMembership();
    boolean includeNonGroupItems = searchBean.getIncludeNonGroupItems();
    // These three branches mirror the group condition in createFaxSQL exactly: caller/called
    // account twice, a single group id for cdraccountid, or every group id followed by
    // caller/called account twice.
    if (includeNonGroupItems && (groups == null || groups.isEmpty()))
    {
      preparedStatement.setInt(parameterIndex++, accountId);
      preparedStatement.setInt(parameterIndex++, accountId);
    } else if (!includeNonGroupItems && groups != null && groups.size() == 1)
    {
      preparedStatement.setInt(parameterIndex++, groups.iterator().next());
    } else
    {
      if (groups != null && !groups.isEmpty())
      {
        for (int groupId : groups)
        {
          preparedStatement.setInt(parameterIndex++, groupId);
        }
      }
      preparedStatement.setInt(parameterIndex++, accountId);
      preparedStatement.setInt(parameterIndex++, accountId);
    }

    TimeRange timeRange = searchBean.getTimeRange();
    preparedStatement.setLong(parameterIndex++, timeRange.getStartStampLong());
    preparedStatement.setLong(parameterIndex++, timeRange.getEndStampLong());

    // set accountID for ORDER BY 
    preparedStatement.setInt(parameterIndex++, accountId);
    // The last bound value fills the "cdraccountid = ?" inside the inner ORDER BY, which decides
    // which row DISTINCT ON keeps for each callid.
    return parameterIndex;
  }

  /**
   * Binds OFFSET and then LIMIT with the same conditions that added them in addPaginationToSql; a
   * LIMIT placeholder exists only for page sizes from 1 to 3000.
   */
  private void setPaginationParameters(PreparedStatement preparedStatement, SearchBean searchBean, int startIndex) throws SQLException
  {
    if (searchBean.getStartIndex() > 0)
    {
      preparedStatement.setInt(startIndex++, searchBean.getStartIndex());
    }

    // Page size 0 and sizes over 3000 leave nothing to bind, because no LIMIT placeholder was
    // added for them.
    if (searchBean.getPageSize() > 0 && searchBean.getPageSize() <= 3000)
    {
      preparedStatement.setInt(startIndex, searchBean.getPageSize());
    }
  }

  /**
   * Marks the called participant as a GROUP when the row's calledaccountid is a group account and
   * as a USER otherwise, then lets CallInfoBuilder read the remaining columns.
   */
  private de.starface.integration.callinfo.CallInfo buildCallInfoFromResultSet(ResultSet rs) throws SQLException
  {
    CallParticipant.Type calledParticipantType;
    if (groupBusinessObject.isGroupAccountId(rs.getInt("calledaccountid")))
    {
      calledParticipantType = CallParticipant.Type.GROUP;
    } else
    {
      calledParticipantType = CallParticipant.Type.USER;
    }
    return de.starface.integration.callinfo.CallInfoBuilder.fromDbResultSet(rs, calledParticipantType);
  }

  /**
   * Moves a fax to another folder. It returns false only on an SQLException; it returns true even
   * when no row matched, because the update count is not checked.
   */
  public boolean swapFolder(int faxId, int folder)
  {
    String sql = "UPDATE cdrfax SET folder = ? WHERE faxname = ?";
    try (Connection con = getConnection();
        PreparedStatement pstmt = con.prepareStatement(sql))
    {
      pstmt.setInt(1, folder);
      pstmt.setInt(2, faxId);
      pstmt.executeUpdate();
    } catch (SQLException e)
    {
      log.warn(e);
      return false;
    }
    return true;
  }

  /**
   * Returns one page of call-list rows for the filter; on any error it logs and returns the rows
   * read so far.
   */
  public List<CallInfo> getCallListForSelectFilter2(CallListSelectFilter selectFilter, int limit, int offset)
  {
    List<CallInfo> rows = new ArrayList<>();
    String sql = createSQL(selectFilter, offset, limit, false);
    if (log.isDebugEnabled())
      log.debug("Executing: " + sql);

    try (Connection con = getConnection();
        PreparedStatement stmt = buildCallListSelectFilterPreparesStatement(con, selectFilter, offset, limit, sql);
        ResultSet rs = stmt.executeQuery())
    {
      while (rs.next())
      {
        long voicemailCdrIdOfCdrId = -1L;
        int cdrId = rs.getInt("id");
        // The voicemail id is looked up only for rows flagged hasvoicemail, on the same open
        // connection. Other rows keep -1.
        if (rs.getBoolean("hasvoicemail"))
        {
          voicemailCdrIdOfCdrId = getVoicemailCdrIdOfCdrId(cdrId, con);
        }

        // The voicemail id and the cdr id read above are passed alongside the result set.
        rows.add(CallInfoBuilder.fromDbResultSet(rs, voicemailCdrIdOfCdrId, cdrId));
      }
    } catch (Exception e)
    {
      log.error(sql, e);
    }
    return rows;
  }

  /**
   * Binds the placeholders of createSQL in textual order. Group ids come first for the groupcall
   * column, then the account id for order_condition, then the branch-specific WHERE values, the
   * time range, offset and limit. Example: account 5, groups {10, 20}, non-group calls excluded
   * gives 10, 20, 5, 5, 10, 20, 10, 20, from, until, then offset and limit when they are positive.
   */
  private PreparedStatement buildCallListSelectFilterPreparesStatement(Connection connection,
                                                                       CallListSelectFilter selectFilter,
                                                                       int offset,
                                                                       int limit,
                                                                       String sql) throws SQLException
  {
    int parameterIndex = 1;
    PreparedStatement preparedStatement = connection.prepareStatement(sql);
    Set<Integer> groupMemberships;

    // Group ids are bound only when present, which matches the "(calledaccountid IN (...)) as
    // groupcall" column that createSQL adds only for non-empty memberships.
    groupMemberships = selectFilter.getGroupMembership();
    if (groupMemberships != null && !groupMemberships.isEmpty())
    {
      parameterIndex = setGroupMembership(parameterIndex, preparedStatement, groupMemberships);
    }
    int accountId = selectFilter.getAccountId();
    // order condition
    preparedStatement.setInt(parameterIndex++, accountId);

    boolean includeNonGroupCalls = selectFilter.getIncludeNonGroupCalls();
    // The branch order here must match createSQL. When non-group calls are included and there are
    // no groups, the first branch wins even for queue-widget requests, binding cdraccountid and
    // caller/called account.
    if (includeNonGroupCalls && (null == groupMemberships || groupMemberships.isEmpty()))
    {
      preparedStatement.setInt(parameterIndex++, accountId);
      preparedStatement.setInt(parameterIndex++, accountId);
      preparedStatement.setInt(parameterIndex++, accountId);
    } else if (selectFilter.isiQueueWidgetRequest())
    {
      parameterIndex = setGroupMembership(parameterIndex, preparedStatement, groupMemberships);
      parameterIndex = setGroupMembership(parameterIndex, preparedStatement, groupMemberships);
    } else if (!includeNonGroupCalls)
    {
      preparedStatement.setInt(parameterIndex++, accountId);

      parameterIndex = setGroupMembership(parameterIndex, preparedStatement, groupMemberships);
      parameterIndex = setGroupMembership(parameterIndex, preparedStatement, groupMemberships);
    } else
    {
      preparedStatement.setInt(parameterIndex++, accountId);

      // This branch is reached only when non-group calls are included and groups are non-null and
      // non-empty, because the first branch takes the null and empty cases.
      if (!groupMemberships.isEmpty())
      {
        parameterIndex = setGroupMembership(parameterIndex, preparedStatement, groupMemberships);
      }
    }

    // The lower time bound is the later of the cached minimum start time and the filter's
    // dateFrom. Example: cached minimum 1000 and dateFrom 500 gives 1000; dateFrom 2000 gives
    // 2000.
    long fromDate = getMinStarttime();
    if (selectFilter.getDateFrom() != null && selectFilter.getDateFrom().getTime() > fromDate)
    {
      fromDate = selectFilter.getDateFrom().getTime();
    }

    // Without dateUntil the upper bound is the current time, so calls starting later are excluded.
    long until = System.currentTimeMillis();
    if (selectFilter.getDateUntil() != null)
    {
      until = selectFilter.getDateUntil().getTime();
    }
    preparedStatement.setLong(parameterIndex++, fromDate);
    preparedStatement.setLong(parameterIndex++, until);

    if (offset > 0)
    {
      preparedStatement.setInt(parameterIndex++, offset);
    }
    // The limit is capped at 3000 here as well as in createSQL; for example 5000 binds 3000.
    // Offset and limit are bound only when createSQL added their placeholders, which happens under
    // the same conditions.
    if (limit > 0)
    {
      if (limit > 3000)
      {
        limit = 3000;
      }
      preparedStatement.setInt(parameterIndex, limit);
    }
    return preparedStatement;
  }

  /**
   * Binds each group id in iteration order and returns the next free index. The same Set is
   * iterated each time, so repeated calls bind the ids in an order consistent with the
   * placeholders. Null or empty input binds nothing.
   */
  private int setGroupMembership(int parameterIndex, PreparedStatement preparedStatement, Set<Integer> groupMemberships)
      throws SQLException
  {
    if (groupMemberships != null && !groupMemberships.isEmpty())
    {
      for (int groupMembership : groupMemberships)
      {
        preparedStatement.setInt(parameterIndex++, groupMembership);
      }
    }
    return parameterIndex;
  }

  /**
   * Returns the voicemail cdr id linked to a cdr summary id, or -1 when there is no link. Only the
   * first link row is used. The connection belongs to the caller and is not closed here.
   */
  private long getVoicemailCdrIdOfCdrId(long cdrId, Connection con) throws SQLException
  {
    long returnValue = -1;
    String idSql = "select idcdrvoicemail from cdrsummarytovoicemail where idcdr=?;";

    try (PreparedStatement stmt = con.prepareStatement(idSql))
    {
      stmt.setLong(1, cdrId);
      try (ResultSet resultSet = stmt.executeQuery())
      {
        if (resultSet.next())
        {
          returnValue = resultSet.getLong(1);
        }
      }
    }
    return returnValue;
  }

  /**
   * Returns the number of call-list rows matching the filter, or -1 when the query fails or
   * returns no row. The count SQL has no ORDER BY, OFFSET or LIMIT, and the zero offset and limit
   * keep the binder from adding those values.
   */
  public int count(CallListSelectFilter selectFilter)
  {
    String sql = createSQL(selectFilter, 0, 0, true);
    if (log.isDebugEnabled())
      log.debug("Executing: " + sql);

    // Sequential scans are turned off for this connection only while the count runs; the revert in
    // the finally block keeps the setting from staying on the connection after the count.
    String settingsSQL = "SET enable_seqscan = 'off';";
    String revertSettingsSQL = "SET enable_seqscan = 'on';";

    try (Connection con = getConnection();
        PreparedStatement stmt = buildCallListSelectFilterPreparesStatement(con, selectFilter, 0, 0, sql);
        PreparedStatement settingStmt = con.prepareStatement(settingsSQL))
    {
      try (PreparedStatement revertSettingStmt = con.prepareStatement(revertSettingsSQL))
      {
        // disable sequential scans for the count query
        settingStmt.execute();

        try (ResultSet rs = stmt.executeQuery())
        {
          // Returns from the first row, which holds count(id); the finally block still runs the
          // revert before the method returns.
          while (rs.next())
          {
            return rs.getInt(1);
          }
        } finally
        {
          // revert in finally clause
          revertSettingStmt.execute();
        }
      }
    } catch (Exception e)
    {
      log.error(sql, e);
    }
    return -1;
  }

  /**
   * Builds the fax search SQL. An inner DISTINCT ON(callid) select joins cdrfax through
   * cdrsummarytofax to cdrsummary and keeps one row per call; the outer select orders the result
   * by the requested column. Placeholders must appear in the order that setCommonParameters binds
   * them.
   */
  private String createFaxSQL(SearchBean searchBean)
  {
    // Params
    Set<Integer> groups = searchBean.getGroupMembership();
    boolean includeNonGroupItems = searchBean.getIncludeNonGroupItems();
    SearchBean.Direction direction = searchBean.getCallDirection();
    int folder = searchBean.getFolder();
    String orderColumn = searchBean.getOrderColumn();
    boolean ascending = searchBean.isOrderAsc();

    String selectSql = "SELECT * FROM (SELECT DISTINCT ON(callid) cdrfax.id as faxid, cdrfax.faxend, cdrfax.file, cdrfax.pages, cdrfax.pages, "
        + "cdrfax.folder, cdrfax.totpages, cdrfax.successfull, cdrfax.errorcode, cdrfax.tottries, cdrfax.hylajobid, "
        + "cdrfax.faxname, cdrd.id as cdrid, cdrd.starttime, cdrd.ringingtime, cdrd.linktime, cdrd.callresulttime, duration, "
        + "cdrd.calledname, cdrd.callername, cdrd.cdraccountid, cdrd.calleraccountid, cdrd.calledaccountid, cdrd.incoming, "
        + "cdrd.callednumber, cdrd.callernumber, cdrd.dialednumber, cdrd.callbacknumber";

    String fromCdrfax = " FROM cdrfax";
    String joinWithCdrtofax = " JOIN cdrsummarytofax ON idcdrfax = cdrfax.id";
    String joinWithCdrdata = " JOIN cdrsummary AS cdrd ON cdrd.id = cdrsummarytofax.idcdr";

    // The account sees rows of its own account and of each parent account listed in
    // account2parent; both placeholders take the account id.
    String condition = " WHERE cdraccountid IN (SELECT parentid FROM account2parent WHERE accountid = ? UNION SELECT ?)";
    String order = " ORDER BY ";

    // Faxes whose file was cleared by deleteFax are excluded.
    condition += " AND file != ''";

    if (folder != 0)
    {
      condition += " AND folder = ?";
    }

    // Group condition. Example: groups {10} with non-group items excluded gives "cdraccountid =
    // ?"; groups {10, 20} with them included gives "(cdraccountid IN (?,?) OR (calleraccountid = ?
    // OR calledaccountid = ?))".
    if (includeNonGroupItems && (groups == null || groups.isEmpty()))
    {
      condition += " AND (calleraccountid = ? OR calledaccountid = ?) ";
    } else if (!includeNonGroupItems && groups != null && groups.size() == 1)
    {
      condition += " AND cdraccountid = ?";
    } else
    {
      condition += " AND (";
      if (groups != null && !groups.isEmpty())
      {
        String placeHolders =
            groups.stream().map(groupId -> "?").collect(Collectors.joining(","));
        condition += "cdraccountid IN (" + placeHolders + ") OR ";
      }
      condition += "(calleraccountid = ? OR calledaccountid = ?)";
      condition += ")";
    }

    if (SearchBean.Direction.incoming == direction)
    {
      condition += " AND incoming = true";
    } else if (SearchBean.Direction.outgoing == direction)
    {
      condition += " AND incoming = false";
    }

    condition += " AND starttime >= ?";
    condition += " AND starttime <= ?";

    // the order column is put into the SQL directly, so only plain column names are accepted
    if (StringUtils.isNotBlank(orderColumn) && orderColumn.matches("[\\w.]+"))
    {
      order += orderColumn + " ";
    } else
    {
      order += "starttime ";
    }
    // Only names made of word characters and dots reach the SQL text; anything else falls back to
    // starttime. The inner ORDER BY starts with callid because DISTINCT ON requires its expression
    // to lead the ordering, and the trailing "cdraccountid = ?" decides which row per call is
    // kept.
    order += ascending ? "ASC " : "DESC ";

    //DISTINCT needs to order by the same column as main select
    return selectSql + fromCdrfax + joinWithCdrtofax + joinWithCdrdata + condition + " ORDER BY callid, cdraccountid = ?) AS faxlist " + order;
  }

  /**
   * Single-fax lookup by faxname with one placeholder. Cleared faxes are excluded, and the LEFT
   * JOIN keeps a fax even when its linked summary row is missing.
   */
  private String createFaxSQLForId()
  {
    return "SELECT cdrfax.id as faxid, cdrfax.faxend, cdrfax.file, cdrfax.pages, cdrfax.pages, cdrfax.folder, cdrfax.totpages, " +
        "cdrfax.successfull, cdrfax.errorcode, cdrfax.tottries, cdrfax.hylajobid, cdrfax.faxname, cdrd.id as cdrid, " +
        "cdrd.starttime, cdrd.ringingtime, cdrd.linktime, cdrd.callresulttime, cdrd.duration, " +
        "cdrd.calledname, cdrd.callername, cdrd.calleraccountid, cdrd.calledaccountid, " +
        "cdrd.callednumber, cdrd.callernumber, cdrd.incoming, cdrd.callbacknumber, cdrd.dialednumber " +
        "FROM cdrfax " +
        "JOIN cdrsummarytofax ON cdrsummarytofax.idcdrfax = cdrfax.id " +
        "LEFT JOIN cdrsummary AS cdrd ON cdrd.id = cdrsummarytofax.idcdr " +
        "where file != '' AND faxname = ?";
  }

  /**
   * Builds the call-list SQL in two levels. The inner select keeps one row per (callid,
   * calledaccountid, incoming) and prefers the requesting account's own row through
   * order_condition. The outer select filters deleted rows and adds sorting and paging, or turns
   * into a plain count(id). Placeholder order must match
   * buildCallListSelectFilterPreparesStatement.
   */
  private String createSQL(CallListSelectFilter selectFilter, int offset, int limit, boolean createCountSql)
  {
    String sql;

    Boolean answered = selectFilter.getAnswered();
    Boolean commented = selectFilter.getCommented();
    Boolean calledBack = selectFilter.getCalledBack();
    boolean includeNonGroupCalls = selectFilter.getIncludeNonGroupCalls();
    Boolean incoming = selectFilter.getIncoming();

    // Same 3000 cap as the binder; both decide from the capped value whether to add LIMIT.
    if (limit > 3000)
    {
      limit = 3000;
    }

    Set<Integer> groupMemberships = selectFilter.getGroupMembership();
    
    boolean hasGroupMemberships = groupMemberships != null && !groupMemberships.isEmpty();

    sql = "";

    String firstSelect = "SELECT id, callid, callbacknumberextern, cdraccountid, calleraccountid, callernumber, callername, calledaccountid, callednumber, calledname, " +
        "starttime, dialednumber, callbacknumber, incoming, answered, hasvoicemail, deleted, duration, groupcall, comment, commentauthor, commentmodified, " +
        "calledback, calledbackauthor, calledbackmodified, answeredbyusername";
    String from = " FROM (";
    // The trailing comma and spaces are completed by the groupcall and order_condition expressions
    // appended just before the SQL is assembled.
    String secondSelect = "SELECT DISTINCT ON(callid, calledaccountid, incoming) id, callid, callbacknumberextern, cdraccountid, calleraccountid, callernumber, " +
        "callername, calledaccountid, callednumber, calledname, starttime, dialednumber, callbacknumber, incoming, answered, hasvoicemail, deleted, duration, " +
        "comment, commentauthor, commentmodified, " +
        "calledback, calledbackauthor, calledbackmodified, answeredbyusername,  ";


    String groupcall = "";
    // order_condition is 1 for the requesting account's own rows. Sorting it DESC puts that row
    // first in each DISTINCT ON group, so the account's own version of a call is the one kept.
    String orderCondition = ", (CASE WHEN cdraccountid = ? THEN 1 ELSE 0 END) AS order_condition";
    String fromTable = " FROM cdrsummary";
    String conditionSecondSql = "";
    String orderClauseSecondSql = "";
    String conditionFirstSql = ") AS cdr ";
    String orderClauseFirstSql = "";

    // Counting replaces only the outer column list; the inner deduplication stays, so the count
    // equals the number of rows a select would return.
    if (createCountSql)
    {
      firstSelect = "SELECT count(id)";
    }

    // ----- second SQL statement

    conditionSecondSql += " WHERE true";

    // Calls with a fax are always excluded; they are listed through the fax search.
    conditionSecondSql += " AND NOT hasfax";
    if (incoming != null)
    {
      if (incoming)
        conditionSecondSql += " AND incoming";
      else
        conditionSecondSql += " AND NOT incoming";
    }

    // A call that reached voicemail counts as not answered: answered=true requires no voicemail,
    // and answered=false also matches voicemail calls.
    if (answered != null)
    {
      if (answered)
        conditionSecondSql += " AND (answered AND NOT hasvoicemail)";
      else
        conditionSecondSql += " AND (NOT answered OR hasvoicemail)";
    }

    if (commented != null)
    {
      if (commented)
        conditionSecondSql += " AND (comment IS NOT NULL)";
      else
        conditionSecondSql += " AND (comment IS NULL)";
    }
    if (calledBack != null)
    {
      if (calledBack)
        conditionSecondSql += " AND calledBack";
      else
        conditionSecondSql += " AND NOT calledBack";
    }

    // With groups, groupcall is true for rows whose called account is one of them. Example: groups
    // {10, 20} gives "(calledaccountid IN (?,?)) as groupcall".
    if (hasGroupMemberships)
    {
      groupcall += String.format("(calledaccountid IN (%s)) as groupcall", getGroupMembershipPlaceholders(groupMemberships));
    } else
    {
      groupcall += "false as groupcall ";
    }
   
    // Four scopes: own account's rows involving it as caller or called; queue-widget rows owned by
    // and called to the groups; own or group rows called to the groups; or own rows plus, when
    // there are groups, group rows.
    if (includeNonGroupCalls && !hasGroupMemberships)
    {
      conditionSecondSql += " AND cdraccountid = ?";
      conditionSecondSql += " AND (calleraccountid = ? OR calledaccountid = ?)";
    } 
    else if (selectFilter.isiQueueWidgetRequest())
    {
      // The same placeholder list is used twice, so the binder sets the group ids twice in a row.
      String placeholders = getGroupMembershipPlaceholders(groupMemberships);
      conditionSecondSql += String.format(" AND cdraccountid IN (%s)", placeholders);
      conditionSecondSql += String.format(" AND calledaccountid IN (%s)", placeholders);
    }  
    else if (!includeNonGroupCalls && hasGroupMemberships)
    {
      // Group-only mode still allows the account's own rows, but only when the called account is
      // one of the groups.
      String placeholders = getGroupMembershipPlaceholders(groupMemberships);
      conditionSecondSql += String.format(" AND (cdraccountid = ? OR cdraccountid IN (%s))", placeholders);
      conditionSecondSql += String.format(" AND calledaccountid IN (%s)", placeholders);
    }
    else
    {
      // Fallback for non-group calls included with groups present, or for neither flag set and no
      // groups; the group part is added only when groups exist.
      conditionSecondSql += " AND (cdraccountid = ?";
      if(hasGroupMemberships) 
      {
        conditionSecondSql += String.format(" OR cdraccountid IN (%s)", getGroupMembershipPlaceholders(groupMemberships));
      }   
      conditionSecondSql += ")";
    }

    conditionSecondSql += " AND starttime >= ?";
    conditionSecondSql += " AND starttime <= ?";

    // DISTINCT ON keeps the first row of each (callid, calledaccountid, incoming) group in this
    // order, so order_condition DESC selects which row survives.
    orderClauseSecondSql += " ORDER BY callid, calledaccountid, incoming, order_condition DESC";

    // ----- first SQL statement

    if (!selectFilter.isShowDeleted())
    {
      // The deleted filter applies after deduplication, so a call whose kept row is deleted is
      // dropped rather than replaced by another row of the same group.
      conditionFirstSql += " WHERE NOT deleted";
    } else
    {
      conditionFirstSql += " WHERE true";
    }

    // no pagination if selecting count(id)
    if (!createCountSql)
    {
      // Sorting and paging are added only for selects; the count query has neither.
      orderClauseFirstSql += " ORDER BY ";

      if (selectFilter.getSortColumn() != null)
      {
        switch (selectFilter.getSortColumn())
        {
          case CallDate:
          case CallTime:
            orderClauseFirstSql += " starttime ";
            break;
          case CallerNumber:
            // The sort column depends on direction; with incoming true caller numbers sort by
            // callbacknumber, otherwise by callernumber.
            if (incoming != null && incoming)
            {
              orderClauseFirstSql += " callbacknumber ";
            } else
            {
              orderClauseFirstSql += " callernumber ";
            }
            break;
          case CalledNumber:
            if (incoming != null && incoming)
            {
              orderClauseFirstSql += " dialednumber ";
            } else
            {
              orderClauseFirstSql += " callbacknumber ";
            }
            break;
          case Name:
            // With no direction filter the name sort uses the caller name for incoming rows and
            // the called name for outgoing rows, so both directions sort by the other party's
            // name.
            if (incoming == null)
            {
              orderClauseFirstSql += " CASE WHEN incoming THEN callername ELSE calledname END ";
            } else if (incoming)
            {
              orderClauseFirstSql += " callername ";
            } else
            {
              orderClauseFirstSql += " calledname ";
            }
            break;
          case AnsweredBy:
            orderClauseFirstSql += " answeredbyusername ";
            break;
          case Group:
            orderClauseFirstSql += " calledname ";
            break;
          case Duration:
            orderClauseFirstSql += " duration ";
            break;
          // A sort column not handled here leaves "ORDER BY" with no expression before the
          // direction is appended.
          default:
            break;
        }
        // The direction applies only to the chosen column; without a sort column the default is
        // newest first.
        orderClauseFirstSql += selectFilter.isSortAscending() ? " ASC " : " DESC ";
      } else
      {
        orderClauseFirstSql += " starttime DESC";
      }

      // Same conditions as the binder: OFFSET only for a positive offset, LIMIT only for a
      // positive limit.
      if (offset > 0)
      {
        orderClauseFirstSql += " OFFSET ?";
      }
      if (limit > 0)
      {
        orderClauseFirstSql += " LIMIT ?";
      }
    }
    secondSelect += groupcall;
    secondSelect += orderCondition;
    // Assembly order: outer columns, inner select with groupcall and order_condition, table, inner
    // WHERE, inner ORDER BY, subquery alias with outer WHERE, outer ORDER BY and paging.
    sql += firstSelect + from + secondSelect + fromTable + conditionSecondSql + orderClauseSecondSql + conditionFirstSql + orderClauseFirstSql;

    if (log.isDebugEnabled())
    {
      log.debug("SQL STATEMENT " + sql);
    }

    return sql;
  }

  /**
   * Retrieves a string of placeholders (?) for the given set of group memberships, 
   * e.g. "?,?" for two placeholders. This string can be used to populate SQL IN statements.
   * @param groupMemberships group IDs to create a placeholder for
   * @return String of placeholders separated by a comma. Is empty if the groupMemberships are {@code null} or empty.
   */
  private String getGroupMembershipPlaceholders(Set<Integer> groupMemberships)
  {
    var placeholder = "?";
    if (Objects.isNull(groupMemberships) || groupMemberships.isEmpty())
    {
      return "";
    }
    var placeHolders = groupMemberships.stream().map(id -> placeholder).toList();
    return String.join(",", placeHolders);
  }

  /**
   * Returns a lower bound on start time used to narrow call-list queries, recomputed at most once
   * per hour and otherwise served from the two cache fields. On a query error, or with no rows, 0
   * is cached and returned for the next hour.
   */
  protected long getMinStarttime()
  {
    long minStarttime = 0;
    // The cached value is used while the last computation is less than one hour old; the -1
    // initial timestamp always forces a query.
    if (lastMinStarttimeCachedTime > System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1))
    {
      minStarttime = minStarttimeCached;
    } else
    {
      // Takes the oldest start time among the newest N cdrsummary rows by id, where N is 500 times
      // the number of accounts with accounttypeid 1 or 5, capped at 250 accounts. Example: 40
      // accounts give N = 20000; 300 accounts give 250 * 500 = 125000.
      String minStarttimeSql = "SELECT min(starttime) AS minstarttime FROM (" +
          "SELECT starttime FROM cdrsummary ORDER BY id DESC LIMIT (" +
          "SELECT CASE WHEN count >250 THEN 250 ELSE count END from " +
          "(SELECT count (id) as count FROM account WHERE accounttypeid=1 OR accounttypeid=5) as count) * 500" +
          ") AS foo";

      try (Connection con = getConnection();
          PreparedStatement stmt = con.prepareStatement(minStarttimeSql);
          ResultSet rs = stmt.executeQuery())
      {
        while (rs.next())
        {
          minStarttime = rs.getLong("minstarttime");
        }
      } catch (Exception e)
      {
        log.error(minStarttimeSql, e);
      }
      // The timestamp is set even after a failure, so a failing query is retried only after the
      // hour has passed.
      minStarttimeCached = minStarttime;
      lastMinStarttimeCachedTime = System.currentTimeMillis();
    }
    return minStarttime;
  }

  /**
   * Runs the count first and loads the page only when it is positive. The result length is the
   * total match count, not the page size. A failed count (-1) yields an empty list with length -1.
   */
  public de.galvimex.starface.persistence.databean.calllist.CallList getCallListForSelectFilter(CallListSelectFilter selectFilter, int limit, int offset)
  {
    int count = count(selectFilter);
    de.galvimex.starface.persistence.databean.calllist.CallList cl = new de.galvimex.starface.persistence.databean.calllist.CallList();
    cl.setResultLength(count);
    if (count > 0)
    {
      List<CallInfo> pureRows = getCallListForSelectFilter2(selectFilter, limit, offset);
      cl.setCallList(pureRows);
    } else
    {
      cl.setCallList(Collections.emptyList());
    }
    return cl;
  }

  /**
   * Delegates directly to the persistor for the queue's caller timestamps in the given range.
   */
  public ArrayList<Date> getQueueCallerTimeStamps(int queueAccountId, long starttime, long stoptime)
  {
    return cdrSummaryPersistor.getQueueCallerTimeStamps(queueAccountId, starttime, stoptime);
  }

  /**
   * Marks the entry as deleted for the account through the persistor; the row is not removed.
   */
  private void deleteCdrEntry(long cdrId, int accountid)
  {
    cdrSummaryPersistor.markAsDeleted(cdrId, accountid);
  }

  public String getNumberOfCallListEntryId(long cdrId)
  {
    return cdrSummaryPersistor.getCallbackNumber(cdrId);
  }

  public boolean getPrefixOfCallListEntryId(long cdrId)
  {
    return cdrSummaryPersistor.isExternalCallbackNumber(cdrId);
  }

  /**
   * Removes from the given collection, in place, every cdr id that the owner may not delete, so
   * the collection must support Iterator.remove. An id is kept when its row belongs to the owner
   * or to one of the owner's parent accounts.
   */
  public void checkCdrOwner(Collection<Long> cdrIds, int owner)
  {
    // Placeholders: cdr id, then the owner twice, for the direct match and for the account2parent
    // lookup.
    final String sql = "SELECT true FROM cdrsummary WHERE id = ? AND (cdraccountid = ? OR cdraccountid IN (SELECT parentid FROM account2parent WHERE accountid = ?))";

    try (Connection con = getConnection();
        PreparedStatement ps = con.prepareStatement(sql);)
    {
      var iterator = cdrIds.iterator();

      while (iterator.hasNext())
      {
        var cdrId = iterator.next();
        ps.setLong(1, cdrId);
        ps.setInt(2, owner);
        ps.setInt(3, owner);

        ResultSet rs = ps.executeQuery();

        if (rs.next())
        {
          // Do nothing, everything is as the user expects it to be right now
        } else
        {
          // The denied id is removed so that a later delete of the same collection leaves it
          // untouched.
          iterator.remove();
          log.warn("Account " + owner + " tried to delete cdr-entry " + cdrId + " of another Account.\n Denying delete-attempt as this could be a mitm attack!");
        }
      }
    } catch (SQLException e)
    {
      log.error("setCdrStatus: throws error by SQL: " + sql, e);
    }
  }

  /**
   * Marks each id as deleted for the account, one persistor call per id.
   */
  public void deleteCdrData(Collection<Long> cdrIds, int accountId)
  {
    cdrIds.forEach((cdrId) ->
    {
      deleteCdrEntry(cdrId, accountId);
    });
  }

  /**
   * Maps each queue account id to its count of missed incoming calls since the given time. Queues
   * with no missed calls still appear with 0, because the outer select lists every queue row.
   * Errors are logged and give a partial or empty map.
   */
  public Map<Integer, Integer> getQueueMissedCalls(long timeInMillis, boolean ringingTimeSet)
  {
    Map<Integer, Integer> ret = new HashMap<>();
    // A call counts as missed when it was not answered or went to voicemail. With ringingTimeSet,
    // only calls with a positive ringing time are counted.
    String sql = "SELECT q.accountid, (" +
        "SELECT count(*) FROM queue iq JOIN cdrsummary cdr ON iq.accountid = cdr.cdraccountid WHERE " +
        "(answered = false OR hasvoicemail = true) AND starttime >= ? AND cdr.cdraccountid=q.accountid and incoming=true";

    if (ringingTimeSet)
      sql += " AND ringingtime > 0";

    sql += ") AS missedcalls FROM queue q";

    try (Connection con = getConnection();
        PreparedStatement stmt = con.prepareStatement(sql))
    {
      stmt.setLong(1, timeInMillis);
      try (ResultSet rs = stmt.executeQuery())
      {
        while (rs.next())
        {
          int queueAccountId = rs.getInt("accountid");
          int missedcalls = rs.getInt("missedcalls");
          ret.put(queueAccountId, missedcalls);
        }
      }
    } catch (Exception e)
    {
      log.error("Retrieving missed queue callers", e);
    }

    return ret;
  }

  /**
   * Allows an edit when the entry belongs to the caller's own account, or when it belongs to a
   * group account that the caller is a member of. A missing entry gives
   * UciIllegalArgumentException, and any other case gives UciIllegalAccessException.
   */
  void isAllowedToEditOrElseThrow(long callListEntryId, int accountId) throws UciIllegalAccessException, UciIllegalArgumentException
  {
    Optional<Integer> entryAccountId = cdrSummaryPersistor.getAccountId(callListEntryId);
    if (entryAccountId.isEmpty())
    {
      throw new UciIllegalArgumentException(String.format("The CDR summary entry with id %d does not exist", callListEntryId));
    }

    // Unboxing compares by value, so equal account ids pass regardless of Integer identity.
    if (accountId == entryAccountId.get())
    {
      return;
    }

    // Membership is checked against the groups the account belongs to now, not at call time.
    if (groupBusinessObject.isGroupAccountId(entryAccountId.get()) && groupBusinessObject.getGroupsWhereAccountIsMember(accountId).contains(entryAccountId.get()))
    {
      return;
    }
    throw new UciIllegalAccessException(
        String.format(
            "The user with account id %d is not allowed to edit the CDR summary entry with id %d",
            accountId,
            callListEntryId));
  }

  /**
   * Formats the author as family name, comma, space, first name; an account without a person
   * record gives an empty string.
   */
  String getAuthor(int accountId)
  {
    return personPersistor.getByAccountId(accountId).map(person -> String.format("%s, %s", person.getFamilyname(), person.getFirstname())).orElse("");
  }

  /**
   * A null comment is valid and clears the comment. Lengths up to 500 characters pass; 501 is
   * rejected.
   */
  static void validateComment(String comment) throws UciIllegalArgumentException
  {
    if (comment == null)
    {
      return;
    }

    if (comment.length() > 500)
    {
      throw new UciIllegalArgumentException("The provided comment exceeds the limit of 500 characters");
    }
  }

  /**
   * The access check and validation run before anything is written, so a rejected call changes
   * nothing. A missing entry after the check does nothing. For a group call the comment is written
   * to the group's row and then mirrored to each member's own row of the same call.
   */
  public void setComment(long callListEntryId, int accountId, String comment) throws UciIllegalAccessException, UciIllegalArgumentException
  {
    isAllowedToEditOrElseThrow(callListEntryId, accountId);
    var author = getAuthor(accountId);
    validateComment(comment);

    var cdrsummaryOptional = cdrSummaryPersistor.getById(callListEntryId);
    cdrsummaryOptional.ifPresent(cdrsummary ->
    {
      var cdrSummaryToHistoryAndActiveGroupMembers = getCdrSummaryOfGroupToGroupMembers(cdrsummary, accountId);
      // A null left side means either not a group call or no row owned by the group itself; in
      // both cases only the requested row is updated.
      if (cdrSummaryToHistoryAndActiveGroupMembers.getLeft() == null)
      {
        var cdrUpdateType = storeComment(callListEntryId, author, comment);
        sendCdrUpdate(callListEntryId, accountId, cdrUpdateType);
      } else
      {
        var groupCdrsummary = cdrSummaryToHistoryAndActiveGroupMembers.getLeft();
        var cdrUpdateTypeGroupComment = storeComment(groupCdrsummary.getId(), author, comment);

        // Members are those who received the call plus current group members. A member with a row
        // for this call gets that row updated and announced; otherwise the member is sent an
        // update about the group row with the group's update type.
        for (var accountIdOfGroupMember : cdrSummaryToHistoryAndActiveGroupMembers.getRight())
        {
          cdrSummaryPersistor
              .getByCallIdAndAccount(groupCdrsummary.getCallid(), accountIdOfGroupMember)
              .ifPresentOrElse(cdrSummaryOfGroupUser ->
              {
                var cdrUpdateType = storeComment(cdrSummaryOfGroupUser.getId(), author, comment);
                sendCdrUpdate(cdrSummaryOfGroupUser.getId(), accountIdOfGroupMember, cdrUpdateType);
              }, () -> sendCdrUpdate(groupCdrsummary.getId(), accountIdOfGroupMember, cdrUpdateTypeGroupComment));
        }
      }
    });
  }

  /**
   * Determines the cdrsummary entry of a group call and the group members of the group call.
   * @param requestedCdrsummary the cdrsummary as requested by API consumer
   * @param requestorAccountId the account ID of the API consumer
   * @return a Pair with a {@code Cdrsummary} containing the group call or {@code null} if the requested cdrsummary is not a group call.
   *         The second value contains all group members of the call.
   */
  private Pair<Cdrsummary, Set<Integer>> getCdrSummaryOfGroupToGroupMembers(Cdrsummary requestedCdrsummary, int requestorAccountId)
  {
    var dialedAccountId = requestedCdrsummary.getCalledaccountid();
    // A call counts as a group call only when the called account is a group account.
    if (dialedAccountId == null || !groupBusinessObject.isGroupAccountId(dialedAccountId))
    {
      // not a group call
      return Pair.of(null, null);
    }

    // Rows are fetched per call id and restricted to the same direction as the requested row.
    var cdrSummariesOfCall = cdrSummaryPersistor.getByCallId(requestedCdrsummary.getCallid(), requestedCdrsummary.getIncoming());
    if (cdrSummariesOfCall.isEmpty())
    {
      return Pair.of(null, null);
    }
    Cdrsummary cdrSummaryOfGroup = null;
    Set<Integer> groupMembers = new HashSet<>();
    for (Cdrsummary cdrsummaryOfGroupCall : cdrSummariesOfCall.get())
    {
      // Rows called to the group but owned by another account are the members' copies of the call;
      // the group's own row is excluded from the members.
      if (dialedAccountId.equals(cdrsummaryOfGroupCall.getCalledaccountid())
          && !dialedAccountId.equals(cdrsummaryOfGroupCall.getCdraccountid()))
      {
        // determine group members that also received the call
        groupMembers.add(cdrsummaryOfGroupCall.getCdraccountid());
      }
      if (dialedAccountId.equals(cdrsummaryOfGroupCall.getCdraccountid()))
      {
        // find cdr summary of the group itself
        cdrSummaryOfGroup = cdrsummaryOfGroupCall;
      }
    }

    // add the current members of the group
    groupMembers.addAll(getGroupMembers(dialedAccountId));
    // The right side is non-null here even when no row owned by the group exists, but callers
    // check only the left side.
    return Pair.of(cdrSummaryOfGroup, groupMembers);
  }

  /**
   * Stores the flag and turns the persistor's state change into the matching update type, or
   * UNKNOWN when it returns null.
   */
  private CdrUpdateType storeCalledBack(long cdrSummaryId, String author, Boolean calledBack)
  {
    var stateChangeGroupComment = cdrSummaryPersistor.setCalledBack(cdrSummaryId, author, calledBack);
    return cdrUpdateTypeFrom(stateChangeGroupComment);
  }

  private CdrUpdateType storeComment(long cdrSummaryId, String author, String comment)
  {
    var stateChange = cdrSummaryPersistor.setComment(cdrSummaryId, author, comment);
    return cdrUpdateTypeFrom(stateChange);
  }

  /**
   * Each stored change results in both events from publishUpdateEvents for one row and one
   * recipient account.
   */
  private void sendCdrUpdate(long cdrSummaryId, int accountId, CdrUpdateType cdrUpdateType)
  {
    publishUpdateEvents(cdrSummaryId, accountId, cdrUpdateType);
  }

  /**
   * Clearing goes through setComment with a null comment, which validateComment accepts, so the
   * same group mirroring and events apply.
   */
  public void clearComment(long callListEntryId, int accountId) throws UciIllegalAccessException, UciIllegalArgumentException
  {
    isAllowedToEditOrElseThrow(callListEntryId, accountId);
    setComment(callListEntryId, accountId, null);
  }

  /**
   * Follows the same steps as setComment: access check, author lookup, load, then group mirroring,
   * with calledBack stored instead of a comment. No value validation is needed for a boolean.
   */
  public void setCalledBack(long callListEntryId, int accountId, boolean calledBack) throws UciIllegalAccessException, UciIllegalArgumentException
  {
    isAllowedToEditOrElseThrow(callListEntryId, accountId);
    var author = getAuthor(accountId);

    var cdrsummaryOptional = cdrSummaryPersistor.getById(callListEntryId);
    cdrsummaryOptional.ifPresent(cdrsummary ->
    {
      var cdrSummaryToHistoryAndActiveGroupMembers = getCdrSummaryOfGroupToGroupMembers(cdrsummary, accountId);
      if (cdrSummaryToHistoryAndActiveGroupMembers.getLeft() == null)
      {
        var cdrUpdateType = storeCalledBack(callListEntryId, author, calledBack);
        sendCdrUpdate(callListEntryId, accountId, cdrUpdateType);
      } else
      {
        var groupCdrsummary = cdrSummaryToHistoryAndActiveGroupMembers.getLeft();
        var cdrUpdateTypeGroupComment = storeCalledBack(groupCdrsummary.getId(), author, calledBack);

        for (var accountIdOfGroupMember : cdrSummaryToHistoryAndActiveGroupMembers.getRight())
        {
          cdrSummaryPersistor
              .getByCallIdAndAccount(groupCdrsummary.getCallid(), accountIdOfGroupMember)
              .ifPresentOrElse(cdrSummaryOfGroupUser ->
              {
                var cdrUpdateType = storeCalledBack(cdrSummaryOfGroupUser.getId(), author, calledBack);
                sendCdrUpdate(cdrSummaryOfGroupUser.getId(), accountIdOfGroupMember, cdrUpdateType);
              }, () -> sendCdrUpdate(groupCdrsummary.getId(), accountIdOfGroupMember, cdrUpdateTypeGroupComment));
        }
      }
    });
  }

  /**
   * Clearing is stored as calledBack false through setCalledBack, so the persistor decides the
   * state change that gets reported.
   */
  public void clearCalledBack(long callListEntryId, int accountId) throws UciIllegalAccessException, UciIllegalArgumentException
  {
    isAllowedToEditOrElseThrow(callListEntryId, accountId);
    setCalledBack(callListEntryId, accountId, false);
  }

  /**
   * The entry is reloaded after the write, so both events carry the stored state. A missing entry
   * is logged and no event is sent.
   */
  private void publishUpdateEvents(long callListEntryId, int accountId, CdrUpdateType cdrUpdateType)
  {
    Optional<Cdrsummary> entry = cdrSummaryPersistor.getById(callListEntryId);
    if (entry.isEmpty())
    {
      log.error(String.format("CDR summary entry %d does not exist!", callListEntryId));
      return;
    }
    // The data-info event goes out first, then the call-list event; both are published
    // asynchronously.
    publishCdrUpdatedEvent(callListEntryId, accountId, cdrUpdateType, entry.get());
    publishChangedCallListEntryEvent(entry.get(), accountId);
  }

  private void publishCdrUpdatedEvent(long callListEntryId, int accountId, CdrUpdateType cdrUpdateType, Cdrsummary entry)
  {
    CdrChannelStep channelStep = channelStepFromSummary(entry);
    UpdatedCdrDataInfoEvent event
        = new UpdatedCdrDataInfoEvent(accountId, cdrUpdateType, FastAgiHandler.createCdrDataInfo(channelStep, callListEntryId));
    eventService.publishAsync(event, log);
  }

  /**
   * Sends the changed entry as a call-list entry to the account, together with the group's member
   * ids when the entry's owner is a group.
   */
  private void publishChangedCallListEntryEvent(Cdrsummary summaryEntry, int accountId)
  {
    boolean isGroupCall = groupBusinessObject.isGroupAccountId(summaryEntry.getCdraccountid());

    // -1 stands for no voicemail; it is also kept when the lookup fails, so the event is still
    // sent.
    long voicemailId = -1;
    if (summaryEntry.getHasvoicemail())
    {
      try (Connection con = getConnection();)
      {
        voicemailId = getVoicemailCdrIdOfCdrId(summaryEntry.getId(), con);
      } catch (SQLException e)
      {
        log.error(String.format("Could not get voicemail Id for CDR summary entry %d, falling back to -1", summaryEntry.getId()));
      }
    }
    CallInfo callInfo = CallInfoBuilder.fromCdrsummary(summaryEntry, voicemailId, isGroupCall);
    CallListEntry callListEntry = callListBusinessObject.convertCallInfoToCallListEntry(callInfo, "", false);
    // Empty unless the entry's owner account is a group account.
    Set<Integer> groupMemberIds = getGroupMembers(summaryEntry.getCdraccountid());
    ChangedCallListEntryEvent event = new ChangedCallListEntryEvent(accountId, callListEntry, groupMemberIds);
    eventService.publishAsync(event, log);
  }

  /**
   * Returns the current members of a group account, or an empty set for any other account.
   */
  private Set<Integer> getGroupMembers(int accountId)
  {
    Set<Integer> groupMemberIds = new HashSet<>();
    if (groupBusinessObject.isGroupAccountId(accountId))
    {
      List<Integer> memberAccountIds = groupBusinessObject.getMemberAccountIdsForGroupAccountId(accountId);
      groupMemberIds.addAll(memberAccountIds);
    }
    return groupMemberIds;
  }

   /**
    * Maps comment state changes to update types; null and unmapped values give UNKNOWN, so the
    * result is never null. The overload is chosen by the parameter's static type.
    */
   @Nonnull
   static CdrUpdateType cdrUpdateTypeFrom(@Nullable CommentStateChange commentStateChange)
  {
    if (commentStateChange == null)
    {
      return CdrUpdateType.UNKNOWN;
    }

    CdrUpdateType type;
    switch (commentStateChange)
    {
      case CLEARED:
        type = CdrUpdateType.COMMENT_CLEARED;
        break;
      case CREATED:
        type = CdrUpdateType.COMMENT_CREATED;
        break;
      case MODIFIED:
        type = CdrUpdateType.COMMENT_MODIFIED;
        break;
      default:
        type = CdrUpdateType.UNKNOWN;
    }
    return type;
  }

   /**
    * Same mapping for called-back state changes, using the CALLED_BACK_ update types.
    */
   @Nonnull
   static CdrUpdateType cdrUpdateTypeFrom(@Nullable CalledBackStateChange calledBackStateChange)
  {
    if (calledBackStateChange == null)
    {
      return CdrUpdateType.UNKNOWN;
    }

    CdrUpdateType type;
    switch (calledBackStateChange)
    {
      case CLEARED:
        type = CdrUpdateType.CALLED_BACK_CLEARED;
        break;
      case CREATED:
        type = CdrUpdateType.CALLED_BACK_CREATED;
        break;
      case MODIFIED:
        type = CdrUpdateType.CALLED_BACK_MODIFIED;
        break;
      default:
        type = CdrUpdateType.UNKNOWN;
    }
    return type;
  }

  /**
   * Converts a summary row into a single summary step with step id 0 and an empty channel name, as
   * used for the data-info event. Nullable Boolean flags become false so the step never receives
   * null for them.
   */
  public CdrChannelStep channelStepFromSummary(Cdrsummary summary)
  {
    CdrChannelStep channelStep = new CdrChannelStep();
    channelStep.setCallStepId(0);
    channelStep.setChannelName("");
    channelStep.setCdrAccountId(summary.getCdraccountid());
    channelStep.setCallerAccountId(summary.getCalleraccountid());
    channelStep.setCallerCallerId(summary.getCallercallerid());
    channelStep.setCallerNumber(summary.getCallernumber());
    channelStep.setCallerName(summary.getCallername());
    channelStep.setCalledAccountId(summary.getCalledaccountid());
    channelStep.setCalledCallerId(summary.getCalledcallerid());
    channelStep.setCalledName(summary.getCalledname());
    channelStep.setCalledNumber(summary.getCallednumber());
    channelStep.setServiceId(summary.getServiceid());
    channelStep.setStartTime(summary.getStarttime());
    channelStep.setRingingTime(summary.getRingingtime());
    channelStep.setLinkTime(summary.getLinktime());
    channelStep.setCallResultTime(summary.getCallresulttime());
    // Null Boolean columns are read as false.
    channelStep.setHasFax(Objects.requireNonNullElse(summary.getHasfax(), false));
    channelStep.setHasVoicemail(Objects.requireNonNullElse(summary.getHasvoicemail(), false));
    channelStep.setHasMonitor(Objects.requireNonNullElse(summary.getHasmonitor(), false));
    
    // Enum.valueOf throws NullPointerException for a null name and IllegalArgumentException for an
    // unknown one; both fall back to UNKNOWN.
    try
    {
      channelStep.setCdrCallResult(CDRCallResult.valueOf(summary.getCallresult()));
    } catch (NullPointerException | IllegalArgumentException e)
    {
      log.error(String.format("CDRCallResult enum has no value for '%s', falling back to UNKNOWN", summary.getCallresult()));
      channelStep.setCdrCallResult(CDRCallResult.UNKNOWN);
    }
    channelStep.setCallResultCausedBy(summary.getCallresultcausedby());
    channelStep.setLineId(summary.getLineid());
    channelStep.setLineName(summary.getLinename());
    channelStep.setCallbackNumber(summary.getCallbacknumber());
    channelStep.setAnsweredElsewhere(summary.getAnsweredelsewhere());
    channelStep.setIncoming(summary.getIncoming());
    channelStep.setAnswered(Objects.requireNonNullElse(summary.getAnswered(), false));
    channelStep.setDeleted(Objects.requireNonNullElse(summary.getDeleted(), false));
    channelStep.setPrivateCall(Objects.requireNonNullElse(summary.getPrivatecall(), false));
    channelStep.setCallbacknumberExtern(summary.getCallbacknumberextern());
    channelStep.setSummaryStep(true);
    channelStep.setDuration(summary.getDuration());
    channelStep.setComment(summary.getComment());
    channelStep.setCommentauthor(summary.getCommentauthor());
    if (summary.getCommentmodified() != null)
    {
      // The stored date-time has no zone, so it is read in the system default time zone and
      // converted to epoch milliseconds; when it is null the step's value is left unset.
      channelStep.setCommentmodified(summary.getCommentmodified().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }
    channelStep.setCalledbackauthor(summary.getCalledbackauthor());
    channelStep.setCalledback(Objects.requireNonNullElse(summary.getCalledback(), false));
    channelStep.setAnsweredBy(summary.getAnsweredbyusername());
    if (summary.getCalledbackmodified() != null)
    {
      channelStep.setCalledbackmodified(summary.getCalledbackmodified().atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }
    return channelStep;
  }
}
