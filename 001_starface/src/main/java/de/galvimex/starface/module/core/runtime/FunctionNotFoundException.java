/*
 * Module exception that keeps the unresolved function reference for callers.
 */
package de.galvimex.starface.module.core.runtime;

import de.galvimex.starface.module.core.model.ModuleException;
import de.galvimex.starface.module.core.model.ObjectReference;

public class FunctionNotFoundException extends ModuleException {
	private static final long serialVersionUID = 1L;

	private ObjectReference functionReference;

	/**
	 * The message reads domainId:targetId (targetName), so domain d, id f and name Foo give "d:f
	 * (Foo)". A null reference throws a NullPointerException here.
	 */
	public FunctionNotFoundException(ObjectReference functionReference) {
		super(functionReference.getTargetDomainId() + ":" + functionReference.getTargetId() + " ("
				+ functionReference.getTargetName() + ")");
		this.functionReference = functionReference;
	}

	public ObjectReference getFunctionReference() {
		return functionReference;
	}
}
