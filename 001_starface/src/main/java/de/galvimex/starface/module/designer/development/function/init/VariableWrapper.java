/*
 * Editable view of one Variable that belongs to an ExecutableObject. The constructor copies the
 * name, type and description into fields and wraps each value in a VariableValueWrapper. The
 * has*Changed methods compare these fields with the variable, and the update* methods write them
 * back one at a time, so callers such as Control check first and then update. The access mode
 * decides which visible variables may be offered as references.
 */
package de.galvimex.starface.module.designer.development.function.init;

import de.galvimex.commons.util.ComparableUtil;
import de.galvimex.starface.module.core.model.AccessMode;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.MultipleValueVariable;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.statement.FunctionCallStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.text.StringEscapeUtils;

public class VariableWrapper implements Comparable<VariableWrapper>
{
	private Variable var;
	private String name;
	private String description;
	private VariableType type;
	private boolean isVarArg;
	private boolean valuesChanged;
	private List<VariableValueWrapper> values = new LinkedList<>();
	private ExecutableObject executableObject;
	/**
	 * Read unless the constructor sets it; filters reference candidates in getAvailableReferences.
	 */
	private AccessMode varAccessMode = AccessMode.Read;

	protected VariableWrapper()
	{
	}

	/**
	 * Marks the values as changed, independent of the state of the individual value wrappers.
	 */
	public void valuesChanged()
	{
		valuesChanged = true;
	}

	public VariableWrapper(Variable var, ExecutableObject executableObject, AccessMode accessMode)
	{
		Validate.notNull(var, "var=null");
		Validate.notNull(executableObject, "executableObject=null");
		this.varAccessMode = accessMode;
		this.var = var;
		this.name = var.getName();
		this.type = var.getType();
		this.description = var.getDescription();
		this.executableObject = executableObject;
		this.values = buildValueWrapper(var);
	}

	/**
	 * A MultipleValueVariable gives one wrapper per value, in its order, and marks this wrapper as
	 * vararg; any other variable gives exactly one wrapper, which updateVarValues later reads at
	 * index 0.
	 */
	private List<VariableValueWrapper> buildValueWrapper(Variable var)
	{
		List<VariableValueWrapper> wrappers = new LinkedList<>();

		if (var instanceof MultipleValueVariable)
		{
			this.isVarArg = true;
			for (MultipleValueVariable.Value val : ((MultipleValueVariable) var).getValues())
			{
				VariableValueWrapper wrap = new VariableValueWrapper(val.value, val.byReference, var.getValueByReferenceAllowed(), var.getValueByValueAllowed());
				wrappers.add(wrap);
			}
		}
		else
		{
			this.isVarArg = false;
			VariableValueWrapper wrap = new VariableValueWrapper(var.getValue(), var.getValueByReference(), var.getValueByReferenceAllowed(), var.getValueByValueAllowed());
			wrappers.add(wrap);
		}

		return wrappers;
	}

	/**
	 * Candidates are visible variables of the wrapped variable's type. Those whose access rights
	 * lack this wrapper's mode are dropped, those with null rights are kept, the rest are sorted,
	 * and a placeholder with an empty id is put first.
	 */
	public List<Variable> getAvailableReferences()
	{
		List<Variable> result = executableObject.getUniqueVisibleVariables(this.var.getType(), false);
		Iterator<Variable> iter = result.iterator();
		while (iter.hasNext())
		{
			Variable var = iter.next();
			if(var.getAccessRights() != null) {
				if (!var.getAccessRights().contains(this.varAccessMode)) {
					iter.remove();
				}
			}
		}
		Collections.sort(result);
		// Write mode on a function call statement names the placeholder after the variable with a
		// leading underscore, e.g. _result for result; every other case uses ---.
		if (this.varAccessMode == AccessMode.Write && this.executableObject instanceof FunctionCallStatement)
		{
			Variable empty = new Variable("_" + this.var.getName(), this.var.getType());
			empty.setId("");
			result.add(0, empty);
		}
		else
		{
			Variable empty = new Variable("---", this.var.getType());
			empty.setId("");
			result.add(0, empty);
		}
		return result;
	}

