package de.galvimex.commons.util.concurrent;

import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps track of threads by named groups (e.g. one group per module instance), so that all
 * threads of a group can be stopped together.
 */
public class ThreadManager {

	private final ThreadGroup threadGroup;
	private final UncaughtExceptionHandler exceptionHandler;
	private final Map<String, Set<Thread>> groups = new HashMap<>();
	private final AtomicInteger counter = new AtomicInteger();

	public ThreadManager(ThreadGroup threadGroup, UncaughtExceptionHandler exceptionHandler) {
		this.threadGroup = threadGroup;
		this.exceptionHandler = exceptionHandler;
	}

	public void addThread(String group, Thread thread) {
		synchronized (groups) {
			groups.computeIfAbsent(group, k -> new HashSet<>()).add(thread);
		}
	}

	public void removeThread(String group, Thread thread) {
		synchronized (groups) {
			Set<Thread> threads = groups.get(group);
			if (threads != null) {
				threads.remove(thread);
				if (threads.isEmpty()) {
					groups.remove(group);
				}
			}
		}
	}

	/**
	 * @return a factory whose threads belong to {@code group} while they run and report uncaught
	 *         exceptions to this manager's handler
	 */
	public ThreadFactory getThreadFactory(String group) {
		return runnable -> {
			Thread thread = new Thread(threadGroup, () -> {
				try {
					runnable.run();
				} finally {
					removeThread(group, Thread.currentThread());
				}
			}, group + "-" + counter.incrementAndGet());
			thread.setDaemon(true);
			thread.setUncaughtExceptionHandler(exceptionHandler);
			addThread(group, thread);
			return thread;
		};
	}

	/**
	 * Interrupts all threads of the given groups (except the calling thread) and waits up to
	 * {@code timeout} in total for them to end.
	 */
	public void stopThreads(Collection<String> groupNames, long timeout, TimeUnit unit) {
		List<Thread> threads = new ArrayList<>();
		synchronized (groups) {
			for (String group : groupNames) {
				Set<Thread> groupThreads = groups.remove(group);
				if (groupThreads != null) {
					threads.addAll(groupThreads);
				}
			}
		}
		threads.remove(Thread.currentThread());
		for (Thread thread : threads) {
			thread.interrupt();
		}
		long deadline = System.nanoTime() + unit.toNanos(timeout);
		for (Thread thread : threads) {
			long left = deadline - System.nanoTime();
			if (left <= 0) {
				break;
			}
			try {
				TimeUnit.NANOSECONDS.timedJoin(thread, left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Stops the threads of all groups.
	 */
	public void shutDown(long timeout, TimeUnit unit) {
		List<String> all;
		synchronized (groups) {
			all = new ArrayList<>(groups.keySet());
		}
		stopThreads(all, timeout, unit);
	}
}
