/*
 * Holds the settings for a call-list query: the account id, a sort column and direction, four
 * optional Boolean filters (answered, incoming, commented, calledBack), a date range, a set of
 * integers named groupMembership, and three boolean switches. A caller fills it through the
 * setters and then reads it back through the getters. The equals and hashCode methods cover every
 * field, so two filters with the same settings compare equal and hash alike. Because all fields
 * stay mutable, changing a filter after it has been put into a hash-based collection moves it to
 * another bucket.
 */
package de.galvimex.starface.persistence.connector.cdr;

import java.util.Date;
import java.util.Set;

public class CallListSelectFilter {

    /**
     * The columns a result can be sorted by. A new filter sorts by CallDate.
     */
    public enum SortColumn {
        Group, Name, CallerNumber, CalledNumber, CallDate, CallTime, Duration, AnsweredBy
    };

    /**
     * A primitive int, so it is 0 until set. It enters the hash directly and is compared with !=
     * in equals.
     */
    private int accountId;
    /**
     * A filter built without setters sorts by CallDate in ascending order.
     */
    private SortColumn sortColumn = SortColumn.CallDate;
    private boolean sortAscending = true;
    /**
     * Defaults to true, while showDeleted and iQueueWidgetRequest default to false.
     */
    private boolean includeNonGroupCalls = true;

    /**
     * Boxed Booleans give three states: true, false and null. In equals, null matches only null.
     * In hashCode, null adds 0 while false adds 1237, so an unset flag never collides with false.
     */
    private Boolean answered;
    private Boolean incoming;

    private Boolean commented;
    private Boolean calledBack;

    /**
     * Either bound may be null. The class stores both bounds as given and does not check their
     * order.
     */
    private Date dateFrom;

    private Date dateUntil;
    /**
     * Held by reference, so later edits to the caller's set also change what equals and hashCode
     * see.
     */
    private Set<Integer> groupMembership;
    private boolean showDeleted;
    private boolean iQueueWidgetRequest;

    public boolean isiQueueWidgetRequest() {
        return iQueueWidgetRequest;
    }

    public void setiQueueWidgetRequest(boolean iQueueWidgetRequest) {
        this.iQueueWidgetRequest = iQueueWidgetRequest;
    }

    public boolean isShowDeleted() {
        return showDeleted;
    }

