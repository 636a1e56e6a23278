// Stand-in for the PBX core: published when a voicemail box was removed.
package callhandling.dataaccesslayer.events;

import lombok.Value;

@Value
public class VoicemailBoxRemovedEvent {
    int voicemailBoxId;
}
