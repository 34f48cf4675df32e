/*
 * Thread pools and quiet closing shared by the copy server.
 */
package com.ixtaro.copy.common;

import java.io.Closeable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ASCUtils {
	/* One daemon thread, so that monitoring never keeps the process alive. */
	private static final ScheduledExecutorService	monitoring	= Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "[ Monitoring ]");
		t.setDaemon(true);
		return t;
	});

	/**
	 * The pool grows past coreThreads only when the queue refuses a task, so an unbounded queue
	 * keeps it at coreThreads; idle threads above the core count end after keepAliveSeconds.
	 */
	public static ExecutorService getStandardExecService(String name, int coreThreads, int maxThreads,
	        BlockingQueue<Runnable> queue, int keepAliveSeconds) {
		// Each pool has its own counter, so names restart at 1 per pool: name "copy-" gives
		// threads "copy-1", "copy-2" and so on.
		AtomicInteger count = new AtomicInteger();
		return new ThreadPoolExecutor(coreThreads, maxThreads, keepAliveSeconds, TimeUnit.SECONDS, queue,
		        r -> new Thread(r, name + count.incrementAndGet()));
	}

	/**
	 * Every caller gets the same single daemon scheduler, so shutting it down stops monitoring for
	 * all users.
	 */
	public static ScheduledExecutorService getMonitoringExecService() {
		return monitoring;
	}

	/**
	 * Null is skipped and any exception from close is swallowed, so it can run in a finally block
	 * without hiding an earlier failure.
	 */
	public static void closeIgnoringExceptions(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (Exception ignored) {
		}
	}
}
