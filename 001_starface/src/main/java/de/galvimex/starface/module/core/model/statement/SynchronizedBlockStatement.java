/*
 * Models a synchronized block, written to XML as the element "synchronized". It has one string
 * input, "scope", which is restricted to the values instance or module and starts as instance.
 * afterLoad rebuilds that list of allowed values after the statement is loaded.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "synchronized")
public class SynchronizedBlockStatement extends ExecutableContainer {
	private static final long serialVersionUID = 1L;

	public static final String SCOPE_INSTANCE = "instance";
	public static final String SCOPE_MODULE = "module";

	public SynchronizedBlockStatement() {
		// The scope starts with an empty value, which setValue below replaces with SCOPE_INSTANCE.
		// Turning off by-reference makes the scope a literal value rather than a variable lookup.
		Variable variable = new Variable("scope", "", VariableType.STRING, false, true, false);

		List<String> vals = new ArrayList<String>(2);
		vals.add(SCOPE_INSTANCE);
		vals.add(SCOPE_MODULE);
		variable.setPossibleValues(vals);

		getInputVars().add(variable);
		setName("synchronized");
		variable.setValue(SCOPE_INSTANCE);
		variable.setValueByReference(false);
		
		setDescription("Protects components from concurrent access of other threads");
	}
	
	@Override
	public String getGUIString() {
		return getName();
	}

	@Override
	public void afterLoad() {
		super.afterLoad();
		// refresh the possible values of the loaded scope variable
		List<String> vals = new ArrayList<String>(2);
		vals.add(SCOPE_INSTANCE);
		vals.add(SCOPE_MODULE);
		// Assumes the scope variable is the first input. getFirst throws if the input list is
		// empty.
		Variable variable = getInputVars().getFirst();

		variable.setPossibleValues(vals);
	}
}
