/*
 * Holds the running server, so that a connection's task can reach it.
 */
package com.ixtaro.copy;

import lombok.Getter;
import lombok.Setter;

public class ServiceHub {
	private static final ServiceHub	instance	= new ServiceHub();

	@Getter
	@Setter
	private volatile TransferServer	server;

	public static ServiceHub getInstance() {
		return instance;
	}
}
