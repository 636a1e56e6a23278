/*
 * Call statement described as registering a module function for call events. The target starts
 * empty, and initForTarget copies the function's reference, inputs, name and description. The
 * label puts register call events -> in front of the inherited label.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.ObjectReference;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@XmlRootElement(name = "registerForCallEventsCallStatement")
public class RegisterForCallEventsCallStatement extends AbstractFunctionCallStatement
{
	private static final long serialVersionUID = 1L;

	public RegisterForCallEventsCallStatement()
	{
		super();
		// The overridable defaults run from the constructor, so a subclass override executes
		// before that subclass's own fields are initialised.
		initWithDefaults();
	}

	protected void initWithDefaults()
	{
		setName("register call events");

		ObjectReference ref = new ObjectReference();
		setTarget(ref);
		setDescription("Register for uci call events. The function must have at minimum one input var UCI_CALL and one USER_ACCOUNT. These two input fields are not assignable in the module designer.");
	}

	public void initForTarget(Function function)
	{
		if (function == null)
		{
			// A null function resets the defaults and clears the inputs with an empty list.
			initWithDefaults();
			setInputVars(new ArrayList<>(0));
		}
		else
		{
			ObjectReference targetReference = function.createReference();
			setTarget(targetReference);

			FunctionCallStatement call = function.createFunctionCall();
			// The inputs are taken from a call statement that the function creates.
			setInputVars(call.getInputVars());

			setDescription(call.getDescription());
			setDescriptionURL(call.getDescriptionURL());
			setName(call.getName());
		}
	}

	public List<Function> getPossibleTargets()
	{
		// Needs a parent module to be set; the returned view cannot be modified.
		return Collections.unmodifiableList(getParentModule().getFunctions());
	}

	@Override
	protected boolean validateOutputVariables(Function func)
	{
		return false;
	}

	@Override
	public String getGUIString()
	{
		return "register call events -> " + super.getGUIString();
	}

}
