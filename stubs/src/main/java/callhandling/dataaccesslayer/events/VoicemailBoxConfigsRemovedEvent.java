// Stand-in for the PBX core: published when accounts lost their assignment to a voicemail box.
package callhandling.dataaccesslayer.events;

import java.util.Set;

import lombok.Value;

@Value
public class VoicemailBoxConfigsRemovedEvent {
    int voicemailBoxId;
    Set<Integer> accountIds;
}
