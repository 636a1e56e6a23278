// Stand-in for the PBX core: sends actions to Asterisk's manager interface; there is no Asterisk here, so a redirect moves the channels in the in-memory call model.
package de.starface.ch.processing.ami.impl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.asteriskjava.manager.action.ManagerAction;
import org.asteriskjava.manager.action.RedirectAction;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.core.component.StarfaceComponentProvider;

public class ActionSender {

    private static final Logger log = LogManager.getLogger(ActionSender.class);

    /**
     * A redirect sends its channel, and its extra channel if it names one, on to their
     * extensions; other actions are logged.
     */
    public void sendManagerAction(ManagerAction action, boolean waitForResponse) {
        if (action instanceof RedirectAction redirect) {
            ModuleBusinessObject mbo = StarfaceComponentProvider.getInstance().fetch(ModuleBusinessObject.class);
            mbo.redirectToNumber(redirect.getChannel(), redirect.getExten());
            if (redirect.getExtraChannel() != null) {
                mbo.redirectToNumber(redirect.getExtraChannel(), redirect.getExtraExten());
            }
        } else {
            log.info("No Asterisk: manager action {} not sent", action.getAction());
        }
    }
}
