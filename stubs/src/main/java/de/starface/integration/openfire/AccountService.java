// Stand-in for the PBX core: tells the chat server (Openfire) about account changes; no chat server runs here.
package de.starface.integration.openfire;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AccountService {

    private static final Logger log = LogManager.getLogger(AccountService.class);

    public void userDeleted(String login) {
        log.debug("Chat account deleted: {}", login);
    }

    public void adminsEdited(String admins) {
        log.debug("Chat admins edited: {}", admins);
    }

    public void pushUpdated(String login) {
        log.debug("Push key updated for chat account: {}", login);
    }

    public void userCreated(String login) {
        log.debug("Chat account created: {}", login);
    }

    public void chatbotNameChanged(String login, String name) {
        log.debug("Name of chatbot {} changed to {}", login, name);
    }
}
