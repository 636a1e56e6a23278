// Stand-in for the PBX core: one leg (channel) of a call in the in-memory call model.
package de.starface.ch.processing.bo.api.pojo.data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import de.starface.callhandling.callmodel.enums.CallLegType;
import de.starface.callhandling.model.asterisk.CustomizedRingToneSettings;
import de.starface.callhandling.model.callerid.CallerIdContainer;
import de.starface.ch.routing.FederationCallInfo;
import lombok.Getter;
import lombok.Setter;

/**
 * participantId is the account of the user on this leg, or 0 (or null) for an external party.
 * The leg records what Asterisk was told to do on its channel: answered, parked, the music on
 * hold, the file it is recorded to (null when not recorded), the queue priority, and the
 * applications run on it (e.g. "ConfBridge(room)"). dtmfInput holds the digits the party on the
 * channel will press, read by the prompts.
 */
@Getter
@Setter
public class PojoCallLeg {

    private final UUID callLegId = UUID.randomUUID();
    private final String channelName;
    private Integer participantId;
    private CallLegType callLegType;
    private CallerIdContainer callerIdContainer = new CallerIdContainer();
    private String dialedExtension;
    private FederationCallInfo federationCallInfo;
    private boolean localChannel;
    private boolean answered;
    private boolean parked;
    private String musicOnHold;
    private String monitorFile;
    private int queuePriority;
    private String dtmfInput = "";
    private final List<String> applications = new CopyOnWriteArrayList<>();
    /**
     * The account that forwarded the call to this leg, or null.
     */
    private Integer forwarderAccountId;
    private CustomizedRingToneSettings customizedRingToneSettings;
    private final Map<String, String> channelVariables;

    public PojoCallLeg(String channelName, Integer participantId, Map<String, String> channelVariables) {
        this.channelName = channelName;
        this.participantId = participantId;
        this.channelVariables = new HashMap<>(channelVariables);
    }

    /**
     * @return the value of the variable on this channel, or null
     */
    public String getChannelVariable(String variableName) {
        return channelVariables.get(variableName);
    }

    public void setChannelVariable(String variableName, String value) {
        channelVariables.put(variableName, value);
    }
}
