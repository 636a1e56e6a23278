/*
 * Applies the form's edits to its forked call statement. A changed target re-initialises the
 * statement. Otherwise changed input values are pushed, and for a delayed fork the delay value as
 * well. The statement is then validated and the form rebuilt from it.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.forkThreadEditor;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.statement.DelayedForkedFunctionCallStatement;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.ConfigControl;
import de.galvimex.starface.module.designer.development.function.init.VariableWrapper;

import java.util.Objects;

public class Control extends ConfigControl<ForkThreadEditorForm>
{

	@Override
	public boolean update ()
	{
		boolean validate = false;

		final Function newTarget = componentConfigForm.getSelectedFunction();
		// Objects.equals accepts null on either side. Picking B while A is current calls
		// initForTarget(B). An id that matches no possible target gives null, which also counts as
		// a change whenever a target is set.
		if (!Objects.equals(newTarget, componentConfigForm.getCurrentTarget()))
		{
			componentConfigForm.getForkStatement().initForTarget(newTarget);
			validate = true;
		}

		// The input wrappers describe the old target's inputs, so they are skipped once the target
		// has changed.
		if (!validate)
		{
			for (VariableWrapper varWrapper : componentConfigForm.getInputVariables())
			{
				if (varWrapper.haveValuesChanged())
				{
					varWrapper.updateVarValues();
					validate = true;
				}
			}
		}

		if (componentConfigForm.getForkStatement () instanceof DelayedForkedFunctionCallStatement)
		{
			for (VariableWrapper varWrapper : componentConfigForm.getLocalVariables())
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
			componentConfigForm.getForkStatement().validate();
		}

		// Runs even when nothing changed, so the lists always reflect the statement; update always
		// reports success.
		componentConfigForm.refresh();

		return true;
	}
}
