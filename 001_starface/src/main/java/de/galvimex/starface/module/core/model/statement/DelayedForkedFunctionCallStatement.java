/*
 * Forked function call that also carries a delay in milliseconds, held in its own delayVariable
 * outside the call's input variables. The delay is checked inside the input-variable validation,
 * so it is checked only when the target function was found in the same module. The GUI text
 * prefixes the forked call's text with the delay.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.errors.VariableNotFoundError;

import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.time.DurationFormatUtils;

@XmlRootElement(name = "delayedForkedFunctionCall")
public class DelayedForkedFunctionCallStatement extends ForkedFunctionCallStatement {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to the literal 0 milliseconds; it may instead hold a reference to another variable.
     */
    @Getter
    @Setter
    private Variable delayVariable = new Variable("Delay",
            VariableType.NUMBER,
            true,
            true);


    public DelayedForkedFunctionCallStatement() {
        this.delayVariable.setValue("0");
        this.delayVariable.setValueByReference(false);
        this.delayVariable.setDescription("Delay in milliseconds");
    }


    @Override
    protected void initWithDefaults() {
        // Superclass defaults apply first; the name and description set here then replace the
        // inherited ones.
        super.initWithDefaults();
        this.setName("delayed fork");
        this.setDescription("Schedules the specified function for execution in a new thread after the specified delay.");
    }


    @Override
    protected boolean validateInputVariables(final Function func) {
        // The returned flag comes from the superclass comparison only. Delay problems add errors
        // but never set it, so they never trigger the signature-changed warning.
        boolean changes = super.validateInputVariables(func);

        // validate also the delay variable
        if (this.delayVariable.getValueByReference()) {
            // A referenced delay only has to resolve to a visible variable; its type is not
            // checked here.
            Variable currentTarget = this.findVisibleVariable(this.delayVariable.getValue());
            if (currentTarget == null) {
                this.addError(new VariableNotFoundError("Variable referenced in variable '" + this.delayVariable.getName() + "' not found"));
            }
        } else {
            // cannot test for text values, so let's try if it can be parsed as number
            try {
                // A literal must parse as a long: "1500" passes, while "1.5s" or a blank value
                // adds an error.
                Long.parseLong(this.delayVariable.getValue());
            } catch (NumberFormatException nfe) {
                {
                    this.addError("Invalid value for variable " + this.delayVariable.getName());
                }
            }
        }
        return changes;
    }


    @Override
    public String getGUIString() {
        Variable variable = this.getDelayVariable();
        String delayVal = "";

        if (variable.getValueByReference()) {
            // An unresolved reference leaves delayVal empty, rendering fork() -> followed by the
            // call.
            variable = this.findVisibleVariable(variable.getValue());
            if (variable != null) {
                delayVal = variable.getName();
            }
        } else {
            long delay = 0;
            try {
                // An unparseable literal falls back to 0. Example: 90000 renders as 00:01:30.000,
                // and 0 as 00:00:00.000.
                delay = Long.parseLong(variable.getValue());
            } catch (NumberFormatException e) {
                // nothing to do
            }
            delayVal = DurationFormatUtils.formatDurationHMS(delay);
        }
        return "fork(" + delayVal + ") -> " + super.getGUIString();
    }
}
