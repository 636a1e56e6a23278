/*
 * Appends every element of one input list to the end of another list, changing that list in place
 * and producing no output.
 */
package de.galvimex.starface.module.core.runtime.functions.collection.list;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import java.util.List;

@Function(name = "Add", description = "Appends one or more elements to the end of a list")
public class Add2 implements IBaseExecutable {

    @InputVar(label = "List", description = "List to append the element to.", valueByValueAllowed = false)
    public List<Object> list;

    @InputVar(label = "Element", description = "Element to add to the list.", type = VariableType.OBJECT)
    public List<Object> objects;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // A null list, null elements or an empty element list ends the call without touching the
        // list.
        if (list == null || objects == null || objects.isEmpty()) return;
        // The given order is kept after the existing entries: list [a] with elements [b, c]
        // becomes [a, b, c].
        list.addAll(objects);
    }

}
