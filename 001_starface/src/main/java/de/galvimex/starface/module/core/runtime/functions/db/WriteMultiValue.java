/*
 * Stores one value under a key in persistent storage, scoped either to the whole module or to the
 * current instance. execute turns the scope input into a scope string through the inherited
 * createScope. It passes that string, the key wrapped in a one-element list and the value to the
 * persister's addValue. It differs from WriteValue only in calling addValue rather than setValue.
 */
package de.galvimex.starface.module.core.runtime.functions.db;

import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import java.util.Collections;

@Function(description = "Writes a value to persistent data storage. Adds a new value for identical name/key. The " +
        "name/key is limited to 255 characters. The data/value can be up to 10MB in size.")
public class WriteMultiValue extends ScopedDbFunction {

    @InputVar(label = "Name/key", description = "Name of the information (data) you want to store. Key for " +
            "addressing value.")
    public String key;

    @InputVar(label = "Access scope", description = "Sets from where information (data) can be accessed: Module - " +
            "all configurations of this module can access; Instance - only the current configuration of the Module can" +
            " access the database (will be deleted if configuration is deleted).", possibleValues = {"Module", "Instance"})
    public String scope = "Module";

    @InputVar(label = "Value", description = "Information (data) to be saved.")
    public Object value;


    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        String sanitizedScope = createScope(scope, context);
        // Neither the key nor the value is checked here before the call.
        context.getPersister().addValue(sanitizedScope, Collections.singletonList(key), value);
    }
}
