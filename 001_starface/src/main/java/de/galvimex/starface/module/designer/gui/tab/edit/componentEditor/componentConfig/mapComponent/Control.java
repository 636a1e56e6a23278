/*
 * Saves a key/value map component from its editor form: update copies the form's entries into a
 * map resource and into the component descriptor, and addEntry/removeEntry change the form's entry
 * list before re-running execute. The resource is looked up by the configured variable's value.
 * When none is found, a new one is created, and the variable is pointed at its id only once the
 * module accepts it. entryIndex is set from the request before removeEntry runs.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.mapComponent;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.resource.KeyValueMap;
import de.galvimex.starface.module.core.model.resource.MapResource;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ConfigControl;
import de.galvimex.starface.tags.KeyValue;

import java.util.LinkedHashMap;
import java.util.Map;

public class Control extends ConfigControl<MapComponentForm>
{

    /**
     * Position of the entry to delete; removeEntry clamps it into the list's range before use.
     */
    private int entryIndex;

    @Override
    public boolean update()
    {
        Variable variable = componentConfigForm.getConfiguredVariable();

        updateGlobalVariableName(variable, componentConfigForm.getComponentName());

        boolean neu = false;
        MapResource resource = this.module.getMapResource(variable.getValue());
        if (resource == null)
        {
            neu = true;
            resource = new MapResource();
        }

        Map<String, String> map = new LinkedHashMap<>();

        // A later pair with a repeated key replaces the earlier one but keeps its first position.
        // For example, entries (a,1),(a,2) give the map {a=2} and the error "The value 1 will be
        // overwritten by 2 for the key a".
        for (KeyValue pair : this.componentConfigForm.getEntries())
        {
            String old = map.put(pair.getKey(), pair.getValue());
            if (old != null)
            {
                addActionError("The value " + old + " will be overwritten by " + pair.getValue() + " for the key " + pair.getKey());
            }
        }
        resource.setMap(map);

        // The add runs only for a new resource; for an existing resource the variable keeps its
        // current value.
        if (neu && module.getResources().add(resource))
        {
            variable.setValue(resource.getId());
        }

        KeyValueMap desc = this.componentConfigForm.getConfiguredComponent();
        desc.setName(this.componentConfigForm.getComponentName());
        desc.setDescription(this.componentConfigForm.getComponentDescription());
        desc.setDescriptionURL(this.componentConfigForm.getComponentHelpUrl());
        desc.setDefaultValue(this.componentConfigForm.getComponentDefaultValue());

        desc.setKeyName(this.componentConfigForm.getKeyHeader());
        desc.setValueName(this.componentConfigForm.getValueHeader());
        desc.setEntries(map);

        return true;
    }

    public String addEntry()
    {
        if (componentConfigForm == null)
        {
            log.error("Submit without a component form!");
            return "error";
        }
        this.componentConfigForm.getEntries().add(new KeyValue("", ""));
        return execute();
    }

    public String removeEntry()
    {
        if (componentConfigForm == null)
        {
            log.error("Submit without a component form!");
            return "error";
        }
        // Clamping: index 5 with three entries becomes 2 and a negative index becomes 0. An empty
        // list yields 0, and then the removal is skipped.
        this.entryIndex = Math.min(this.entryIndex, this.componentConfigForm.getEntries().size() - 1);
        this.entryIndex = Math.max(this.entryIndex, 0);
        if (!this.componentConfigForm.getEntries().isEmpty())
        {
            this.componentConfigForm.getEntries().remove(this.entryIndex);
        }
        return execute();
    }

    public int getEntryIndex()
    {
        return this.entryIndex;
    }

    public void setEntryIndex(final int entryIndex)
    {
        this.entryIndex = entryIndex;
    }
}
