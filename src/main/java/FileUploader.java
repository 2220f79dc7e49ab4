import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * FileUploader reads files from local disks and sends them to the client.
 *
 */
class FileUploader {
	/**
	 * The stream receives raw HTTP response bytes: status line, headers and body are all written
	 * by this class.
	 */
	private OutputStream m_outStream;
	private Map<String, String> m_headers;
	/**
	 * Static, so one setDisabled call affects every uploader, including ones already built.
	 */
	private static boolean m_bDisabled = false;

	private static final int DEFAULT_BUFFER_SIZE = 10240; // ..bytes = 10KB.
	private static final long DEFAULT_EXPIRE_TIME = 604800000L; // ..ms = 1 week.
	private static final String MULTIPART_BOUNDARY = "MULTIPART_BYTERANGES";
	private static final String SC_OK = "HTTP/1.1 200 OK";
	private static final String SC_PARTIAL_CONTENT = "HTTP/1.1 206 Partial Content";
	private static final String SC_NOT_MODIFIED = "HTTP/1.1 304 Not Modified";
	private static final String SC_PRECONDITION_FAILED = "HTTP/1.1 412 Precondition Failed";
	private static final String SC_REQUESTED_RANGE_NOT_SATISFIABLE = "HTTP/1.1 416 Request Range Not Satisfiable";

	FileUploader(OutputStream outStream, Map<String, String> headers) {
		m_outStream = outStream;
		m_headers = headers;
	}

	/**
	 * Passing true makes every later uploadFile answer 404 Not Found without touching the file.
	 */
	public static void setDisabled(boolean bDisabled) {
		m_bDisabled = bDisabled;
	}

	/**
	 * Three paths: disabled gives 404; a live file (waitlive and still open) is streamed as it
	 * grows; anything else goes through processRequest with its caching and Range handling.
	 */
	public void uploadFile(File file, boolean waitlive, String contDispType) throws Exception {
		if (m_bDisabled) {
			StringBuffer textBuff = new StringBuffer();
			textBuff.append("HTTP/1.0 404 Not Found\n");
			setHeader(textBuff, "Content-type", "text/html");
			textBuff.append("\n");
			textBuff.append("<html><head><title>Not Found</title></head><body>Not Found</body></html>");

			m_outStream.write(textBuff.toString().getBytes("UTF-8"));
			return;
		}

		// The final size is unknown while the file is open, so this path sends no Content-Length
		// and honours no Range or conditional headers.
		if (waitlive && FileUploader.isFileOpen(file)) {
			FileInputStream fis = new FileInputStream(file);
			try {
				int read;
				byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
				read = fis.read(buffer);
				final String thdName = Thread.currentThread().getName();
				long base = System.nanoTime();
				long prev = 0; // in bytes.
				long curr = 0; // in bytes.

				StringBuffer textBuff = new StringBuffer();
				// HTTP/1.0 200 OK
				// Content-Disposition: attachment; filename="fname.ext"
				textBuff.append("HTTP/1.0 200 OK\n");
				textBuff.append("Content-Disposition: " + contDispType
						+ HTTPResponse.getContentDispositionFilename(file.getName()) + "\n");
				textBuff.append("\n");
				m_outStream.write(textBuff.toString().getBytes("UTF-8"));

				// Keep sending while the file is still open for writing (live stream).
				while (read > -1 || FileUploader.isFileOpen(file)) {
					// The loop runs while unread data remains or the file is still open. At end of
					// file on an open file it sleeps 1 s and reads again, picking up bytes
					// appended since.
					if (read > -1) {
						m_outStream.write(buffer, 0, read);
						curr += read;
						long curTime = System.nanoTime();
						// Progress is reported at most every 5 s. Resetting prev and base makes
						// the speed cover only the last interval.
						if (curTime > base + 5000000000L) { // ..nanosec = 5 seconds.
							setStatus(FileUploader.isFileOpen(file), thdName, prev, curr, file.length(), base,
									curTime);
							prev = curr;
							base = curTime;
						}

						read = fis.read(buffer);
					} else {
						Thread.sleep(1000);
						read = fis.read(buffer);
					}
				}

				// The loop exits only once a read hit end of file and the file was then seen
				// closed. This drains bytes written between that read and the close.
				read = fis.read(buffer);
				while (read > -1) {
					m_outStream.write(buffer, 0, read);
					curr += read;
					long curTime = System.nanoTime();
					if (curTime > base + 5000000000L) { // ..nanosec = 5 seconds.
						setStatus(FileUploader.isFileOpen(file), thdName, prev, curr, file.length(), base, curTime);
						prev = curr;
						base = curTime;
					}

					read = fis.read(buffer);
				}

			} finally {
				fis.close();
			}
		} else {
			processRequest(file, contDispType);
		}
	}

