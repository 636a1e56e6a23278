/*
 * Fills the JSON property from the component tree form and returns the success result.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentTree;

public class AjaxControl extends Control {

    @Override
    public String execute() {
        setJSONproperty(prepareJSON(super.getComponentList()));
        return "success";
    }

}
