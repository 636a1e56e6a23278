/*
 * Unregisters the running module instance from call events through the platform's call event
 * component, which is looked up again on each run.
 */
package de.galvimex.starface.module.core.runtime.executables;

import de.starface.bo.callhandling.actions.ModuleBusinessObjectCallEvents;
import de.starface.core.component.StarfaceComponentProvider;
import de.galvimex.starface.module.core.model.ExecutableContainer;
import de.galvimex.starface.module.core.model.SyntaxErrorException;
import de.galvimex.starface.module.core.model.statement.UnRegisterForCallEventsCallStatement;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;

/**
 * Removes the call event listener of the running module instance, the counterpart of
 * RegisterForCallEventsCallStatementExec, which registers it under the instance id.
 */
final class UnRegisterForCallEventsExec extends BaseExec<UnRegisterForCallEventsCallStatement> {

	UnRegisterForCallEventsExec(ContainerExec<? extends ExecutableContainer> parent, UnRegisterForCallEventsCallStatement definition)
			throws SyntaxErrorException {
		super(parent, definition);
	}

	@Override
	protected StatementResult executeImpl(RuntimeEnvironmentImpl context) throws Exception {
		// Fetched on each run rather than kept in a field, so the executor, which lives across
		// runs, holds no reference to the component.
		ModuleBusinessObjectCallEvents callEvents = StarfaceComponentProvider.getInstance().fetch(ModuleBusinessObjectCallEvents.class);
		// Keyed by the module instance id, so only the listener of this instance is removed.
		callEvents.unregisterCallEventListener(context.getInvocationInfo().getModuleInstance().getId());
		// Null lets the next statement run.
		return null;
	}
}
