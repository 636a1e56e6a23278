/*
 * Counts the elements of a list and exposes the count as the Size output.
 */
package de.galvimex.starface.module.core.runtime.functions.collection.list;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.List;

@Function(description = "Returns the number of elements in a list.")
public class Size implements IBaseExecutable {

    @InputVar(label = "List", description = "List to get size o.f", valueByValueAllowed = false)
    public List<Object> list;

    @OutputVar(label = "Size", description = "Number of elements in this list.")
    public Integer size = 0;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // A null list leaves size at its current value, which is 0 on a new instance.
        if (list == null) return;
        // The count is taken at this moment; later changes to the list do not update it.
        size = list.size();
    }

}
