/*
 * Default block inside a switch, labelled default. When enabled, validation reports syntax errors
 * if its parent is not a SwitchStatement and if any statement follows it.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.errors.SyntaxError;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "switchDefault")
public class SwitchDefaultStatement extends ExecutableContainer
{
	private static final long serialVersionUID = 1L;

	public SwitchDefaultStatement()
	{
		super();

		setName("switch-default");
		setDescription(
				"A default-block in a switch-statement is placed prior to the code block to be"
				+ " executed if all preceding case-statements have proven false.");
	}

	@Override
	public String getGUIString()
	{
		return "default";
	}

	@Override
	public void validate()
	{
		super.validate();

		if (getDisabled() == true)
		{
			return;
		}

		// The two checks run independently, so one block can collect two errors.
		if (getParent() == null || !(getParent() instanceof SwitchStatement))
		{
			addError(new SyntaxError("'default' statement placed outside of 'switch' statement"));
		}

		// Any follower counts, so default must be the last statement of the switch block.
		if (getFollower() != null)
		{
			addError(new SyntaxError("'default' statement shold be placed as last"
					+ " element in 'switch' block"));
		}

	}
}
