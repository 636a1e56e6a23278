// Stand-in for the PBX core: caches the resolved SIP proxies of the providers; there is no SIP stack here, so nothing is cached.
package de.starface.core.asterisk.config.sipconf;

public class SipProxyCache {

    public void clearCacheOfProviderIdentifier(String providerIdentifier) {
    }
}
