/*
 * Drives FileUploader.uploadFile directly against an in-memory stream, using a ten-byte file
 * "0123456789" that is rewritten before each test. upload() builds a case-insensitive header map
 * like the server's and asks for an attachment without live streaming. Each test reads the whole
 * response as text and checks the status line, the headers and the body. The tests cover whole and
 * ranged answers, conditional headers, If-Range, the disabled switch, and live streaming of a file
 * that is still being written.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class FileUploaderTest {
	/**
	 * JUnit gives each test a fresh folder, so the file starts each test at ten bytes.
	 */
	@TempDir
	File m_dir;
	private File m_file;

	@BeforeEach
	void writeFile() throws Exception {
		m_file = new File(m_dir, "rec.ts");
		Files.writeString(m_file.toPath(), "0123456789");
	}

	// Headers are given as name, value pairs.
	private String upload(String... headers) throws Exception {
		// The map ignores case, as the one DVScheduler builds does, so header lookups don't depend
		// on how a name is written.
		Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (int i = 0; i < headers.length; i += 2)
			map.put(headers[i], headers[i + 1]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new FileUploader(out, map).uploadFile(m_file, false, "attachment; ");
		return out.toString("UTF-8");
	}

	/**
	 * The expected ETag is the quoted file name, length and last-modified time joined by '_', e.g.
	 * "rec.ts_10_<millis>" for this ten-byte file.
	 */
	private String eTag() {
		return "\"rec.ts_10_" + m_file.lastModified() + "\"";
	}

	@Test
	void sendsWholeFile() throws Exception {
		String response = upload();
		assertTrue(response.startsWith("HTTP/1.1 200 OK\n"), response);
		assertTrue(response.contains("\nETag: " + eTag() + "\n"), response);
		assertTrue(response.contains("\nContent-Length: 10\n"), response);
		// Both filename forms come from HTTPResponse.getContentDispositionFilename, and an ASCII
		// name reads the same in each.
		assertTrue(response.contains("\nContent-Disposition: attachment; filename=\"rec.ts\"; filename*=UTF-8''rec.ts\n"));
		assertTrue(response.endsWith("\n\n0123456789"), response);
	}

	@Test
	void sendsOneOrSeveralRanges() throws Exception {
		String one = upload("Range", "bytes=2-4");
		assertTrue(one.startsWith("HTTP/1.1 206 Partial Content\n"), one);
		// Range ends are inclusive: 2-4 is three bytes, "234".
		assertTrue(one.contains("\nContent-Range: bytes 2-4/10\nContent-Length: 3\n"), one);
		assertTrue(one.endsWith("\n\n234"), one);
		// A suffix range counts from the end: -3 gives "789", and -20 is clipped to the whole
		// file, 0-9.
		assertTrue(upload("Range", "bytes=-3").endsWith("\n\n789"));
		assertTrue(upload("Range", "bytes=-20").endsWith("\nContent-Range: bytes 0-9/10\nContent-Length: 10\n\n0123456789"));
		// An end past the file is clipped to byte 9, so 7-20 gives "789".
		assertTrue(upload("Range", "bytes=7-20").endsWith("\n\n789"));

		// Two ranges give a multipart body with one part per range and a closing boundary ending
		// in "--"; "8-" runs to the last byte, 9.
		String two = upload("Range", "bytes=0-1,8-");
		assertTrue(two.startsWith("HTTP/1.1 206 Partial Content\n"), two);
		assertTrue(two.contains("\nContent-Type: multipart/byteranges; boundary=MULTIPART_BYTERANGES\n"), two);
		assertTrue(two.endsWith("\n\n--MULTIPART_BYTERANGES\nContent-Range: bytes 0-1/10\n\n01"
				+ "\n--MULTIPART_BYTERANGES\nContent-Range: bytes 8-9/10\n\n89\n--MULTIPART_BYTERANGES--\n"), two);
	}

	@Test
	void refusesMalformedOrUnsatisfiableRanges() throws Exception {
		// A range that isn't a number, or any range starting past the end even beside a good one,
		// gets 416 with the file length in Content-Range.
		for (String range : new String[] { "bytes=a-2", "bytes=0-1,12-" }) {
			String response = upload("Range", range);
			assertTrue(response.startsWith("HTTP/1.1 416 Request Range Not Satisfiable\n"), range);
			assertTrue(response.contains("\nContent-Range: bytes */10\n"), range);
		}
	}

	@Test
	void answersConditionalRequests() throws Exception {
		// The file was just written, so the current time isn't earlier than its modification time,
		// while the 1994 date is.
		String now = DateUtil.formatDate(new Date());
		String old = "Sun, 06 Nov 1994 08:49:37 GMT";
		// If-None-Match matches when any tag in its list equals the current ETag.
		assertTrue(upload("If-None-Match", "\"x\", " + eTag()).startsWith("HTTP/1.1 304 Not Modified\n"));
		assertTrue(upload("If-None-Match", "\"x\"").startsWith("HTTP/1.1 200 OK\n"));
		assertTrue(upload("If-Modified-Since", now).startsWith("HTTP/1.1 304 Not Modified\n"));
		assertTrue(upload("If-Modified-Since", old).startsWith("HTTP/1.1 200 OK\n"));
		// If-Match with an unknown tag fails while "*" passes, and an If-Unmodified-Since date
		// before the last change fails.
		assertTrue(upload("If-Match", "\"x\"").startsWith("HTTP/1.1 412 Precondition Failed\n"));
		assertTrue(upload("If-Match", "*").startsWith("HTTP/1.1 200 OK\n"));
		assertTrue(upload("If-Unmodified-Since", old).startsWith("HTTP/1.1 412 Precondition Failed\n"));
	}

	@Test
	void ifRangeKeepsRangesOnlyForTheCurrentFile() throws Exception {
		// If-Range keeps the range only when its tag or date fits the current file; an old date or
		// a stale tag gives the whole file with 200.
		assertTrue(upload("Range", "bytes=2-4", "If-Range", eTag()).startsWith("HTTP/1.1 206"));
		assertTrue(upload("Range", "bytes=2-4", "If-Range", DateUtil.formatDate(new Date())).startsWith("HTTP/1.1 206"));
		assertTrue(upload("Range", "bytes=2-4", "If-Range", "Sun, 06 Nov 1994 08:49:37 GMT").startsWith("HTTP/1.1 200"));
		String response = upload("Range", "bytes=2-4", "If-Range", "\"stale\"");
		assertTrue(response.startsWith("HTTP/1.1 200 OK\n"), response);
		assertTrue(response.endsWith("\n\n0123456789"), response);
	}

	@Test
	void disabledAnswersNotFound() throws Exception {
		// setDisabled is static, so it is reset in finally to keep other tests' uploads working.
		FileUploader.setDisabled(true);
		try {
			assertEquals("HTTP/1.0 404 Not Found\nContent-type: text/html\n\n"
					+ "<html><head><title>Not Found</title></head><body>Not Found</body></html>", upload());
		} finally {
			FileUploader.setDisabled(false);
		}
	}

	@Test
	@Timeout(20)
	void streamsLiveFileUntilItIsClosed() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileOutputStream writer = new FileOutputStream(m_file, true);
		// Passing true asks for live streaming, which keeps reading while the file is held open
		// for writing, as the appending writer above keeps it until it is closed.
		Thread uploader = new Thread(() -> {
			try {
				new FileUploader(out, new TreeMap<String, String>()).uploadFile(m_file, true, "inline; ");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		uploader.start();
		// Appended once the live answer has begun, so it must arrive through the live stream.
		while (out.size() == 0)
			Thread.sleep(10);
		writer.write("abc".getBytes("UTF-8"));
		// Closing the writer is what lets the live upload end, so join can return only after this.
		writer.close();
		uploader.join();

		String response = out.toString("UTF-8");
		// A live answer starts with an HTTP/1.0 status line followed directly by the disposition
		// header.
		assertTrue(response.startsWith("HTTP/1.0 200 OK\nContent-Disposition: inline; filename=\"rec.ts\""), response);
		assertTrue(response.endsWith("\n\n0123456789abc"), response);
	}
}
