// Stand-in for the PBX core: a phone number of an account, as the call model holds it.
package de.starface.ch.processing.bo.api.pojo.data;

import lombok.Value;

@Value
public class PojoPhoneNumber {
    String rawNumber;
}
