// Stand-in for the PBX core: one step (channel) of a call in the call data records; times are epoch milliseconds.
package de.starface.callhandling.cdr;

import de.starface.ch.processing.model.enums.CDRCallResult;

import lombok.Getter;
import lombok.Setter;

/**
 * A summary step stands for a whole call of an account in its call list.
 */
@Getter
@Setter
public class CdrChannelStep {
    private int callStepId;
    private String channelName;
    private boolean summaryStep;
    private Integer cdrAccountId;
    private Integer callerAccountId;
    private String callerCallerId;
    private String callerNumber;
    private String callerName;
    private Integer calledAccountId;
    private String calledCallerId;
    private String calledName;
    private String calledNumber;
    private String dialedNumber;
    private Integer serviceId;
    private Long startTime;
    private Long ringingTime;
    private Long linkTime;
    private Long callResultTime;
    private CDRCallResult cdrCallResult;
    private Integer callResultCausedBy;
    private Integer lineId;
    private String lineName;
    private String callbackNumber;
    private Boolean callbacknumberExtern;
    private String answeredElsewhere;
    private String answeredBy;
    private Boolean incoming;
    private boolean answered;
    private boolean hasFax;
    private boolean hasVoicemail;
    private boolean hasMonitor;
    private boolean deleted;
    private boolean privateCall;
    private Long duration;
    private String comment;
    private String commentauthor;
    private Long commentmodified;
    private Boolean calledback;
    private String calledbackauthor;
    private Long calledbackmodified;
}
