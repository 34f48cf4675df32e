/*
 * The access rule: listed addresses and LAN addresses pass, others are refused.
 */
package com.ixtaro.copy.network;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class AddressFilterTest {
	@Test
	void allowsListedAndLanAddressesOnly() {
		AddressFilter filter = new AddressFilter(List.of("203.0.113.7"));
		assertTrue(filter.isAllowed("203.0.113.7"));
		assertTrue(filter.isAllowed("192.168.1.20"));
		assertFalse(filter.isAllowed("198.51.100.9"));
	}
}
