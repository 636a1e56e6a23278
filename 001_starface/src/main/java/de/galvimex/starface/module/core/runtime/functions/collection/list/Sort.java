/*
 * Sorts a list in place by comparing the text form of each element, so elements of mixed types can
 * be ordered together.
 */
package de.galvimex.starface.module.core.runtime.functions.collection.list;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Function(name = "Sort", description = "Sorts a list of Elements according to the String representations of its Elements.")
public class Sort implements IBaseExecutable {

    @InputVar(label = "List", description = "The list which needs to be sorted.", valueByValueAllowed = false)
    public List<Object> list;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Lists with fewer than two elements are already in order, so sorting is skipped.
        if (list == null || list.size() < 2) return;
        ObjectComparator oc = new ObjectComparator();
        Collections.sort(list, oc);
    }

    public class ObjectComparator implements Comparator<Object> {
        @Override
        public int compare(Object o1, Object o2) {
            // This compares strings, not numbers: [9, 10] becomes [10, 9] because "10" sorts
            // before "9"; elements with equal strings keep their original order because
            // Collections.sort is stable.
            return o1.toString().compareTo(o2.toString());
        }
    }
}
