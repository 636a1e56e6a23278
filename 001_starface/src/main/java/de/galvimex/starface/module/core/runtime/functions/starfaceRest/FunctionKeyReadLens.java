/*
 * Reads a single named property from a function key by reflection and returns it as a generic
 * value. execute passes the chosen enum constant's name to Commons BeanUtils, which calls the bean
 * getter of the same name. For this lookup to work, the constants must be spelled exactly like the
 * FunctionKey properties. Only the function key type is converted to its string form before it is
 * returned.
 */
package de.galvimex.starface.module.core.runtime.functions.starfaceRest;

import de.starface.rest.functionkeys.model.FunctionKey;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.Validate;

/**
 * Function to read fields of a function key
 */
@Function(name = "FunctionKey.ReadLens", description = "Reading the properties of a function key.")
public class FunctionKeyReadLens implements IBaseExecutable {

    @InputVar(label = "Function key", valueByValueAllowed = false)
    public FunctionKey functionKey;

    /**
     * Each constant's name() is passed as it is to PropertyUtils.getProperty, so renaming a
     * constant breaks the lookup for that property.
     */
    public static enum FunctionKeyFields {
        id,
        functionKeyType,
        name,
        accountId,
        position,
        blfAccountId,
        directCallTargetnumber,
        redirectNumberIds,
        forwardType,
        groupIds,
        poNumber,
        displayNumberId,
        activateModuleIds,
        addressBookRequest,
        addressBookFolderName,
        dtmf
    }

    @InputVar(label = "Property name", valueByReferenceAllowed = false)
    public FunctionKeyFields propertyName = FunctionKeyFields.id;

    @OutputVar(label = "Property value")
    public Object propertyValue;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // Check user input
        if (propertyName == null)
            return;

        // When no property was chosen, execute has already returned above and left propertyValue
        // as it was; a missing key, however, fails here.
        Validate.notNull(functionKey, "FunctionKey object is null");

        // PropertyUtils throws when FunctionKey has no readable property with this name.
        propertyValue = PropertyUtils.getProperty(functionKey, propertyName.name());
        // Only functionKeyType is converted with toString, so callers get text instead of the type
        // object; a null value is passed through unchanged.
        if (propertyValue != null && propertyName == FunctionKeyFields.functionKeyType) {
            propertyValue = propertyValue.toString();
        }
    }
}
