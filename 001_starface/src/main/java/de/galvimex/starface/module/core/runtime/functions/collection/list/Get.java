/*
 * Reads one element from a list by position and exposes it as the Element output, leaving the list
 * unchanged.
 */
package de.galvimex.starface.module.core.runtime.functions.collection.list;

import de.galvimex.commons.util.ListUtil;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.List;

@Function(description = "Gets the element at the specified index from a list.")
public class Get implements IBaseExecutable {

    @InputVar(label = "List", description = "List to get the element from.", valueByValueAllowed = false)
    public List<Object> list;

    @InputVar(label = "Index", description = "Index of the element to get from the list.")
    public int index;

    @OutputVar(label = "Element", description = "Element at specified index.")
    public Object element;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // The lookup is handed entirely to ListUtil.get; no null or range check happens in this
        // class.
        element = ListUtil.get(list, index);
    }

}
