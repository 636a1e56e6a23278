/*
 * Converts three CDR sources into CallInfo rows: a generated Cdrsummary POJO, a JDBC ResultSet
 * row, and a CdrChannelStep. Each factory reads its source, substitutes defaults for missing
 * values and applies the same incoming/outgoing swap of names and numbers. It then hands
 * everything positionally to buildFromData, which copies the values into a fresh CallInfo. The
 * defaults differ between the sources, so the same logical call can produce different rows
 * depending on where it came from.
 */
package de.galvimex.starface.persistence.connector.cdr;

import de.starface.callhandling.cdr.CdrChannelStep;
import de.starface.db.jooq.generated.tables.pojos.Cdrsummary;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;

public class CallInfoBuilder {
    /**
     * Null fields become defaults: callid and id become -1, flags false, account ids and duration
     * 0, and start time the current time. incoming defaults to true, so a summary without a
     * direction is treated as incoming.
     */
    public static CallInfo fromCdrsummary(Cdrsummary summary, long voicemailId, boolean groupcall) {
        long callId = Objects.requireNonNullElse(summary.getCallid(), -1L);
        boolean pstnPrefixRequested = Objects.requireNonNullElse(summary.getCallbacknumberextern(), false);
        boolean answered = Objects.requireNonNullElse(summary.getAnswered(), false);
        // The fallback Date is built even when a start time exists. A row without a start time
        // gets the time of conversion, not of the call.
        long calldate = Objects.requireNonNullElse(summary.getStarttime(), new Date().getTime());
        int callFrom = Objects.requireNonNullElse(summary.getCalleraccountid(), 0);
        int callTo = Objects.requireNonNullElse(summary.getCalledaccountid(), 0);
        boolean incoming = Objects.requireNonNullElse(summary.getIncoming(), true);
        String callername;
        String callernumber;
        String src;
        String dst;

        // Incoming calls show the caller's name and number, with src as the callback number and
        // dst as the dialed number. Outgoing calls show the called party, with src as the caller
        // number and dst as the callback number.
        if (incoming) {
            callername = summary.getCallername();
            callernumber = summary.getCallernumber();
            src = summary.getCallbacknumber();
            dst = summary.getDialednumber();
        } else {
            callername = summary.getCalledname();
            callernumber = summary.getCallednumber();
            src = summary.getCallernumber();
            dst = summary.getCallbacknumber();
        }
        // toIntExact throws ArithmeticException if the duration exceeds the int range, rather than
        // wrapping; the same holds for the id below.
        int duration = Math.toIntExact(Objects.requireNonNullElse(summary.getDuration(), 0L));
        int accountId = Objects.requireNonNullElse(summary.getCdraccountid(), 0);
        String comment = summary.getComment();
        String commentauthor = summary.getCommentauthor();
        LocalDateTime commentmodified = summary.getCommentmodified();

        boolean calledback = Objects.requireNonNullElse(summary.getCalledback(), false);
        String calledbackauthor = summary.getCalledbackauthor();
        LocalDateTime calledbackmodified = summary.getCalledbackmodified();
        int cdrId = Math.toIntExact(Objects.requireNonNullElse(summary.getId(), -1L));
        String answeredBy = summary.getAnsweredbyusername();

        return buildFromData(cdrId, callId, pstnPrefixRequested, answered, calldate,
                callFrom, callTo, callername, callernumber, src, dst,
                duration, accountId, groupcall, incoming, voicemailId,
                comment, commentauthor, commentmodified, calledback,
                calledbackauthor, calledbackmodified, answeredBy);
    }

