/*
 * Shared small helpers.
 */
package com.ixtaro.common;

import java.time.LocalDateTime;

/**
 * Returns the local wall-clock time in the system default zone, with no offset.
 */
public class ASUtil {
	public static LocalDateTime now() {
		return LocalDateTime.now();
	}
}
