// Stand-in for the PBX core: a phone number that may be signalled as caller number.
package de.starface.domainobjects;

import lombok.Value;

@Value
public class Telephonenumbersignalling {
    Integer telephonenumberid;
}