	public static boolean isFileOpen(File file) {
		return new DllWrapper().isFileOpen(file.getAbsolutePath());
	}

	/**
	 * Inserts at the front, so it may be called after headers are appended and the status line
	 * still comes first.
	 */
	private static void setStatus(StringBuffer textBuff, String status) {
		textBuff.insert(0, status + "\n");
	}

	private static void setHeader(StringBuffer textBuff, String key, String value) {
		textBuff.append(key + ": " + value + "\n");
	}

	private static void setDateHeader(StringBuffer textBuff, String key, long value) {
		textBuff.append(key + ": " + DateUtil.formatDate(new Date(value)) + "\n");
	}

	/**
	 * Returns -1 when the header is absent or empty.
	 */
	private long getDateHeader(String key) throws Exception {
		String value = m_headers.get(key);

		return (value == null || value.isEmpty()) ? -1 : DateUtil.parseDate(value).getTime();
	}

	/**
	 * Pass false only when the next bytes written begin with a newline that ends the header block,
	 * as the multipart part headers do.
	 */
	private void writeHeader(StringBuffer textBuff, boolean writeEOL) throws Exception {
		if (writeEOL)
			textBuff.append("\n");
		m_outStream.write(textBuff.toString().getBytes("UTF-8"));
	}

	/**
	 * Worked numbers: curr 5,242,880 of total 10,485,760 gives 50.00%. With prev 0 over 5 s, speed
	 * is 1,048,576 B/s, shown as 1,024.00 KB/s, and eta is 5 s, shown as 0:00:05.
	 */
	private static void setStatus(final String thdName, long prev, long curr, long total, long base, long curTime) {
		final String strRate = String.format("%1$,.2f", (double) curr / total * 100.0);
		final double speed = (curr - prev) / ((curTime - base) / 1000000000.0); // in bytes/s.
		final String strSpeed = String.format("%1$,.2f", speed / 1024); // in KB/s.
		// With speed 0 the division gives Infinity, and the int cast turns that into
		// Integer.MAX_VALUE.
		final int eta = (int) ((total - curr) / speed); // Seconds remaining.
		final String strETA = String.format("%d:%02d:%02d", eta / 3600, eta % 3600 / 60, eta % 60);

		Thread.currentThread().setName(thdName + "\n" + String.format("%,d", curr / 1024) + "KB of "
				+ String.format("%,d", total / 1024) + "KB (" + strRate + "%)" + "\n" + strSpeed + "KB/s" + "\n"
				+ strETA);
	}

	/**
	 * While the file is open its length is still changing, so no percentage or ETA is shown, only
	 * bytes sent and speed.
	 */
	private static void setStatus(boolean isOpen, final String thdName, long prev, long curr, long total, long base,
			long curTime) {
		if (isOpen) {
			final double speed = (curr - prev) / 1024.0 / ((curTime - base) / 1000000000.0); // in KB/s.
			final String strSpeed = String.format("%1$,.2f", speed);

			Thread.currentThread().setName(thdName + "\n" + String.format("%,d", curr / 1024) + "KB" + "\n" + strSpeed
					+ "KB/s" + "\n" + "Live stream");
		} else
			setStatus(thdName, prev, curr, total, base, curTime);
	}

