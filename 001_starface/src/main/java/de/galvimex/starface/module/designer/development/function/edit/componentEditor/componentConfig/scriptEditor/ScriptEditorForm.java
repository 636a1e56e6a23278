/*
 * Exposes a plain script statement to the editor view. The name and script getters and setScript
 * delegate directly to the statement, so a submitted script changes the statement at once without
 * any Control step.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.scriptEditor;

import de.galvimex.starface.module.core.model.statement.PlainScriptStatement;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.ComponentConfigForm;

public class ScriptEditorForm extends ComponentConfigForm
{
	/**
	 * Held without a null check, so every accessor depends on the constructor receiving a
	 * statement.
	 */
	private PlainScriptStatement plainScriptStatement;

	public String getName ()
	{
		return plainScriptStatement.getName();
	}

	public String getScript ()
	{
		return plainScriptStatement.getScript();
	}

	public ScriptEditorForm (PlainScriptStatement plainScriptStatement)
	{
		super(plainScriptStatement);
		this.plainScriptStatement = plainScriptStatement;
	}

	public void setScript (String script)
	{
		plainScriptStatement.setScript(script);
	}

	@Override
	public String getTilesDefName ()
	{
		return "moduleDesigner.development.function.edit.componentEditor.componentConfig.scriptEditor";
	}
}
