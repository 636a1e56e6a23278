/*
 * Copies the values of a map into a list exposed as the Values output, leaving the map unchanged.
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

@Function(description = "Returns all values from a map as a list")
public class GetValues implements IBaseExecutable {

    @InputVar(label = "Map", description = "The map to get all values from", valueByValueAllowed = false)
    public Map<Object, Object> map;

    @OutputVar(label = "Values", description = "List of all values in the map")
    public List<Object> values = new ArrayList<>();

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // A null map leaves the list empty on a new instance.
        if (map == null) return;
        // Duplicates are kept, so {a=1, b=1} yields [1, 1]; the copy does not follow later map
        // changes and is ordered by the map's iteration.
        values.addAll(map.values());
    }

}
