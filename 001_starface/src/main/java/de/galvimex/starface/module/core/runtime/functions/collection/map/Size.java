/*
 * Counts the entries of a map and exposes the count as the Size output.
 */
package de.galvimex.starface.module.core.runtime.functions.collection.map;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.Map;

@Function(description = "Returns the number of elements in a map.")
public class Size implements IBaseExecutable {

    @InputVar(label = "Map", description = "Map to get the size of.", valueByValueAllowed = false)
    public Map<Object, Object> map;

    @OutputVar(label = "Size", description = "Number of elements in this map.")
    public Integer size = 0;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // A null map leaves size at its current value, which is 0 on a new instance.
        if (map == null) return;
        // Each key counts once, so {a=1, b=1} gives 2; the count does not follow later changes to
        // the map.
        size = map.size();
    }

}
