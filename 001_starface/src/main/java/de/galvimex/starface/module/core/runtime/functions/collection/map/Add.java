/*
 * Stores a key/value pair in a map in place and returns, through the Overwritten value output,
 * whatever the key held before.
 */
package de.galvimex.starface.module.core.runtime.functions.collection.map;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.Map;

@Function(description = "Adds a new element (key/value pair) to a map and returns a value if it was overwritten with the same key.")
public class Add implements IBaseExecutable {

    @InputVar(label = "Map", description = "Map to add the element to.", valueByValueAllowed = false)
    public Map<Object, Object> map;

    @InputVar(label = "Key", description = "Key of the new element.")
    public Object key;

    @InputVar(label = "Value", description = "Value of the new element.")
    public Object value;

    @OutputVar(label = "Overwritten value", description = "Contains the previous value if an element was overwritten with the same key.")
    public Object previousValue;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Cleared first so an earlier result never survives a call with a null map or key.
        previousValue = null;
        if ((map == null) || (key == null)) return;
        // put returns the replaced value or null: map {a=1} with key a and value 2 becomes {a=2}
        // and yields 1, while a new key, or one mapped to null, yields null.
        previousValue = map.put(key, value);
    }
}
