// Stand-in for the PBX core: the connection to the Active Directory could not be secured.
package de.starface.core.component.activedirectory.exception;

public class ADCannotSecureConnectionException extends Exception {

    private static final long serialVersionUID = 1L;
}
