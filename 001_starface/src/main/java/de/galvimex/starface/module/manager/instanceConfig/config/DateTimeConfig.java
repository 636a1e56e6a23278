/*
 * Turns the date and time picked in a DateTimeBean into a variable value: setValues reads the
 * bean's date and stores its epoch milliseconds as a decimal string, and equals and hashCode
 * extend those of VariableValueConfig with the bean.
 */
package de.galvimex.starface.module.manager.instanceConfig.config;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.ui.DateTimeBean;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Edits a date and time; the variable holds it as epoch milliseconds.
 */
public class DateTimeConfig extends VariableValueConfig {

    private static final long serialVersionUID = 1L;

    /**
     * Final and created with the config, so each config has its own bean, and so does each copy
     * made by clone().
     */
    private final DateTimeBean bean = new DateTimeBean();

    public DateTimeConfig(final Variable variable) {
        super(variable);
    }

    public DateTimeBean getBean() {
        return bean;
    }

    @Override
    public List<ConfigurationProblem> setValues(final ModuleInstance instance, final ModuleRegistry registry) {
        // Example: a date one second after the epoch is stored as "1000"; the instance and
        // registry are not used.
        getVariable().setValue(Long.toString(bean.getDate().getTime()));
        return Collections.emptyList();
    }

    @Override
    public DateTimeConfig clone() {
        return SerializationUtils.clone(this);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + bean.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The cast runs only after super.equals accepted obj, because && stops at the first false
        // operand.
        return super.equals(obj) && Objects.equals(bean, ((DateTimeConfig) obj).bean);
    }
}
