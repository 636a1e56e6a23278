/*
 * Statement named and described as returning from the current function, with no inputs of its own.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableObject;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "return")
public final class ReturnStatement extends ExecutableObject
{
	private static final long serialVersionUID = 1L;

	public ReturnStatement()
	{
		super();

		setName("return");
		setDescription("Exits from the current function, and control flow returns to where the function was invoked");
	}

	@Override
	public String getGUIString()
	{
		// The label follows the name, so setName changes what is shown.
		return getName();
	}
}
