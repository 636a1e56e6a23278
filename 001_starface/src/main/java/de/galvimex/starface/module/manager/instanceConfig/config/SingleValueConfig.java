/*
 * Holds one string for a variable and, on setValues, writes it unchanged into the variable,
 * reporting no problems; SelectByIndexConfig sets value first and then calls this method. equals
 * and hashCode add value to those of VariableValueConfig.
 */
package de.galvimex.starface.module.manager.instanceConfig.config;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.Variable;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Configures the value of one variable, as it is typed or chosen.
 */
public class SingleValueConfig extends VariableValueConfig {

    private static final long serialVersionUID = 1L;

    private String value;

    public SingleValueConfig(final Variable variable) {
        super(variable);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public List<ConfigurationProblem> setValues(final ModuleInstance instance, final ModuleRegistry registry) {
        // A null value is passed on as null, and the instance and registry are not consulted.
        // Example: value "42" gives the variable the value "42".
        getVariable().setValue(value);
        return Collections.emptyList();
    }

    @Override
    public SingleValueConfig clone() {
        return SerializationUtils.clone(this);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(value);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Objects.equals(value, ((SingleValueConfig) obj).value);
    }
}
