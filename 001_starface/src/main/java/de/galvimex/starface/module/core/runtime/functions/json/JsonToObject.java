/*
 * Parses the JSON text in the input field with a new Jackson ObjectMapper when the runtime calls
 * execute, and stores the resulting Java object in the output field.
 */
package de.galvimex.starface.module.core.runtime.functions.json;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Converts a JSON string to an appropriate object. Lists and Maps are supported.")
public class JsonToObject implements IBaseExecutable {

    @InputVar(label = "Input")
    public String jsonString;
    @OutputVar(label = "Parsed object")
    public Object parsedObject;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Null, empty or whitespace-only text skips parsing, so parsedObject keeps its previous
        // value, which is null on a new instance.
        if (StringUtils.isBlank(jsonString)) {
            return;
        }
        // Reading into Object.class lets Jackson choose the shape: JSON objects become maps,
        // arrays become lists, and scalars become strings, numbers or booleans. Malformed text
        // throws out of execute.
        parsedObject = new ObjectMapper().readValue(jsonString, Object.class);
    }
}
