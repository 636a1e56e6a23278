// Stand-in for the PBX core: writes Asterisk's SIP configuration for phones and reloads it. There is no Asterisk here; the stand-in logs what it would do.
package de.starface.bo;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.starface.domainobjects.mutables.AsteriskChanSipPeerBean;

public class AsteriskBusinessObject {

    private static final Logger log = LogManager.getLogger(AsteriskBusinessObject.class);

    public void saveSipConfigForSipPhoneAndReload(String peer, boolean reload) {
        log.info("SIP configuration of peer {} written{}", peer, reload ? ", SIP reloaded" : "");
    }

    public void saveSipConfigForSipPhoneAndReload(Collection<String> peers, boolean reload) {
        log.info("SIP configuration of peers {} written{}", peers, reload ? ", SIP reloaded" : "");
    }

    /**
     * For a peer renamed from oldPeer to newPeer.
     */
    public void saveSipConfigForSipPhoneAndReload(String oldPeer, String newPeer, boolean reload) {
        log.info("SIP configuration of peer {} (was {}) written{}", newPeer, oldPeer, reload ? ", SIP reloaded" : "");
    }

    /**
     * @return none: the PBX holds no chan_sip peers of provider registrations here
     */
    public Collection<AsteriskChanSipPeerBean> getAsteriskChanSipPeersByProviderUsername(String username) {
        return new ArrayList<>();
    }

    public void deleteAsteriskChanSipPeers(Collection<AsteriskChanSipPeerBean> peers) {
    }
}
