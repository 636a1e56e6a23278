// Stand-in for the PBX core: an entry of the fax list as the client API shows it.
package de.starface.integration.callinfo;

import de.galvimex.starface.util.DbEnum;

import lombok.Getter;

public class CallInfo {

    public enum Resolution implements DbEnum {
        ;

        @Override
        public int getDbId() {
            return ordinal();
        }
    }

    /**
     * The fax's "faxname", the key by which the fax list is edited.
     */
    @Getter
    private final int faxId;

    private final CallParticipant.Type calledParticipantType;

    CallInfo(int faxId, CallParticipant.Type calledParticipantType) {
        this.faxId = faxId;
        this.calledParticipantType = calledParticipantType;
    }
}
