// Stand-in for the PBX core: the ring tone that a call leg asks the phone to play, as a file served over HTTP or as a SIP header.
package de.starface.callhandling.model.asterisk;

public class CustomizedRingToneSettings {

    private int port;
    private String ringToneDomainName;
    private String ringToneFile;
    private String ringToneSipHeader;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getRingToneDomainName() {
        return ringToneDomainName;
    }

    public void setRingToneDomainName(String ringToneDomainName) {
        this.ringToneDomainName = ringToneDomainName;
    }

    public String getRingToneFile() {
        return ringToneFile;
    }

    public void setRingToneFile(String ringToneFile) {
        this.ringToneFile = ringToneFile;
    }

    public String getRingToneSipHeader() {
        return ringToneSipHeader;
    }

    public void setRingToneSipHeader(String ringToneSipHeader) {
        this.ringToneSipHeader = ringToneSipHeader;
    }
}
