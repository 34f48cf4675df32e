/*
 * Starts the file transfer server: creates the TransferServer, registers it with the ServiceHub
 * and serves until the accept loop ends. Also holds the logging calls the server makes: log lines
 * go to java.util.logging, JSON messages to standard output, one per line.
 */
package com.ixtaro.copy;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.simple.JSONObject;

public class ASCCopy {
	private static final Logger	log	= Logger.getLogger("ASCCopy");

	public static void main(String[] args) {
		TransferServer server = new TransferServer();
		ServiceHub.getInstance().setServer(server);
		server.serve();
	}

	public static void log(String message) {
		log.info(message);
	}

	public static void log(Logger logger, Level level, String message, int code) {
		logger.log(level, message + " (code 0x" + Integer.toHexString(code) + ")");
	}

	public static void logJSON(JSONObject msg) {
		System.out.println(msg.toJSONString());
	}
}
