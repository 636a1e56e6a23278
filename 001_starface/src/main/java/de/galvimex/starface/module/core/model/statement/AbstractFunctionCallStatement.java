/*
 * Models a statement that calls a function through an ObjectReference and keeps the call's copy of
 * that function's variables in step with it. validate checks that a target is set. Only when the
 * target lives in the parent module does it look the function up and pass it to
 * validateWithTarget. That method first copies metadata from the function into the call via
 * syncToFunction, then compares input and output variables by id in both directions. Any mismatch
 * gives per-variable warnings plus one signature-changed warning that offers an update fix, and
 * getGUIString renders the call as name(args) --> outputs.
 */
package de.galvimex.starface.module.core.model.statement;

import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.Function;
import de.galvimex.starface.module.core.model.Module;
import de.galvimex.starface.module.core.model.MultipleValueVariable;
import de.galvimex.starface.module.core.model.ObjectReference;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.errors.FunctionNotFoundError;
import de.galvimex.starface.module.core.model.errors.FunctionSignatureChangedWarning;
import de.galvimex.starface.module.core.model.errors.NewVariableFoundInTargetFunctionWarning;
import de.galvimex.starface.module.core.model.errors.VariableNotFoundInTargetFunctionWarning;
import de.galvimex.starface.module.core.model.errors.fixes.UpdateFunctionCallFix;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractFunctionCallStatement extends ExecutableObject {

    private static final long serialVersionUID = 1L;

    /**
     * Reference to the called function: its domain id names the module and its target id names the
     * function. validate treats a null reference or a null target id as "no target".
     */
    protected ObjectReference target;


    /**
     * @return <code>true</code> if called function in other module or <code>false</code> if called function in same
     * module
     */
    public boolean isExternalFunctionCall() {
        // Compares module ids, so a reference whose domain id differs from the parent module's id,
        // including a null one, counts as external; needs a parent module and a non-null target.
        return !this.getParentModule().getId().equals(this.target.getTargetDomainId());
    }


    public ObjectReference getTarget() {
        return this.target;
    }


    public void setTarget(final ObjectReference target) {
        this.target = target;
    }


    /**
     * Updates attributes of call (name, description etc) with values of referenced function
     *
     * @see ObjectReference
     */
    public void syncToFunction(Function targetFunction) {
        // Guard: a function whose id differs from the reference's target id, e.g. target "f1" but
        // function "f2", leaves the call unchanged, as does null.
        if ((targetFunction == null) || !StringUtils.equals(targetFunction.getId(), this.target.getTargetId())) {
            return;
        }
        // Only metadata of variables already on both sides is copied; added or removed variables
        // are left for validateInputVariables and validateOutputVariables to report.
        syncVariables(targetFunction.getInputVars(), this.getInputVars());
        syncVariables(targetFunction.getOutputVars(), this.getOutputVars());
        this.target.setTargetName(targetFunction.getName());
        this.setDescription(targetFunction.getDescription());
        this.setDescriptionURL(targetFunction.getDescriptionURL());
    }


    /**
     * Copy name, label, description, type etc of variables in <code>orig</code> to <code>toSync</code>
     */
    private static void syncVariables(Collection<Variable> orig, Collection<Variable> toSync) {
        // Matches by id, not by name, so a renamed function variable still updates the call's
        // variable, and call variables whose id is gone from orig are skipped. The call-side value
        // and reference flag are not among the copied fields, so the arguments bound on the call
        // keep their values.
        for (Variable callvar : toSync) {
            Variable funcvar = getVar(orig, callvar.getId());
            if (funcvar == null) {
                continue;
            }
            callvar.setName(funcvar.getName());
            callvar.setLabel(funcvar.getLabel());
            callvar.setDescription(funcvar.getDescription());
            callvar.setPossibleValues(funcvar.getPossibleValues());
            callvar.setGuiHints(funcvar.getGuiHints());
            callvar.setType(funcvar.getType());
        }
    }


    /**
     * Base validation runs first; disabled statements then stop here and get no call-specific
     * warnings.
     */
    @Override
    public void validate() {
        super.validate();

        if (this.getDisabled()) {
            return;
        }

        if ((this.target == null) || (this.target.getTargetId() == null)) {
            this.addWarning("No target function defined");
            return;
        }
        Module mod = this.getParentModule();
        // Calls into another module, or a statement with no parent module, are not resolved here.
        // A function id missing from the module gives null and so a FunctionNotFoundError in
        // validateWithTarget.
        if ((mod != null) && StringUtils.equals(mod.getId(), this.target.getTargetDomainId())) {
            Function func = mod.getFunctionById(this.target.getTargetId());
            this.validateWithTarget(func);
        }
    }


    /**
     * Two passes by id: call variables missing from the function, then function variables missing
     * from the call. Example: call has a,b and function has b,c, giving a not-found warning for a,
     * a new-variable warning for c, and a return of true.
     */
    protected boolean validateInputVariables(final Function func) {
        boolean changes = false;
        for (Variable callvar : this.getInputVars()) {
            Variable funcvar = func.getInputVar(callvar.getId());
            if (funcvar == null) {
                this.addWarning(new VariableNotFoundInTargetFunctionWarning(
                        "Input variable '" + callvar.getName() + "' not found in called function '" + func.getName() + "'"));
                changes = true;
            }
        }
        for (Variable funcvar : func.getInputVars()) {
            Variable callvar = getInputVar(funcvar.getId());
            if (callvar == null) {
                this.addWarning(new NewVariableFoundInTargetFunctionWarning(
                        "A new input variable '" + funcvar.getName() + "' found in called function '" + func.getName() + "'"));
                changes = true;
            }
        }
        return changes;
    }


    /**
     * Same two-pass comparison as the input check, over output variables; true means at least one
     * side has an id the other lacks.
     */
    protected boolean validateOutputVariables(final Function func) {
        boolean changes = false;
        for (Variable callvar : this.getOutputVars()) {
            Variable funcvar = func.getOutputVar(callvar.getId());
            if (funcvar == null) {
                this.addWarning(new VariableNotFoundInTargetFunctionWarning(
                        "Output variable '" + callvar.getName() + "' not found in called function '" + func.getName() + "'"));
                changes = true;
            }
        }
        for (Variable funcvar : func.getOutputVars()) {
            Variable callvar = getOutputVar(funcvar.getId());
            if (callvar == null) {
                this.addWarning(new NewVariableFoundInTargetFunctionWarning(
                        "A new output variable '" + funcvar.getName() + "' found in called function '" + func.getName() + "'"));
                changes = true;
            }
        }
        return changes;
    }


    /**
     * Sync runs before the comparison, so warning texts use the function's current variable names.
     * Sync never adds or removes variables, so the comparisons still see the real differences.
     */
    public void validateWithTarget(final Function func) {
        if (func == null) {
            this.addError(new FunctionNotFoundError("No target function found: '" + StringUtils.trimToEmpty(this.target.getTargetName()) + "'"));
            return;
        }

        this.syncToFunction(func);

        // Each check is stored in its own variable, so both always run and all per-variable
        // warnings are collected; joining the calls with || would skip the output check whenever
        // inputs changed.
        final boolean inputVarsChanged = this.validateInputVariables(func);
        final boolean outputVarsChanged = this.validateOutputVariables(func);

        // A single FunctionSignatureChangedWarning carrying an UpdateFunctionCallFix covers all
        // input and output differences at once.
        if (inputVarsChanged || outputVarsChanged) {
            FunctionSignatureChangedWarning warning = new FunctionSignatureChangedWarning("The signature of the called function changed");
            warning.addQuickFix(new UpdateFunctionCallFix(this, func));
            this.addWarning(warning);
        }
    }


    /**
     * Example: target send with a literal input abc, an input referencing variable x and one
     * unbound output result renders send('abc',x) --> _result. A multiple-value input renders as a
     * bracketed list such as [x,'b'].
     */
    @Override
    public String getGUIString() {
        StringBuilder sb = new StringBuilder(findFunctionName());

        sb.append('(');
        boolean first = true;
        for (Variable var : this.getInputVars()) {
            if (!first) {
                sb.append(',');
            } else {
                first = false;
            }

            if (var instanceof MultipleValueVariable) {
                sb.append('[');
                boolean mFirst = true;
                for (MultipleValueVariable.Value mVal : ((MultipleValueVariable) var).getValues()) {
                    if (!mFirst) {
                        sb.append(',');
                    } else {
                        mFirst = false;
                    }

                    if (mVal.byReference) {
                        // An unresolved reference inside a list contributes nothing, leaving e.g.
                        // [,'b'], whereas an unresolved single reference below prints ---.
                        Variable targetVar = this.findVisibleVariable(mVal.value);
                        if (targetVar != null) {
                            sb.append(targetVar.getName());
                        }
                    } else {
                        sb.append('\'');
                        sb.append(mVal.value);
                        sb.append('\'');
                    }
                }
                sb.append(']');
            } else if (var.getValueByReference()) {
                Variable targetVar = this.findVisibleVariable(var.getValue());
                if (targetVar != null) {
                    sb.append(targetVar.getName());
                } else {
                    sb.append("---");
                }
            } else {
                sb.append('\'');
                sb.append(var.getValue());
                sb.append('\'');
            }
        }
        sb.append(')');

        // The arrow appears only when outputs exist; outputs are separated by ", " while inputs
        // use a bare comma.
        if (!this.getOutputVars().isEmpty()) {
            sb.append(" --> ");
        }
        first = true;
        for (Variable var : this.getOutputVars()) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }

            // Outputs with a blank value show their own name prefixed with an underscore; bound
            // outputs show the visible variable's name, or unknown when it cannot be found.
            if (var.isValueBlank()) {
                sb.append("_" + var.getName());
            } else {
                Variable targetVar = this.findVisibleVariable(var.getValue());
                if (targetVar != null) {
                    sb.append(targetVar.getName());
                } else {
                    sb.append("unknown");
                }
            }
        }

        return sb.toString();
    }


    /**
     * Starts from the name stored in the reference and walks every ancestor; each Module that
     * resolves the reference overwrites it, so the outermost resolving module wins. A blank result
     * becomes unknown.
     */
    private String findFunctionName() {
        if (this.getTarget() == null) {
            return "unknown";
        }
        String name = this.getTarget().getTargetName();

        ExecutableContainer parent = this.getParent();
        while (parent != null) {
            if (parent instanceof Module) {
                Function func = ((Module) parent).getFunction(this.getTarget());
                if (func != null) {
                    name = func.getName();
                }
            }
            parent = parent.getParent();
        }
        if (StringUtils.isBlank(name)) {
            name = "unknown";
        }
        return name;
    }

}
