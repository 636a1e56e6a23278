/*
 * Backs the editor view for a statement that registers a function for call events. refresh keeps
 * as possible targets only functions whose inputs include both a call variable and a user
 * variable. Those variables, on the candidates and on the statement's own inputs, are blocked from
 * being set by reference or by value. Control uses getSelectedFunction and getCurrentTarget to
 * detect a target change and calls refresh after applying edits.
 */
package de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.registerCallEventsEditor;

import de.galvimex.starface.module.core.model.AccessMode;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.statement.RegisterForCallEventsCallStatement;
import de.galvimex.starface.module.designer.development.function.edit.componentEditor.componentConfig.ComponentConfigForm;
import de.galvimex.starface.module.designer.development.function.init.VariableWrapper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.Validate;
import org.apache.commons.text.StringEscapeUtils;

public class RegisterCallEventsEditorForm extends ComponentConfigForm
{
	private RegisterForCallEventsCallStatement registerForCallEventsCallStatement;
	private List<Function> possibleTargets = new LinkedList<>();
	private List<VariableWrapper> inputVariables = new ArrayList<>();
	private List<VariableWrapper> localVariables = new ArrayList<>();
	private String targetId = "";
	private Function currentTarget;

	public RegisterCallEventsEditorForm(RegisterForCallEventsCallStatement registerForCallEventsCallStatement)
	{
		super(registerForCallEventsCallStatement);
		Validate.notNull(registerForCallEventsCallStatement, "registerForCallEventsCallStatement=null");
		this.registerForCallEventsCallStatement = registerForCallEventsCallStatement;
		refresh();
	}

	protected void refresh()
	{
		List<Function> functions = new LinkedList<>();
		for (Function function : registerForCallEventsCallStatement.getPossibleTargets())
		{
			boolean uciVariableFound = false;
			boolean userVariableFound = false;
			// The flags are set on every matching variable, even in functions that are later
			// dropped.
			for (Variable variable : function.getInputVars())
			{
				if (VariableType.UCI_CALL.equals(variable.getType()))
				{
					variable.setValueByReferenceAllowed(false);
					variable.setValueByValueAllowed(false);
					uciVariableFound = true;
				}
				if (VariableType.STARFACE_USER.equals(variable.getType()))
				{
					variable.setValueByReferenceAllowed(false);
					variable.setValueByValueAllowed(false);
					userVariableFound = true;
				}
			}
			// Inputs [UCI_CALL, STARFACE_USER, STRING] keep the function, while [UCI_CALL] alone
			// drops it. Both variable types must be present, and their order is ignored.
			if (uciVariableFound && userVariableFound)
			{
				functions.add(function);
			}
		}
		possibleTargets = functions;
		// The current target is resolved from the parent module, not from the filtered list, so it
		// can be a function that is not offered.
		currentTarget = registerForCallEventsCallStatement.getParentModule().getFunction(registerForCallEventsCallStatement.getTarget());

		if (currentTarget != null)
		{
			targetId = currentTarget.getId();
			List<VariableWrapper> inputVariables = new ArrayList<>();
			if (registerForCallEventsCallStatement.getInputVars() != null)
			{
				for (Variable inputVar : registerForCallEventsCallStatement.getInputVars())
				{
					VariableWrapper wrapper = new VariableWrapper(inputVar, registerForCallEventsCallStatement, AccessMode.Read);
					// The statement's own input variables get the same restriction as the
					// candidate functions' inputs.
					if (VariableType.UCI_CALL.equals(inputVar.getType()))
					{
						inputVar.setValueByReferenceAllowed(false);
						inputVar.setValueByValueAllowed(false);
					}
					if (VariableType.STARFACE_USER.equals(inputVar.getType()))
					{
						inputVar.setValueByReferenceAllowed(false);
						inputVar.setValueByValueAllowed(false);
					}
					if (wrapper.isVarArg())
					{
						// Variable-argument wrappers are registered by variable id in the
						// inherited map, so a later equal id overwrites the earlier one.
						getVarArgs().put(inputVar.getId(), wrapper);
					}
					inputVariables.add(wrapper);
				}
			}
			this.inputVariables = inputVariables;
		}
		else
		{
			// With no current target, the old inputs are emptied but targetId is left unchanged.
			this.inputVariables.clear();
		}
	}

	protected Function getSelectedFunction()
	{
		// The lookup runs on the filtered list, so an id of a function without both call and user
		// inputs returns null.
		return possibleTargets.stream().filter(func -> func.getId().equals(targetId)).findFirst().orElse(null);
	}

	@Override
	public String getTilesDefName()
	{
		return "moduleDesigner.development.function.edit.componentEditor.componentConfig.registerCallEventsEditor";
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

	protected RegisterForCallEventsCallStatement registerForCallEventsCallStatement()
	{
		return registerForCallEventsCallStatement;
	}

	protected Function getCurrentTarget()
	{
		return currentTarget;
	}

	public String getFullDescription()
	{
		// HTML-escaped so that markup in the description is displayed as text.
		return StringEscapeUtils.escapeHtml4(registerForCallEventsCallStatement.getDescription());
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
