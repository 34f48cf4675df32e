/*
 * Runs a non-blocking TCP accept server for file transfers. The constructor binds the configured
 * port, exiting the process if the bind fails, then registers for accept events and schedules a
 * periodic monitoring task. runAcceptLoop polls the selector and hands each accepted socket
 * channel to a worker pool as an AcceptableTask. The shared running flag, cleared once by
 * markConnected, and the session manager's state decide when the loop ends. checkAccess is a
 * static gate that closes sockets the configured source filter rejects, and progress is reported
 * both as log lines and as JSON messages.
 */
package com.ixtaro.copy;

import com.ixtaro.common.ASCommon;
import com.ixtaro.common.ASUtil;
import com.ixtaro.copy.common.ASCUtils;
import com.ixtaro.copy.common.BaseServer;
import com.ixtaro.copy.session.SessionManager;
import com.ixtaro.copy.network.AddressFilter;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.SneakyThrows;

import org.json.simple.JSONObject;

public class TransferServer extends BaseServer {
	private static final Logger	log					= Logger.getLogger("ASCServer");
	private final static ASCConfig		config					= ASCConfig.getInstance();
	private final static ServiceHub		serviceHub				= ServiceHub.getInstance();
	private final static SessionManager	sessions				= SessionManager.getInstance();

	/**
	 * The non-blocking server channel, its socket and the selector it is registered with are all
	 * closed when the accept loop ends.
	 */
	final ServerSocketChannel			channel;
	final ServerSocket					serverSocket;
	final Selector						selector;
	final int							port;

	/**
	 * Static; markConnected copies their current values into its connected message.
	 */
	public static String	connectedIp;
	public static int		connectedPort;

	/* Thread pool to deal with incoming connections */
	final ExecutorService							workers;

	/**
	 * Starts true; markConnected sets it false at most once, and the accept loop reads it to
	 * decide when to stop.
	 */
	final AtomicBoolean running = new AtomicBoolean(true);
	/** Controls access */
	private static AddressFilter	addressFilter;

	/**
	 * Lombok's SneakyThrows lets the checked exceptions from opening the channel and selector
	 * escape without a throws clause.
	 */
	@SneakyThrows
	public TransferServer() {
		// The bounded queue holds up to 100 * 655 = 65500 waiting tasks.
		workers = ASCUtils.getStandardExecService("[ Acceptable ServersThreadPool ] ", 5, 10, new ArrayBlockingQueue<Runnable>(100 * 655), 5);
		
		// In DEV mode a configured port of 45190 or higher is shifted up by 10000, so 45190 binds
		// 55190; lower ports and non-DEV runs use the configured value unchanged.
		if(ASCommon.isDEV()){
		    if(45190 <= config.getPort()){
		        ASCCopy.log("MOCK increasing higer bind port by 10000");
		        this.port = config.getPort() + 10000;

		    } else {
		        this.port = config.getPort();
		    }
		} else {
		    this.port = config.getPort();
		}

		channel = ServerSocketChannel.open();
		channel.configureBlocking(false);
		serverSocket = channel.socket();
		// A failed bind emits a JSON message with portbindfailure and the port, logs a severe
		// error and exits with status 1, so construction never completes without a bound socket.
		try {
		    serverSocket.bind(new InetSocketAddress(port));
		} catch (Exception e1) {
			ASCommon.warning(e1);
			JSONObject msg = new JSONObject();
			msg.put("portbindfailure", true);
			msg.put("port", port);
			ASCCopy.logJSON(msg);
			ASCCopy.log(log, Level.SEVERE,"Could not bind ixtaro server to TCP port: " + port + " - check for existing processes on server listening to the same port.", 0x2);
			System.exit(1);
		}

		selector = Selector.open();
		channel.register(selector, SelectionKey.OP_ACCEPT);
		/* Periodic monitoring task */
		ASCUtils.getMonitoringExecService().scheduleWithFixedDelay(new MonitoringTask(),
		        10, 10, TimeUnit.SECONDS);
		// The monitoring task first runs 10 seconds after construction, then 10 seconds after each
		// run ends; the ready message is sent only after the bind and registration succeed.
		JSONObject msg = new JSONObject();
		msg.put("ready", true);
		msg.put("port", port);
		ASCCopy.logJSON(msg);
		// Sets the static filter shared with checkAccess, where null means no source restriction;
		// the log strips the brackets from the allowed addresses' string form.
		addressFilter = config.getSourceAddressFilter();
		ASCCopy.log("ixtaro file transfer server listening at port "
		        + port
		        + (addressFilter != null ? ", accepting incoming connection from: "
		                + String.valueOf(addressFilter.getAllowedAddresses()).replace("[", "")
		                        .replace("]", "") : "."));
	}

	public boolean isRunning(){
	    return running.get();
	}

	public boolean markConnected(){
	    // compareAndSet makes only the first call return true and emit the connected message;
	    // later calls return false and log nothing.
	    boolean res = running.compareAndSet(true, false);
	    if(res){
    	    JSONObject msg = new JSONObject();
            msg.put("connected", true);
            msg.put("ip", connectedIp);
            msg.put("port", connectedPort);
            ASCCopy.logJSON(msg);
	    }
	    return res;
	}

