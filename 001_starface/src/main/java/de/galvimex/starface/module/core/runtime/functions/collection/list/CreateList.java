/*
 * Creates an empty ArrayList when the function object is built; execute adds nothing, so the
 * output is that fresh, modifiable list.
 */
package de.galvimex.starface.module.core.runtime.functions.collection.list;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.ArrayList;
import java.util.List;

@Function(description = "Creates a new 'List' object")
public class CreateList implements IBaseExecutable {

    /**
     * Each new instance holds its own list, so separate calls do not share contents.
     */
    @OutputVar
    public List<Object> list = new ArrayList<>();

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // nothing at the moment
    }

}
