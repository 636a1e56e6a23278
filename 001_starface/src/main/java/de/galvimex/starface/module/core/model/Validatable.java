/*
 * Contract for objects that check themselves and collect the resulting BasicError entries until
 * they are cleared.
 */
package de.galvimex.starface.module.core.model;

import de.galvimex.starface.module.core.model.errors.BasicError;

import java.util.List;

public interface Validatable {
    public void validate();

    public void addError(BasicError error);

    public List<BasicError> getErrors();

    public void clearErrors();

    public boolean isErroneous();

}
