/*
 * Holds the editable values of one timer as the page binds them: name, id, timer type, function id
 * or variable name, and a TimerSettingsBean with date, period and multiplier. TimerForm fills it
 * from an entry point. The timer list's saveTimer reads it back and resolves the function id
 * against the module.
 */
package de.galvimex.starface.module.designer.timer.timer.edit;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.ObjectReference;
import de.galvimex.starface.module.core.model.entryPoint.TimerEntryPoint;
import de.galvimex.starface.module.ui.TimerSettingsBean;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class EditForm
{
	private String name;
	private boolean moduleDefined;
	private final TimerSettingsBean timerBean = new TimerSettingsBean();
	private String id;
	private String functionName;
	private String variableName;
	/**
	 * Set to "module" or "gui" by TimerForm.init. saveTimer treats any value other than "module"
	 * as the variable-driven case.
	 */
	private String timerType;

	public EditForm()
	{
		super();
		this.name = "";
		this.id = "";
		this.timerType = "module";
	}

	public String getVariableName()
	{
		return variableName;
	}

	public void setVariableName(final String v)
	{
		this.variableName = v;
	}

	public boolean isModuleDefined()
	{
		return moduleDefined;
	}

	public void setModuleDefined(final boolean m)
	{
		moduleDefined = m;
	}

	public String getName()
	{
		return name;
	}

	public void setName(final String n)
	{
		name = n;
	}

	public Date getDate()
	{
		return timerBean.getDate();
	}

	public ObjectReference getFunctionReference(final Module module)
	{
		// Looks the stored function id up among the module's functions. The first function whose
		// id equals it is turned into a reference, and null is returned when none matches.
		return module.getFunctions()
				.stream()
				.filter(f -> StringUtils.equals(functionName, f.getId()))
				.findFirst()
				.map(ExecutableObject::createReference).orElse(null);
	}

	public void init(final TimerEntryPoint t)
	{
		// Only the name is copied here; TimerForm.init fills the remaining fields.
		setName(t.getName());
	}

	public String getFunctionName()
	{
		return functionName;
	}

	public void setFunctionName(final String f)
	{
		this.functionName = f;
	}

	public String getTimerType()
	{
		return timerType;
	}

	public void setTimerType(final String timerType)
	{
		this.timerType = timerType;
	}

	public String getId()
	{
		return id;
	}

	public void setId(final String id)
	{
		this.id = id;
	}

	public TimerSettingsBean getBean()
	{
		return timerBean;
	}
}
