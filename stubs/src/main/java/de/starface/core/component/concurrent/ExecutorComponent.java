// Stand-in for the PBX core: the shared pool of the system for scheduled and background tasks.
package de.starface.core.component.concurrent;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Its threads are daemon threads.
 */
public class ExecutorComponent {

    private static final int POOL_SIZE = 4;

    private final AtomicInteger threadCount = new AtomicInteger();

    private final ScheduledExecutorService scheduledExecutorService = new ScheduledThreadPoolExecutor(POOL_SIZE, r -> {
        Thread thread = new Thread(r, "ExecutorComponent-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }
}
