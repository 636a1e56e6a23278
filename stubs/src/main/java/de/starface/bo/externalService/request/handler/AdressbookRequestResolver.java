// Stand-in for the PBX core: resolves the number of an incoming call through the PBX's address book, within a time limit.
package de.starface.bo.externalService.request.handler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.Logger;

import de.starface.ch.utils.PhoneNumber;
import de.starface.core.component.PersistenceClasses;

public final class AdressbookRequestResolver {

    private AdressbookRequestResolver() {
    }

    /**
     * Asks the address book of the persistence's AddressBookHandler for the number ("+49301234"),
     * on the executor within the time limit, or in the calling thread without an executor.
     *
     * @param <T> the caller's container of resolved contacts
     * @return the contacts found for the number, an empty container where the address book gave none (in time)
     */
    @SuppressWarnings("unchecked")
    public static <T> T resolveIncomingCall(PhoneNumber number, int accountId, int timeoutMillis, ExecutorService executor, Logger log) {
        Callable<T> lookup = () -> {
            Object addressBook = PersistenceClasses.call(PersistenceClasses.component("addressbook.AddressBookHandler"),
                    "addressbook.AddressBookHandler", "getAddressBookInterface", new Class<?>[0]);
            return (T) PersistenceClasses.call(addressBook, "addressbook.AddressBookInterface", "resolvePhoneNumber",
                    new Class<?>[] { String.class, int.class }, number.toPlusPrefixedString(), accountId);
        };
        T found = null;
        try {
            found = executor == null ? lookup.call() : executor.submit(lookup).get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            log.debug("The address book did not resolve {} for account {} within {} ms", number.toPlusPrefixedString(), accountId, timeoutMillis);
        } catch (Exception e) {
            log.error("Resolving " + number.toPlusPrefixedString() + " for account " + accountId + " failed", e);
        }
        return found != null ? found : (T) PersistenceClasses.create("addressbook.ResolveObjectContainer", new Class<?>[0]);
    }
}
