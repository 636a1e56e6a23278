// Stand-in for the PBX core: a managed conference room with its participants; the start time is in epoch milliseconds.
package de.starface.ch.processing.model.mapper;

import java.util.ArrayList;
import java.util.List;

import de.starface.ch.processing.model.data.participants.ConferenceParticipant;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConferenceRoom {
    private int id;
    private String name;
    private int creatorId;
    private boolean started;
    private boolean terminated;
    private long startTime;
    private boolean record;
    private int period;
    private String comment;
    private List<ConferenceParticipant> participants = new ArrayList<>();

    public void addConferenceParticipant(ConferenceParticipant participant) {
        participants.add(participant);
    }
}
