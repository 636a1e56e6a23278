/*
 * Holds the editable state of a key/value map component. The constructor copies the name, default
 * value, description, help URL, both column headers and the entries from the descriptor, and the
 * map control reads them back when saving. Entries are kept as an ordered list of KeyValue pairs
 * so the page can add, remove and edit rows, including rows with empty or repeated keys.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.mapComponent;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.resource.KeyValueMap;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ComponentConfigForm;
import de.galvimex.starface.module.ui.InputGUIHelper;
import de.galvimex.starface.tags.KeyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapComponentForm extends ComponentConfigForm<KeyValueMap>
{

    /**
     * Initial headers, replaced in the constructor by the descriptor's key and value names.
     */
    private String keyHeader = "Key";
    private String valueHeader = "Value";
    private List<KeyValue> entries = new ArrayList<>();

    public MapComponentForm(KeyValueMap component, Variable variable, String tileName)
    {
        super(component, variable, tileName);

        setComponentName(component.getName());
        setComponentDefaultValue(component.getDefaultValue());
        setComponentDescription(component.getDescription());
        setComponentHelpUrl(component.getDescriptionURL());

        setKeyHeader(component.getKeyName());
        setValueHeader(component.getValueName());

        // Pairs follow the iteration order of the descriptor's entry map.
        List<KeyValue> map = new ArrayList<>();

        for (Map.Entry<String, String> pair : component.getEntries().entrySet())
        {
            map.add(new KeyValue(pair.getKey(), pair.getValue()));
        }
        setEntries(map);

        setShortDescription(InputGUIHelper.getDescription(component.getClass()));
        setLongDescription(InputGUIHelper.getHelptext(component.getClass()));
    }

    public List<KeyValue> getEntries()
    {
        return this.entries;
    }

    public void setEntries(final List<KeyValue> entries)
    {
        this.entries = entries;
    }

    public String getKeyHeader()
    {
        return this.keyHeader;
    }

    public void setKeyHeader(final String keyHeader)
    {
        this.keyHeader = keyHeader;
    }

    public String getValueHeader()
    {
        return this.valueHeader;
    }

    public void setValueHeader(final String valueHeader)
    {
        this.valueHeader = valueHeader;
    }

}
