// Stand-in for the PBX core: published when the data of a phone (SIP account) changed; names are "SIP/<user>".
package callhandling.dataaccesslayer.events;

import lombok.Value;

@Value
public class PhoneDataChangedEvent {
    int sipAccountId;
    String oldPhoneName;
    String newPhoneName;
}
