/*
 * Stores one value under a key in persistent storage, replacing what the key held, scoped to the
 * module or to the current instance. execute derives the scope string with the inherited
 * createScope, then hands it, the key as a single-element list and the value to the persister's
 * setValue.
 */
package de.galvimex.starface.module.core.runtime.functions.db;

import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import java.util.Collections;

@Function(description = "Writes a value to persistent data storage. The existing value of a given key will be " +
        "replaced. The name/key is limited to 255 characters. The data/value can be up to 10MB in size.")
public class WriteValue extends ScopedDbFunction {

    @InputVar(label = "Name/key", description = "Name of the information (data) you want to store. Key for " +
            "addressing value.")
    public String key;

    /**
     * Defaults to Module; the offered choices are Module and Instance, and the raw string goes
     * through createScope before it is used.
     */
    @InputVar(label = "Access scope", description = "Sets from where information (data) can be accessed: Module - " +
            "all configurations of this module can access, Instance - only the current configuration of the Module can " +
            "access the database (will be deleted if configuration is deleted)", possibleValues = {"Module", "Instance"})
    public String scope = "Module";

    @InputVar(label = "Value", description = "Information (data) to be stored.")
    public Object value;


    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        String sanitizedScope = createScope(scope, context);
        context.getPersister().setValue(sanitizedScope, Collections.singletonList(key), value);
    }
}