    /**
     * The ResultSet must already be positioned on a row. The cdrId comes from the caller, and
     * groupcall is read from the row rather than passed in. JDBC getters return 0 or false for SQL
     * NULL, so a missing start time gives 0 and a missing incoming flag gives false, unlike the
     * other two factories.
     */
    public static CallInfo fromDbResultSet(ResultSet rs, long voicemailId, int cdrId) throws SQLException {
        long callId = rs.getLong("callid");
        boolean pstnPrefixRequested = rs.getBoolean("callbacknumberextern");
        boolean answered = rs.getBoolean("answered");
        long calldate = rs.getLong("starttime");
        int callFrom = rs.getInt("calleraccountid");
        int callTo = rs.getInt("calledaccountid");
        boolean incoming = rs.getBoolean("incoming");
        String callername;
        String callernumber;
        String src;
        String dst;

        if (incoming) {
            callername = rs.getString("callername");
            callernumber = rs.getString("callernumber");
            src = rs.getString("callbacknumber");
            dst = rs.getString("dialednumber");
        } else {
            callername = rs.getString("calledname");
            callernumber = rs.getString("callednumber");
            src = rs.getString("callernumber");
            dst = rs.getString("callbacknumber");
        }
        // Plain cast: a duration beyond the int range wraps silently, unlike the toIntExact used
        // in fromCdrsummary.
        int duration = (int) rs.getLong("duration");
        int accountId = rs.getInt("cdraccountid");
        boolean groupcall = rs.getBoolean("groupcall");
        String comment = rs.getString("comment");
        String commentauthor = rs.getString("commentauthor");
        LocalDateTime commentmodified = null;
        // getTimestamp returns null for SQL NULL, so the null check keeps toLocalDateTime from
        // being called on null.
        if (rs.getTimestamp("commentmodified") != null) {
            commentmodified = rs.getTimestamp("commentmodified").toLocalDateTime();
        }
        boolean calledback = rs.getBoolean("calledback");
        String calledbackauthor = rs.getString("calledbackauthor");
        LocalDateTime calledbackmodified = null;
        if (rs.getTimestamp("calledbackmodified") != null) {
            calledbackmodified = rs.getTimestamp("calledbackmodified").toLocalDateTime();
        }
        String answeredBy = rs.getString("answeredbyusername");

        return buildFromData(cdrId, callId, pstnPrefixRequested, answered, calldate,
                callFrom, callTo, callername, callernumber, src, dst,
                duration, accountId, groupcall, incoming, voicemailId,
                comment, commentauthor, commentmodified, calledback,
                calledbackauthor, calledbackmodified, answeredBy);
    }

