/*
 * Reverses the element order of a list in place; the caller's list itself changes and no output is
 * produced.
 */
package de.galvimex.starface.module.core.runtime.functions.collection.list;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import java.util.Collections;
import java.util.List;

@Function(name = "Reverse", description = "Reverses the order of elements in the specified list.")
public class Reverse implements IBaseExecutable {

    @InputVar(label = "List", description = "The list whose order of elements is to be reversed.", valueByValueAllowed = false)
    public List<Object> list;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        if (list == null) return;
        // Collections.reverse swaps elements from both ends inward, so [1, 2, 3] becomes [3, 2,
        // 1]; an empty list stays empty.
        Collections.reverse(list);
    }

}
