/*
 * Maps a choice index to a value: setValues looks up the chosen string in choices, stores it as
 * the single value and then lets SingleValueConfig write it to the variable. Equality adds
 * selectedIndex to the parent's comparison; choices take no part in it.
 */
package de.galvimex.starface.module.manager.instanceConfig.config;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.Variable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Configures a variable by choosing one of the given values by its index.
 */
public class SelectByIndexConfig extends SingleValueConfig {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0, the first choice.
     */
    private int selectedIndex;
    private List<String> choices = new ArrayList<>();

    public SelectByIndexConfig(final Variable variable) {
        super(variable);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public List<String> getChoices() {
        return choices;
    }

    public void setChoices(List<String> choices) {
        this.choices = new ArrayList<>(choices);
    }

    /**
     * The variable gets the chosen value.
     */
    @Override
    public List<ConfigurationProblem> setValues(final ModuleInstance instance, final ModuleRegistry registry) {
        // selectedIndex must lie in 0 to choices.size() - 1, or get throws
        // IndexOutOfBoundsException before the variable changes. Example: choices ["low", "high"]
        // with index 1 give "high".
        setValue(choices.get(selectedIndex));
        return super.setValues(instance, registry);
    }

    @Override
    public SelectByIndexConfig clone() {
        return SerializationUtils.clone(this);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + selectedIndex;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && selectedIndex == ((SelectByIndexConfig) obj).selectedIndex;
    }
}
