// Stand-in for the PBX core: thrown when the routing of a call refuses an action.
package de.starface.ch.routing.bo.api;

public class CallRoutingException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
