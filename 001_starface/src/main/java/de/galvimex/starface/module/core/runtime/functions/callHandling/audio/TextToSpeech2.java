/*
 * TextToSpeech function: joins the text fragments and plays them as synthesized speech on the
 * caller's channel with the resolved voice, then optionally gathers DTMF digits into the result
 * output. Voices are the entries of a fixed voices directory. getAvailableSpeaker picks the
 * requested voice or falls back to the first one, and getPossibleValues offers the same list as
 * choices. A channel hangup or a completed call clears the caller channel name in the context,
 * which makes later call-handling functions skip.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.audio;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.ch.routing.bo.api.CallRoutingException;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.IPossibleValuesInitializer;
import de.galvimex.starface.module.core.runtime.annotations.AsteriskModules;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.Logger;

@Function(name = "TextToSpeech", description = "The given text is synthesized to speech using Cepstral Text-To-Speech (TTS) synthetic voices. You have to buy a license per voice you want to use. If a digit is pressed, the voice stops and the function returns the pressed digit", modifiesCalls = true, url = "http://www.cepstral.com/")
@AsteriskModules(load = "app_starface_say.so")
public class TextToSpeech2 extends CallHandlingFunction implements IPossibleValuesInitializer {

    /**
     * Every voice lookup reads this directory through getSpeakersDir.
     */
    private static final File SPEAKERS_DIR = new File("/opt/swift/voices");

    @InputVar(label = "Text", description = "Text to read to the listener", type = VariableType.STRING)
    public List<String> text;

    @InputVar(label = "Speaker", description = "The voice speaker for the text", valueByReferenceAllowed = false)
    public String speaker;

    @InputVar(label = "Wait for user input", description = "Seconds to wait for digits to be pressed after reading text (optional)")
    public int dtmfTimeout;

    @InputVar(label = "Max digits", description = "Maximum number of DTMF digits to read")
    public int maxDigits;

    @OutputVar(label = "Digits", description = "The digits the user pressed")
    public String result = "";

    public TextToSpeech2() {
    }

    @Override
    protected void executeImpl(final IAGIRuntimeEnvironment context) throws Exception {
        // The resolved name replaces the field. A null result, meaning no voices are installed,
        // ends the function without touching the call.
        speaker = getAvailableSpeaker(speaker, context);
        if (speaker == null) {
            return;
        }

        try {
            final ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
            final String callerChannel = context.getCallerChannelName();
            // Null text becomes an empty string, and fragments ["Hello", "world"] become "Hello
            // world".
            String strText = Optional.ofNullable(text).map(this::constructMessage).orElse("");

            mbo.starfaceText2Speech(callerChannel, speaker, strText, 1, maxDigits > 0 ? 1 : 0);

            if (maxDigits > 0) {
                // Digits pressed while the text was being read are kept in a channel variable
                this.result = mbo.getSwiftDtmfChannelVariable(callerChannel);
                // A non-blank value counts as one digit toward maxDigits. "#" ends input, clearing
                // the result and dropping maxDigits to 0. For example, with maxDigits 4 and "3"
                // pressed during speech, the result is "3" and 3 digits are still to collect.
                if (StringUtils.isNotBlank(this.result)) {
                    maxDigits--;
                    if (StringUtils.equals(this.result, "#")) {
                        maxDigits = 0;
                        this.result = "";
                    }
                }

                // There are still some digits to take
                if (maxDigits > 0) {
                    // Waits up to dtmfTimeout for at most the remaining digits. The left value
                    // holds the digits, which are appended to the result, and the right value
                    // tells whether the channel hung up.
                    final Pair<String, Boolean> dtmfChannelHangup = mbo.playBackgroundAndGetDtmf(callerChannel, "silence/short", dtmfTimeout, maxDigits);
                    this.result += dtmfChannelHangup.getLeft();

                    if (dtmfChannelHangup.getRight()) {
                        context.setCallerChannelName(null);
                        this.log.info("Channel " + callerChannel + " hanguped");
                    }
                }
            }

            // More digits than expected will not be read next time
            mbo.resetSwiftChannelVariable(callerChannel);
        } catch (final CallRoutingException e) {
            // This branch and the IllegalArgumentException branch treat the failure as a finished
            // call and null the channel name. Any other exception is only logged at debug level,
            // which leaves the call state as it is.
            context.setCallerChannelName(null);
            this.log.info("Call has already been completed.");
        } catch (final IllegalArgumentException e) {
            context.setCallerChannelName(null);
            this.log.info("Call has already been completed.");
        } catch (final Exception e) {
            final Logger log = context.getLog();
            if (log.isDebugEnabled()) {
                log.debug("TextToSpeech2", e);
            }
        }

    }

    @Override
    public List<String> getPossibleValues(final String inputVariable) {
        // Case-insensitive match on the input name: only "speaker" gets a list, the installed
        // voices, and any other variable gets an empty list.
        if (StringUtils.equalsIgnoreCase(inputVariable, "speaker")) {
            return getAvailableSpeakers();
        }

        return Collections.emptyList();
    }

    private String constructMessage(final List<String> fragments) {
        return fragments.stream().collect(Collectors.joining(" "));
    }

    /**
     * Adds the "-8kHz" suffix when it is missing, so "voiceA" is looked up as "voiceA-8kHz", then
     * matches directory entries ignoring case. With no entries it logs an error and returns null.
     * With entries but no match, it falls back through pickFallbackSpeaker.
     */
    private String getAvailableSpeaker(final String speaker, final IAGIRuntimeEnvironment context) {
        final Logger log = context.getLog();
        final List<String> speakers = getAvailableSpeakers();
        // Append the -8kHz suffix to the requested voice name if it is missing
        String retSpeaker;
        if (StringUtils.endsWith(speaker, "-8kHz")) {
            retSpeaker = speaker;
        } else {
            retSpeaker = speaker + "-8kHz";
        }

        if (speakers.isEmpty()) {
            if (log.isErrorEnabled()) {
                log.error(this.getClass().getName() + ": No Swift voices installed");
            }
            return null;

        }
        return speakers.stream().filter(availableSpeaker -> StringUtils.equalsIgnoreCase(retSpeaker, availableSpeaker)).findAny()
                .orElseGet(() -> pickFallbackSpeaker(speakers, log));
    }

    /**
     * Returns the first entry of the sorted list, so the fallback is the alphabetically first
     * voice. The warning quotes the speaker field as it was before the suffix was added, because
     * executeImpl reassigns it only after this returns.
     */
    private String pickFallbackSpeaker(final List<String> speakers, final Logger log) {
        String result = speakers.get(0);
        if (log.isWarnEnabled()) {
            String message = this.getClass().getName() + ": Requested Swift voice '" + speaker + "' not found. Using voice '" + result + "'";
            log.warn(message);
        }
        return result;
    }

    /**
     * Returns an empty list when the directory is missing or is not a directory. Otherwise it
     * returns the entry names sorted with Arrays.sort, in a fixed-size list backed by that array.
     */
    private List<String> getAvailableSpeakers() {
        File speakersDir = getSpeakersDir();
        if (!speakersDir.exists() || !speakersDir.isDirectory()) {
            return Collections.emptyList();
        }

        String[] files = speakersDir.list();
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    /**
     * Package-private and overridable, so the voices directory can be replaced without touching
     * the lookup logic.
     */
    File getSpeakersDir() {
        return SPEAKERS_DIR;
    }
}
