/*
 * Reports through Found whether any entry of a map holds the given value, checking values rather
 * than keys.
 */
package de.galvimex.starface.module.core.runtime.functions.collection.map;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.Map;

@Function(description = "Does this map contain an element with the specified value?")
public class ContainsValue implements IBaseExecutable {

    @InputVar(label = "Map", description = "Map to search.", valueByValueAllowed = false)
    public Map<Object, Object> map;

    @InputVar(label = "Value", description = "Value to search for in the map.")
    public Object value;

    @OutputVar(label = "Found", description = "True if the map contains at least one element with the specified value.")
    public Boolean contains = false;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        contains = false;
        // Only a null map ends the call early; the value itself may be null.
        if (map == null) return;
        // A null value is passed on, so for a HashMap the result is true when some key maps to
        // null; the search checks the values one by one.
        contains = map.containsValue(value);
    }

}
