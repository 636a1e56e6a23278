/*
 * Form state for editing one function. init copies the name, description and visibility, plus
 * wrapped input and output variables, from a Function, so the view edits copies and Control later
 * writes changed values back. It also records whether the module allows a single default target
 * and which function that target is. The list of selectable variable types leaves out UNDEFINED.
 */
package de.galvimex.starface.module.designer.development.function.init;

import de.galvimex.starface.module.core.model.AccessMode;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.model.entryPoint.EntryPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class InitForm
{
	private Function function;
	private final List<VariableType> availableTypes = new ArrayList<>(Arrays.asList(VariableType.values()));
	private List<VariableWrapper> inputVars;
	private List<VariableWrapper> outputVars;
	private boolean publicVisibility;
	private boolean outputvisible;
	private boolean inputvisible;
	/**
	 * Function that the module's first entry point references; set only by
	 * initDefaultTargetSettings when that lookup finds a function.
	 */
	private Function defaultTargetFunction;
	private boolean singleTargetAllowed;
	private String name;
	private String description;

	public InitForm()
	{
		availableTypes.remove(VariableType.UNDEFINED);
	}

	/**
	 * Wraps each variable with the same owning function and access mode, keeping the collection's
	 * iteration order.
	 */
	private List<VariableWrapper> createWrappers(Collection<Variable> vc, AccessMode filter)
	{
		List<VariableWrapper> vl = new ArrayList<>(vc.size());

		for(Variable v : vc)
		{
			vl.add(new VariableWrapper(v, function, filter));
		}

		return vl;
	}

	public Function getFunction()
	{
		return function;
	}

    public List<VariableWrapper> getInputVars()
	{
		return inputVars;
	}

    public String getName()
	{
		return name;
	}

	public List<VariableWrapper> getOutputVars()
	{
		return outputVars;
	}

	public List<VariableType> getVariableTypes()
	{
		return availableTypes;
	}

	public void init(Function function, Module module)
	{
		this.function = function;

		// A null function yields an empty name and description, private visibility and empty,
		// mutable lists, so the form still has values to show.
		if(null != function)
		{
			name = function.getName();
			publicVisibility = function.getVisibility() == Visibility.Public;
			description = function.getDescription();
			inputVars = createWrappers(function.getInputVars(), AccessMode.Read);
			outputVars = createWrappers(function.getOutputVars(), AccessMode.Write);
		}
		else
		{
			name = "";
			description ="";
			publicVisibility = false;
			inputVars = new ArrayList<>();
			outputVars = new ArrayList<>();
		}

		// Runs after function is assigned, because the target lookup is skipped while function is
		// null.
		initDefaultTargetSettings(module);
	}

	public void initDefaultTargetSettings(Module module)
	{
		// Without both a function and a module, neither the flag nor the target is updated, so
		// earlier values stay.
		if(null != function && null != module)
		{
			singleTargetAllowed = module.hasSingleEntryPointType();

			if(singleTargetAllowed)
			{
				List<EntryPoint> moduleServiceEntrypoints = module.getEntryPoints();

				if(!moduleServiceEntrypoints.isEmpty())
				{
					// Only the first entry point is consulted; its referenced function id is
					// resolved through the module, and an id that matches no function leaves the
					// target as it was.
					EntryPoint moduleEntryPoint = moduleServiceEntrypoints.get(0);
					String referencedFunctionId = moduleEntryPoint.getReferencedFunctionId();
					Function referencedFunction = module.getFunctionById(referencedFunctionId);

					if(referencedFunction != null)
					{
						defaultTargetFunction = referencedFunction;
					}
				}
			}
		}
	}

	public boolean isPublic()
	{
		return publicVisibility;
	}

    public void setName(String name)
	{
		this.name = name;
	}

	public void setPublic(boolean value)
	{
		publicVisibility = value;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public boolean isOutputvisible()
	{
		return outputvisible;
	}

	public void setOutputvisible(boolean outputvisible)
	{
		this.outputvisible = outputvisible;
	}

	public boolean isInputvisible()
	{
		return inputvisible;
	}

	public void setInputvisible(boolean inputvisible)
	{
		this.inputvisible = inputvisible;
	}

	public boolean isDefaultTargetFunction()
	{
		// True only when a target is known and its id equals the edited function's id, compared
		// null-safely.
		return defaultTargetFunction != null && StringUtils.equals(function.getId(), defaultTargetFunction.getId());
	}

	public String getDefaultTargetFunctionName()
	{
		if(defaultTargetFunction != null)
		{
			return defaultTargetFunction.getName();
		}
		else
		{
			return "";
		}
	}

	public boolean isSingleTargetAllowed()
	{
		return singleTargetAllowed;
	}
}
