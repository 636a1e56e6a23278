// Stand-in for the PBX core: tells the call handling to reload the call forwards of all numbers.
package de.starface.bo.callhandling.updater.events.metaupdater;

import de.starface.core.component.events.Event;
import lombok.ToString;

@ToString
public class ReloadAllForwardsEvent implements Event {
}
