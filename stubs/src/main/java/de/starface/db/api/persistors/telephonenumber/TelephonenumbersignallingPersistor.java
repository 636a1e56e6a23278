// Stand-in for the PBX core: the phone numbers that may be signalled as caller number.
package de.starface.db.api.persistors.telephonenumber;

import java.util.ArrayList;
import java.util.List;

import de.starface.domainobjects.Telephonenumbersignalling;

/**
 * The PBX holds no signalling entries here.
 */
public class TelephonenumbersignallingPersistor {

    public List<Telephonenumbersignalling> getAllTelephonenumbersignallings() {
        return new ArrayList<>();
    }

    public void removeTelephonenumbersignallings(List<Telephonenumbersignalling> toRemove) {
    }
}
