/*
 * An unchecked exception that signals that a connector cannot be used, since it extends
 * IllegalStateException, and it offers the four usual constructor forms.
 */
package de.galvimex.starface.persistence.connector;

public class ConnectorUnavailableException extends IllegalStateException {

	private static final long serialVersionUID = 4799336323746483454L;

	public ConnectorUnavailableException() {
	}
	
	public ConnectorUnavailableException(String msg) {
		super(msg);
	}
	
	public ConnectorUnavailableException(Throwable cause) {
		super(cause);
	}
	
	public ConnectorUnavailableException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
