// Stand-in for the PBX core: a bean of the redirections of the PBX's REST API, as JSON.
package de.starface.rest.redirects.model;

public class RedirectTimeoutTrigger {

    private Integer timeout;

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }
}
