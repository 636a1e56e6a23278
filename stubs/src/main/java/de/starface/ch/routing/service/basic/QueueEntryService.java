// Stand-in for the PBX core: the call service that puts callers into a queue.
package de.starface.ch.routing.service.basic;

import de.starface.ch.routing.service.CallServiceId;

public class QueueEntryService {

    public static final int SERVICE_ID = CallServiceId.QueueEntryService.getID();
}
