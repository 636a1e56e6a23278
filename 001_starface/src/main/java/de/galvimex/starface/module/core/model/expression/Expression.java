/*
 * Serializable base type for all expressions. Subclasses supply evaluation over variadic inputs, a
 * name, an operator symbol, a display string, validation against a component, and id remapping
 * after a copy.
 */
package de.galvimex.starface.module.core.model.expression;

import de.galvimex.starface.module.core.model.ExecutableObject;

import java.io.Serializable;
import java.util.Map;

public abstract class Expression implements Serializable
{
    private static final long serialVersionUID = 1888952472662585688L;

    public abstract Object evaluate(Object... input);

    public abstract String getName();

    public String getPropertyKey()
    {
        // The key is this fixed prefix followed by getName(), so each subclass gets its own key
        // from its name alone.
        return "de.galvimex.starface.modules.expression." + getName();
    }
    
    public abstract String getGUIString();

    public abstract String getOperatorSymbol();

    public abstract void validate(ExecutableObject component);

    public abstract void idChangesAfterCopy(Map<String, String> changes);
}
