/*
 * Module exception that passes its message and cause to the superclass and also holds a
 * source-code string, returned unchanged through IHasSourceCode.
 */
package de.galvimex.starface.module.core.runtime;

import de.galvimex.starface.module.core.model.IHasSourceCode;
import de.galvimex.starface.module.core.model.ModuleException;

public class ExceptionWithSourceCode extends ModuleException implements IHasSourceCode {
	private static final long serialVersionUID = 1L;

	private String sourceCode;

	public ExceptionWithSourceCode(Throwable cause, String message, String sourceCode) {
		super(message, cause);
		this.sourceCode = sourceCode;
	}

	@Override
	public String getSourceCode() {
		return sourceCode;
	}

}
