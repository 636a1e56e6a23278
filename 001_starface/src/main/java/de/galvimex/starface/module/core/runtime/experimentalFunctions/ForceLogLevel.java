/*
 * Changes the log level of the running module instance. execute parses logLevel and, when
 * keepHigherLevel is set, refuses to replace a more verbose current level. It then checks that the
 * ModuleRegistry is running and sets the level on both the instance model and its registry log.
 * Finally it announces the change at the new level.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.galvimex.starface.module.core.ModuleRegistry;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import org.apache.logging.log4j.Level;

@Function(
		visibility = Visibility.Private,
		name = "ForceLogLevel",
		description = "Sets the log level to a specific value for that instance")
public class ForceLogLevel implements IBaseExecutable {
	
	// Inputs

	@InputVar(
            label = "LogLevel",
			type = VariableType.STRING,
            possibleValues = {"ERROR","WARN", "INFO" ,"DEBUG", "TRACE"}
	)
	public String logLevel = "INFO";

    @InputVar(
            label = "KeepHigherLevel",
			description = "Allow more verbose log levels to be set by the user",
			type = VariableType.BOOLEAN
	)
	public boolean keepHigherLevel = true;

	@Override
	public void execute(IRuntimeEnvironment context) throws Exception {

		Level currentLevel = context.getInvocationInfo().getModuleInstance().getLogLevel();
		// Log4j's toLevel falls back to DEBUG for a name it cannot parse.
		Level desiredLevel = Level.toLevel(logLevel);

        // isMoreSpecificThan includes equality, so with keepHigherLevel the call does nothing
        // unless the desired level is more verbose. Current DEBUG with desired INFO returns here,
        // an equal level also returns, and current WARN with desired DEBUG continues.
        if (keepHigherLevel && desiredLevel.isMoreSpecificThan(currentLevel)) {
            return;
        }
		ModuleRegistry moduleRegistry = context.provider().fetch(ModuleRegistry.class);

		if (!moduleRegistry.isRunning()) {
		    context.getLog().error("ModuleRegistry is not running!");
		    return;
        }

		// Both the stored instance setting and the live log are updated, so the two agree
		// afterwards.
		context.getInvocationInfo().getModuleInstance().setLogLevel(desiredLevel);
		moduleRegistry.getLogForInstance(context.getInvocationInfo().getModuleInstance().getId()).setLogLevel(desiredLevel);
		String logMessage = "Current Log Level: " + currentLevel.toString() + " Setting this to --> " + desiredLevel.toString();
		// The message is logged at the level just set so that it passes that level's filter; ERROR
		// and any other level fall through to error.
		if (Level.WARN == desiredLevel){
            context.getLog().warn(logMessage);
        } else if (Level.INFO == desiredLevel) {
            context.getLog().info(logMessage);

        } else if (Level.TRACE == desiredLevel) {
            context.getLog().trace(logMessage);

        } else if (Level.DEBUG == desiredLevel) {
            context.getLog().debug(logMessage);

        } else {
            context.getLog().error(logMessage);

        }

	}
}
