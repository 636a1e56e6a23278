/*
 * Keeps the list being edited in elements and, on setValues, copies it into a ListResource of the
 * instance, creating and adding that resource when none is found and then storing its id in the
 * variable. equals and hashCode extend the parent's with elements only; listName and
 * validationRegexp are not compared.
 */
package de.galvimex.starface.module.manager.instanceConfig.config;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.ModuleInstance;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.resource.ListResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Edits a list of values, stored in a ListResource that the variable's value refers to.
 */
public class MultiValueConfig extends VariableValueConfig {

    private static final long serialVersionUID = 1L;

    /**
     * The live list that getElements hands out; setElements replaces it with a copy, so later
     * changes to the caller's list do not reach it.
     */
    private List<String> elements = new ArrayList<>();
    private String listName;
    private String validationRegexp;

    public MultiValueConfig(final Variable variable) {
        super(variable);
    }

    public List<String> getElements() {
        return elements;
    }

    public void setElements(List<String> elements) {
        this.elements = new ArrayList<>(elements);
    }

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public String getValidationRegexp() {
        return validationRegexp;
    }

    public void setValidationRegexp(String validationRegexp) {
        this.validationRegexp = validationRegexp;
    }

    /**
     * Writes the elements into the instance's list resource; when the variable names none, a new
     * one is added to the instance and the variable refers to it.
     */
    @Override
    public List<ConfigurationProblem> setValues(final ModuleInstance instance, final ModuleRegistry registry) {
        // The variable's current value is the key of the lookup; when it finds no resource, a new
        // one is made.
        ListResource resource = instance.getListResource(getVariable().getValue());
        boolean neu = resource == null;
        if (neu) {
            resource = new ListResource();
        }
        // A copy is stored, so editing elements afterwards does not change the saved resource.
        // Example: elements ["a", "b"] become the resource's values ["a", "b"].
        resource.setValues(new ArrayList<>(elements));
        // The id is written only for a new resource and only if add reports a change; for an
        // existing resource the variable keeps its value.
        if (neu && instance.getResources().add(resource)) {
            getVariable().setValue(resource.getId());
        }
        return Collections.emptyList();
    }

    @Override
    public MultiValueConfig clone() {
        return SerializationUtils.clone(this);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(elements);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Objects.equals(elements, ((MultiValueConfig) obj).elements);
    }
}
