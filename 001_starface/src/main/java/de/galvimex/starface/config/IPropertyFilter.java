package de.galvimex.starface.config;

/**
 * Picks the entries of a list form, see {@link ListActionForm#getEntry(IPropertyFilter)}.
 */
public interface IPropertyFilter<T> {

	boolean access(T entry);
}
