// Stand-in for the PBX core: a bean of the redirections of the PBX's REST API, as JSON.
package de.starface.rest.redirects.model;

public class RedirectMailboxDestination {

    private String mailboxId;

    public String getMailboxId() {
        return mailboxId;
    }

    public void setMailboxId(String mailboxId) {
        this.mailboxId = mailboxId;
    }
}