    /**
     * The database id of the summary step may be null, in which case cdrId becomes -1; the call id
     * is passed in separately.
     */
    public static CallInfo fromSummaryCdrData(CdrChannelStep summaryCdrData, long callId, Long dbIdOfSummaryStep, long voicemailId, boolean groupcall) {
        // The default -1 and the Long id share Number as their common type, so intValue narrows
        // it: 42L gives 42, and null gives -1.
        int cdrId = ((Number) ObjectUtils.defaultIfNull(dbIdOfSummaryStep, -1)).intValue();
        int accountId = (int) ObjectUtils.defaultIfNull(summaryCdrData.getCdrAccountId(), 0);
        boolean answered = summaryCdrData.isAnswered();
        // Any voicemail id above zero forces answered to false, whatever the step reports. A call
        // taken by voicemail therefore shows as unanswered.
        if (voicemailId > 0) {
            answered = false;
        }
        long calldate = (long) ObjectUtils.defaultIfNull(summaryCdrData.getStartTime(), new Date().getTime());
        int callFrom = (int) ObjectUtils.defaultIfNull(summaryCdrData.getCallerAccountId(), 0);
        int callTo = (int) ObjectUtils.defaultIfNull(summaryCdrData.getCalledAccountId(), 0);
        boolean incoming = (boolean) ObjectUtils.defaultIfNull(summaryCdrData.getIncoming(), true);
        String callername;
        String callernumber;
        String src;
        String dst;

        // Same incoming/outgoing swap as in the other factories, so every source maps to
        // CallInfo's fields the same way.
        if (incoming) {
            callername = summaryCdrData.getCallerName();
            callernumber = summaryCdrData.getCallerNumber();
            src = summaryCdrData.getCallbackNumber();
            dst = summaryCdrData.getDialedNumber();
        } else {
            callername = summaryCdrData.getCalledName();
            callernumber = summaryCdrData.getCalledNumber();
            src = summaryCdrData.getCallerNumber();
            dst = summaryCdrData.getCallbackNumber();
        }
        // A null duration becomes 0; otherwise the value is narrowed with intValue, which wraps if
        // the value exceeds the int range.
        int duration = ((Number) ObjectUtils.defaultIfNull(summaryCdrData.getDuration(), 0)).intValue();
        boolean pstnPrefixRequested = (boolean) ObjectUtils.defaultIfNull(summaryCdrData.getCallbacknumberExtern(), false);
        String comment = summaryCdrData.getComment();
        String commentauthor = summaryCdrData.getCommentauthor();
        LocalDateTime commentmodified = null;
        if (summaryCdrData.getCommentmodified() != null) {
            // The step carries epoch milliseconds, converted in the JVM's default zone. For
            // example, 0 becomes 1970-01-01T01:00 in a UTC+1 zone, so the same value reads
            // differently on servers in other zones.
            commentmodified = LocalDateTime.ofInstant(Instant.ofEpochMilli(summaryCdrData.getCommentmodified()), ZoneId.systemDefault());
        }
        boolean calledback = summaryCdrData.getCalledback();
        String calledbackauthor = summaryCdrData.getCalledbackauthor();
        LocalDateTime calledbackmodified = null;
        if (summaryCdrData.getCalledbackmodified() != null) {
            calledbackmodified = LocalDateTime.ofInstant(Instant.ofEpochMilli(summaryCdrData.getCalledbackmodified()), ZoneId.systemDefault());
        }
        String answeredBy = summaryCdrData.getAnsweredBy();

        return buildFromData(cdrId, callId, pstnPrefixRequested, answered, calldate,
                callFrom, callTo, callername, callernumber, src, dst,
                duration, accountId, groupcall, incoming, voicemailId,
                comment, commentauthor, commentmodified, calledback,
                calledbackauthor, calledbackmodified, answeredBy);
    }

    /**
     * Package-private common sink for the three factories; it copies parameters one-to-one, apart
     * from redirect. Many parameters share a type, so the compiler cannot catch swapped arguments
     * such as callFrom and callTo; callers must keep this exact order.
     */
    static CallInfo buildFromData(int cdrId, long callId, boolean pstnPrefixRequested,
                                  boolean answered, long calldate, int callFrom, int callTo,
                                  String callername, String callernumber, String src, String dst,
                                  int duration, int accountId, boolean groupcall,
                                  boolean incoming, long voicemailId, String comment,
                                  String commentAuthor, LocalDateTime commentModified,
                                  boolean calledBack, String calledBackAuthor,
                                  LocalDateTime calledBackModified, String answeredBy) {
        CallInfo row = new CallInfo();
        row.setCdrId(cdrId);
        row.setCallid(callId);
        row.setPstnPrefixRequested(pstnPrefixRequested);
        row.setAnswered(answered);
        row.setCalldate(calldate);
        row.setCallfrom(callFrom);
        row.setCallto(callTo);
        row.setClidName(callername);
        row.setClidNumber(callernumber);
        row.setSrc(src);
        row.setDst(dst);
        row.setDuration(duration);
        row.setAccountId(accountId);
        // Fixed to false; none of the three sources sets it.
        row.setRedirect(false);
        row.setGroupcall(groupcall);
        row.setIncoming(incoming);
        row.setVoicemailId(voicemailId);
        row.setComment(comment);
        row.setCommentauthor(commentAuthor);
        row.setCommentmodified(commentModified);
        row.setCalledback(calledBack);
        row.setCalledbackauthor(calledBackAuthor);
        row.setCalledbackmodified(calledBackModified);
        row.setAnsweredBy(answeredBy);
        return row;
    }
}
