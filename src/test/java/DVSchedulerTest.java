/*
 * Runs DVScheduler.main on a free port in a daemon thread and checks its HTTP answers over real
 * sockets: a whole file, a byte range, a path refused on the command line, and a missing file. The
 * daemon flag lets the JVM exit even though main never returns.
 */
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class DVSchedulerTest {
	// Sends one request and reads the answer up to the closed connection.
	private static String get(int port, String target, String headers) throws Exception {
		// Retries only while nothing is listening yet; any other error ends the test at once.
		for (int tries = 0;; tries++) {
			try (Socket socket = new Socket("localhost", port)) {
				// The header block ends with the empty line, so each header passed in must end in
				// CRLF. The server answers one request and then closes the connection, which is
				// what lets readAllBytes return.
				socket.getOutputStream().write(("GET " + target + " HTTP/1.1\r\nHost: localhost\r\n" + headers + "\r\n").getBytes("UTF-8"));
				return new String(socket.getInputStream().readAllBytes(), "UTF-8");
			} catch (ConnectException e) {
				if (tries == 100) // The server is given 10 s to start.
					throw e;
				Thread.sleep(100);
			}
		}
	}

	@Test
	@Timeout(30)
	void servesTheFolderOverHttp(@TempDir File dir) throws Exception {
		Files.writeString(new File(dir, "news at 9.ts").toPath(), "0123456789");
		Files.writeString(new File(dir, "secret.ts").toPath(), "secret");
		int port;
		// Port 0 lets the system choose a free port; the socket is closed again so that main can
		// bind the port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Thread server = new Thread(() -> {
			try {
				// The third argument lists /secret.ts with an empty set, which main turns into a
				// denied path.
				DVScheduler.main(new String[] { dir.getPath(), Integer.toString(port), "/secret.ts" });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		server.setDaemon(true);
		server.start();

		// %20 is decoded back to spaces to find "news at 9.ts" in the folder.
		String whole = get(port, "/news%20at%209.ts", "");
		assertTrue(whole.startsWith("HTTP/1.1 200 OK\n"), whole);
		assertTrue(whole.endsWith("\n\n0123456789"), whole);
		// The lower-case header name still works because the server stores headers
		// case-insensitively.
		String range = get(port, "/news%20at%209.ts", "range: bytes=2-4\r\n");
		assertTrue(range.startsWith("HTTP/1.1 206 Partial Content\n"), range);
		assertTrue(range.endsWith("\n\n234"), range);
		// Refused and missing files get the HTTP/1.0 error form, not the uploader's HTTP/1.1
		// answers.
		assertTrue(get(port, "/secret.ts", "").startsWith("HTTP/1.0 403 Forbidden\n"));
		assertTrue(get(port, "/missing.ts", "").startsWith("HTTP/1.0 404 Not Found\n"));
	}
}
