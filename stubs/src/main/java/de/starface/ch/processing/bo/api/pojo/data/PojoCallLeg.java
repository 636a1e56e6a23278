// Stand-in for the PBX core: one leg (channel) of a call in the in-memory call model.
package de.starface.ch.processing.bo.api.pojo.data;

import java.util.Map;

/**
 * participantId is the account of the user on this leg, or null for an external party.
 */
public class PojoCallLeg {

    private final String channelName;
    private final Integer participantId;
    private final Map<String, String> channelVariables;

    public PojoCallLeg(String channelName, Integer participantId, Map<String, String> channelVariables) {
        this.channelName = channelName;
        this.participantId = participantId;
        this.channelVariables = channelVariables;
    }

    public String getChannelName() {
        return channelName;
    }

    public Integer getParticipantId() {
        return participantId;
    }

    /**
     * @return the value of the variable on this channel, or null
     */
    public String getChannelVariable(String variableName) {
        return channelVariables.get(variableName);
    }
}
