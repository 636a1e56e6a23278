/*
 * Integer column mapping for CallParticipant.Type, built by giving IntEnumUserType the enum class
 * and all of its constants.
 */
package de.galvimex.starface.persistence.hibernate.callInfo;

import de.starface.integration.callinfo.CallParticipant;
import de.galvimex.starface.persistence.hibernate.helper.IntEnumUserType;

public class HibCallParticipantType extends IntEnumUserType<CallParticipant.Type> {

    public HibCallParticipantType()
    {
     super(CallParticipant.Type.class, CallParticipant.Type.values());
    }
}
