package de.galvimex.starface.module.manager.instanceConfig.config;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.resource.TimerSettingsResource;
import de.galvimex.starface.module.ui.TimerSettingsBean;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Edits the start, period and multiplier of a timer, stored in a TimerSettingsResource that the
 * variable's value refers to.
 */
public class TimerSettingsConfig extends VariableValueConfig {

    private static final long serialVersionUID = 1L;

    private final TimerSettingsBean bean = new TimerSettingsBean();

    public TimerSettingsConfig(final Variable variable) {
        super(variable);
    }

    public TimerSettingsBean getBean() {
        return bean;
    }

    /**
     * Writes the settings into the instance's timer resource; when the variable names none, a new
     * one is added to the instance and the variable refers to it.
     */
    @Override
    public List<ConfigurationProblem> setValues(final ModuleInstance instance, final ModuleRegistry registry) {
        TimerSettingsResource resource = instance.getTimerSettings(getVariable().getValue());
        boolean neu = resource == null;
        if (neu) {
            resource = new TimerSettingsResource();
        }
        resource.setStartTime(bean.getDate().getTime());
        resource.setPeriod(bean.getType());
        resource.setMultiplikator(bean.getMultiplier());
        if (neu && instance.getResources().add(resource)) {
            getVariable().setValue(resource.getId());
        }
        return Collections.emptyList();
    }

    @Override
    public TimerSettingsConfig clone() {
        return SerializationUtils.clone(this);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + bean.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Objects.equals(bean, ((TimerSettingsConfig) obj).bean);
    }
}
