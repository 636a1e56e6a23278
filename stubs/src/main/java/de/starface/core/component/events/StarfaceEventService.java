// Stand-in for the PBX core: the event service that delivers events to the @EventSubscriber methods of components.
package de.starface.core.component.events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.Logger;
import org.bushe.swing.event.annotation.EventSubscriber;
import org.bushe.swing.event.annotation.UseTheClassOfTheAnnotatedMethodsParameter;

/**
 * A subscriber method takes one argument and receives every published event of its event class
 * (the annotation's eventClass, else the parameter type), or of a subclass unless exact is set.
 * Exceptions of subscribers are logged with the publisher's logger.
 */
public class StarfaceEventService {

    private record Subscription(Object subscriber, Method method, Class<?> eventClass, boolean exact) {

        boolean accepts(Object event) {
            return exact ? event.getClass() == eventClass : eventClass.isInstance(event);
        }
    }

    private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

    private final ExecutorService asyncPublisher = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "StarfaceEventService-async");
        thread.setDaemon(true);
        return thread;
    });

    public void subscribe(Object subscriber) {
        for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                EventSubscriber annotation = method.getAnnotation(EventSubscriber.class);
                if (annotation == null || method.getParameterCount() != 1) {
                    continue;
                }
                Class<?> eventClass = annotation.eventClass() == UseTheClassOfTheAnnotatedMethodsParameter.class
                        ? method.getParameterTypes()[0] : annotation.eventClass();
                method.setAccessible(true);
                subscriptions.add(new Subscription(subscriber, method, eventClass, annotation.exact()));
            }
        }
    }

    public void unsubscribe(Object subscriber) {
        subscriptions.removeIf(subscription -> subscription.subscriber() == subscriber);
    }

    /**
     * Delivers the event to its subscribers in the calling thread.
     */
    public void publish(Object event, Logger log) {
        for (Subscription subscription : subscriptions) {
            if (!subscription.accepts(event)) {
                continue;
            }
            try {
                subscription.method().invoke(subscription.subscriber(), event);
            } catch (InvocationTargetException e) {
                log.error("Subscriber " + subscription.method() + " failed on " + event, e.getCause());
            } catch (IllegalAccessException e) {
                log.error("Subscriber " + subscription.method() + " not callable", e);
            }
        }
    }

    /**
     * Delivers the event to its subscribers in a background thread, in the order of publishing.
     */
    public void publishAsync(Object event, Logger log) {
        asyncPublisher.execute(() -> publish(event, log));
    }
}
