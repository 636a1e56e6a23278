// Stand-in for the PBX core: turns call records into the call list entries of the client API.
package de.starface.bo;

import de.starface.integration.uci.java.v30.types.CallListEntry;

public class CallListBusinessObject {

    /**
     * @param callInfo the call record of the caller
     * @return a new entry; the stand-in's entries carry no fields, so nothing of the record is
     *         copied
     */
    public CallListEntry convertCallInfoToCallListEntry(Object callInfo, String prefix, boolean resolveNames) {
        return new CallListEntry();
    }
}
