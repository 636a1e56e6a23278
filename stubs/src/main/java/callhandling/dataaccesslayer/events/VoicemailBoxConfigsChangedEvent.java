// Stand-in for the PBX core: published when the account assignments of a voicemail box were added or changed.
package callhandling.dataaccesslayer.events;

import lombok.Value;

@Value
public class VoicemailBoxConfigsChangedEvent {
    int voicemailBoxId;
}
