/*
 * Counts the open transfer sessions and records whether any session has ended yet.
 */
package com.ixtaro.copy.session;

import java.util.concurrent.atomic.AtomicInteger;

public class SessionManager {
	private static final SessionManager	instance	= new SessionManager();

	private final AtomicInteger	count	= new AtomicInteger();
	private volatile boolean	completed;

	public static SessionManager getInstance() {
		return instance;
	}

	public int getSessionCount() {
		return count.get();
	}

	public boolean isCompleted() {
		return completed;
	}

	public void openSession() {
		count.incrementAndGet();
	}

	public void closeSession() {
		completed = true;
		count.decrementAndGet();
	}
}
