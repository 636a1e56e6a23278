// Stand-in for the PBX core: a participant of a call as the client API shows it.
package de.starface.integration.callinfo;

import de.galvimex.starface.util.DbEnum;

public class CallParticipant {

    public enum Type implements DbEnum {
        USER,
        GROUP;

        @Override
        public int getDbId() {
            return ordinal();
        }
    }

    public enum ParticipationReason implements DbEnum {
        ;

        @Override
        public int getDbId() {
            return ordinal();
        }
    }
}
