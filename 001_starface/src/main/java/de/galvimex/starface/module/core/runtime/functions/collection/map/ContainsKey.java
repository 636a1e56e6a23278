/*
 * Reports through Found whether a map holds an entry for the given key, without reading or
 * changing the entry.
 */
package de.galvimex.starface.module.core.runtime.functions.collection.map;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.Map;

@Function(description = "Does this map contain an element with the specified key?")
public class ContainsKey implements IBaseExecutable {

    @InputVar(label = "Key", description = "Key to search for in the map.")
    public Object key;

    @InputVar(label = "Map", description = "Map to search.", valueByValueAllowed = false)
    public Map<Object, Object> map;

    @OutputVar(label = "Found", description = "True if the map contains the specified key.")
    public Boolean contains = false;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Reset first so a reused instance reports false when the map or key is null.
        contains = false;
        if ((map == null) || (key == null)) return;
        // The lookup follows the map's own key matching, which for a HashMap means hashCode and
        // equals.
        contains = map.containsKey(key);
    }

}
