// Stand-in for the PBX core: the base of the components that the component provider starts and stops.
package de.starface.core.component;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import de.starface.core.component.annotation.SubComponentField;
import de.starface.core.component.events.StarfaceEventService;

/**
 * A component runs after {@link #startComponent()} has returned and until
 * {@link #shutdownComponent()} has been called. Sub-components ({@link SubComponentField}) are
 * started by the master through {@link #startSubComponents()}.
 */
public abstract class StarfaceComponent {

    protected Logger log = LogManager.getLogger(getClass());

    protected StarfaceComponentProvider componentProvider = StarfaceComponentProvider.getInstance();

    protected StarfaceEventService eventService = componentProvider.fetch(StarfaceEventService.class);

    private final Object lifeCycleLock = new Object();

    private volatile boolean running;

    public StarfaceComponentProvider getComponentProvider() {
        return componentProvider;
    }

    public StarfaceEventService getEventService() {
        return eventService;
    }

    /**
     * Hook for subclasses; the provider does not call it.
     */
    public void init() {
    }

    protected void startComponent() throws Throwable {
    }

    protected void shutdownComponent() throws Throwable {
    }

    protected boolean startupCondition() {
        return true;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Starts the sub-components that are components, in the order of their index, each when its
     * startupCondition() holds. The first failure stops the loop and is thrown.
     */
    protected void startSubComponents() throws Throwable {
        for (StarfaceComponent subComponent : getSubComponents()) {
            subComponent.start();
        }
    }

    /**
     * Shuts the running sub-components down in reverse index order. Failures are logged.
     */
    protected void shutdownSubComponents() {
        List<StarfaceComponent> subComponents = getSubComponents();
        for (int i = subComponents.size() - 1; i >= 0; i--) {
            try {
                subComponents.get(i).shutdown();
            } catch (Throwable t) {
                log.error("Shutdown of " + subComponents.get(i).getClass().getName() + " failed", t);
            }
        }
    }

    void start() throws Throwable {
        synchronized (lifeCycleLock) {
            if (!running && startupCondition()) {
                startComponent();
                running = true;
            }
        }
    }

    void shutdown() throws Throwable {
        synchronized (lifeCycleLock) {
            if (running) {
                running = false;
                shutdownComponent();
            }
        }
    }

    private List<StarfaceComponent> getSubComponents() {
        Map<Integer, StarfaceComponent> byIndex = new TreeMap<>();
        for (Class<?> c = getClass(); c != StarfaceComponent.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                SubComponentField annotation = field.getAnnotation(SubComponentField.class);
                if (annotation == null) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    if (field.get(this) instanceof StarfaceComponent subComponent) {
                        byIndex.put(annotation.value(), subComponent);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot read " + field, e);
                }
            }
        }
        return new ArrayList<>(byIndex.values());
    }
}
