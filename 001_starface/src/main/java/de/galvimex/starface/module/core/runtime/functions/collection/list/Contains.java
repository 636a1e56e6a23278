/*
 * Reports whether a given element is present in a list, writing the answer to the Found output.
 */
package de.galvimex.starface.module.core.runtime.functions.collection.list;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.List;

@Function(description = "Does the list contain the specified element?")
public class Contains implements IBaseExecutable {

    @InputVar(label = "List", description = "List to search.", valueByValueAllowed = false)
    public List<?> list;

    @InputVar(label = "Element", description = "Element to search for in the list.")
    public Object entry;

    @OutputVar(label = "Found", description = "True if the list contains the specified element.")
    public Boolean contains = false;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Reset first so a reused instance never carries an earlier true into a call with a null
        // list or element.
        contains = false;
        if ((list == null) || (entry == null)) return;

        // Membership uses the list's contains, which matches by equals, not identity.
        contains = list.contains(entry);
    }

}
