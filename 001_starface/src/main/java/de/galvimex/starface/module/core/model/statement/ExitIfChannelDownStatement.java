/*
 * Statement that declares no inputs of its own. Its name and description mark it as ending module
 * execution when no open channel is available.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableObject;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "exitIfChannelDown")
public class ExitIfChannelDownStatement extends ExecutableObject
{
	private static final long serialVersionUID = 1L;

	public ExitIfChannelDownStatement()
	{
		super();

		setName("ExitIfChannelDown");
		setDescription(
				"Terminates the module execution if no open channel is available");
	}

	@Override
	public String getGUIString()
	{
		// The label is fixed text and is not derived from getName.
		return "exit if channel down";
	}
}
