package de.galvimex.starface.module.core;

import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.InvocationInfo;
import de.galvimex.starface.module.core.runtime.ModuleRuntime;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.List;

/**
 * A function of a module in Java, as a module's class file brings it: it counts its runs in the
 * system scope under "instance.entryPoint" and in the instance's scope under "runs" (with the caller's channel of a call under
 * "instance.entryPoint.channel"), logs the run, and stores a given note in the module's database
 * under the instance's scope.
 */
@Function(description = "Counts its runs")
public class Recorder implements IBaseExecutable {

	@InputVar
	public String note;

	@OutputVar
	public String run;

	@Override
	public void execute(IRuntimeEnvironment environment) throws Exception {
		InvocationInfo info = environment.getInvocationInfo();
		run = info.getModuleInstance().getName() + "." + info.getEntryPoint().getName();
		ModuleRuntime.getSystemScopeVariables().merge(run, 1, (a, b) -> (Integer) a + (Integer) b);
		environment.getInstanceContext().merge("runs", 1, (a, b) -> (Integer) a + (Integer) b);
		environment.getLog().info("ran " + run);
		if (environment instanceof IAGIRuntimeEnvironment call && call.getCallerChannelName() != null) {
			ModuleRuntime.getSystemScopeVariables().put(run + ".channel", call.getCallerChannelName());
		}
		if (note != null) {
			environment.getPersister().addValue(info.getModuleInstance().getId(), List.of(info.getEntryPoint().getName()), note);
		}
	}
}
