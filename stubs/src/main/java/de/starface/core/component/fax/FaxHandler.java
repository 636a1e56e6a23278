// Stand-in for the PBX core: sends faxes; there is no fax line here, so a fax counts as sent once its document is a readable PDF.
package de.starface.core.component.fax;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import callhandling.FastAgiHandler;
import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.events.StarfaceEventService;
import de.starface.integration.faxevents.NewOutgoingFaxStateEvent;
import de.starface.integration.uci.java.v30.values.FaxState;

/**
 * The states of each fax are published in the background, as a fax line reports them, beginning
 * a second after the fax was handed over: SENDING, then SENT; NOFILE when the document is no PDF,
 * FAILED when the number is blank.
 */
public class FaxHandler {

    private static final Logger log = LogManager.getLogger(FaxHandler.class);

    private static final byte[] PDF_MAGIC = "%PDF".getBytes(StandardCharsets.US_ASCII);

    private final ScheduledExecutorService line = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "FaxHandler-line");
        thread.setDaemon(true);
        return thread;
    });

    @ComponentField
    private StarfaceEventService eventService;

    @ComponentField
    private FastAgiHandler fastAgiHandler;

    /**
     * Sends with the fax header of the account.
     *
     * @return the id of the fax
     */
    public int sendFax(Integer accountId, String number, File document, boolean overwriteConfirmationSettings) {
        int faxId = fastAgiHandler.getIdFromFaxSeq();
        sendFax(accountId, number, null, null, document, overwriteConfirmationSettings, faxId);
        return faxId;
    }

    public void sendFax(Integer accountId, String number, String signalNumber, String signalName, File document,
            boolean overwriteConfirmationSettings, int faxId) {
        log.info("Fax {} of account {} to {}", faxId, accountId, number);
        line.schedule(() -> {
            if (StringUtils.isBlank(number)) {
                publish(accountId, faxId, FaxState.FAILED);
            } else if (!isPdf(document)) {
                publish(accountId, faxId, FaxState.NOFILE);
            } else {
                publish(accountId, faxId, FaxState.SENDING);
                publish(accountId, faxId, FaxState.SENT);
            }
        }, 1, TimeUnit.SECONDS);
    }

    private void publish(int accountId, int faxId, FaxState state) {
        eventService.publish(new NewOutgoingFaxStateEvent(accountId, faxId, state), log);
    }

    private static boolean isPdf(File document) {
        try (InputStream in = new FileInputStream(document)) {
            return Arrays.equals(in.readNBytes(PDF_MAGIC.length), PDF_MAGIC);
        } catch (IOException e) {
            return false;
        }
    }
}
