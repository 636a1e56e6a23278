// Stand-in for the PBX core: the call handling component on Asterisk; no Asterisk runs here.
package de.starface.core.component.callhandling;

public class CallhandlingComponent {

    /**
     * The SIP peers known to Asterisk.
     */
    public static class CallService {

        /**
         * @return false: no peer is connected without Asterisk
         */
        public boolean isPeerConnected(String peerName) {
            return false;
        }
    }

    private final CallService callService = new CallService();

    public CallService getCallService() {
        return callService;
    }
}
