/*
 * Maps CallInfo.Resolution constants to and from integer database ids through IntEnumUserType; a
 * stored id with no matching constant reads back as null.
 */
package de.galvimex.starface.persistence.hibernate.callInfo;

import de.starface.integration.callinfo.CallInfo;
import de.galvimex.starface.persistence.hibernate.helper.IntEnumUserType;

public class HibResolution extends IntEnumUserType<CallInfo.Resolution> {

    public HibResolution()
    {
     super(CallInfo.Resolution.class, CallInfo.Resolution.values());
    }
}
