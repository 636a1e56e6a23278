// Stand-in for the PBX core: the push client (app phone) of an account was deleted.
package de.starface.bo.events;

import de.starface.core.component.events.Event;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@RequiredArgsConstructor
@ToString
public class PushClientDeletedEvent implements Event {
    private final Integer accountId;
}
