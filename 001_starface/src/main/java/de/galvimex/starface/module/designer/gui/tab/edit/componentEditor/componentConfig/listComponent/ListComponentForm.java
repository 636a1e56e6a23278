/*
 * Holds the editable settings of a list descriptor: besides name, default value, description and
 * help URL it keeps the element list and its column header, taken from a TextList or NumberList
 * component. The listComponent Control edits the element list in place and writes both back to the
 * descriptor and the list resource.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.listComponent;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.core.model.gui.number.NumberList;
import de.galvimex.starface.module.core.model.gui.text.TextList;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ComponentConfigForm;
import de.galvimex.starface.module.ui.InputGUIHelper;

import java.util.ArrayList;
import java.util.List;

public class ListComponentForm<I extends InputGUIDescriptor> extends ComponentConfigForm<I>{
    /**
     * Kept as the header when the component is neither a TextList nor a NumberList.
     */
    private String valueHeader = "Value";
    /**
     * Starts empty and stays so for a component that is neither a TextList nor a NumberList.
     */
    private List<String> defaultElements = new ArrayList<>();

    public ListComponentForm(I component, Variable variable, String tileName) {
        super(component, variable, tileName);
        this.setComponentName(component.getName());
        this.setComponentDefaultValue(component.getDefaultValue());
        this.setComponentDescription(component.getDescription());
        this.setComponentHelpUrl(component.getDescriptionURL());

        if(component instanceof TextList) {
            this.setDefaultElements(((TextList) component).getElements());
            this.setValueHeader(((TextList) component).getListName());
        }
        if(component instanceof NumberList){
            this.setDefaultElements(((NumberList) component).getElements());
            this.setValueHeader(((NumberList) component).getListName());
        }
        this.setShortDescription(InputGUIHelper.getDescription(component.getClass()));
        this.setLongDescription(InputGUIHelper.getHelptext(component.getClass()));
    }

    public List<String> getDefaultElements(){
        return defaultElements;
    }

    /**
     * Stores the given list itself, not a copy, so later edits through getDefaultElements change
     * that same list object.
     */
    public void setDefaultElements(List<String> defaultElements){
        this.defaultElements = defaultElements;
    }

    public String getValueHeader(){
        return valueHeader;
    }

    public void setValueHeader(String valueHeader){
        this.valueHeader = valueHeader;
    }
}
