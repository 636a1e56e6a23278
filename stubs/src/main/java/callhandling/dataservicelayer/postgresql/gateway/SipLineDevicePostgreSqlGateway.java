// Stand-in for the PBX core: the call handling's access to the SIP line devices; tells it when the DNS resolution of a line changed.
package callhandling.dataservicelayer.postgresql.gateway;

import org.apache.commons.lang3.tuple.Pair;

import de.starface.core.component.StarfaceDependencyInjection;

import lombok.Value;

public class SipLineDevicePostgreSqlGateway extends StarfaceDependencyInjection {

    /**
     * @param dnsHostAndProxy the host and the proxy of the line as resolved before the change
     */
    public void publishLineDnsResolutionChangedEvent(int oldSipAccountId, int sipAccountId, Pair<String, String> dnsHostAndProxy) {
        eventService.publish(new LineDnsResolutionChangedEvent(oldSipAccountId, sipAccountId, dnsHostAndProxy), log);
    }

    @Value
    public static class LineDnsResolutionChangedEvent {
        int oldSipAccountId;
        int sipAccountId;
        Pair<String, String> dnsHostAndProxy;
    }
}
