// Stand-in for the PBX core: a call forward of a phone number (ALWAYS, BUSY or TIMEOUT) to a number or a voicemail box.
package de.starface.domainobjects.mutables;

import de.starface.domainobjects.enums.ForwardTarget;
import de.starface.domainobjects.enums.ForwardType;
import lombok.Getter;
import lombok.Setter;

/**
 * A bean with a null id is not stored yet.
 */
@Getter
@Setter
public class CallForwardBean {
    private Integer id;
    private Integer telephonenumberid;
    private ForwardType forwardtype;
    private ForwardTarget forwardtarget;
    private String callnumber;
    private Integer voicemailuserid;
    private Boolean active;
}
