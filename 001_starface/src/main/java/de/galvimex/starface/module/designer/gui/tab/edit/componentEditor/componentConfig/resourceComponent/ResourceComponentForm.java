/*
 * Holds the editable state of a file-resource upload component: the offered variable types, the
 * selected type, and the module's file resources that match that type. The constructor takes the
 * selected type from the variable before calling refreshResources, because the filter reads
 * selectedType. Setting a new type later needs another refreshResources call to keep the list in
 * step.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.resourceComponent;

import de.galvimex.starface.module.core.model.KeyValuePair;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.gui.resource.UploadFileInput;
import de.galvimex.starface.module.core.model.resource.FileResource;
import de.galvimex.starface.module.core.model.resource.FileType;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ComponentConfigForm;
import de.galvimex.starface.module.ui.InputGUIHelper;

import java.util.ArrayList;
import java.util.List;

public class ResourceComponentForm extends ComponentConfigForm<UploadFileInput>
{

    /**
     * Name/id pairs for the resource choice, starting with a placeholder entry.
     */
    private List<KeyValuePair<String>> resources = new ArrayList<>();

    /**
     * The five file-related types the user may choose from, in display order.
     */
    private List<VariableType> types = new ArrayList<>();

    /**
     * Default until the constructor copies the variable's type.
     */
    private VariableType selectedType = VariableType.FILE_RESOURCE;

    public ResourceComponentForm(final UploadFileInput component, final de.galvimex.starface.module.core.model.Module module, final Variable variable, final String tileName)
    {
        super(component, variable, tileName);

        this.types.add(VariableType.FILE_RESOURCE);
        this.types.add(VariableType.ASTERISK_SOUND_FILE);
        this.types.add(VariableType.SNOM_SOUND_FILE);
        this.types.add(VariableType.TIPTEL_SOUND_FILE);
        this.types.add(VariableType.SHELL_SCRIPT_FILE);

        setComponentName(component.getName());
        setComponentDefaultValue(component.getDefaultValue());
        setComponentDescription(component.getDescription());
        setComponentHelpUrl(component.getDescriptionURL());

        setSelectedType(variable.getType());

        refreshResources(module.getFileResources());

        setShortDescription(InputGUIHelper.getDescription(component.getClass()));
        setLongDescription(InputGUIHelper.getHelptext(component.getClass()));
    }

    public List<VariableType> getTypes()
    {
        return types;
    }

    public void setFileTypes(final List<VariableType> types)
    {
        this.types = types;
    }

    public VariableType getSelectedType()
    {
        return selectedType;
    }

    /**
     * Takes an enum constant name, as produced by getSelectedTypeName, and maps it to a type.
     */
    public void setSelectedTypeName(String selectedType)
    {
        VariableType type= VariableType.valueOf(selectedType);
        if (type!=null)
        {
            this.selectedType = type;
        }else {
            this.selectedType = VariableType.FILE_RESOURCE;
        }

    }

    /**
     * Replaces the list rather than clearing it, so a list previously obtained from getResources
     * is left unchanged.
     */
    public void refreshResources(List<FileResource> fileResources)
    {
        this.resources = new ArrayList<>();
        // Placeholder with an empty id, always first.
        resources.add(new KeyValuePair<>("-----", ""));

        for(FileResource file: fileResources)
        {
            // Only files that support the file type derived from the current selected type are
            // offered, with their id as the option's value.
            if (file.hasSupportForEncoding(FileType.getFileType(this.selectedType)))
            {
                resources.add(new KeyValuePair<>(file.getName(), file.getId()));
            }

        }
    }

    public void setSelectedType(VariableType selectedType)
    {
        this.selectedType = selectedType;
    }

    public String getSelectedTypeName()
    {
        return selectedType.name();
    }


    public List<KeyValuePair<String>> getResources()
    {
        return this.resources;
    }

    public void setResources(final List<KeyValuePair<String>> resources)
    {
        this.resources = resources;
    }

}
