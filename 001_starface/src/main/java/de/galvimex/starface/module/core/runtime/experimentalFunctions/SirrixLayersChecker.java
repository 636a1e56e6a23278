/*
 * Returns the layer list from srxShowLayers, using CallActions fetched from the global
 * StarfaceComponentProvider.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.starface.ch.processing.callactions.CallActions;
import de.starface.core.component.StarfaceComponentProvider;

import java.util.List;
import java.util.concurrent.Callable;

public class SirrixLayersChecker implements Callable<List<String>> {

    @Override
    public List<String> call() throws Exception {
        List<String> tmp = null;

        // Any failure in the lookup or the call is swallowed, so null is returned instead of an
        // exception.
        try {
            tmp = StarfaceComponentProvider.getInstance().fetch(CallActions.class).srxShowLayers();
        } catch (Exception e) {
            // ignore
        }

        return tmp;
    }

}
