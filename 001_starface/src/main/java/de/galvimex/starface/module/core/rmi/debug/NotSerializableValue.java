/*
 * Serializable holder that carries nothing but a class name, set once at construction and read
 * back through the getter.
 */
package de.galvimex.starface.module.core.rmi.debug;

import java.io.Serializable;

public class NotSerializableValue implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String objectClassName;
	
	public NotSerializableValue(final String className) {
		objectClassName = className;
	}

	public String getObjectClassName() {
		return objectClassName;
	}
	
}
