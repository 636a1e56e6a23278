// Stand-in for the PBX core: a SIP peer that Asterisk's chan_sip holds for a provider registration.
package de.starface.domainobjects.mutables;

public class AsteriskChanSipPeerBean {
}
