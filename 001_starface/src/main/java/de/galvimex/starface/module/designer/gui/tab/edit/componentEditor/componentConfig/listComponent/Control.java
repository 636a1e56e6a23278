/*
 * Edits list-valued descriptors (TextList, NumberList) and their backing list resource. update
 * renames the global variable, finds or creates the ListResource named by the variable's value,
 * fills it with the form's elements and copies the settings onto the descriptor. addElement and
 * removeElement change the form's element list and then run the inherited execute; removeElement
 * uses elementIndex, which the request sets through its setter before the call.
 */
package de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.listComponent;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.gui.InputGUIDescriptor;
import de.galvimex.starface.module.core.model.gui.number.NumberList;
import de.galvimex.starface.module.core.model.gui.text.TextList;
import de.galvimex.starface.module.core.model.resource.ListResource;
import de.galvimex.starface.module.designer.gui.tab.edit.componentEditor.componentConfig.ConfigControl;

public class Control extends ConfigControl<ListComponentForm<InputGUIDescriptor>> {
    /**
     * Position of the element to remove; out-of-range values are clamped in removeElement.
     */
    private int elementIndex;

    @Override
    public boolean update() {
        Variable variable = componentConfigForm.getConfiguredVariable();
        this.updateGlobalVariableName(variable, componentConfigForm.getComponentName());

        // the variable's value holds the id of its list resource; create one if none exists yet
        boolean neu = false;
        ListResource resource = module.getListResource(variable.getValue());
        if (resource == null) {
            neu = true;
            resource= new ListResource();
        }
        resource.setValues(componentConfigForm.getDefaultElements());

        // Only a freshly made resource is registered; the variable gets the new id only when the
        // add reports that the resource set changed, so an existing resource keeps its id.
        if(neu && module.getResources().add(resource)){
            variable.setValue(resource.getId());
        }

        // The two type checks are independent; a descriptor of neither type gets none of the
        // form's settings.
        if(componentConfigForm.getConfiguredComponent() instanceof TextList){
            TextList desc = (TextList) componentConfigForm.getConfiguredComponent();
            desc.setName(componentConfigForm.getComponentName());
            desc.setDescription(componentConfigForm.getComponentDescription());
            desc.setDescriptionURL(componentConfigForm.getComponentHelpUrl());
            desc.setDefaultValue(componentConfigForm.getComponentDefaultValue());
            desc.setListName(componentConfigForm.getValueHeader());
            desc.setElements(componentConfigForm.getDefaultElements());
        }
        if(componentConfigForm.getConfiguredComponent()  instanceof NumberList){
            NumberList desc = (NumberList) componentConfigForm.getConfiguredComponent();
            desc.setName(componentConfigForm.getComponentName());
            desc.setDescription(componentConfigForm.getComponentDescription());
            desc.setDescriptionURL(componentConfigForm.getComponentHelpUrl());
            desc.setDefaultValue(componentConfigForm.getComponentDefaultValue());
            desc.setListName(componentConfigForm.getValueHeader());
            desc.setElements(componentConfigForm.getDefaultElements());
        }

        return true;
    }

    public String addElement() {
        // Without a bound form there is nothing to edit, so the action returns "error" instead of
        // running execute.
        if(componentConfigForm == null){
            log.error("Submit without a component form!");
            return "error";
        }

        componentConfigForm.getDefaultElements().add("");
        return execute();
    }

    public String removeElement() {
        if (componentConfigForm == null) {
            log.error("Submit without a component form!");
            return "error";
        }

        // Clamps the index into the list: with 3 elements, index 5 becomes 2 and index -1 becomes
        // 0; with none, size-1 is -1, the clamp yields 0 and the isEmpty check skips the removal.
        elementIndex = Math.min(elementIndex, componentConfigForm.getDefaultElements().size() - 1);
        elementIndex = Math.max(elementIndex, 0);

        if (!componentConfigForm.getDefaultElements().isEmpty()) {
            componentConfigForm.getDefaultElements().remove(elementIndex);
        }
        return execute();
    }

    public int getElementIndex(){
        return elementIndex;
    }

    public void setElementIndex(int elementIndex){
        this.elementIndex = elementIndex;
    }
}
