/*
 * Joins all message objects into one string and writes it to the module log at the chosen level.
 * If the context is a RuntimeEnvironmentImpl, this function's own entry is popped off the
 * invocation call stack for the duration of the logging. It is pushed back in a finally block, so
 * the stack is restored even if logging throws.
 */
package de.galvimex.starface.module.core.runtime.functions.system;

import de.galvimex.starface.module.core.model.ExecutableObject;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.RuntimeEnvironmentImpl;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes a message to the module log.
 */
@Function(name = "Log",
        description = "Logs a message to the module log file. Additionally, error messages will be appended to the STARFACE error log.")
public class Log2 implements IBaseExecutable {

    /**
     * The level constants are matched against logLevel ignoring case; a logLevel matching none of
     * them logs nothing.
     */
    private static final String lEVEL_DEBUG = "DEBUG";
    private static final String LEVEL_INFO = "INFO";
    private static final String LEVEL_WARN = "WARN";
    private static final String LEVEL_ERROR = "ERROR";

    @InputVar(label = "Log level",
            description = "Log level for messages.",
            possibleValues = {lEVEL_DEBUG, LEVEL_INFO, LEVEL_WARN, LEVEL_ERROR},
            valueByReferenceAllowed = false)
    public String logLevel = LEVEL_INFO;

    @InputVar(label = "Message",
            description = "Message to log.",
            type = VariableType.OBJECT)
    public List<Object> messages;

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // A null or empty list returns early, before the call stack is touched.
        if (messages == null || messages.isEmpty()) {
            return;
        }

        ExecutableObject thisFunction = null;

        // Only this implementation exposes popCallstack; with any other context the stack is left
        // alone and nothing is pushed back later.
        if (context instanceof RuntimeEnvironmentImpl) {
            RuntimeEnvironmentImpl envImpl = (RuntimeEnvironmentImpl) context;
            // remove function "Log" from call stack now
            thisFunction = envImpl.getInvocationInfo().popCallstack();
        }


        StringBuilder sb = new StringBuilder();

        // Elements are appended with no separator, e.g. ["id=", 42] becomes "id=42"; a null
        // element appears as "null".
        for (Object msg : messages) {
            sb.append(msg);
        }
        String message = sb.toString();

        try {
            // Each level is also gated by the logger's enabled check, so a message below the
            // logger's threshold is dropped.
            if (StringUtils.equalsIgnoreCase(lEVEL_DEBUG, logLevel) && context.getLog().isDebugEnabled()) {
                context.getLog().debug(message);
            }
            if (StringUtils.equalsIgnoreCase(LEVEL_INFO, logLevel) && context.getLog().isInfoEnabled()) {
                context.getLog().info(message);
            }
            if (StringUtils.equalsIgnoreCase(LEVEL_WARN, logLevel) && context.getLog().isWarnEnabled()) {
                context.getLog().warn(message);
            }
            if (StringUtils.equalsIgnoreCase(LEVEL_ERROR, logLevel) && context.getLog().isErrorEnabled()) {
                context.getLog().error(message);
            }
        } finally {
            // Push the function "Log" back onto call stack when done.
            if (thisFunction != null) {
                // Restores the entry popped above, keeping the call stack as it was before this
                // function ran.
                RuntimeEnvironmentImpl runtimeEnv = (RuntimeEnvironmentImpl) context;
                runtimeEnv.getInvocationInfo().pushCallStack(thisFunction);
            }

        }
    }
}
