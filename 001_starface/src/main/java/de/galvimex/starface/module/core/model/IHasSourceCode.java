package de.galvimex.starface.module.core.model;

/**
 * Classes implementing this interface offer the source code
 * representing the inner working of themselves or the elements they contain.
 */
public interface IHasSourceCode {

	/**
	 * Returns source code for this object or its contained elements.
	 */
	public String getSourceCode();

}
