package de.galvimex.starface.module.manager.instanceConfig.config;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ModuleInstance;

import java.util.List;

/**
 * A instance configuration is used to configure a module instance. There are several implementations of
 * this abstract class.
 *
 */
public abstract class InstanceConfig implements Configurable {

    private static final long serialVersionUID = 875926464237325900L;

    /**
     * These fields are transient, so serialization-based clones of subclasses get null here.
     * Initializers are not rerun, so tilesTemplate is null in a clone too.
     */
    private final transient Module module;

    private transient String beanName;

    /**
     * Used until setTilesTemplate is called.
     */
    private transient String tilesTemplate = "moduleManager.config.empty";

    InstanceConfig(final Module module) {
        this.module = module;
    }

    @Override
    public abstract List<ConfigurationProblem> setValues(ModuleInstance instance, ModuleRegistry registry);

    public final Module getModule() {
        return module;
    }

    /**
     * @return the tilesTemplate
     */
    @Override
    public String getTilesTemplate() {
        return tilesTemplate;
    }

    /**
     * @param tilesTemplate the tilesTemplate to set
     */
    @Override
    public void setTilesTemplate(final String tilesTemplate) {
        this.tilesTemplate = tilesTemplate;
    }

    @Override
    public String getBeanName() {
        return beanName;
    }

    @Override
    public void setBeanName(final String name) {
        this.beanName = name;
    }

    /**
     * Declared abstract so every concrete config must define its own copy and equality.
     */
    @Override
    public abstract InstanceConfig clone();
    
    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object obj);

    /**
     * set instance name.
     * @param name the instance name
     */
    public abstract void setName(String name);

    
}
