// Stand-in for the PBX core: published when the data of a voicemail box changed.
package callhandling.dataaccesslayer.events;

import lombok.Value;

@Value
public class VoicemailBoxChangedEvent {
    int voicemailBoxId;
}
