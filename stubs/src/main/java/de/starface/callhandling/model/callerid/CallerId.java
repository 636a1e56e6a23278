// Stand-in for the PBX core: a caller ID, the name and number shown for a party.
package de.starface.callhandling.model.callerid;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CallerId {
    private String firstname;
    private String lastname;
    private String number;
}
