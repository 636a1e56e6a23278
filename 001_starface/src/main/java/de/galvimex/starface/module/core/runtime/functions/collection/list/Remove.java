/*
 * Removes the first element equal to the given entry from a list in place and reports through
 * Success whether anything was removed.
 */
package de.galvimex.starface.module.core.runtime.functions.collection.list;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.List;

@Function(description = "Removes an element from a list and returns true if removal was successful")
public class Remove implements IBaseExecutable {

    @InputVar(label = "List", description = "List to remove the element from.", valueByValueAllowed = false)
    public List<Object> list;

    @InputVar(label = "Element", description = "Element to remove from the list.")
    public Object entry;

    @OutputVar(label = "Success", description = "True if removal was successful.")
    public Boolean successful = false;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // With a null list or entry nothing is removed and successful keeps its current value,
        // false on a new instance.
        if ((list == null) || (entry == null)) return;
        // Because entry is typed Object, remove(Object) is chosen even for an Integer: entry 3
        // drops the value 3, not index 3.
        successful = list.remove(entry);
    }

}
