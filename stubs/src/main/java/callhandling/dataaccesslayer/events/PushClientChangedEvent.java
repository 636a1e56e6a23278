// Stand-in for the PBX core: published when the push client data of a phone changed.
package callhandling.dataaccesslayer.events;

import lombok.Value;

@Value
public class PushClientChangedEvent {
    int telephoneId;
}
