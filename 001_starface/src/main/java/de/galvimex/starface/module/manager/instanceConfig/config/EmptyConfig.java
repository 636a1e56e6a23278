/*
 * Stands for a form element bound to a variable id but holding no value: setValues leaves the
 * instance untouched and reports no problems. Two configs are equal exactly when they are of the
 * same class and have the same variable id, whatever their label or texts.
 */
package de.galvimex.starface.module.manager.instanceConfig.config;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ModuleInstance;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.SerializationUtils;

/**
 * A form element that configures nothing, such as a headline or an info text: it only shows its
 * label and description.
 */
public class EmptyConfig implements Configurable {

    private static final long serialVersionUID = 1L;

    private final String variableId;
    /**
     * Transient, like tilesTemplate, so neither is serialized: a copy from clone() has null in
     * both, even where the field has an initializer, because deserializing a Serializable class
     * does not run its field initializers.
     */
    private transient String beanName;
    private transient String tilesTemplate = "moduleManager.config.empty";
    private String label = "";
    private String defaultValue = "";
    private String helpUrl = "";
    private String description;

    public EmptyConfig(final String variableId) {
        this.variableId = variableId;
    }

    @Override
    public List<ConfigurationProblem> setValues(final ModuleInstance instance, final ModuleRegistry registry) {
        return Collections.emptyList();
    }

    @Override
    public EmptyConfig clone() {
        return SerializationUtils.clone(this);
    }

    @Override
    public int hashCode() {
        // Uses only variableId, to match equals; a null id hashes to 0.
        return Objects.hashCode(variableId);
    }

    @Override
    public boolean equals(Object obj) {
        // Comparing getClass means an instance of a subclass is never equal to an EmptyConfig, nor
        // the other way round.
        return obj != null && obj.getClass() == getClass() && Objects.equals(variableId, ((EmptyConfig) obj).variableId);
    }

    @Override
    public String getBeanName() {
        return beanName;
    }

    @Override
    public void setBeanName(String beanName) {
        this.beanName = beanName;
    }

    @Override
    public String getTilesTemplate() {
        return tilesTemplate;
    }

    @Override
    public void setTilesTemplate(String tilesTemplate) {
        this.tilesTemplate = tilesTemplate;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