	private void processRequest(File file, String contDispType) throws Exception {
		String fileName = file.getName();
		long length = file.length();
		long lastModified = file.lastModified();
		// A change to name, size or modification time changes the tag. Example: "a.txt_100_5000"
		// for a 100-byte file with mtime 5000.
		String eTag = "\"" + fileName + "_" + length + "_" + lastModified + "\"";
		long expires = System.currentTimeMillis() + DEFAULT_EXPIRE_TIME;
		StringBuffer textBuff = new StringBuffer();

		// Validate request headers for caching ---------------------------------------

		// If-None-Match header should contain "*" or ETag. If so, then return
		// 304.
		String ifNoneMatch = m_headers.get("If-None-Match");
		if (ifNoneMatch != null && matches(ifNoneMatch, eTag)) {
			setStatus(textBuff, SC_NOT_MODIFIED);
			setHeader(textBuff, "ETag", eTag); // Required in 304.
			setDateHeader(textBuff, "Expires", expires); // Postpone cache with 1 week.
			writeHeader(textBuff, true);

			return;
		}

		// If-Modified-Since header should be greater than LastModified. If so, then
		// return 304.
		// This header is ignored if any If-None-Match header is specified.
		long ifModifiedSince = getDateHeader("If-Modified-Since");
		// The extra 1000 ms allows for HTTP dates having whole-second resolution while
		// lastModified is in ms. Example: mtime 10,500 and a header parsed as 10,000 gives 11,000
		// > 10,500, so the response is 304.
		if (ifNoneMatch == null && ifModifiedSince != -1 && ifModifiedSince + 1000 > lastModified) {
			setStatus(textBuff, SC_NOT_MODIFIED);
			setHeader(textBuff, "ETag", eTag); // Required in 304.
			setDateHeader(textBuff, "Expires", expires); // Postpone cache with 1 week.
			writeHeader(textBuff, true);

			return;
		}

		// If-Match header should contain "*" or ETag. If not, then return 412.
		String ifMatch = m_headers.get("If-Match");
		if (ifMatch != null && !matches(ifMatch, eTag)) {
			setStatus(textBuff, SC_PRECONDITION_FAILED);
			writeHeader(textBuff, true);

			return;
		}

		// If-Unmodified-Since header should be greater than LastModified. If not, then
		// return 412.
		long ifUnmodifiedSince = getDateHeader("If-Unmodified-Since");
		// Uses the same one-second allowance as If-Modified-Since.
		if (ifUnmodifiedSince != -1 && ifUnmodifiedSince + 1000 <= lastModified) {
			setStatus(textBuff, SC_PRECONDITION_FAILED);
			writeHeader(textBuff, true);

			return;
		}

		// Validate and process range -------------------------------------------------

		// Prepare some variables. The full Range represents the complete file.
		Range full = new Range(0, length - 1, length);
		List<Range> ranges = new ArrayList<Range>();
		String range = m_headers.get("Range");

		// Validate and process Range and If-Range headers.
		if (range != null) {

			// Range header should match format "bytes=n-n,n-n,n-n...". If not, then return
			// 416.
			if (!range.matches("^bytes=\\d*-\\d*(,\\d*-\\d*)*$")) {
				setHeader(textBuff, "Content-Range", "bytes */" + length); // Required in 416.
				setStatus(textBuff, SC_REQUESTED_RANGE_NOT_SATISFIABLE);
				writeHeader(textBuff, true);

				return;
			}

			// If-Range header should either match ETag or be greater than LastModified. If
			// not,
			// then return full file.
			String ifRange = m_headers.get("If-Range");
			// An If-Range that is not the ETag is tried as a date. A date older than mtime, or one
			// that throws IllegalArgumentException, sends the full file; a newer date keeps the
			// requested ranges.
			if (ifRange != null && !ifRange.equals(eTag)) {
				try {
					long ifRangeTime = getDateHeader("If-Range");
					if (ifRangeTime != -1 && ifRangeTime + 1000 < lastModified)
						ranges.add(full);
				} catch (IllegalArgumentException ignore) {
					ranges.add(full);
				}
			}

			// If the full file was not chosen, then process each part of byte range.
			if (ranges.isEmpty()) {
				// substring(6) drops the "bytes=" prefix.
				for (String part : range.substring(6).split(",")) {
					// Assuming a file with length of 100, the following examples returns bytes at:
					// 50-80 (50 to 80), 40- (40 to length=100), -20 (length-20=80 to length=100).
					long start = sublong(part, 0, part.indexOf("-"));
					long end = sublong(part, part.indexOf("-") + 1, part.length());

					// Suffix form: "-20" on length 100 gives 80 to 99, and "-200" the whole file. A
					// bare "-" gives start 101 and end 99, which the check below turns into 416.
					if (start == -1) {
						start = Math.max(0, length - end);
						end = length - 1;
					} else if (end == -1 || end > length - 1) {
						end = length - 1;
					}

					// Check if Range is syntactically valid. If not, then return 416.
					if (start > end) {
						// Reached when start lies past the clamped end, e.g. "150-" on length 100.
						// One bad part rejects the whole request.
						setHeader(textBuff, "Content-Range", "bytes */" + length); // Required in 416.
						setStatus(textBuff, SC_REQUESTED_RANGE_NOT_SATISFIABLE);
						writeHeader(textBuff, true);

						return;
					}

					// Add range.
					ranges.add(new Range(start, end, length));
				}
			}
		}

		// Prepare and initialize response --------------------------------------------

		// Set content disposition and caching headers.
		setHeader(textBuff, "Content-Disposition",
				contDispType + HTTPResponse.getContentDispositionFilename(fileName));
		setHeader(textBuff, "Accept-Ranges", "bytes");
		setHeader(textBuff, "ETag", eTag);
		setDateHeader(textBuff, "Last-Modified", lastModified);
		setDateHeader(textBuff, "Expires", expires);

		// Send requested file (part(s)) to client ------------------------------------

		// Prepare streams.
		RandomAccessFile input = null;

		try {
			// Open streams.
			input = new RandomAccessFile(file, "r");

			// The full file is sent with 200 when there is no Range header or If-Range forced the
			// full file.
			if (ranges.isEmpty() || ranges.get(0) == full) {

				// Return full file.
				setStatus(textBuff, SC_OK);
				Range r = full;
				setHeader(textBuff, "Content-Range", "bytes " + r.start + "-" + r.end + "/" + r.total);
				setHeader(textBuff, "Content-Length", String.valueOf(r.length));
				writeHeader(textBuff, true);

				copy(input, m_outStream, r.start, r.length);

			} else if (ranges.size() == 1) {

				// Return single part of file.
				Range r = ranges.get(0);
				setHeader(textBuff, "Content-Range", "bytes " + r.start + "-" + r.end + "/" + r.total);
				setHeader(textBuff, "Content-Length", String.valueOf(r.length));
				setStatus(textBuff, SC_PARTIAL_CONTENT);
				writeHeader(textBuff, true);

				copy(input, m_outStream, r.start, r.length);

			} else {

				// Return multiple parts of file.
				setHeader(textBuff, "Content-Type", "multipart/byteranges; boundary=" + MULTIPART_BOUNDARY);
				setStatus(textBuff, SC_PARTIAL_CONTENT);
				// No blank line here, because each part header begins with "\n".
				writeHeader(textBuff, false);

				for (Range r : ranges) {
					// Add multipart boundary and header fields for every range.
					String partHeader = "\n--" + MULTIPART_BOUNDARY + "\n" + "Content-Range: bytes " + r.start + "-"
							+ r.end + "/" + r.total + "\n\n";
					m_outStream.write(partHeader.getBytes("UTF-8"));

					copy(input, m_outStream, r.start, r.length);
				}

				// End with multipart boundary.
				m_outStream.write(("\n--" + MULTIPART_BOUNDARY + "--\n").getBytes("UTF-8"));
			}
		} finally {
			close(input);
		}
	}

