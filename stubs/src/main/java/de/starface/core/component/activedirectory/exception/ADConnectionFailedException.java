// Stand-in for the PBX core: the connection to the Active Directory failed.
package de.starface.core.component.activedirectory.exception;

public class ADConnectionFailedException extends Exception {

    private static final long serialVersionUID = 1L;
}
