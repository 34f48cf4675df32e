/*
 * Serves one accepted connection: checks the client's address, marks the server connected, and
 * receives one file within a session. The client sends the file's name on the first line, then
 * its bytes until it closes its side; they are written to that name in the working directory.
 */
package com.ixtaro.copy;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.ixtaro.copy.common.ASCUtils;
import com.ixtaro.copy.session.SessionManager;

public class AcceptableTask implements Runnable {
	private static final Logger	log			= Logger.getLogger("ASCTransfer");
	private final static SessionManager	sessions	= SessionManager.getInstance();

	private final SocketChannel	channel;

	public AcceptableTask(SocketChannel channel) {
		this.channel = channel;
	}

	@Override
	public void run() {
		Socket socket = channel.socket();
		if (!TransferServer.checkAccess(socket))
			return;
		String clientIP = socket.getInetAddress().getHostAddress();
		TransferServer.connectedIp = clientIP;
		TransferServer.connectedPort = socket.getPort();
		ServiceHub.getInstance().getServer().markConnected();
		sessions.openSession();
		try {
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream name = new ByteArrayOutputStream();
			for (int b = in.read(); b != '\n'; b = in.read()) {
				if (b < 0)
					throw new EOFException("No file name line");
				name.write(b);
			}
			Path file = Path.of(name.toString(StandardCharsets.UTF_8).trim()).getFileName();
			long bytes = Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
			log.info("Received " + file + " (" + bytes + " bytes) from " + clientIP);
		} catch (Exception e) {
			log.log(Level.WARNING, "Transfer from " + clientIP + " failed", e);
		} finally {
			ASCUtils.closeIgnoringExceptions(channel);
			sessions.closeSession();
		}
	}
}
