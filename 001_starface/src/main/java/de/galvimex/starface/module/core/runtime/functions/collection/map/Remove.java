/*
 * Deletes the entry for a key from a map in place and exposes the value it held as the Value
 * output.
 */
package de.galvimex.starface.module.core.runtime.functions.collection.map;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.Map;

@Function(description = "Removes the element with a specific key from a map and returns the value of the removed element.")
public class Remove implements IBaseExecutable {

    @InputVar(label = "Map", description = "Map to remove the element from.", valueByValueAllowed = false)
    public Map<Object, Object> map;

    @InputVar(label = "Key", description = "Key of the element to be removed.")
    public Object key;

    @OutputVar(label = "Value", description = "Value of the removed element.")
    public Object value;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // A null map or key skips removal and leaves value as it was, which is null on a new
        // instance.
        if ((map == null) || (key == null)) return;
        // remove returns the old value: {a=1} with key a becomes {} and yields 1; an absent key
        // yields null and changes nothing.
        value = map.remove(key);
    }

}
