// Stand-in for the PBX core: the routing state of channels that module code may query and change.
package de.starface.ch.processing.routing.api;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A channel carries the access token of the module call that currently handles it. Calls without
 * a channel (null) change nothing and have no access.
 */
public class CallRoutingApi {

    private final Map<String, UUID> accessTokenByChannel = new ConcurrentHashMap<>();

    /**
     * @return the module instances to skip on the channel; null, as this model records none
     */
    public Set<String> getIgnoreModuleInstanceIds(String channelName) {
        return null;
    }

    public void setCurrentModuleAccessTokenToChannel(String channelName, UUID token) {
        if (channelName != null) {
            accessTokenByChannel.put(channelName, token);
        }
    }

    /**
     * Removes the token only if it is still the channel's current one.
     */
    public void removeCurrentModuleAccessTokenOfChannel(String channelName, UUID token) {
        if (channelName != null) {
            accessTokenByChannel.remove(channelName, token);
        }
    }

    /**
     * Lets the module instance be routed to again from the channel; this model routes nothing, so
     * it records nothing.
     *
     * @return false for a channel that no module call handles
     */
    public boolean setRecallingForModulesEnabled(String channelName, String moduleInstanceId) {
        return channelName != null && accessTokenByChannel.containsKey(channelName);
    }

    public boolean hasModuleAccessToChannel(String channelName, UUID token) {
        return channelName != null && Objects.equals(accessTokenByChannel.get(channelName), token);
    }
}
