/*
 * Sends a PDF as a fax on behalf of a user and reports its outcome. execute validates the user id,
 * copies the resource into a temporary PDF, subscribes a FaxEventListener, sends through
 * FaxHandler with or without custom header data, and then waits. The listener copies each matching
 * state into exitStatus and, on SENT, sets success. Outputs are shared fields of the SendFax
 * instance, written by the listener and read after the wait.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.call;

import callhandling.FastAgiHandler;

import de.starface.core.component.StarfaceComponentProvider;
import de.starface.core.component.fax.FaxHandler;
import de.starface.integration.faxevents.NewOutgoingFaxStateEvent;
import de.starface.integration.uci.java.v30.values.FaxState;
import de.galvimex.starface.StarfaceProductConfiguration;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;
import org.bushe.swing.event.annotation.EventSubscriber;

/**
 * Sends the file and blocks on a one-shot latch until a final fax state event arrives for this
 * account and fax ID, at most MAX_WAIT_MINUTES.
 */
@Function(modifiesCalls = true, name = "SendFax", description = "Sends a PDF file as a fax document. This function will block until the fax is sent or an error is returned.")
public class SendFax implements IBaseExecutable {

    @InputVar(label = "User", description = "The STARFACE user to send the Fax as.", type = VariableType.STARFACE_USER)
    public Integer accountId = -1;

    @InputVar(label = "Fax number", description = "Phone number to send the Fax to (e.g. 00497211510322)")
    public String extention = "";

    @InputVar(label = "PDF file", description = "File or file path to send", type = VariableType.FILE_RESOURCE)
    public String resource;

    @InputVar(label = "Fax header name", description = "Name to display on the Fax. If empty a default value will be used.")
    public String signalName = "";

    @InputVar(label = "Fax header phone number", description = "Phone number to display on the Fax. If empty a default value will be used.")
    public String signalNumber = "";

    @InputVar(label = "Overwrite confirmation settings", description = "If true, the FAX confirmation settings of the user will be ignored and they will receive a confirmation e-mail.")
    public boolean overwriteConfirmationSettings;

    @OutputVar(label = "Exit status", description = "Final state of the sending process: SENT, BUSY, NOANSWER, NOFILE, NOFAX, FAILED")
    public FaxState exitStatus = FaxState.FAILED;

    @OutputVar(label = "Success", description = "Flag indication whether the Fax has been successfully sent.")
    public boolean success;

    /**
     * Volatile because it is written during sending and read in the listener, which may run on
     * another thread. It stays -1 until sendFax assigns the id.
     */
    private volatile int faxId = -1;
    /**
     * Created once per instance with a count of one. After a final state it stays at zero, so a
     * later execute on the same instance does not wait.
     */
    private CountDownLatch latch = new CountDownLatch(1);

    /**
     * Upper bound, in minutes, for the blocking wait in execute.
     */
    private static final int MAX_WAIT_MINUTES = 60;

    /**
     * Holds an explicit reference to the SendFax that created it, so each listener updates only
     * that instance.
     */
    class FaxEventListener {
        private SendFax origin;

        public FaxEventListener(SendFax origin) {
            this.origin = origin;
        }

        @EventSubscriber
        public void onNewOutgoingFaxState(NewOutgoingFaxStateEvent event) {
            var newState = event.getNewState();
            // Events for other users or other fax ids are ignored.
            var eventForMe = origin.accountId != null && origin.accountId.equals(event.getAccountId()) && origin.faxId == event.getFaxId();
            if (!eventForMe) {
                return;
            }
            // Intermediate states are stored too before the early return below.
            origin.exitStatus = newState;
            switch (newState) {
                // These intermediate states leave the latch closed.
                case PROCEEDING,
                     WAITING,
                     SENDING:
                    return;
                case SENT:
                    // No break here: SENT sets success and falls through to default, so it also
                    // reaches countDown like every other final state.
                    origin.success = true;
                default:
                    break;
            }
            // release the "await"
            origin.latch.countDown();
        }
    }

    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        // The provider and the listener are both created outside the try, so a failure here
        // propagates instead of setting FAILED.
        var provider = getComponentProvider();
        var log = context.getLog();

