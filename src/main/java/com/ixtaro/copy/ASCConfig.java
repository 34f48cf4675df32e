/*
 * Server settings, read from system properties: asc.port (default 45190), asc.standalone
 * (default false) and asc.allow, a comma-separated list of addresses allowed to connect.
 */
package com.ixtaro.copy;

import java.util.Arrays;

import com.ixtaro.copy.network.AddressFilter;

public class ASCConfig {
	private static final ASCConfig	instance	= new ASCConfig();

	public static ASCConfig getInstance() {
		return instance;
	}

	public int getPort() {
		return Integer.getInteger("asc.port", 45190);
	}

	public boolean isStandAlone() {
		return Boolean.getBoolean("asc.standalone");
	}

	/** Null when asc.allow is unset, so that every source is accepted. */
	public AddressFilter getSourceAddressFilter() {
		String allow = System.getProperty("asc.allow");
		return allow == null ? null : new AddressFilter(Arrays.asList(allow.trim().split("\\s*,\\s*")));
	}
}
