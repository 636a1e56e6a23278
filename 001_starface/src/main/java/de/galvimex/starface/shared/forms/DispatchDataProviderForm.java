package de.galvimex.starface.shared.forms;

import java.io.Serializable;

/**
 * Base of the session forms that the UI posts into through the action's form getter.
 */
public abstract class DispatchDataProviderForm implements Serializable {

	private static final long serialVersionUID = 1L;
}
