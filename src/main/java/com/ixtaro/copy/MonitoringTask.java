/*
 * Periodic task of the server: logs how many sessions are open.
 */
package com.ixtaro.copy;

import java.util.logging.Logger;

import com.ixtaro.copy.session.SessionManager;

public class MonitoringTask implements Runnable {
	private static final Logger	log	= Logger.getLogger("ASCMonitor");

	@Override
	public void run() {
		log.info("Open sessions: " + SessionManager.getInstance().getSessionCount());
	}
}
