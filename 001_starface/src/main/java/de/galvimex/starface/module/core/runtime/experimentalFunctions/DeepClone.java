/*
 * Makes a deep copy of original by serializing and deserializing it with SerializationUtils, so
 * the object and everything it references must be Serializable. On success clone holds the copy
 * and success is true. On failure the error is logged and both outputs keep their earlier values,
 * which are null and false by default.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

@Function(
        name = "DeepClone",
        description = "Clones an Object. If the object is a collection, all of its elements will be clones.",
        visibility = Visibility.Private)
public class DeepClone implements IBaseExecutable {

    @InputVar(
            label = "Object to clone",
            type = VariableType.OBJECT)
    public Object original;

    @OutputVar(
            label = "Success",
            description = "Return true if the cloning process completed successfully.")
    public boolean success;

    @OutputVar(
            label = "Object clone",
            description = "An identicle copy of the original object.")
    public Object clone;

    @SuppressWarnings("unchecked")
    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        try {
            // An object that does not implement Serializable fails at this cast with a
            // ClassCastException, and the catch below handles it like any serialization error.
            clone = SerializationUtils.clone((Serializable) original);
            success = true;
        } catch (Exception e) {
            context.getLog().error("An exception was thrown while trying to clone an object: " + original.toString());
        }
    }
}
