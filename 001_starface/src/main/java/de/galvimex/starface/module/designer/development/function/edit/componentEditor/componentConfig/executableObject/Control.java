package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.executableObject;

import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.ConfigControl;
import de.galvimex.starface.module.designer.development.function.init.VariableWrapper;

/**
 * Implements the user actions to the {@link ExecutableObjectForm}
 */
public class Control extends ConfigControl<ExecutableObjectForm> {

    /**
     * Writes back only the variables whose values changed. The component validates itself only
     * when at least one did. Returning true means module validation runs after every submit.
     */
    @Override
    public boolean update() {
        boolean validate = false;

        // Now take all in- and out-variables and update them
        for (VariableWrapper varWrapper : componentConfigForm.getInputVariables()) {
            if (varWrapper.haveValuesChanged()) {
                varWrapper.updateVarValues();
                validate = true;
            }
        }

        for (VariableWrapper varWrapper : componentConfigForm.getOutputVariables()) {
            if (varWrapper.haveValuesChanged()) {
                varWrapper.updateVarValues();
                validate = true;
            }
        }

        // Now let the component validate itself against the changes
        if (validate) {
            componentConfigForm.getExecutableObject().validate();
        }

        return true;
    }

}
