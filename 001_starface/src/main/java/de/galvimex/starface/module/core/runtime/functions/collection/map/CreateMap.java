/*
 * Creates an empty HashMap when the function object is built; execute adds nothing, so the output
 * is that fresh, modifiable map.
 */
package de.galvimex.starface.module.core.runtime.functions.collection.map;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.HashMap;
import java.util.Map;

@Function(description = "Creates a new 'Map' object")
public class CreateMap implements IBaseExecutable {

    @OutputVar
    public Map<Object, Object> map = new HashMap<>();

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // nothing at the moment
    }

}
