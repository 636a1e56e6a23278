/*
 * Deprecated statement described as returning from the current function when no open channel is
 * available. After the base checks, validation adds a deprecation warning unless the statement is
 * disabled.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.errors.DeprecatedWarning;

import jakarta.xml.bind.annotation.XmlRootElement;

@Deprecated
@XmlRootElement(name = "returnIfChannelDown")
public final class ReturnIfChannelDownStatement extends ExecutableObject
{
	private static final long serialVersionUID = 1L;

	public ReturnIfChannelDownStatement()
	{
		super();

		setName("ReturnIfChannelDown");
		setDescription(
				"Exits from the current function, and control flow returns to where the function was invoked if no open channel is available");
	}

	@Override
	public String getGUIString()
	{
		// The label is fixed text and does not depend on getName.
		return "return if channel down";
	}

	@Override
	public void validate()
	{
		super.validate();

		// Disabled statements skip the warning after the base checks.
		if (getDisabled())
		{
			return;
		}

		addWarning(new DeprecatedWarning("Deprecated statement"));
	}
}