        var faxEventListener = newEventListener();
        try {
            // Returns before subscribing; the finally block still calls unsubscribe.
            if (accountId == null || accountId < 1) {
                log.warn("Invalid user ID selected");
                return;
            }

            // An empty result covers an unresolvable, missing, non-regular or unreadable file as
            // well as a failed copy.
            var tempFile = prepareOutgoingFile(resource, context);
            if (tempFile.isEmpty()) {
                log.warn("PDF-File not found");
                return;
            }

            // Subscribed before sending, so no state of this fax is missed.
            context.getEventService().subscribe(faxEventListener);
            // sendFax assigns faxId. Events that arrive before that assignment do not pass the
            // listener's filter.
            sendFax(tempFile.get(), provider);

            // Without a final state in time, exitStatus keeps the last state seen.
            if (!latch.await(MAX_WAIT_MINUTES, TimeUnit.MINUTES)) {
                log.warn("No final state of fax " + faxId + " within " + MAX_WAIT_MINUTES + " minutes");
            }

        } catch (Exception e) {
            // Any exception, including an interrupted wait, overrides the last state with FAILED.
            exitStatus = FaxState.FAILED;
            success = false;
            log.error("An exception occurred on sending a fax", e);
            return;
        } finally {
            // clean up
            context.getEventService().unsubscribe(faxEventListener);
        }
    }

    private void sendFax(File file, StarfaceComponentProvider provider) {
        var fh = provider.fetch(FaxHandler.class);
        var fah = provider.fetch(FastAgiHandler.class);

        // Custom header data is used if either field is set. A blank signalNumber is then passed
        // on as it is.
        if (StringUtils.isNotBlank(signalNumber) || StringUtils.isNotBlank(signalName)) {
            if (StringUtils.isBlank(signalName)) {
                signalName = getDefaultSignalName();
            }
            // In this branch the fax id is drawn first and handed to FaxHandler. In the other
            // branch FaxHandler returns the id.
            faxId = fah.getIdFromFaxSeq();
            fh.sendFax(
                    accountId,
                    extention,
                    signalNumber,
                    signalName,
                    file,
                    overwriteConfirmationSettings,
                    faxId
            );
        } else {
            // use STARFACE defaults for signal infos
            faxId = fh.sendFax(accountId, extention, file, overwriteConfirmationSettings);
        }
    }

    private Optional<File> prepareOutgoingFile(String resource, IRuntimeEnvironment context) {
        // Wraps the copy so an IOException can be handled inside the Optional chain. Returning
        // null makes the map step yield an empty Optional.
        java.util.function.Function<File, File> copyToTemp = original -> {
            try {
                var temp = createTempFile("fax", ".pdf");
                copyFile(original, temp);
                return temp;
            } catch (IOException e) {
                // no copy means no file to send
                return null;
            }
        };
        // A null from findResourceFile, or a file that is missing, not a regular file or
        // unreadable, gives an empty result.
        return Optional.of(context)
                .map(ctx -> ctx.findResourceFile(resource))
                .filter(File::exists)
                .filter(File::isFile)
                .filter(File::canRead)
                .map(copyToTemp);
    }

    /**
     * Package-private and non-final like the helpers below, so a subclass in the same package can
     * override it. The file is created in the system temp directory.
     */
    File createTempFile(String prefix, String suffix) throws IOException {
        return File.createTempFile("fax", ".pdf");
    }

    void copyFile(File srcFile, File destFile) throws IOException {
        FileUtils.copyFile(srcFile, destFile);
    }

    StarfaceComponentProvider getComponentProvider() {
        return StarfaceComponentProvider.getInstance();
    }

    String getDefaultSignalName() {
        // For a product label "abc" this yields "ABC-FAX".
        return StarfaceProductConfiguration.getProductLabel().toUpperCase() + "-FAX";
    }

    FaxEventListener newEventListener() {
        return new FaxEventListener(this);
    }
}
