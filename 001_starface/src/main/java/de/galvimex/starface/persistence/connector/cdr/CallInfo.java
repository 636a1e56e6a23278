/*
 * Mutable bean holding one call-list row that CallInfoBuilder fills from a CDR summary. It
 * supports value equality over every field. All fields are set through setters with no validation,
 * so whatever defaults the builder chooses (-1, 0, false, null) appear here unchanged.
 */
package de.galvimex.starface.persistence.connector.cdr;

import java.time.LocalDateTime;
import java.util.Objects;

/**
 * POJO for a single call info resultset.
 */
public class CallInfo {
    /**
     * Database id of the summary row; the builder stores -1 when the source has none, except in
     * the ResultSet path, where the caller supplies it.
     */
    private int cdrId;
    private long callid;
    /**
     * Account id of the calling party; 0 when the source gives none.
     */
    private int callfrom;
    private int callto;
    /**
     * Never set to true by CallInfoBuilder.buildFromData, which always passes false.
     */
    private boolean redirect;
    /**
     * Supplied by the builder's caller; a value above zero makes fromSummaryCdrData report the
     * call as unanswered.
     */
    private long voicemailId;
    /**
     * Start time in epoch milliseconds. Two of the builder paths substitute the current time when
     * the source has none.
     */
    private long calldate;
    /**
     * For incoming calls this holds the caller's name; for outgoing calls, the called party's
     * name.
     */
    private String clidName;
    /**
     * Paired with clidName: the caller's number when incoming, the called number when outgoing.
     */
    private String clidNumber;
    /**
     * Callback number for incoming calls, caller number for outgoing calls.
     */
    private String src;
    /**
     * Dialed number for incoming calls, callback number for outgoing calls.
     */
    private String dst;
    /**
     * Copied from the source duration, narrowed from long to int by the builder.
     */
    private int duration;
    private int accountId;
    private boolean answered;
    private boolean groupcall;
    private boolean incoming;
    /**
     * Filled from the source's callbacknumberextern flag.
     */
    private boolean pstnPrefixRequested;
    private String comment;
    private String commentauthor;
    /**
     * Null when the source has no modification time; the builder converts epoch values in the
     * system default time zone.
     */
    private LocalDateTime commentmodified;
    private boolean calledback;
    private String calledbackauthor;
    /**
     * Same null rule and time-zone conversion as commentmodified.
     */
    private LocalDateTime calledbackmodified;
    private String answeredBy;

    public int getCallfrom() {
        return callfrom;
    }

    public void setCallfrom(int callfrom) {
        this.callfrom = callfrom;
    }

    public int getCallto() {
        return callto;
    }

    public void setCallto(int callto) {
        this.callto = callto;
    }

    public boolean isRedirect() {
        return redirect;
    }

    public void setRedirect(boolean redirect) {
        this.redirect = redirect;
    }

    public long getVoicemailId() {
        return voicemailId;
    }

    public void setVoicemailId(long voicemailid) {
        this.voicemailId = voicemailid;
    }

    public long getCalldate() {
        return calldate;
    }

    public void setCalldate(long calldate) {
        this.calldate = calldate;
    }

    public String getClidName() {
        return clidName;
    }

    public void setClidName(String clidName) {
        this.clidName = clidName;
    }

    public String getClidNumber() {
        return clidNumber;
    }

    public void setClidNumber(String clidNumber) {
        this.clidNumber = clidNumber;
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public String getDst() {
        return dst;
    }

    public void setDst(String dst) {
        this.dst = dst;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public boolean isGroupcall() {
        return groupcall;
    }

    public void setGroupcall(boolean groupcall) {
        this.groupcall = groupcall;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public int getCdrId() {
        return cdrId;
    }

    public void setCdrId(int cdrId) {
        this.cdrId = cdrId;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public boolean isPstnPrefixRequested() {
        return pstnPrefixRequested;
    }

    public void setPstnPrefixRequested(boolean pstnPrefixRequested) {
        this.pstnPrefixRequested = pstnPrefixRequested;
    }

    public long getCallid() {
        return callid;
    }

    public void setCallid(long callid) {
        this.callid = callid;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCommentauthor() {
        return commentauthor;
    }

    public void setCommentauthor(String commentauthor) {
        this.commentauthor = commentauthor;
    }

    public LocalDateTime getCommentmodified() {
        return commentmodified;
    }

    public void setCommentmodified(LocalDateTime commentmodified) {
        this.commentmodified = commentmodified;
    }

    public boolean isCalledback() {
        return calledback;
    }

    public void setCalledback(boolean calledback) {
        this.calledback = calledback;
    }

    public String getCalledbackauthor() {
        return calledbackauthor;
    }

    public void setCalledbackauthor(String calledbackauthor) {
        this.calledbackauthor = calledbackauthor;
    }

    public LocalDateTime getCalledbackmodified() {
        return calledbackmodified;
    }

    public void setCalledbackmodified(LocalDateTime calledbackmodified) {
        this.calledbackmodified = calledbackmodified;
    }

    public String getAnsweredBy() {
        return answeredBy;
    }

    public void setAnsweredBy(String answeredBy) {
        this.answeredBy = answeredBy;
    }

    /**
     * Two rows are equal only if all 24 fields match, with null-safe comparison for the object
     * fields. The row is mutable, so changing any field after it has been put into a hash-based
     * collection changes its hash and makes it unfindable there.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CallInfo callInfo = (CallInfo) o;
        return cdrId == callInfo.cdrId &&
                callid == callInfo.callid &&
                callfrom == callInfo.callfrom &&
                callto == callInfo.callto &&
                redirect == callInfo.redirect &&
                voicemailId == callInfo.voicemailId &&
                calldate == callInfo.calldate &&
                duration == callInfo.duration &&
                accountId == callInfo.accountId &&
                answered == callInfo.answered &&
                groupcall == callInfo.groupcall &&
                incoming == callInfo.incoming &&
                pstnPrefixRequested == callInfo.pstnPrefixRequested &&
                calledback == callInfo.calledback &&
                Objects.equals(clidName, callInfo.clidName) &&
                Objects.equals(clidNumber, callInfo.clidNumber) &&
                Objects.equals(src, callInfo.src) &&
                Objects.equals(dst, callInfo.dst) &&
                Objects.equals(comment, callInfo.comment) &&
                Objects.equals(commentauthor, callInfo.commentauthor) &&
                Objects.equals(commentmodified, callInfo.commentmodified) &&
                Objects.equals(calledbackauthor, callInfo.calledbackauthor) &&
                Objects.equals(calledbackmodified, callInfo.calledbackmodified) &&
                Objects.equals(answeredBy, callInfo.answeredBy);
    }

    /**
     * Hashes the same 24 fields that equals compares, keeping the two consistent; any field added
     * to one must be added to the other.
     */
    @Override
    public int hashCode() {
        return Objects.hash(cdrId, callid, callfrom, callto, redirect, voicemailId, calldate, clidName, clidNumber, src, dst, duration, accountId, answered, groupcall, incoming, pstnPrefixRequested, comment, commentauthor, commentmodified, calledback, calledbackauthor, calledbackmodified, answeredBy);
    }
}
