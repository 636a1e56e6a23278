// Stand-in for the PBX core: reads and edits the call list entries (cdrsummary rows) of accounts (in memory).
package de.starface.db.api.persistors.cdrsummary;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import de.starface.db.jooq.generated.tables.pojos.Cdrsummary;

public class CdrSummaryPersistor {

    private final Map<Long, Cdrsummary> entries = new ConcurrentHashMap<>();

    public Optional<Cdrsummary> getById(long id) {
        return Optional.ofNullable(entries.get(id));
    }

    public Optional<Integer> getAccountId(long id) {
        return getById(id).map(Cdrsummary::getCdraccountid);
    }

    /**
     * @return the entries of the call in the given direction, empty if there are none
     */
    public Optional<List<Cdrsummary>> getByCallId(Long callId, Boolean incoming) {
        List<Cdrsummary> ofCall = entries.values().stream()
                .filter(entry -> Objects.equals(entry.getCallid(), callId) && Objects.equals(entry.getIncoming(), incoming))
                .toList();
        return ofCall.isEmpty() ? Optional.empty() : Optional.of(ofCall);
    }

    public Optional<Cdrsummary> getByCallIdAndAccount(Long callId, Integer accountId) {
        return entries.values().stream()
                .filter(entry -> Objects.equals(entry.getCallid(), callId) && Objects.equals(entry.getCdraccountid(), accountId))
                .findFirst();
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
        entries.values().stream()
                .filter(entry -> Objects.equals(entry.getCdraccountid(), queueAccountId) && entry.getStarttime() != null
                        && entry.getStarttime() >= starttime && entry.getStarttime() <= stoptime)
                .forEach(entry -> timeStamps.add(new Date(entry.getStarttime())));
        return timeStamps;
    }

    /**
     * Only an entry of the given account is marked.
     */
    public void markAsDeleted(long id, int accountId) {
        getById(id).filter(entry -> Objects.equals(entry.getCdraccountid(), accountId)).ifPresent(entry -> entry.setDeleted(true));
    }

    /**
     * A blank comment clears it.
     *
     * @return how the comment changed, null if there is no such entry
     */
    public CommentStateChange setComment(long id, String author, String comment) {
        Cdrsummary entry = entries.get(id);
        if (entry == null) {
            return null;
        }
        synchronized (entry) {
            boolean had = entry.getComment() != null && !entry.getComment().isBlank();
            boolean has = comment != null && !comment.isBlank();
            entry.setComment(has ? comment : null);
            entry.setCommentauthor(has ? author : null);
            entry.setCommentmodified(LocalDateTime.now());
            return has ? (had ? CommentStateChange.MODIFIED : CommentStateChange.CREATED) : CommentStateChange.CLEARED;
        }
    }

    /**
     * @return how the flag changed, null if there is no such entry
     */
    public CalledBackStateChange setCalledBack(long id, String author, Boolean calledBack) {
        Cdrsummary entry = entries.get(id);
        if (entry == null) {
            return null;
        }
        synchronized (entry) {
            boolean was = Boolean.TRUE.equals(entry.getCalledback());
            boolean is = Boolean.TRUE.equals(calledBack);
            entry.setCalledback(is);
            entry.setCalledbackauthor(is ? author : null);
            entry.setCalledbackmodified(LocalDateTime.now());
            return is ? (was ? CalledBackStateChange.MODIFIED : CalledBackStateChange.CREATED) : CalledBackStateChange.CLEARED;
        }
    }
}
