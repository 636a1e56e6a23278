/*
 * Backs the editor view for a forked function call statement. refresh rebuilds the target list,
 * the current target, the delay-variable wrapper and the input wrappers from the statement. The
 * constructor runs refresh once, and Control runs it again after each update. Control compares
 * getSelectedFunction, driven by targetId, with getCurrentTarget to decide whether the target was
 * changed.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.forkThreadEditor;

import de.galvimex.starface.module.core.model.AccessMode;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.statement.DelayedForkedFunctionCallStatement;
import de.galvimex.starface.module.core.model.statement.ForkedFunctionCallStatement;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.ComponentConfigForm;
import de.galvimex.starface.module.designer.development.function.init.VariableWrapper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.commons.text.StringEscapeUtils;

public class ForkThreadEditorForm extends ComponentConfigForm
{
	private ForkedFunctionCallStatement forkStatement;
	private List<Function> possibleTargets = new LinkedList<>();
	private List<VariableWrapper> inputVariables = new ArrayList<>();
	private List<VariableWrapper> localVariables = new ArrayList<>();
	/**
	 * Starts empty, so no target matches until refresh finds a current target or the setter
	 * supplies an id.
	 */
	private String targetId = "";
	private Function currentTarget;

	public ForkThreadEditorForm(ForkedFunctionCallStatement forkStatement)
	{
		super(forkStatement);
		Validate.notNull(forkStatement, "forkStatement=null");
		this.forkStatement = forkStatement;
		refresh();
	}

	protected void refresh()
	{
		possibleTargets = forkStatement.getPossibleTargets();
		// The current target is looked up by the statement's target id in its parent module and
		// may be null.
		currentTarget = forkStatement.getParentModule().getFunction(forkStatement.getTarget());

		if (forkStatement instanceof DelayedForkedFunctionCallStatement)
		{
			// Clearing first keeps exactly one delay entry across repeated refresh calls.
			localVariables.clear();
			Variable var = ((DelayedForkedFunctionCallStatement) forkStatement).getDelayVariable();
			localVariables.add(new VariableWrapper(var, forkStatement, AccessMode.Read));
		}

		if (currentTarget != null)
		{
			targetId = currentTarget.getId();
			// Built as a fresh list and then swapped into the field; this local shadows the field.
			List<VariableWrapper> inputVariables = new ArrayList<>();
			if (forkStatement.getInputVars() != null)
			{
				for (Variable inputVar : forkStatement.getInputVars())
				{
					VariableWrapper wrapper = new VariableWrapper(inputVar, forkStatement, AccessMode.Read);
					if (wrapper.isVarArg())
					{
						// Variable-argument wrappers are also registered in the inherited map,
						// keyed by variable id, so a repeated id replaces the earlier entry.
						getVarArgs().put(inputVar.getId(), wrapper);
					}
					inputVariables.add(wrapper);
				}
			}
			this.inputVariables = inputVariables;
		}
		else
		{
			// targetId keeps its previous value here, because only the input list is emptied.
			this.inputVariables.clear();
		}
	}

	protected Function getSelectedFunction()
	{
		// Takes the first target whose id equals targetId; returns null if none match, e.g. while
		// targetId is still empty.
		return possibleTargets.stream().filter(func -> func.getId().equals(targetId)).findFirst().orElse(null);
	}

	@Override
	public String getTilesDefName()
	{
		return "moduleDesigner.development.function.edit.componentEditor.componentConfig.forkThreadEditor";
	}

	public List<Function> getPossibleTargets()
	{
		return possibleTargets;
	}

	public void setPossibleTargets(List<Function> possibleTargets)
	{
		this.possibleTargets = possibleTargets;
	}

	public List<VariableWrapper> getInputVariables()
	{
		return inputVariables;
	}

	public String getTargetId()
	{
		return targetId;
	}

	public void setTargetId(String targetId)
	{
		this.targetId = targetId;
	}

	protected ForkedFunctionCallStatement getForkStatement()
	{
		return forkStatement;
	}

	protected Function getCurrentTarget()
	{
		return currentTarget;
	}

	public String getFullDescription()
	{
		// The description is HTML-escaped so markup in it shows as text.
		return StringEscapeUtils.escapeHtml4(forkStatement.getDescription());
	}

	public List<VariableWrapper> getLocalVariables()
	{
		return localVariables;
	}

	public void setLocalVariables(List<VariableWrapper> localVariables)
	{
		this.localVariables = localVariables;
	}
}
