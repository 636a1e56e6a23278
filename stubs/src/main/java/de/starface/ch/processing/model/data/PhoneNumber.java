// Stand-in for the PBX core: a phone number of the call model.
package de.starface.ch.processing.model.data;

public class PhoneNumber {

    protected final String number;

    public PhoneNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
