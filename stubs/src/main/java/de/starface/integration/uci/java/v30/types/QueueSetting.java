// Stand-in for the PBX core: the client API's settings of an agent in one queue.
package de.starface.integration.uci.java.v30.types;

import lombok.Value;

@Value
public class QueueSetting {
    /** The queue's (group) account. */
    int accountId;
}
