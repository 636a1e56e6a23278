/*
 * Update hook for the script editor; it does nothing and always reports success.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.scriptEditor;

import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.ConfigControl;

public class Control extends ConfigControl<ScriptEditorForm>
{
	@Override
	public boolean update ()
	{
		// not needed in this case
		return true;
	}
}