	@Override
	public int compareTo(VariableWrapper vw)
	{
		// A null argument makes this wrapper sort after it by returning the largest int.
		if (vw == null)
		{
			return Integer.MAX_VALUE;
		}
		return ComparableUtil.compareStringNullAsEmpty(this.name, vw.name);
	}

	public void updateVarValues()
	{
		// The variable's value list is replaced as a whole by new Value objects in wrapper order,
		// so removed wrappers drop out.
		if (this.var instanceof MultipleValueVariable)
		{
			List<MultipleValueVariable.Value> vals = new ArrayList<>();
			for (VariableValueWrapper val : this.values)
			{
				MultipleValueVariable.Value v = new MultipleValueVariable.Value();
				v.value = val.getValue();
				v.byReference = val.isReference();
				vals.add(v);
			}
			((MultipleValueVariable) this.var).setValues(vals);
		}
		else
		{
			// Single-value variables use only the first wrapper; an isNull wrapper clears the
			// value without changing the variable's reference flag.
			VariableValueWrapper val = this.values.get(0);
			if (val.isNull())
			{
				this.var.setValue(null);
			}
			else
			{
				this.var.setValueByReference(val.isReference());
				this.var.setValue(val.getValue());
			}
		}
	}

	public String getId()
	{
		return this.var.getId();
	}

	public String getName()
	{
		return this.name;
	}

	public String getType()
	{
		return this.type.toString();
	}

	public Variable getVar()
	{
		return var;
	}

	public boolean haveValuesChanged()
	{
		// True after valuesChanged(), even with an empty value list.
		return this.valuesChanged || this.values.stream().anyMatch(val -> val.hasVarValueChanged());
	}

	/**
	 * Reports a change when exactly one of the two types is null, or when both are set and differ;
	 * two nulls count as unchanged.
	 */
	public boolean hasTypeChanged()
	{
		VariableType oldType = var.getType();

		if(type == null)
		{
			if(oldType != null)
			{
				return true;
			}
		}
		else if (oldType == null)
		{
			return true;
		}
		else if (type != oldType)
		{
			return true;
		}

		return false;
	}

	public boolean hasNameChanged()
	{
		if (!StringUtils.equals(var.getName(), name))
		{
			return true;
		}

		return false;
	}

	public boolean hasDescriptionChanged() {
		if (!StringUtils.equals(var.getDescription(), description))
		{
			return true;
		}

		return false;
	}

	public boolean isValueByReferenceAllowed()
	{
		return this.var.getValueByReferenceAllowed();
	}

	public boolean isValueByValueAllowed()
	{
		return this.var.getValueByValueAllowed();
	}

	public void updateVarName()
	{
		var.setName(name);
	}

	/**
	 * Changing the type also refreshes whether by-value input is allowed, taken from the new type.
	 */
	public void updateVarType()
	{
		var.setType(type);
		var.setValueByValueAllowed(type.getValueByValueAllowed());
	}

	public void updateVarDescription()
	{
		var.setDescription(description);
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setType(String type)
	{
		// Accepts only an exact VariableType constant name; valueOf throws for any other text.
		this.type = VariableType.valueOf(type);
	}

	public String getDescription() {
		// HTML-escaped for display; getDescriptionRaw and both setters work on the unescaped text.
		return StringEscapeUtils.escapeHtml4(description);
	}

	public String getDescriptionRaw(){
		return this.description;
	}

	public final void setDescriptionRaw(String description)
	{
		this.description = description;
	}

	public final void setDescription(String description)
	{
		this.description = description;
	}

	public String getLabel()
	{
		// Falls back to the variable name when the label is null, empty or whitespace.
		if (StringUtils.isBlank(var.getLabel()))
		{
			return var.getName();
		}

		return var.getLabel();
	}

	public boolean isVarArg()
	{
		return this.isVarArg;
	}

	public void setVarArg(boolean isVarArg)
	{
		this.isVarArg = isVarArg;
	}

	public List<VariableValueWrapper> getValues()
	{
		return this.values;
	}

	@Override
	public String toString()
	{
		// Prints the name, the type constant and the list form of the value wrappers, e.g.
		// name(TYPE) : [>v<].
		StringBuilder sb = new StringBuilder();
		sb.append(this.name);
		sb.append("(");
		sb.append(this.type.name());
		sb.append(") : ");
		sb.append(this.values);

		return sb.toString();
	}


}
