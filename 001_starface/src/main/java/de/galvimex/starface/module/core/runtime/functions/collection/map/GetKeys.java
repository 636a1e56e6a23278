/*
 * Copies the keys of a map into a list exposed as the Keys output, leaving the map unchanged.
 */
package de.galvimex.starface.module.core.runtime.functions.collection.map;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Function(description = "Returns the keys from a map as a list.")
public class GetKeys implements IBaseExecutable {

    @InputVar(label = "Map", description = "The map to get all keys from.", valueByValueAllowed = false)
    public Map<Object, Object> map;

    @OutputVar(label = "Keys", description = "List of all keys in the map.")
    public List<Object> keys = new ArrayList<>();

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // A null map leaves the list empty on a new instance.
        if (map == null) return;
        // addAll copies the key references, so later changes to the map do not show in keys; their
        // order follows the map's iteration order.
        keys.addAll(map.keySet());
    }

}
