/*
 * Forked call statement whose label puts fork -> in front of the inherited call label.
 */
package de.galvimex.starface.module.core.model.statement;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "immediatelyForkedFunctionCall")
public class ImmediatelyForkedCallStatement extends ForkedFunctionCallStatement
{
	private static final long serialVersionUID = 1L;

	@Override
	public String getGUIString()
	{
		return "fork -> " + super.getGUIString();
	}
}
