/*
 * Statement that declares no inputs of its own and is named and described as ending module
 * execution.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableObject;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "exit")
public class ExitStatement extends ExecutableObject
{
	private static final long serialVersionUID = 1L;

	public ExitStatement()
	{
		super();

		setName("exit");
		setDescription("Terminates the module execution");
	}

	@Override
	public String getGUIString()
	{
		// The label is fixed text and is not read from getName, so a later setName leaves it
		// unchanged.
		return "exit";
	}
}
