// Stand-in for the PBX core: the answer of the licence server to a licence registration.
package de.starface.license.manager.ws.beans.license;

/**
 * OK when the licence server registered the key; the stand-in licence server never does.
 */
public enum RegistrationReturnCode {
    OK,
    FAILED
}
