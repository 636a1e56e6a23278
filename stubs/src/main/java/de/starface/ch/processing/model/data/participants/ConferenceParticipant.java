// Stand-in for the PBX core: a participant of a managed conference room (a PBX account or an outside number).
package de.starface.ch.processing.model.data.participants;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ConferenceParticipant {
    private int id;
    private int pin;
    private int accountId;
    private String name;
    private String email;
    private String phoneNumber;
    private boolean admin;
    private boolean toCall;
}
