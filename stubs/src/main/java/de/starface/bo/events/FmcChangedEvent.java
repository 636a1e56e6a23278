// Stand-in for the PBX core: the FMC (mobile) phones of an account changed.
package de.starface.bo.events;

import de.starface.core.component.events.Event;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@RequiredArgsConstructor
@ToString
public class FmcChangedEvent implements Event {
    private final int accountId;
}
