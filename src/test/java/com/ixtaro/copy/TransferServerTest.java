/*
 * Runs the program in a child JVM on a free loopback port and checks what it prints, exits with
 * and writes for each of the server's jobs.
 */
package com.ixtaro.copy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransferServerTest {
	@TempDir
	Path				dir;
	/**
	 * The child JVM of the current test; stop() kills it after each test, so a server that never
	 * exits is not left running.
	 */
	Process				process;
	/**
	 * Reader threads add lines while the test polls, hence the concurrent lists; out collects the
	 * JSON lines from standard output, and err collects the java.util.logging lines, which the
	 * console handler writes to standard error.
	 */
	final List<String>	out	= new CopyOnWriteArrayList<>();
	final List<String>	err	= new CopyOnWriteArrayList<>();

	@AfterEach
	void stop() {
		if (process != null)
			process.destroyForcibly();
	}

	@SneakyThrows
	void start(String... properties) {
		// Uses the test run's own java binary and class path; each property becomes a -D option
		// before the main class name, so the child sees it as a system property.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
		        "-cp", System.getProperty("java.class.path")));
		for (String property : properties)
			command.add("-D" + property);
		command.add(ASCCopy.class.getName());
		// The temp dir is the working directory, so received files land where read() and
		// Files.list look.
		process = new ProcessBuilder(command).directory(dir.toFile()).start();
		pump(process.getInputStream(), out);
		pump(process.getErrorStream(), err);
	}

	static void pump(InputStream in, List<String> lines) {
		// Each stream gets its own thread, so the child never blocks on a full pipe; lines are
		// decoded with the platform charset.
		new Thread(() -> new BufferedReader(new InputStreamReader(in)).lines().forEach(lines::add)).start();
	}

	/** Waits at most 15 s for a line holding the text. */
	@SneakyThrows
	static String await(List<String> lines, String text) {
		// 150 polls of 100 ms; each poll scans the whole list, so a matching line printed earlier
		// is found at once.
		for (int i = 0; i < 150; i++) {
			for (String line : lines)
				if (line.contains(text))
					return line;
			Thread.sleep(100);
		}
		throw new AssertionError("No line with '" + text + "' in " + lines);
	}

	@SneakyThrows
	static JSONObject json(List<String> lines, String key) {
		// Looks for the key wrapped in double quotes; a matching line that is not a JSON object
		// makes the parse or cast fail.
		return (JSONObject) new JSONParser().parse(await(lines, "\"" + key + "\""));
	}

	static long count(List<String> lines, String text) {
		return lines.stream().filter(line -> line.contains(text)).count();
	}

	/**
	 * Tries up to 1000 ports from the given one and binds each briefly; the port is free again on
	 * return, so another process can still take it before the child does.
	 */
	static int freePort(int from) {
		for (int port = from; port < from + 1000; port++)
			try (ServerSocket socket = new ServerSocket(port)) {
				return port;
			} catch (Exception taken) {
			}
		throw new AssertionError("No free port from " + from);
	}

	@SneakyThrows
	static Socket send(int port, String text) {
		// Output is left open, so the server keeps reading file bytes until the caller shuts down
		// output or closes the socket.
		Socket socket = new Socket("127.0.0.1", port);
		OutputStream os = socket.getOutputStream();
		os.write(text.getBytes(StandardCharsets.UTF_8));
		os.flush();
		return socket;
	}

	@SneakyThrows
	int exitCode() {
		assertTrue(process.waitFor(15, TimeUnit.SECONDS), "process did not exit");
		return process.exitValue();
	}

	@SneakyThrows
	String read(String name) {
		return Files.readString(dir.resolve(name));
	}

	@Test
	void startPrintsReadyAndListens() {
		int port = freePort(20000);
		start("asc.port=" + port);
		assertEquals(port, ((Number) json(out, "ready").get("port")).intValue());
		await(err, "listening at port " + port + ".");
	}

	@Test
	void devModeShiftsHighPortsOnly() {
		// The port passed is 10000 below the one expected back, e.g. freePort 55190 gives asc.port
		// 45190, and ready must report 55190.
		int port = freePort(55190);
		start("asc.dev=true", "asc.port=" + (port - 10000));
		assertEquals(port, ((Number) json(out, "ready").get("port")).intValue());
		process.destroyForcibly();
		// Clearing out keeps json() from matching the first run's ready line.
		out.clear();
		int low = freePort(20000);
		start("asc.dev=true", "asc.port=" + low);
		assertEquals(low, ((Number) json(out, "ready").get("port")).intValue());
	}

	@Test
	@SneakyThrows
	void takenPortFailsWithStatusOne() {
		// Port 0 lets the system choose; the socket stays bound for the whole block, so the
		// child's bind must fail.
		try (ServerSocket taken = new ServerSocket(0)) {
			start("asc.port=" + taken.getLocalPort());
			assertEquals(taken.getLocalPort(), ((Number) json(out, "portbindfailure").get("port")).intValue());
			assertEquals(1, exitCode());
			await(err, "(code 0x2)");
		}
	}

	@Test
	void monitoringLogsSessionCount() {
		start("asc.port=" + freePort(20000));
		await(err, "Open sessions: 0");
	}

	@Test
	@SneakyThrows
	void transferWritesFileAndReportsClient() {
		int port = freePort(20000);
		start("asc.port=" + port);
		json(out, "ready");
		// Two content lines follow the name line; shutdownOutput ends the stream so the server's
		// copy returns.
		try (Socket client = send(port, "report.txt\nfirst line\nsecond line\n")) {
			client.shutdownOutput();
			await(err, "Received report.txt");
			JSONObject connected = json(out, "connected");
			assertEquals("127.0.0.1", connected.get("ip"));
			// The reported port is the client's own local port, as seen by the server.
			assertEquals(client.getLocalPort(), ((Number) connected.get("port")).intValue());
		}
		assertEquals("first line\nsecond line\n", read("report.txt"));
	}

	@Test
	@SneakyThrows
	void finishesAfterFirstConnectionAndCompletesIt() {
		int port = freePort(20000);
		start("asc.port=" + port);
		json(out, "ready");
		// Only the name line is sent, so the copy is still waiting when finished is logged; the
		// later bytes must still be saved, and the exit code is read only after this client
		// closes.
		try (Socket client = send(port, "late.bin\n")) {
			await(err, "finished @");
			client.getOutputStream().write("after the loop ended".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(0, exitCode());
		assertEquals("after the loop ended", read("late.bin"));
	}

	@Test
	@SneakyThrows
	void unlistedAddressIsDenied() {
		int port = freePort(20000);
		start("asc.port=" + port, "asc.allow=192.0.2.1,192.0.2.2");
		// The list printed here is asc.allow split on commas and joined again with comma and
		// space.
		await(err, "accepting incoming connection from: 192.0.2.1, 192.0.2.2");
		try (Socket client = new Socket("127.0.0.1", port)) {
			await(err, "Access denied");
			// Loopback is neither listed nor site-local, so the server closes the connection
			// without writing: read gives -1.
			assertEquals(-1, client.getInputStream().read());
		}
		assertEquals(0, Files.list(dir).count());
		assertTrue(process.isAlive());
	}

	@Test
	@SneakyThrows
	void standaloneServesOverlappingClients() {
		int port = freePort(20000);
		start("asc.port=" + port, "asc.standalone=true");
		json(out, "ready");
		// The first client never ends its stream, so its transfer stays open while the second
		// completes; the process must outlive the second and exit once the first closes, with one
		// connected message in all.
		try (Socket first = send(port, "a.txt\nfrom a")) {
			assertEquals(first.getLocalPort(), ((Number) json(out, "connected").get("port")).intValue());
			try (Socket second = send(port, "b.txt\nfrom b")) {
				second.shutdownOutput();
				await(err, "Received b.txt");
			}
			assertTrue(process.isAlive());
		}
		assertEquals(0, exitCode());
		assertEquals("from a", read("a.txt"));
		assertEquals("from b", read("b.txt"));
		assertEquals(1, count(out, "connected"));
	}
}
