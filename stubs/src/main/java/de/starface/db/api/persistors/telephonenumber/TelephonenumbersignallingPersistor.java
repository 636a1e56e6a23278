// Stand-in for the PBX core: the phone numbers that may be signalled as caller number (in memory).
package de.starface.db.api.persistors.telephonenumber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.starface.domainobjects.Telephonenumbersignalling;

public class TelephonenumbersignallingPersistor {

    private final List<Telephonenumbersignalling> signallings = new CopyOnWriteArrayList<>();

    public List<Telephonenumbersignalling> getAllTelephonenumbersignallings() {
        return new ArrayList<>(signallings);
    }

    public void removeTelephonenumbersignallings(List<Telephonenumbersignalling> toRemove) {
        signallings.removeAll(toRemove);
    }
}
