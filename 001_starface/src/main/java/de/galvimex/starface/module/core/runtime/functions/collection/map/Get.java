/*
 * Looks up the value stored under a key in a map and exposes it as the Value output, leaving the
 * map unchanged.
 */
package de.galvimex.starface.module.core.runtime.functions.collection.map;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.Map;

@Function(description = "Retrieves the value of an element from a map.")
public class Get implements IBaseExecutable {

    @InputVar(label = "Map", description = "Map to get the element from.", valueByValueAllowed = false)
    public Map<Object, Object> map;

    @InputVar(label = "Key", description = "Key of the element to get the value of.")
    public Object key;

    @OutputVar(label = "Value", description = "Value of the element retrieved from the map.")
    public Object value;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // A null map or key skips the lookup and leaves value as it was, which is null on a new
        // instance.
        if ((map == null) || (key == null)) return;
        // An absent key yields null, the same result as a key mapped to null.
        value = map.get(key);
    }

}
