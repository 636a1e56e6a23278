// Stand-in for the PBX core: reads and edits the call list entries of accounts, the rows of the "cdrsummary" table of the PBX database.
package de.starface.db.api.persistors.cdrsummary;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import callhandling.dataservicelayer.postgresql.PbxDatabase;
import de.starface.db.jooq.generated.tables.pojos.Cdrsummary;

/**
 * A failed query throws IllegalStateException.
 */
public class CdrSummaryPersistor {

    public Optional<Cdrsummary> getById(long id) {
        return query("SELECT * FROM cdrsummary WHERE id = ?", id).stream().findFirst();
    }

    public Optional<Integer> getAccountId(long id) {
        return getById(id).map(Cdrsummary::getCdraccountid);
    }

    /**
     * @return the entries of the call in the given direction, empty if there are none
     */
    public Optional<List<Cdrsummary>> getByCallId(Long callId, Boolean incoming) {
        List<Cdrsummary> ofCall = query("SELECT * FROM cdrsummary WHERE callid = ? AND incoming = ? ORDER BY id", callId, incoming);
        return ofCall.isEmpty() ? Optional.empty() : Optional.of(ofCall);
    }

    public Optional<Cdrsummary> getByCallIdAndAccount(Long callId, Integer accountId) {
        return query("SELECT * FROM cdrsummary WHERE callid = ? AND cdraccountid = ? ORDER BY id", callId, accountId).stream().findFirst();
    }

    /**
     * @return null if there is no such entry
     */
    public String getCallbackNumber(long id) {
        return getById(id).map(Cdrsummary::getCallbacknumber).orElse(null);
    }

    public boolean isExternalCallbackNumber(long id) {
        return getById(id).map(Cdrsummary::getCallbacknumberextern).orElse(false);
    }

    /**
     * Start times of the queue's entries from starttime to stoptime (inclusive, epoch milliseconds).
     */
    public ArrayList<Date> getQueueCallerTimeStamps(int queueAccountId, long starttime, long stoptime) {
        ArrayList<Date> timeStamps = new ArrayList<>();
        query("SELECT * FROM cdrsummary WHERE cdraccountid = ? AND starttime BETWEEN ? AND ? ORDER BY starttime", queueAccountId,
                starttime, stoptime).forEach(entry -> timeStamps.add(new Date(entry.getStarttime())));
        return timeStamps;
    }

    /**
     * Only an entry of the given account is marked.
     */
    public void markAsDeleted(long id, int accountId) {
        update("UPDATE cdrsummary SET deleted = true WHERE id = ? AND cdraccountid = ?", id, accountId);
    }

    /**
     * A blank comment clears it.
     *
     * @return how the comment changed, null if there is no such entry
     */
    public CommentStateChange setComment(long id, String author, String comment) {
        Optional<Cdrsummary> entry = getById(id);
        if (entry.isEmpty()) {
            return null;
        }
        boolean had = entry.get().getComment() != null && !entry.get().getComment().isBlank();
        boolean has = comment != null && !comment.isBlank();
        update("UPDATE cdrsummary SET comment = ?, commentauthor = ?, commentmodified = now() WHERE id = ?", has ? comment : null,
                has ? author : null, id);
        return has ? (had ? CommentStateChange.MODIFIED : CommentStateChange.CREATED) : CommentStateChange.CLEARED;
    }

    /**
     * @return how the flag changed, null if there is no such entry
     */
    public CalledBackStateChange setCalledBack(long id, String author, Boolean calledBack) {
        Optional<Cdrsummary> entry = getById(id);
        if (entry.isEmpty()) {
            return null;
        }
        boolean was = Boolean.TRUE.equals(entry.get().getCalledback());
        boolean is = Boolean.TRUE.equals(calledBack);
        update("UPDATE cdrsummary SET calledback = ?, calledbackauthor = ?, calledbackmodified = now() WHERE id = ?", is,
                is ? author : null, id);
        return is ? (was ? CalledBackStateChange.MODIFIED : CalledBackStateChange.CREATED) : CalledBackStateChange.CLEARED;
    }

    private static List<Cdrsummary> query(String sql, Object... params) {
        try {
            return PbxDatabase.fetchInto(Cdrsummary.class, sql, params);
        } catch (SQLException e) {
            throw new IllegalStateException("Reading the call list failed", e);
        }
    }

    private static void update(String sql, Object... params) {
        try {
            PbxDatabase.update(sql, params);
        } catch (SQLException e) {
            throw new IllegalStateException("Changing the call list failed", e);
        }
    }
}
