/*
 * Applies edits to a register-for-call-events statement. A changed target re-initialises it,
 * otherwise changed input values are pushed. It then validates if anything changed and rebuilds
 * the form.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.registerCallEventsEditor;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.ConfigControl;
import de.galvimex.starface.module.designer.development.function.init.VariableWrapper;

import java.util.Objects;

public class Control extends ConfigControl<RegisterCallEventsEditorForm>
{
	@Override
	public boolean update ()
	{
		boolean validate = false;

		final Function newTarget = componentConfigForm.getSelectedFunction();
		// If the current target was filtered out of the possible targets, the selection resolves
		// to null and is treated as a change.
		if (!Objects.equals(newTarget, componentConfigForm.getCurrentTarget()))
		{
			componentConfigForm.registerForCallEventsCallStatement().initForTarget(newTarget);
			validate = true;
		}

		if (!validate)
		{
			// Every changed wrapper is written, not only the first, and there is no early exit.
			for (VariableWrapper varWrapper : componentConfigForm.getInputVariables())
			{
				if (varWrapper.haveValuesChanged())
				{
					varWrapper.updateVarValues();
					validate = true;
				}
			}
		}

		if (validate)
		{
			componentConfigForm.registerForCallEventsCallStatement().validate();
		}

		componentConfigForm.refresh();

		return true;
	}
}
