/*
 * Configuration control for the variable definition form; its update step does nothing and always
 * returns true.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.variableDefinitionEditor;

import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.ConfigControl;

public class Control extends ConfigControl<VariableDefinitionForm> {

    @Override
	public boolean update() {
        return true;
    }
}
