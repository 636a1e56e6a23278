// Stand-in for the PBX core: a party of calls (a user account, or an external party) in the in-memory call model.
package de.starface.ch.processing.bo.api.pojo.data;

import de.starface.callhandling.model.callerid.CallerIdContainer;
import de.starface.ch.processing.bo.api.pojo.enums.ParticipantType;
import lombok.Data;

/**
 * accountId is the account of a user; number is the number of an external party. The numbers of
 * a user are null when the account has none.
 */
@Data
public class PojoParticipant {
    private int accountId;
    private ParticipantType participantType;
    private String name;
    private String number;
    private String federationSite;
    private PojoPhoneNumber displayNumber;
    private PojoPhoneNumber primaryInternalNumber;
    private PojoPhoneNumber primaryExternalNumber;
    private CallerIdContainer callerIdContainer = new CallerIdContainer();
}