	/**
	 * Will check if specified socket is allowed access, closing it if not.
	 * 
	 * @param socket
	 * @return True if access is allowed, otherwice false.
	 */
	public final static boolean checkAccess(Socket socket) {
		// Loads the filter lazily if the constructor has not set it yet; while it stays null every
		// socket is accepted.
		if (addressFilter == null) {
			addressFilter = config.getSourceAddressFilter();
			if (addressFilter != null)
				ASCCopy.log("Only accepting incoming connections from "
						+ String.valueOf(addressFilter.getAllowedAddresses()).replace("[", "")
								.replace("]", "") + " and LAN IP(s).");
		}
		if (addressFilter != null) {
			String clientIP = socket.getInetAddress().getHostAddress();
			// A rejected socket is closed here, so callers must not use it after a false result.
			if (!addressFilter.isAllowed(clientIP)) {
				ASCUtils.closeIgnoringExceptions(socket);
				ASCCopy.log(log, Level.WARNING,
						"Access denied, an unauthorized connection were made from "
								+ clientIP + " (IP).", 0x39);
				return false;
			}
		}
		return true;
	}

	@SneakyThrows
	public void runAcceptLoop() {
		Thread.currentThread().setName(" ASCServer - Main loop worker ");
		SocketChannel clientChannel;

		log.info("ASCServer start listening on port: "
				+ serverSocket.getLocalPort());

        boolean standAlone = config.isStandAlone();
		try {
		    // The 2000 ms select timeout bounds how long the stop conditions go unchecked when no
		    // connections arrive.
		    final long selectDelay = 2000;
			while (true) {
				// Non-standalone: the loop ends as soon as running is false, or when sessions are
				// completed and the count is zero.
				if(!standAlone){
                    if (!sessions.isCompleted() || sessions.getSessionCount() != 0) {
                        if (!running.get()) {
                            break;
                        }
                    } else {
                        log.log(Level.INFO,"ixtaro copy server will finish. No more sessions to serve.");
                        break;
                    }
				} else {
	                // Standalone: all three must hold (running false, sessions completed, zero
	                // sessions), so the loop keeps going until sessions drain.
	                if (!running.get() && sessions.isCompleted() && sessions.getSessionCount() == 0) {
	                    log.log(Level.INFO,"ixtaro copy server will finish. No more sessions to serve.");
	                    break;
	                }
				}

				// If we have a timeout, the selector waits for a maximum of
				// selectDelay milliseconds or until the channel is ready.
				final int keyCountReady = selector.select(
						selectDelay);

				// If we timed out, nothing is ready.
				if (keyCountReady == 0) {
					continue;
				}

				Iterator<SelectionKey> i = selector.selectedKeys().iterator();
				while (i.hasNext()) {
					SelectionKey key = i.next();
					// The key must be removed from the selected set, otherwise it would be
					// iterated again after the next select.
					i.remove();

					if (key.isValid() && key.isAcceptable()) {
						// In non-blocking mode accept returns null when no connection is pending;
						// the error path below checks for null before reading the socket.
						clientChannel = ((ServerSocketChannel) key.channel()).accept();
						try {
							// A failed submission is logged and the loop carries on with the next
							// key.
							workers.execute(new AcceptableTask(clientChannel));
						} catch (Throwable e) {
							StringBuilder sb = new StringBuilder();
							sb.append(
									"[ ASCServer ] got exception in while submitting the AcceptableTask for SocketChannel: ");
							sb.append(clientChannel);
							if (clientChannel != null) {
								sb.append(" Socket: ").append(clientChannel.socket());
							}
							sb.append(" Cause: ");
							log.log(Level.WARNING, sb.toString(), e);
						}

					}
				}
			}
		} catch (Throwable t) {
			// Any error ends the loop and is rethrown wrapped in an Exception after the finally
			// block cleans up.
			log.log(Level.WARNING, "[ASCServer] Exception in main loop!", t);
			throw new Exception(t);
		} finally {
			log.log(Level.FINE, "[ASCServer] main loop FINISHED!");
			// cleanup
			ASCUtils.closeIgnoringExceptions(this.channel);
			ASCUtils.closeIgnoringExceptions(selector);
			ASCUtils.closeIgnoringExceptions(serverSocket);
			if (workers != null) {
				// shutdown refuses new submissions but lets already queued AcceptableTasks run.
				workers.shutdown();
			}
		}
	}

	@Override
	protected void onStop() {
	    //Do nothing
	}

	/**
	 * Blocks until the accept loop ends; an error from it is logged and passed to finish, and
	 * finish(null, null) then runs on both paths before the final log line.
	 */
	public void serve() {
		try {
			runAcceptLoop();
		} catch (Throwable t) {
			log.log(Level.WARNING, "[ ASCServer ] an exception occured", t);
			finish("[ ASCServer ] an exception occured", t);
		}
		finish(null,null);
		log.info(" \n\n ASCServer finished @ " + ASUtil.now().toString() + "!\n\n");
	}

}
