/*
 * Abstract base that keeps script text in a STRING input named script, initialised to empty.
 * getScript and setScript read and write that input.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.VariableType;

import jakarta.xml.bind.annotation.XmlTransient;

public abstract class PlainScriptStatement extends ExecutableObject
{
	private static final long serialVersionUID = 1L;

	public PlainScriptStatement()
	{
		super();
		declareNewInputVar("script", VariableType.STRING, false, true, false);
		setInputValue("script", "", false);

		setName("script");
	}

	public PlainScriptStatement(String script) throws SyntaxErrorException
	{
		this();
		// Replaces the empty default that this() has just set.
		setInputValue("script", script, false);
	}

	/**
	 * Marked transient for XML because the text is already held in the script input.
	 */
	@XmlTransient
	public String getScript()
	{
		return getInputVarValue("script");
	}

	public void setScript(String script)
	{
		setInputValue("script", script, false);
	}
}
