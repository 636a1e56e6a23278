/*
 * Reports the state of PRI lines as a map from port id to "active" or "down". execute submits a
 * SirrixLayersChecker task to the platform's scheduled executor and waits up to one second for its
 * list of text lines. getSRXLayers then parses those lines into the map. A failure or timeout
 * cancels the task and leaves the map empty.
 */
package de.galvimex.starface.module.core.runtime.experimentalFunctions;

import de.starface.core.component.concurrent.ExecutorComponent;
import de.galvimex.starface.module.core.model.VariableType;
import de.galvimex.starface.module.core.model.Visibility;
import de.galvimex.starface.module.core.runtime.IBaseExecutable;
import de.galvimex.starface.module.core.runtime.IRuntimeEnvironment;
import de.galvimex.starface.module.core.runtime.annotations.Function;
import de.galvimex.starface.module.core.runtime.annotations.OutputVar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@Function(description = "Returns a Map with sirrix-Lines an their states -> active/down", visibility = Visibility.Private)
public class CheckSirrixState implements IBaseExecutable {

    @OutputVar(type = VariableType.MAP, label = "LineState")
    public Map<String, String> lineState = new HashMap<>();

    @SuppressWarnings("unchecked")
    @Override
    public void execute(IRuntimeEnvironment context) throws Exception {
        List<String> srxLayers = new ArrayList<>();
        SirrixLayersChecker checker = new SirrixLayersChecker();
        ExecutorComponent executor = context.provider().fetch(ExecutorComponent.class);

        // Running the check on the executor keeps the wait bounded; cancel(true) below interrupts
        // the task if it overruns.
        Future<List<String>> result = executor.getScheduledExecutorService().submit(checker);
        try {
            // If get throws, srxLayers keeps its empty initial list, so getSRXLayers returns an
            // empty map.
            srxLayers = result.get(1000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            context.getLog().warn("Check failed: " + e);
            result.cancel(true);
        }
        lineState = getSRXLayers(srxLayers);

    }

    /**
     * A line adds an entry only if it has a port match and contains "type=PRI"; "act=1" anywhere
     * in the line marks it active. For example, "port=0x01ab type=PRI act=1" maps "01ab" to
     * "active". A later line with the same port replaces the earlier value, and null input gives
     * an empty map.
     */
    public Map<String, String> getSRXLayers(List<String> srxLayers) {
        Map<String, String> layers = new HashMap<>();
        if (srxLayers != null) {
            for (String line : srxLayers) {
                // Captures the four characters after "port=0x"; the character class admits digits,
                // letters, underscore and the pipe character.
                Pattern pattern = Pattern.compile("port=0x([\\d|\\w]{4})");
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    if (StringUtils.contains(line, "type=PRI")) {
                        if (StringUtils.contains(line, "act=1")) {
                            layers.put(matcher.group(1), "active");
                        } else {
                            layers.put(matcher.group(1), "down");
                        }
                    }
                }


            }
        }
        return layers;
    }
}
