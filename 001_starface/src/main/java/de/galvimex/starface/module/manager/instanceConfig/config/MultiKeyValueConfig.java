/*
 * Edits a variable whose value is the id of a MapResource, shown as an ordered list of key/value
 * pairs. setValues copies the pairs into a LinkedHashMap and rejects the whole save if a key
 * repeats. Otherwise it puts the map into the instance's existing MapResource, or into a new one
 * that it adds and links to the variable. keyName and valueName are labels used in the
 * duplicate-key message.
 */
package de.galvimex.starface.module.manager.instanceConfig.config;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.resource.MapResource;
import de.galvimex.starface.tags.KeyValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

public class MultiKeyValueConfig extends VariableValueConfig {

    private static final long serialVersionUID = -382187277006403558L;

    /**
     * The order of this list becomes the map's iteration order; repeated keys are allowed here and
     * caught in setValues.
     */
    private List<KeyValue> elements = new ArrayList<KeyValue>();
    
    /**
     * Transient, so a clone() copy has null labels instead of "Key" and "Value".
     */
    private transient String keyName = "Key";
    private transient String valueName = "Value";
    
    public String getKeyName() {
        return keyName;
    }

    protected void setKeyName(final String keyName) {
        this.keyName = keyName;
    }

    public String getValueName() {
        return valueName;
    }

    protected void setValueName(final String valueName) {
        this.valueName = valueName;
    }

    public MultiKeyValueConfig(final Variable variable) {
        super(variable);
    }

    public List<KeyValue> getElements() {
        return elements;
    }
    
    public void setElements(List<KeyValue> elements) {
        this.elements = elements;
    }
    
    @Override
    public List<ConfigurationProblem> setValues(final ModuleInstance instance, final ModuleRegistry registry) {

        // default new
        boolean neu = false;

        // The variable's current value is treated as a resource id; finding no resource means the
        // variable has no map yet.
        MapResource resource = instance.getMapResource(this.getVariable().getValue());
        if (resource == null) {
            neu = true;
            resource = new MapResource();
        }

        // order of keywords is important
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (final KeyValue pair : this.getElements()) {
            // put returns the earlier value, so a non-null result signals a repeated key.
            final String old = map.put(pair.getKey(), pair.getValue());
            // key was already there?
            if (old != null) {
                final List<ConfigurationProblem> list = new LinkedList<ConfigurationProblem>();
                boolean messageSet = false;
                // Marks every element carrying the repeated key. Example: keys a, b, a give four
                // problems: elements[0].key with the saveMap message naming the key, then
                // elements[0].value, elements[2].key and elements[2].value, each with "blank".
                for (int i = 0; i < this.getElements().size(); i++) {
                    final KeyValue kv = this.getElements().get(i);
                    if (kv.getKey().equals(pair.getKey())) {
                        final ConfigurationProblem problem = new ConfigurationProblem();
                        if (!messageSet) {
                            problem.setErrorMessage("module.manager.instanceConfig.error.saveMap");
                            problem.setMoreMessage(this.getKeyName(), pair.getKey());
                            messageSet = true;
                        } else {
                            problem.setErrorMessage("blank");
                        }
                        problem.setPropertyName(this.getBeanName() + ".elements[" + i + "].key");
                        list.add(problem);

                        final ConfigurationProblem problem2 = new ConfigurationProblem();
                        problem2.setErrorMessage("blank");
                        problem2.setPropertyName(this.getBeanName() + ".elements[" + i + "].value");
                        list.add(problem2);
                    }
                }
                // Returns before setMap, so neither the resource nor the variable changes.
                return list;
            }
        }

        // An existing resource has its map replaced in place, and the variable already holds its
        // id.
        resource.setMap(map);
        if (neu) {
            // The variable is linked only if the resource collection accepts the new resource.
            if (instance.getResources().add(resource)) {
                this.getVariable().setValue(resource.getId());
            }
        }

        return Collections.emptyList();
    }
    
    @Override
    public MultiKeyValueConfig clone() {
        return SerializationUtils.clone(this);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Uses List.hashCode, so order counts: the same pairs in another order give an unequal
        // config.
        result = prime * result + ((elements == null) ? 0 : elements.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        MultiKeyValueConfig other = (MultiKeyValueConfig) obj;
        if (elements == null) {
            if (other.elements != null) return false;
        } else if (!elements.equals(other.elements)) return false;
        return true;
    }

}
