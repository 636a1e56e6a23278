/*
 * Deprecated definition statement for a boolean variable: it fixes the type to BOOLEAN and
 * supplies a default-value variable holding the literal false, with true and false as its choices.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;

import jakarta.xml.bind.annotation.XmlRootElement;

@Deprecated
@XmlRootElement(name = "boolVarDef")
public final class BooleanVariableDefinitionStatement extends VariableDefinitionStatement {

    private static final long serialVersionUID = 1L;


    public BooleanVariableDefinitionStatement() {
        this.setName("Boolean variable definition");
        this.setDescription("Create a boolean variable, default value is false");
    }


    @Override
    public VariableType getVarType() {
        return VariableType.BOOLEAN;
    }


    @Override
    protected Variable createDefaultValueVariable() {
        // The default is a literal, not a reference, so a definition left unchanged starts at
        // false; the two possible values give the editor a fixed choice.
        Variable ret = new Variable("", this.getVarType(), true, true);
        ret.setValueByReference(false);
        ret.setValue(VariableType.BOOLEAN_FALSE);
        ret.getPossibleValues().add("true");
        ret.getPossibleValues().add("false");
        return ret;
    }

}
