package de.galvimex.starface.module.core.runtime;

import de.starface.bo.callhandling.actions.ModuleBusinessObject;
import de.starface.ch.processing.bo.api.pojo.data.PojoCall;
import de.starface.ch.processing.bo.api.pojo.data.PojoCallLeg;
import de.starface.core.component.config.ConfigComponent;
import de.galvimex.starface.module.core.model.resource.Resource;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jconfig.Configuration;

/**
 * Picks language-specific resources by matching the language against resource file names.
 */
public class MultilanguageAudioSelector {

    /**
     * The call's language comes first. Otherwise the "lang" setting is used, and a missing or
     * blank setting gives "en".
     */
    public static String getLanguage(final IAGIRuntimeEnvironment context) {
        return extractLanguageFromCall(context)
            .orElseGet(() -> {
                final ConfigComponent configComponent = context.provider()
                    .fetch(ConfigComponent.class);
                final Configuration config = configComponent.getConfiguration();
                final String lang = config.getProperty("lang", "en");
                if (StringUtils.isNotBlank(lang))
                    return lang;
                return "en";
            });
    }

    public static String getFileForLanguage(final IAGIRuntimeEnvironment context, final List<String> resourceIDs) {
        final String language = getLanguage(context);
        return getFileForLanguage(context, resourceIDs, language);
    }

    /**
     * Searches for a resource matching the language and returns its resourceID. If none is found an empty string is
     * returned.
     *
     * @param context
     *     the context the program runs in.
     * @param resourceIDs
     *     the IDs of the resources to search.
     * @param language
     *     the language to search for.
     *
     * @return the resourceID of the matching resource file.
     */
    public static String getFileForLanguage(final IRuntimeEnvironment context, final List<String> resourceIDs,
        final String language) {
        // Example: "de_welcome.wav" gives "de". With no underscore the whole name is compared.
        final Predicate<String> lang1Matches = name -> {
            final String lang = StringUtils.substringBefore(name, "_");
            return language.equalsIgnoreCase(lang);
        };
        final Predicate<String> lang2Matches = name -> {
            // Example: "welcome_de.wav" gives "de". With no underscore this yields "", which never
            // matches a non-empty language.
            final String lang = StringUtils.substringBefore(StringUtils.substringAfterLast(name, "_"), ".");
            return language.equalsIgnoreCase(lang);
        };
        // An id with no resource counts as no match.
        final Predicate<String> languageMatches = ((Predicate<String>) resourceID -> getResourceNameForID(context, resourceID)
            .filter(lang1Matches.or(lang2Matches))
            .map(name -> true)
            .orElse(false));
        // A null list gives "". findAny guarantees no order when several resources match.
        return Optional.ofNullable(resourceIDs)
            .map(List::stream)
            .orElseGet(Stream::empty)
            .filter(languageMatches)
            .findAny()
            .orElse("");
    }

    /**
     * Searches the language for the participant. It checks the language channel variable first, then the caller's
     * account and then the accounts of the called legs, returning the first language found that is not blank. If no
     * language is found an empty Optional is returned.
     *
     * @param context
     *     the context to search in.
     *
     * @return the first language found.
     */
    private static Optional<String> extractLanguageFromCall(final IAGIRuntimeEnvironment context) {
        final ModuleBusinessObject mbo = context.provider()
            .fetch(ModuleBusinessObject.class);
        final String channelName = context.getCallerChannelName();
        final PojoCall call = mbo.getPojoCallByChannelName(channelName);
        // With no call on the caller channel, the configured default applies.
        if(call==null) {
        	return Optional.empty();
        }
        Optional<String> language = Optional.ofNullable(mbo.getChannelVariable(channelName, "CHANNEL(language)"))
            .filter(StringUtils::isNotBlank);
        // Here a blank channel value falls through to the account lookups.
        if (language.isPresent()) {
            return language;
        }
        language = Optional.of(call.getCaller())
            .map(PojoCallLeg::getParticipantId)
            .map(mbo::getLanguageOfUserByAccountId);
        if (language.isPresent()) {
            return language;
        }
        return call.getCalled()
            .stream()
            .map(PojoCallLeg::getParticipantId)
            .filter(Objects::nonNull)
            .map(mbo::getLanguageOfUserByAccountId)
            .filter(StringUtils::isNotBlank)
            .findAny();
    }

    /**
     * Finds the resource name for the resourceID.
     *
     * @param context
     *     the context to search in.
     * @param resourceID
     *     the resourceID to find the name for.
     *
     * @return the name of the resource inside the optional.
     */
    private static Optional<String> getResourceNameForID(final IRuntimeEnvironment context, final String resourceID) {
        // A null resource collection gives an empty result; ids are compared with equals.
        return Optional.ofNullable(context.getAllFileResources())
            .map(Collection::stream)
            .orElseGet(Stream::empty)
            .filter(resource -> resourceID.equals(resource.getId()))
            .map(Resource::getName)
            .findAny();
    }
}
