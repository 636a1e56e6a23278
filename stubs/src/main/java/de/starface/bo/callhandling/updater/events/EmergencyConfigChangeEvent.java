// Stand-in for the PBX core: tells the call handling that the emergency configuration (locations, lines, numbers) changed.
package de.starface.bo.callhandling.updater.events;

import de.starface.core.component.events.Event;
import lombok.ToString;

@ToString
public class EmergencyConfigChangeEvent implements Event {
}
