// Stand-in for the PBX core: published when a call list entry of an account was edited (comment, called back).
package de.starface.integration.uci.bo.events;

import de.starface.integration.uci.java.v30.values.CdrUpdateType;

import lombok.Value;

@Value
public class UpdatedCdrDataInfoEvent {
    int accountId;
    CdrUpdateType cdrUpdateType;
    /** The call handling's data of the edited entry. */
    Object cdrDataInfo;
}
