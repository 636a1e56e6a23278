// Stand-in for the PBX core: the mutable form of a phone number that may be signalled as caller number.
package de.starface.domainobjects.mutables;

import lombok.Data;

@Data
public class TelephonenumbersignallingBean {
    private Integer telefonenumberid;
}
