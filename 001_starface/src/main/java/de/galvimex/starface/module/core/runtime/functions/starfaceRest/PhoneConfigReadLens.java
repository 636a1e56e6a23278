/*
 * Reads one field of a PhoneConfig, such as the one GetPhoneConfigRequest returns, into an Object
 * output. execute requires both inputs and then uses PropertyUtils to call the getter named after
 * the chosen enum constant.
 */
package de.galvimex.starface.module.core.runtime.functions.starfaceRest;

import de.starface.rest.users.model.PhoneConfig;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang3.Validate;

/**
 * Gets values from a PhoneConfig object.
 */
@Function(description = "Reads the fields of a phone configuration object.")
public class PhoneConfigReadLens implements IBaseExecutable {

    @InputVar(label = "Configuration", description = "Configuration for phone.", valueByValueAllowed = false)
    public PhoneConfig phoneConfig;

    @InputVar(label = "Property name")
    public PropertyNames phoneConfigPropertyName;

    /**
     * Holds the getter's return value, boxed for primitives, and is replaced on every successful
     * run.
     */
    @OutputVar(label = "Property value")
    public Object phoneConfigPropertyValue;

    /**
     * Constant names go to PropertyUtils unchanged, so each must equal a PhoneConfig property
     * name. For example, doNotDisturb needs an accessor for the property doNotDisturb, or
     * getProperty throws NoSuchMethodException.
     */
    public enum PropertyNames {
        primaryPhoneId, displayNumberId, callWaiting, doNotDisturb
    }

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        Validate.notNull(phoneConfig, "PhoneConfig object is null");
        Validate.notNull(phoneConfigPropertyName, "PhoneConfig property name is null");

        if (phoneConfigPropertyName == null)
            return;

        // A getter that throws surfaces as InvocationTargetException, and the output keeps its
        // previous value.
        this.phoneConfigPropertyValue = PropertyUtils.getProperty(phoneConfig,
                phoneConfigPropertyName.name());
    }

}
