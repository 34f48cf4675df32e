/*
 * Shared switches and reporting: DEV mode (system property asc.dev) and warnings.
 */
package com.ixtaro.common;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ASCommon {
	private static final Logger	log	= Logger.getLogger("ASCommon");

	public static boolean isDEV() {
		return Boolean.getBoolean("asc.dev");
	}

	public static void warning(Throwable t) {
		log.log(Level.WARNING, t.toString(), t);
	}
}
