// Stand-in for the PBX core: a call as the UCI interface describes it to clients.
package de.starface.integration.uci.java.v30.types;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.starface.integration.uci.java.v30.values.CallState;
import de.starface.integration.uci.java.v30.values.RedirectSettingType;
import lombok.Data;

/**
 * The call as one user sees it: caller is true when the user is the calling party. Timestamps
 * are null when the call has not reached that point; the duration is in seconds.
 */
@Data
public class Call {
    private String id;
    private CallState state;
    private Date timestamp;
    private String calledNumber;
    private String calledName;
    private String callerNumber;
    private String callerName;
    private String groupId;
    private List<String> peerNames = new ArrayList<>();
    private List<String> channelNames = new ArrayList<>();
    private List<String> sipCallIds = new ArrayList<>();
    private boolean caller;
    private Date connectedTimestamp;
    private boolean recorded;
    private boolean recorder;
    private boolean recordOwner;
    private String avatarHash;
    private String doorlineCamUrl;
    private String doorlineDtmfCode;
    private Integer doorlineImageProviderId;
    private RedirectSettingType forwardType;
    private String forwarderCallerIdName;
    private String forwarderCallerIdNumber;
    private String conferenceRoomId;
    private boolean conferenceAdmin;
    private String referenceOfConsultation;
    private long duration;
    private boolean internalCall;
    private boolean consultationCall;
    private String jabberId;
    private String accountId;
}
