// Stand-in for the PBX core: resolves the number of an incoming call through the PBX's address book services, within a time limit.
package de.starface.bo.externalService.request.handler;

import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.Logger;

import de.starface.ch.utils.PhoneNumber;

public final class AdressbookRequestResolver {

    private AdressbookRequestResolver() {
    }

    /**
     * @param <T> the caller's container of resolved contacts
     * @return the contacts found for the number, or null when nothing resolved it; the stand-in
     *         has no address book services, so it is always null
     */
    public static <T> T resolveIncomingCall(PhoneNumber number, int accountId, int timeoutMillis, ExecutorService executor, Logger log) {
        log.debug("No address book service resolves {} for account {}", number.toPlusPrefixedString(), accountId);
        return null;
    }
}
