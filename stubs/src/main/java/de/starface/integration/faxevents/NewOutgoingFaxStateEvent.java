// Stand-in for the PBX core: published when an outgoing fax of an account changes its state.
package de.starface.integration.faxevents;

import de.starface.integration.uci.java.v30.values.FaxState;
import lombok.Value;

@Value
public class NewOutgoingFaxStateEvent {
    int accountId;
    int faxId;
    FaxState newState;
}
