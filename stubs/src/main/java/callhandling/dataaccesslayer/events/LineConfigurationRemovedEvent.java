// Stand-in for the PBX core: published when a line configuration was removed.
package callhandling.dataaccesslayer.events;

import lombok.Value;

@Value
public class LineConfigurationRemovedEvent {
    int lineConfigurationId;
}
