/*
 * Base of the servers: finish logs why the server stops, when given, and calls onStop.
 */
package com.ixtaro.copy.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class BaseServer {
	private static final Logger	log	= Logger.getLogger("ASCServer");

	protected abstract void onStop();

	protected void finish(String message, Throwable t) {
		if (message != null || t != null)
			log.log(Level.SEVERE, message, t);
		onStop();
	}
}
