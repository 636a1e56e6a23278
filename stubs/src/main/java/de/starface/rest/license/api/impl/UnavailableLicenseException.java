// Stand-in for the PBX core: the REST API's error for a licence that is not available.
package de.starface.rest.license.api.impl;

public class UnavailableLicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnavailableLicenseException(String message) {
        super(message);
    }
}
