/*
 * Registers a module block to run later on call events. It forks the runtime context with a fresh
 * local namespace, fills that namespace with the evaluated input values and null outputs, and
 * hands the target block together with the forked context to the call-event service under the
 * module instance's id. Nothing is executed here; the statement always returns null.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.starface.bo.callhandling.actions.ModuleBusinessCallEventContainer;
import de.starface.bo.callhandling.actions.ModuleBusinessObjectCallEvents;
import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.MultipleValueVariable;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.Variable;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.statement.RegisterForCallEventsCallStatement;
import de.galvimex.starface.module.core.runtime.Namespace;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

import java.util.ArrayList;
import java.util.List;

public class RegisterForCallEventsCallStatementExec extends BaseExec<RegisterForCallEventsCallStatement> {

    RegisterForCallEventsCallStatementExec(ContainerExec<? extends ExecutableContainer> parent, RegisterForCallEventsCallStatement definition) throws SyntaxErrorException {
        super(parent, definition);
    }

    @Override
    protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {
        // Reference inputs are resolved against the caller's namespace, while all definitions go
        // into the fork's new namespace, which is why both are kept.
        Namespace oldNs = context.getLocalNamespace();
        RuntimeEnvironmentImpl newContext = context.cloneForFork();
        Namespace newNs = newContext.replaceLocalNamespace();

        // The first input of type UCI_CALL and the first of type STARFACE_USER are passed to the
        // event container; later inputs of those types are only defined as variables.
        Variable eventVar = null;
        Variable userVar = null;

        for(Variable inputVar:getDefinition().getInputVars()) {
            Object val = null;

            if (VariableType.UCI_CALL.equals(inputVar.getType()) && eventVar == null) {
                eventVar = inputVar;
            }

            if (VariableType.STARFACE_USER.equals(inputVar.getType()) && userVar == null) {
                userVar = inputVar;
            }

            // Multi-value inputs become a list: each entry is read by reference or taken
            // literally, cast to the variable's type, and null entries are dropped, so three
            // entries with one unresolved reference yield a list of two.
            if (inputVar instanceof MultipleValueVariable) {
                List<Object> list = new ArrayList<>();
                for (MultipleValueVariable.Value mval : ((MultipleValueVariable)inputVar).getValues()) {
                    Object ovalue = mval.byReference ? oldNs.getVariableValue(mval.value) : mval.value;
                    if (ovalue != null) {
                        list.add(inputVar.getType().cast(ovalue));
                    }
                }
                val = list;
            } else {
                // Single-valued inputs are resolved and cast once, now, so later changes in the
                // caller's namespace do not reach the registered block.
                if (inputVar.getValueByReference()) {
                    val = oldNs.getVariableValue(inputVar.getValue());
                } else {
                    val = inputVar.getValue();
                }
                val = inputVar.getType().cast(val);
            }

            newNs.defineVariable(inputVar.getId(), val);
        }
        // Outputs exist in the fork from the start, holding null until the handler writes them.
        for(Variable outputVar:getDefinition().getOutputVars()) {
            newNs.defineVariable(outputVar.getId(), null);
        }

        ModuleBusinessCallEventContainer moduleBusinessCallEventContainer = new ModuleBusinessCallEventContainer(getDefinition().getTarget(), newContext, eventVar, userVar);

        ModuleBusinessObjectCallEvents moduleBusinessObjectCallEvents = StarfaceComponentProvider.getInstance().fetch(ModuleBusinessObjectCallEvents.class);
        // The listener is keyed by the module instance id of the current invocation.
        moduleBusinessObjectCallEvents.registerCallEventListener(context.getInvocationInfo().getModuleInstance().getId(), moduleBusinessCallEventContainer);

        return null;
    }
}
