/*
 * Models a switch block in the statement tree, written to XML as the element "switch". The
 * constructor declares one string input, "condition", whose value is used as a lookup key into the
 * visible variables to build the editor label. validate limits which enabled children the block
 * may hold.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.errors.SyntaxError;

import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "switch")
public class SwitchStatement extends ExecutableContainer {
	private static final long serialVersionUID = 1L;

	public SwitchStatement() {
		Variable var = new Variable("condition", VariableType.STRING, true, false, false);
		addInputVar(var);
		setName("switch");
		setDescription("The switch-statement passes a variable for value comparison to several case-statements (switch-cases).");
	}
	
	@Override
	public String getGUIString() {
		// The condition value is a key for findVisibleVariable. If no visible variable matches,
		// the label is "switch()" with empty parentheses.
		Variable var = findVisibleVariable(getConditionVariable().getValue());
		return "switch("+(var!=null?var.getName():"")+")";
	}
	
	public Variable getConditionVariable() {
		return getInputVar("condition");
	}
	
	@Override
	public void validate() {
		super.validate();

		// A disabled switch skips the child check, so none of its children get errors from here.
		if (getDisabled()) return;

		// only case, default and comment statements may be direct children
		for ( ExecutableObject ex : super.getChildren() ) {
			// Disabled children are skipped, so a disabled child of any type raises no error.
			// Comment statements also pass, even though the error text names only case and
			// default.
			if ( ex.getDisabled() ) continue;
			if ( ex instanceof SwitchCaseStatement || ex instanceof SwitchDefaultStatement || ex instanceof CommentStatement) {
				continue;
			} else {
				ex.addError(new SyntaxError("only 'case' or 'default' statements allowed"));
			}
		}
	}
}
