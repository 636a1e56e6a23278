// Stand-in for the PBX core: published when a phone was removed.
package callhandling.dataaccesslayer.events;

import lombok.Value;

@Value
public class PhoneRemovedEvent {
    String phoneName;
}
