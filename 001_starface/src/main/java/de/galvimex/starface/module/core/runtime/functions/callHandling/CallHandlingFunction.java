/*
 * Shared base for call-handling functions: execute checks that the context still has a caller
 * channel, then hands over to the subclass's executeImpl. A null channel name means the call is
 * gone. Any exception escaping executeImpl sets the channel name to null, so every later function
 * sharing that context skips itself.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling;

import de.galvimex.starface.module.core.runtime.IAGIJavaExecutable;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class CallHandlingFunction implements IAGIJavaExecutable {
    protected final Logger log = LogManager.getLogger(this.getClass());

    @Override
    public void execute(final IAGIRuntimeEnvironment context) throws Exception {
        final String callerChannelName = context.getCallerChannelName();

        if (callerChannelName == null) {
            log.info("Skipping function call " + getClass().getName() + " because of AGICall == null");
            return;
        }

        try {
            executeImpl(context);

        } catch (final Exception e) {
            context.setCallerChannelName(null);
            log.warn("An exception was thrown from AsteriskJava: " + e.getLocalizedMessage());
        }
    }

    protected abstract void executeImpl(IAGIRuntimeEnvironment context) throws Exception;
}
