// Stand-in for the PBX core: what a call from another site of the federation carries about its caller.
package de.starface.ch.routing;

import lombok.Data;

@Data
public class FederationCallInfo {
    private String callerSignalNumber;
}
