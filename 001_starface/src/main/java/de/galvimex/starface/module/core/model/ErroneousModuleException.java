package de.galvimex.starface.module.core.model;

/**
 * Used in starface module core for deployment of corrupt or broken modules.
 */
public class ErroneousModuleException extends ModuleException {

    /**
     * A fixed serial version lets serialized instances stay readable after compatible class
     * changes.
     */
    private static final long serialVersionUID = 1L;

}
