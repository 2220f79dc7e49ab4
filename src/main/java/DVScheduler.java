import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

/**
 * The program's main class: serves a folder's recorded files over HTTP, each request checked
 * against a group's permissions.
 */
public class DVScheduler {
	public static void log(String message) {
		System.out.println(message);
	}

	/**
	 * Arguments: folder [port] [refused-path ...]. The port is 8080 when not given.
	 */
	public static void main(String[] args) throws Exception {
		final File folder = new File(args[0]);
		// A port that isn't a number throws NumberFormatException before anything listens.
		int port = (args.length > 1) ? Integer.parseInt(args[1]) : 8080;
		// m_bAllowed stays false, so each path listed with an empty set is denied.
		final GroupAuth groupAuth = new GroupAuth();
		// Refused paths are matched against the decoded request path without the /download or
		// /live prefix, e.g. "/secret.ts".
		for (int i = 2; i < args.length; i++)
			groupAuth.m_servlets.put(args[i], new HashSet<String>());

		ServerSocket server = new ServerSocket(port);
		log("Listening on port " + port);
		while (true) {
			final Socket socket = server.accept();
			// Each connection gets its own thread, so a long live stream doesn't hold up accept()
			// for the next client.
			new Thread(() -> serve(socket, folder, groupAuth)).start();
		}
	}

	/**
	 * Answers one request, then closes the connection.
	 */
	private static void serve(Socket socket, File folder, GroupAuth groupAuth) {
		try (socket) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			OutputStream out = socket.getOutputStream();
			// "GET <target> HTTP/1.1", then header lines up to the blank line.
			String[] requestLine = reader.readLine().split(" ");
			// Case-insensitive, so a "range:" header is found under "Range", as the uploader looks
			// it up.
			Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			String line;
			while ((line = reader.readLine()) != null && !line.isEmpty()) {
				int colon = line.indexOf(':');
				// A line without a name before its colon is skipped.
				if (colon > 0)
					headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}

			// A request line with no target throws here, and the catch below only logs it.
			HTTPurl purl = new HTTPurl(requestLine[1]);
			int type = purl.getRequestType();
			// Paths resolve under the folder after decoding, so "/news%20at%209.ts" gives "news at
			// 9.ts".
			File file = (type == 1) ? new File(folder, "index.html")
					: new File(folder, Formatter.decodeURL_UTF8E(purl.getRequestString()));
			// Permission comes first, so a refused path answers 403 even when the file exists.
			if (!groupAuth.checkPermission(purl))
				sendError(out, "403 Forbidden");
			else if (type == 3 || !file.isFile()) // No servlets are held here.
				sendError(out, "404 Not Found");
			else
				new FileUploader(out, headers).uploadFile(file, type == 5, (type == 4) ? "attachment; " : "inline; ");
		} catch (Exception e) {
			// Nothing is sent on failure; the try still closes the socket.
			log("Error serving request: " + e);
		}
	}

	/**
	 * The same form as FileUploader's disabled 404.
	 */
	private static void sendError(OutputStream out, String status) throws Exception {
		// Drops the three-digit code and its space: "403 Forbidden" gives "Forbidden".
		String message = status.substring(4);
		out.write(("HTTP/1.0 " + status + "\nContent-type: text/html\n\n<html><head><title>" + message
				+ "</title></head><body>" + message + "</body></html>").getBytes("UTF-8"));
	}
}
