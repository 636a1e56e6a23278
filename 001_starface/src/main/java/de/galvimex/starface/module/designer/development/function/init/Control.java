/*
 * Request handler for the function init editor. Each public method handles one request against the
 * InitForm injected from the conversation scope and the Function that form holds. The add and
 * remove methods change the function's input or output variables and keep the form's wrapper lists
 * in step with them. execute copies the edited name, description, visibility and variable fields
 * from the form into the function. Most paths end by passing the development view name through
 * validateModule. setInitForm must have run before any handler, and setVarIndex before a removal.
 */
package de.galvimex.starface.module.designer.development.function.init;

import de.galvimex.starface.module.core.model.AccessMode;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.designer.ModuleDesignerBijectionBase;
import de.galvimex.struts2.interceptors.In;
import de.galvimex.struts2.interceptors.ScopeType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.struts.action.ActionMessage;

public class Control
		extends ModuleDesignerBijectionBase
{
	private static final long	serialVersionUID	= 1L;

	private static Logger log = LogManager.getLogger(Control.class);

	/**
	 * Conversation-scoped form injected through setInitForm; handlers read the edited function and
	 * the wrapper lists from it.
	 */
	private InitForm	initForm;
	/**
	 * Position in the input or output wrapper list chosen for removal; it is checked against the
	 * list size before use.
	 */
	private int varIndex;

	public String addInputVar()
	{
		Validate.notNull(initForm, "initForm=null");
		Function function = initForm.getFunction();
		Validate.notNull(function, "No function has been set in the init form.");

		// The function declares the variable itself, then a read-access wrapper is appended so the
		// form list mirrors the function's inputs; new inputs start as an empty by-value string.
		Variable newInput = initForm.getFunction().declareNewInputVar();
		newInput.setValue("");
		newInput.setValueByReference(false);
		initForm.getInputVars().add(new VariableWrapper(newInput, function, AccessMode.Read));
		log.debug("addInputVar and return SUCCESS");
		return validateModule("moduleDesigner.development");
	}

	public String addOutputVar()
	{
		Validate.notNull(initForm, "initForm=null");
		Function function = initForm.getFunction();
		Validate.notNull(function, "No function has been set in the init form.");

		// Outputs start with a null value and get a write-access wrapper; the by-reference flag is
		// left as the function set it.
		Variable newOutput = initForm.getFunction().declareNewOutputVar();
		newOutput.setValue(null);
		initForm.getOutputVars().add(new VariableWrapper(newOutput, function, AccessMode.Write));
		log.debug("addOutputVar and return SUCCESS");
		return validateModule("moduleDesigner.development");
	}

	public String setThisFunctionDefaultTarget()
	{
		// Only modules with a single entry point type have one default target; otherwise nothing
		// changes and the view is still validated.
		if(module.hasSingleEntryPointType())
		{
			Function function = initForm.getFunction();
			if(null != function)
			{
				moduleDesignerForm.getSettings().getEntryPointForm().getModuleEntryPoint().setFunctionReference(function.createReference());
				// After the entry point is pointed at this function, the form re-reads the target
				// so isDefaultTargetFunction reflects the change.
				initForm.initDefaultTargetSettings(module);
			}
		}

		return validateModule("moduleDesigner.development");
	}

	public String execute()
	{
		Validate.notNull(initForm, "initForm=null");
		Function function = initForm.getFunction();
		Validate.notNull(function, "No function has been set in the init form.");

		// Both updates run in separate statements so neither is skipped; joining them with ||
		// would short-circuit and leave variable edits unapplied once properties changed.
		boolean check1 = updateProperties();
		boolean check2 = updateVars();

		// When nothing changed, the view is dispatched without module validation.
		if (!check1 && !check2)
		{
			return dispatch("moduleDesigner.development");
		}

		return validateModule(dispatch("moduleDesigner.development"));
	}

	public String removeInputVar()
	{
		Validate.notNull(initForm, "initForm=null");
		Function function = initForm.getFunction();
		Validate.notNull(function, "No function has been set in the init form.");

		List<VariableWrapper> inputVars = initForm.getInputVars();
		// An index outside 0..size-1, e.g. 3 for a two-element list, records an error and returns
		// the view name without touching the function or validating.
		if (0 <= varIndex && varIndex < inputVars.size())
		{
			// The wrapper is removed from the form list first and its variable then from the
			// function, keeping both in step.
			VariableWrapper vw = inputVars.remove(varIndex);
			function.removeInputVar(vw.getVar());
			log.debug("removeInputVar: " + varIndex);

			return validateModule("moduleDesigner.development");
		}
		saveError("varIndex", new ActionMessage(
				"module.designer.development.function.init.Control.varIndexInputInvalid", varIndex));
		return "moduleDesigner.development";
	}

	public String removeOutputVar()
	{
		Validate.notNull(initForm, "initForm=null");
		Function function = initForm.getFunction();
		Validate.notNull(function, "No function has been set in the init form.");

		List<VariableWrapper> outputVars = initForm.getOutputVars();
		if (0 <= varIndex && varIndex < outputVars.size())
		{
			VariableWrapper vw = outputVars.remove(varIndex);
			function.removeOutputVar(vw.getVar());
			log.debug("removeOutputVar: " + varIndex);

			return validateModule("moduleDesigner.development");
		}
		saveError("varIndex", new ActionMessage(
				"module.designer.development.function.init.Control.varIndexOutputInvalid", varIndex));
		return "moduleDesigner.development";
	}

	@In(scope=ScopeType.CONVERSATION,name="moduleDesigner.development.function.init",nested=true)
	public final void setInitForm(InitForm initForm)
	{
		this.initForm = initForm;
	}

	public void setVarIndex(int varIndex)
	{
		this.varIndex = varIndex;
	}

	/**
	 * Copies name, description and visibility from the form onto the function, comparing text
	 * null-safely, and reports whether any of them differed; a true public flag maps to Public,
	 * false to Private.
	 */
	private boolean updateProperties()
	{
		boolean changed = false;
		Function function = initForm.getFunction();

		if (!StringUtils.equals(initForm.getName(), function.getName()))
		{
			function.setName(initForm.getName());
			changed = true;
		}

		if (!StringUtils.equals(initForm.getDescription(), function.getDescription()))
		{
			function.setDescription(initForm.getDescription());
			changed = true;
		}

		if (initForm.isPublic())
		{
			if (function.getVisibility() != Visibility.Public)
			{
				function.setVisibility(Visibility.Public);
				changed = true;
			}
		}
		else
		{
			if (function.getVisibility() != Visibility.Private)
			{
				function.setVisibility(Visibility.Private);
				changed = true;
			}
		}

		return changed;
	}

    /**
     * Applies pending renames, type edits and description edits from every wrapper to its variable
     * and reports whether any was applied.
     */
    private boolean updateVars()
	{
		boolean changed = false;
	    ExecutableObject ec = initForm.getFunction();

		//input
	    List<VariableWrapper> vwList = initForm.getInputVars();
		for (int i = 0; i < vwList.size(); i++)
	    {
	    	VariableWrapper vw = vwList.get(i);
	    	if (vw.hasNameChanged())
	    	{
	    		// A rename is applied only if no input already has the new name; otherwise an
	    		// error is attached to that row's name field and the old name stays, while type
	    		// and description edits for the same row still apply.
	    		if (ec.getInputVar(vw.getName()) == null)
		    	{
	    			changed = true;
	    			vw.updateVarName();	    			
		    	}
	    		else
	    		{
	    			saveError("moduleDesigner.development.function.init.inputVars["+i+"].name", new ActionMessage("module.designer.development.function.init.Control.duplicateInputVar", vw.getName()));
	    		}
	    	}

	    	if(vw.hasTypeChanged())
	    	{
	    		changed = true;
	    		vw.updateVarType();
	    	}

	    	if(vw.hasDescriptionChanged())
	    	{
	    		changed = true;
	    		vw.updateVarDescription();
	    	}
	    	
	    }

		//output
		vwList = initForm.getOutputVars();
		for (int i = 0; i < vwList.size(); i++)
	    {
	    	VariableWrapper vw = vwList.get(i);
	    	if (vw.hasNameChanged())
	    	{
	    		// Same duplicate-name check, against the function's outputs and with an
	    		// output-specific message.
	    		if (ec.getOutputVar(vw.getName()) == null)
		    	{
	    			changed = true;
	    			vw.updateVarName();
		    	}
	    		else
	    		{
	    			saveError("moduleDesigner.development.function.init.outputVars["+i+"].name", new ActionMessage("module.designer.development.function.init.Control.duplicateOutputVar", vw.getName()));
	    		}
	    	}

	    	if(vw.hasTypeChanged())
	    	{
	    		changed = true;
	    		vw.updateVarType();
	    	}

	    	if(vw.hasDescriptionChanged())
	    	{
	    		changed = true;
	    		vw.updateVarDescription();
	    	}
	    	
	    	
	    }

	    return changed;
	}
}
