// Stand-in for the PBX core: the component container that creates, wires, starts and stops the components.
package de.starface.core.component;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import de.starface.core.component.annotation.ComponentField;
import de.starface.core.component.annotation.MasterComponentField;
import de.starface.core.component.annotation.SubComponentField;
import de.starface.core.component.events.StarfaceEventService;

/**
 * Keeps one instance per class. An instance is created by its no-arg constructor on the first
 * fetch and registered before its fields are injected, so cycles between components resolve to
 * the instances already registered. Injection walks up the superclasses: {@link ComponentField}
 * and {@link SubComponentField} fields get the instance of their type (created when missing),
 * {@link MasterComponentField} fields get the master that created the sub-component, or the
 * instance of their type. The {@code @EventSubscriber} methods of every created instance are
 * subscribed to the {@link StarfaceEventService}.
 */
public class StarfaceComponentProvider {

    private static final StarfaceComponentProvider INSTANCE = new StarfaceComponentProvider();

    private final Map<Class<?>, Object> components = new HashMap<>();

    /**
     * The class whose constructor the provider is running on this thread, so that a
     * {@link StarfaceDependencyInjection} created here does not inject itself.
     */
    private final ThreadLocal<Class<?>> creating = new ThreadLocal<>();

    public static StarfaceComponentProvider getInstance() {
        return INSTANCE;
    }

    public synchronized <T> T fetch(Class<T> type) {
        Object component = components.get(type);
        if (component == null) {
            component = create(type, null);
        }
        return type.cast(component);
    }

    /**
     * Starts the component unless it runs already: {@code startupCondition()}, then
     * {@code startComponent()}. A failure comes back as an IllegalStateException.
     */
    public void start(Class<?> type) {
        StarfaceComponent component = (StarfaceComponent) fetch(type);
        try {
            component.start();
        } catch (Throwable t) {
            throw new IllegalStateException("Start of " + type.getName() + " failed", t);
        }
    }

    /**
     * Shuts the component down if it was created and runs. A failure comes back as an
     * IllegalStateException.
     */
    public void shutdown(Class<?> type) {
        Object component;
        synchronized (this) {
            component = components.get(type);
        }
        if (component instanceof StarfaceComponent starfaceComponent) {
            try {
                starfaceComponent.shutdown();
            } catch (Throwable t) {
                throw new IllegalStateException("Shutdown of " + type.getName() + " failed", t);
            }
        }
    }

    boolean isCreating(Class<?> type) {
        return creating.get() == type;
    }

    /**
     * Fills the annotated fields of the object, up its superclasses. {@code master} is the
     * component that holds the object as a sub-component, or null.
     */
    synchronized void inject(Object object, Object master) {
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                Object value;
                if (field.isAnnotationPresent(ComponentField.class)) {
                    value = fetch(field.getType());
                } else if (field.isAnnotationPresent(SubComponentField.class)) {
                    value = components.get(field.getType());
                    if (value == null) {
                        value = create(field.getType(), object);
                    }
                } else if (field.isAnnotationPresent(MasterComponentField.class)) {
                    value = field.getType().isInstance(master) ? master : fetch(field.getType());
                } else {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    field.set(object, value);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot inject " + field, e);
                }
            }
        }
    }

    private Object create(Class<?> type, Object master) {
        Object component;
        Class<?> outer = creating.get();
        creating.set(type);
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            component = constructor.newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Cannot create component " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create component " + type.getName(), e);
        } finally {
            creating.set(outer);
        }
        components.put(type, component);
        try {
            inject(component, master);
        } catch (RuntimeException e) {
            components.remove(type);
            throw e;
        }
        if (type != StarfaceEventService.class) {
            fetch(StarfaceEventService.class).subscribe(component);
        }
        return component;
    }
}
