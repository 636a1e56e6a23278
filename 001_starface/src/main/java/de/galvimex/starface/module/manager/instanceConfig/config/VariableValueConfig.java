/*
 * Abstract base for configs that edit one module variable. It keeps the variable for use in
 * subclass setValues, and keeps the variable's id separately so identity survives serialization,
 * which drops the transient variable. hashCode and equals use only that id and the exact class.
 * Form rendering reads the label, default value, description, help link, bean name and Tiles
 * template; the protected setters limit filling these to subclasses and the package.
 */
package de.galvimex.starface.module.manager.instanceConfig.config;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.Variable;

import java.util.List;

/**
 * VariableValueConfig implementation. 
 * Subclasses may have added particular {@link Configurable} features to conveniently configure an instance.
 *  
 */
public abstract class VariableValueConfig implements Configurable {

    private static final long serialVersionUID = 5929614600121649948L;

    // we let the template know where to copy values to if needed
    private final transient Variable variable;
    /**
     * Copied from the variable at construction. Unlike variable it is serialized, so a clone keeps
     * it while getVariable() on the clone returns null.
     */
    private final String variableId;
    
    // used to set rendering bean property
    private transient String beanName;

    // used to render the full content
    private transient String tilesTemplate = "moduleManager.config.empty";
    
    //used for rendering the config form
    private String label = "";
    /**
     * Label, default value and help link start as empty strings; description starts as null.
     */
    private String defaultValue = "";
    private String description;
    private String helpUrl = "";

    /**
     * Instantiates a config that supports the variables final representation.
     * @param variable the variable to configure
     */
    VariableValueConfig(final Variable variable) {
        this.variable = variable;
        // Reads the id at once, so a null variable fails here with a NullPointerException.
        this.variableId = variable.getId();
    }

    @Override
    public abstract List<ConfigurationProblem> setValues(ModuleInstance instance, ModuleRegistry registry);

    public final Variable getVariable() {
        return variable;
    }

    @Override
    public String getBeanName() {
        return beanName;
    }

    @Override
    public String getTilesTemplate() {
        return tilesTemplate;
    }

    @Override
    public void setBeanName(final String name) {
        this.beanName = name;
    }

    @Override
    public void setTilesTemplate(final String tilesTemplate) {
        this.tilesTemplate = tilesTemplate;
    }

    @Override
    public abstract VariableValueConfig clone();

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash depends only on variableId; subclasses start from this value and add their own
        // fields.
        result = prime * result + ((variableId == null) ? 0 : variableId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class match: configs of different subclasses for the same variable are not equal.
        if (getClass() != obj.getClass()) return false;
        VariableValueConfig other = (VariableValueConfig) obj;
        if (variableId == null) {
            if (other.variableId != null) return false;
        } else if (!variableId.equals(other.variableId)) return false;
        return true;
    }

    public String getLabel() {
        return label;
    }

    protected void setLabel(String label) {
        this.label = label;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    protected void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getDescription() {
        return description;
    }

    protected void setDescription(String description) {
        this.description = description;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    protected void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    
}