	// Helpers ----------------------------------------

	private static boolean matches(String matchHeader, String eTag) {
		// Exact string comparison, so a tag only matches with its quotes. The array is sorted
		// because binarySearch needs sorted input.
		String[] matchValues = matchHeader.split("\\s*,\\s*");
		Arrays.sort(matchValues);
		return Arrays.binarySearch(matchValues, eTag) > -1 || Arrays.binarySearch(matchValues, "*") > -1;
	}

	private static long sublong(String value, int beginIndex, int endIndex) {
		String substring = value.substring(beginIndex, endIndex);
		return (substring.length() > 0) ? Long.parseLong(substring) : -1;
	}

	/**
	 * Seeks to start. When length equals the file size, it copies to end of file; otherwise it
	 * stops after length bytes.
	 */
	private static void copy(RandomAccessFile input, OutputStream output, long start, long length) throws Exception {
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		int read;
		final String thdName = Thread.currentThread().getName();
		long base = System.nanoTime();
		long prev = 0; // in bytes.
		long curr = 0; // in bytes.

		if (input.length() == length) {
			input.seek(start);
			while ((read = input.read(buffer)) > 0) {
				output.write(buffer, 0, read);
				curr += read;
				long curTime = System.nanoTime();
				if (curTime > base + 5000000000L) { // ..nanosec = 5 seconds.
					setStatus(thdName, prev, curr, length, base, curTime);
					prev = curr;
					base = curTime;
				}
			}
		} else {
			input.seek(start);
			long toRead = length;

			while ((read = input.read(buffer)) > 0) {
				if ((toRead -= read) > 0) {
					output.write(buffer, 0, read);
					curr += read;
					long curTime = System.nanoTime();
					if (curTime > base + 5000000000L) { // ..nanosec = 5 seconds.
						setStatus(thdName, prev, curr, length, base, curTime);
						prev = curr;
						base = curTime;
					}
				} else {
					// toRead is now zero or negative, so toRead + read is the bytes still owed.
					// Example: length 25 with a 10,240-byte read gives toRead -10,215, and 25
					// bytes are written.
					output.write(buffer, 0, (int) toRead + read);
					break;
				}
			}
		}
	}

	/**
	 * Swallows the close failure so it cannot replace an exception already thrown in the try
	 * block.
	 */
	private static void close(Closeable resource) {
		if (resource != null) {
			try {
				resource.close();
			} catch (IOException ignore) {
				// Ignore IOException.
			}
		}
	}

	// Inner classes --------------------------------------------------------------------

	/**
	 * This class represents a byte range.
	 */
	protected class Range {
		long start;
		long end;
		long length;
		long total;

		/**
		 * Construct a byte range.
		 * 
		 * @param start Start of the byte range.
		 * @param end   End of the byte range.
		 * @param total Total length of the byte source.
		 */
		public Range(long start, long end, long total) {
			this.start = start;
			this.end = end;
			// end is inclusive. Example: 80 to 99 gives length 20.
			this.length = end - start + 1;
			this.total = total;
		}
	}
}
