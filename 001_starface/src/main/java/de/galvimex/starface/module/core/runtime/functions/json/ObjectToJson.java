/*
 * Serializes the input object to a JSON string with a new Jackson ObjectMapper whenever the
 * runtime calls execute.
 */
package de.galvimex.starface.module.core.runtime.functions.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

@Function(description = "Converts objects to a JSON string. Lists, Arrays, Maps and POJOs are supported.")
public class ObjectToJson implements IBaseExecutable {

    @InputVar(label = "Object")
    public Object objectToConvert;
    @OutputVar(label = "JSON string")
    public String jsonString;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Without this check a null would be written as the text "null". Here jsonString keeps its
        // previous value instead.
        if (objectToConvert == null) {
            return;
        }
        // Serialization failures, such as a type Jackson cannot handle, propagate out of execute.
        jsonString = new ObjectMapper().writeValueAsString(objectToConvert);
    }
}
