/*
 * Stores CallParticipant.ParticipationReason as an integer column, letting IntEnumUserType turn
 * each constant into its database id and back.
 */
package de.galvimex.starface.persistence.hibernate.callInfo;

import de.starface.integration.callinfo.CallParticipant;
import de.galvimex.starface.persistence.hibernate.helper.IntEnumUserType;

public class HibCallParticipantReason extends IntEnumUserType<CallParticipant.ParticipationReason> {

    public HibCallParticipantReason()
    {
     super(CallParticipant.ParticipationReason.class, CallParticipant.ParticipationReason.values());
    }
}
