// Stand-in for the PBX core: the actions that the call handling sends to Asterisk through the manager interface.
package de.starface.ch.processing.callactions;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * There is no Asterisk here: a CLI command is logged and gives no output lines.
 */
public class CallActions {

    private static final Logger log = LogManager.getLogger(CallActions.class);

    /**
     * @return the output lines of the Asterisk CLI command
     */
    public List<String> sendCommandActionForResultList(String command, String actionId) {
        log.info("Asterisk CLI command {} ({}): no Asterisk", command, actionId);
        return List.of();
    }

    /**
     * @return the state lines of the layers of the Sirrix ISDN cards; none, as there are no cards
     */
    public List<String> srxShowLayers() {
        return List.of();
    }
}
