// Stand-in for the PBX core: static access to the call handling components.
package de.starface.callhandling.helpers;

import de.starface.callhandling.Callhandling;
import de.starface.core.component.StarfaceComponentProvider;

public final class ComponentUtils {

    private ComponentUtils() {
    }

    public static Callhandling getCallhandling() {
        return StarfaceComponentProvider.getInstance().fetch(Callhandling.class);
    }
}
