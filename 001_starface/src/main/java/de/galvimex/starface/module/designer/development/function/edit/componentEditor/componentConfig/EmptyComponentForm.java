/*
 * Form shown when there is nothing to configure; it holds no component, so its name and id are
 * empty.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig;

public class EmptyComponentForm extends ComponentConfigForm {
    /**
     * Creates a form without a component
     */
    public EmptyComponentForm() {
        super(null);
    }

    @Override
    public String getTilesDefName() {
        return "moduleDesigner.development.function.edit.componentEditor.componentConfig.emptyConfig";
    }
}
