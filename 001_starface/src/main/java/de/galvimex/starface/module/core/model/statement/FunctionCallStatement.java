/*
 * Plain function call statement that inherits all its behaviour and only fixes its XML root name
 * as functionCall.
 */
package de.galvimex.starface.module.core.model.statement;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "functionCall")
public class FunctionCallStatement extends AbstractFunctionCallStatement
{

	private static final long serialVersionUID = 1L;

}
