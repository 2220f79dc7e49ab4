import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP dates as RFC 1123 writes them, e.g. "Sun, 06 Nov 1994 08:49:37 GMT".
 */
class DateUtil {
	private static final String RFC1123_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";

	// SimpleDateFormat is not thread-safe, so each call gets its own.
	private static SimpleDateFormat getFormat() {
		// Locale.US keeps day and month names in English under any default locale.
		SimpleDateFormat format = new SimpleDateFormat(RFC1123_PATTERN, Locale.US);
		// With GMT set, "zzz" prints "GMT".
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}

	public static String formatDate(Date date) {
		return getFormat().format(date);
	}

	/**
	 * Throws IllegalArgumentException on text that is not such a date.
	 */
	public static Date parseDate(String value) {
		try {
			// DateFormat.parse(String) ignores text after a full date.
			return getFormat().parse(value);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Not an HTTP date: " + value);
		}
	}
}
