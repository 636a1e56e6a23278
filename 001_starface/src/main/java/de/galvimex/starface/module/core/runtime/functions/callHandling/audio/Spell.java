/*
 * Spell function: maps the chosen spelling mode to a SayType and has the module business object
 * say the text on the caller's channel in that mode. Blank text ends the function before the
 * business object is fetched. A mode that matches none of the four constants makes it do nothing,
 * without logging.
 */
package de.galvimex.starface.module.core.runtime.functions.callHandling.audio;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.ch.routing.agi.enums.SayType;
import de.galvimex.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.InputVar;
import de.galvimex.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Spells out a given text to the caller in one of following ways.", modifiesCalls = true)
public class Spell extends CallHandlingFunction {

    /**
     * The four mode constants serve both as the annotation's possibleValues and as switch labels,
     * so the offered choices and the accepted values match exactly.
     */
    private static final String ALPHA = "Alpha";

    private static final String PHONETIC = "Phonetic";

    private static final String DIGITS = "Digits";

    private static final String NUMBER = "Number";

    @InputVar(label = "Text", description = "Text to spell in the specified way")
    public String text = "";

    @InputVar(label = "Type", description = "Spelling mode to be used. " +
        "Possible values: ALPHA - use alphabetic character names, " +
        "PHONETIC - use phonetic alphabet, " +
        "DIGITS: spell individual digits, " +
        "NUMBER: spell entire  numbers", possibleValues = { ALPHA, PHONETIC, DIGITS, NUMBER })
    public String howToSay = "Alpha";

    @Override
    protected void executeImpl(final IAGIRuntimeEnvironment context) throws Exception {
        if (StringUtils.isBlank(text)) {
            return;
        }

        final ModuleBusinessObject mbo = context.provider().fetch(ModuleBusinessObject.class);
        final String callerChannel = context.getCallerChannelName();
        final String message = "Spell " + howToSay + " Module";

        // Errors from say are logged at debug level with the mode in the message, such as "Spell
        // Digits Module", and not rethrown, so the channel name stays set.
        try {
            stringToSayType(howToSay).ifPresent(sayType -> mbo.say(callerChannel, text, sayType));

        } catch (final Exception e) {
            log.debug(message, e);
        }
    }

    /**
     * Case-sensitive lookup: "Digits" yields SayType.DIGITS, while "digits" yields empty. A null
     * mode throws from the string switch, which the surrounding try in executeImpl catches.
     */
    private Optional<SayType> stringToSayType(final String howToSay) {
        switch (howToSay) {
        case ALPHA:
            return Optional.of(SayType.ALPHA);
        case PHONETIC:
            return Optional.of(SayType.PHONETIC);
        case DIGITS:
            return Optional.of(SayType.DIGITS);
        case NUMBER:
            return Optional.of(SayType.NUMBER);
        default:
            return Optional.empty();
        }
    }
}
