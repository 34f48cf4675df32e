/*
 * Decides which client addresses may connect: the listed ones and LAN (site-local) addresses.
 */
package com.ixtaro.copy.network;

import java.net.InetAddress;
import java.util.List;

import lombok.Getter;
import lombok.SneakyThrows;

public class AddressFilter {
	@Getter
	private final List<String>	allowedAddresses;

	public AddressFilter(List<String> allowedAddresses) {
		this.allowedAddresses = allowedAddresses;
	}

	@SneakyThrows
	public boolean isAllowed(String ip) {
		return allowedAddresses.contains(ip) || InetAddress.getByName(ip).isSiteLocalAddress();
	}
}
