package de.galvimex.starface.module.core.runtime;

import java.util.List;

/**
 * Should be implemented by each IJavaExecutable which wants to setup a list of possible values based on a dynamic value.
 * 
 *
 */
public interface IPossibleValuesInitializer {
	/**
	 * 
	 * @param variableId
	 * @return a List of possible values ( used for Combo Boxes, etc ) or a empty list
	 */
	List<String> getPossibleValues(final String variableId);
}