    public void setShowDeleted(boolean showDeleted) {
        this.showDeleted = showDeleted;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public SortColumn getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(SortColumn sortColumn) {
        this.sortColumn = sortColumn;
    }

    public Boolean getAnswered() {
        return answered;
    }

    public void setAnswered(Boolean answered) {
        this.answered = answered;
    }

    public Boolean getIncoming() {
        return incoming;
    }

    public void setIncoming(Boolean incoming) {
        this.incoming = incoming;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateUntil() {
        return dateUntil;
    }

    public void setDateUntil(Date dateUntil) {
        this.dateUntil = dateUntil;
    }

    public boolean isSortAscending() {
        return sortAscending;
    }

    public void setSortAscending(boolean sortAscending) {
        this.sortAscending = sortAscending;
    }

    public Set<Integer> getGroupMembership() {
        return groupMembership;
    }

    /**
     * Keeps the caller's set itself, not a copy. Null is accepted.
     */
    public void setGroupMembership(Set<Integer> groupMembership) {
        this.groupMembership = groupMembership;
    }

    public boolean getIncludeNonGroupCalls() {
        return includeNonGroupCalls;
    }

    public void setIncludeNonGroupCalls(boolean includeNonGroupCalls) {
        this.includeNonGroupCalls = includeNonGroupCalls;
    }

    public Boolean getCommented() {
        return commented;
    }

    public void setCommented(Boolean commented) {
        this.commented = commented;
    }

    public Boolean getCalledBack() {
        return calledBack;
    }

    public void setCalledBack(Boolean calledBack) {
        this.calledBack = calledBack;
    }

    @Override
    public String toString() {
        // Prints every field. commented and calledBack come last, after iQueueWidgetRequest.
        return "CallListSelectFilter [accountId=" + accountId + ", sortColumn=" + sortColumn + ", sortAscending="
                + sortAscending + ", includeNonGroupCalls=" + includeNonGroupCalls + ", answered=" + answered
                + ", incoming=" + incoming + ", dateFrom=" + dateFrom + ", dateUntil=" + dateUntil + ", groupMembership="
                + groupMembership + ", showDeleted=" + showDeleted + ", iQueueWidgetRequest=" + iQueueWidgetRequest
                + ", commented=" + commented + ", calledBack=" + calledBack + "]";
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, for each field, multiplies by 31 and adds that field's hash. For
        // example, accountId 5 gives 31*1+5 = 36, and answered == null then gives 36*31+0 = 1116.
        final int prime = 31;
        int result = 1;
        result = prime * result + accountId;
        result = prime * result + ((answered == null) ? 0 : answered.hashCode());
        result = prime * result + ((dateFrom == null) ? 0 : dateFrom.hashCode());
        result = prime * result + ((dateUntil == null) ? 0 : dateUntil.hashCode());
        result = prime * result + ((groupMembership == null) ? 0 : groupMembership.hashCode());
        // true maps to 1231 and false to 1237, the same values Boolean.hashCode returns.
        result = prime * result + (iQueueWidgetRequest ? 1231 : 1237);
        result = prime * result + (includeNonGroupCalls ? 1231 : 1237);
        result = prime * result + ((incoming == null) ? 0 : incoming.hashCode());
        result = prime * result + (showDeleted ? 1231 : 1237);
        result = prime * result + (sortAscending ? 1231 : 1237);
        result = prime * result + ((sortColumn == null) ? 0 : sortColumn.hashCode());
        result = prime * result + ((commented == null) ? 0 : commented.hashCode());
        result = prime * result + ((calledBack == null) ? 0 : calledBack.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Checks identity first, then null, then the exact class, and only then compares field by
        // field. The method returns false at the first mismatch.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares getClass rather than using instanceof, so an instance of a subclass is never
        // equal to a plain CallListSelectFilter.
        if (getClass() != obj.getClass())
            return false;
        CallListSelectFilter other = (CallListSelectFilter) obj;
        if (accountId != other.accountId)
            return false;
        // Null-safe comparison: if both are null, the check passes; if only one is null, the
        // result is false; otherwise Boolean.equals decides.
        if (answered == null) {
            if (other.answered != null)
                return false;
        } else if (!answered.equals(other.answered))
            return false;
        if (dateFrom == null) {
            if (other.dateFrom != null)
                return false;
        } else if (!dateFrom.equals(other.dateFrom))
            return false;
        if (dateUntil == null) {
            if (other.dateUntil != null)
                return false;
        } else if (!dateUntil.equals(other.dateUntil))
            return false;
        if (groupMembership == null) {
            if (other.groupMembership != null)
                return false;
        } else if (!groupMembership.equals(other.groupMembership))
            return false;
        if (iQueueWidgetRequest != other.iQueueWidgetRequest)
            return false;
        if (includeNonGroupCalls != other.includeNonGroupCalls)
            return false;
        if (incoming == null) {
            if (other.incoming != null)
                return false;
        } else if (!incoming.equals(other.incoming))
            return false;
        if (showDeleted != other.showDeleted)
            return false;
        if (sortAscending != other.sortAscending)
            return false;
        // Enum constants are singletons, so != is enough here, and two null columns count as
        // equal.
        if (sortColumn != other.sortColumn)
            return false;
        if (commented == null) {
            if (other.commented != null)
                return false;
        } else if (!commented.equals(other.commented))
            return false;
        if (calledBack == null) {
            if (other.calledBack != null)
                return false;
        } else if (!calledBack.equals(other.calledBack))
            return false;
        return true;
    }
}
