package de.galvimex.starface.persistence.databean.phonemenu;

/**
 * One voicemail as an entry of a phone menu: its id, the caller id, the end time of the message in
 * epoch milliseconds, its length in seconds and the mailbox it lies in. All set by the constructor.
 */
public class VoicemailBean {

    private final String id;
    private final String callerId;
    private final long time;
    private final int duration;
    private final String mailboxName;
    private final int mailboxId;

    public VoicemailBean(String id, String callerId, long time, int duration, String mailboxName, int mailboxId)
    {
        this.id = id;
        this.callerId = callerId;
        this.time = time;
        this.duration = duration;
        this.mailboxName = mailboxName;
        this.mailboxId = mailboxId;
    }
}
