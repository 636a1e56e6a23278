// Stand-in for the PBX core: published when a phone was added.
package callhandling.dataaccesslayer.events;

import lombok.Value;

@Value
public class PhoneAddedEvent {
}
