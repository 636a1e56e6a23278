package de.galvimex.starface.module.ui;

/**
 * Empty Interface that extending classes can use for Context specific datatypes
 */
public interface IContext {
	// for generic Binding
}
