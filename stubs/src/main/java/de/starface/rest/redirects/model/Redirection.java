// Stand-in for the PBX core: a bean of the redirections of the PBX's REST API, as JSON.
package de.starface.rest.redirects.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The trigger and the destination carry their kind in the JSON property "type".
 */
public class Redirection {

    private String id;
    private String phoneNumber;
    private boolean enabled;
    private boolean groupNumber;
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({ @JsonSubTypes.Type(value = RedirectAlwaysTrigger.class, name = "always"),
            @JsonSubTypes.Type(value = RedirectBusyTrigger.class, name = "busy"),
            @JsonSubTypes.Type(value = RedirectTimeoutTrigger.class, name = "timeout") })
    private Object redirectTrigger;
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({ @JsonSubTypes.Type(value = RedirectMailboxDestination.class, name = "mailbox"),
            @JsonSubTypes.Type(value = RedirectPhoneNumberDestination.class, name = "phoneNumber") })
    private Object redirectDestination;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(boolean groupNumber) {
        this.groupNumber = groupNumber;
    }

    public Object getRedirectTrigger() {
        return redirectTrigger;
    }

    public void setRedirectTrigger(Object redirectTrigger) {
        this.redirectTrigger = redirectTrigger;
    }

    public Object getRedirectDestination() {
        return redirectDestination;
    }

    public void setRedirectDestination(Object redirectDestination) {
        this.redirectDestination = redirectDestination;
    }
}
