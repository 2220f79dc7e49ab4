/*
 * Turns file names, directory paths and commands into restricted or encoded forms. getEncoding
 * maps a configuration word to a TYPE_ code, and encode and decoded send that code to formatAscii,
 * formatAscii2, formatAscii23 or the URL encoder. formatAscii, formatBasic and the formatFilename
 * family replace each banned character with a fixed substitute rather than dropping it, so their
 * results keep the input's length. parseCommand separately splits a command line into words,
 * honouring double quotes.
 */
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Vector;

class Formatter {
	/**
	 * TYPE_ASCII and any unknown code both take the default formatAscii branch in encode and
	 * decoded.
	 */
	public static final int TYPE_UNFORMATTED = 0;
	public static final int TYPE_ASCII = 1;
	public static final int TYPE_ASCII2 = 2;
	public static final int TYPE_URL_UTF8 = 3;
	public static final int TYPE_ASCII23 = 4;

	public static String format(String str) {
		return formatBasic(str);
	}

	public static boolean isOk(String str) {
		return isBasic(str);
	}

	/**
	 * Each character outside printable ASCII 32 to 126 becomes '-', one for one, so "café.txt"
	 * becomes "caf-.txt".
	 */
	public static String formatAscii(String filename) {
		StringBuffer sb = new StringBuffer(256);
		for (int i = 0; i < filename.length(); i++) {
			char c = filename.charAt(i);
			if (c < 32 || c > 126) {
				sb.append('-');
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static String formatAscii2(String filename_) {
		try {
			// When the platform default encoding gives exactly one byte per character, the name is
			// decoded back from those bytes; otherwise the stricter formatAscii is used.
			String encoding = System.getProperty("file.encoding");
			byte[] bytes = filename_.getBytes(encoding);
			if (bytes.length == filename_.length())
				return new String(bytes, encoding);
			else
				return formatAscii(filename_);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An unsupported encoding name falls back to the same ASCII replacement.
			return formatAscii(filename_);
		}
	}

	public static String formatAscii23(String filename_) {
		StringBuffer sb = new StringBuffer(256);
		for (int i = 0; i < filename_.length(); i++) {
			char c = filename_.charAt(i);
			// Quote, comma and braces become '-' before the encoding check, so "a,b{1}.txt"
			// reaches formatAscii2 as "a-b-1-.txt".
			if (c == '\'' || c == ',' || c == '{' || c == '}') {
				sb.append('-');
			} else {
				sb.append(c);
			}
		}
		return formatAscii2(sb.toString());
	}

	public static String formatBasic(String filename) {
		StringBuffer sb = new StringBuffer(256);
		for (int i = 0; i < filename.length(); i++) {
			char c = filename.charAt(i);
			// isBasic tests the same character set, so a string passes isBasic exactly when
			// formatBasic leaves it unchanged; the two lists must change together.
			if (c >= 'a' && c <= 'z'
					|| c >= 'A' && c <= 'Z'
					|| c >= '0' && c <= '9'
					|| c == '.' || c == '-' || c == '_' || c == ' ' || c == ',') {
				sb.append(c);
			} else {
				sb.append('-');
			}
		}
		return sb.toString();
	}

	public static boolean isBasic(String filename) {
		for (int i = 0; i < filename.length(); i++) {
			char c = filename.charAt(i);
			if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '.' || c == '-' || c == '_' || c == ' '
					|| c == ',')) {
				return false;
			}
		}
		return true;
	}

	public static String decodeURL_UTF8E(String org) throws Exception {
		// Plus signs are escaped first so URLDecoder keeps them literal instead of turning them
		// into spaces: "a+b%20c" decodes to "a+b c".
		return URLDecoder.decode(org.replace("+", "%2B"), "UTF-8");
	}

	public static String encodeURL_UTF8(String org) {
		try {
			// URLEncoder writes spaces as '+' and a literal '+' as %2B, so the replace below only
			// turns spaces into %20; if encoding fails, the unencoded input is returned with its
			// '+' replaced.
			org = URLEncoder.encode(org, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return org.replace("+", "%20");
	}

	public static String encodeURL_UTF8E(String org) throws Exception {
		return URLEncoder.encode(org, "UTF-8").replace("+", "%20");
	}

	public static String encodeURL(String org, String enc) throws Exception {
		return URLEncoder.encode(org, enc).replace("+", "%20");
	}

	public static String formatCommand(String str) {
		return str;
	}

	public static String formatFilename(String str_) {
		String str = str_.trim();

		// orgs and repl are parallel arrays that must stay the same length; "a/b:c?.txt" becomes
		// "a-b-c#.txt".
		char[] orgs = { '\\', '/', ':', '*', '?', '"', '<', '>', '|' };
		char[] repl = { '-', '-', '-', '#', '#', '\'', '-', '-', '!' };
		for (int i = 0; i < orgs.length; i++)
			str = str.replace(orgs[i], repl[i]);
		return str;
	}

	public static String formatDirectory(String str_) {
		String str = str_.trim();

		// Unlike formatFilename, slashes and backslashes are kept so path separators survive.
		char[] orgs = { ':', '*', '?', '"', '<', '>', '|' };
		char[] repl = { '-', '#', '#', '\'', '-', '-', '!' };
		for (int i = 0; i < orgs.length; i++)
			str = str.replace(orgs[i], repl[i]);
		return str;
	}

	public static String formatDriveDirectory(String str_) {
		String str = str_.trim();

		// The colon is kept as well, so a drive prefix such as "C:" survives.
		char[] orgs = { '*', '?', '"', '<', '>', '|' };
		char[] repl = { '#', '#', '\'', '-', '-', '!' };
		for (int i = 0; i < orgs.length; i++)
			str = str.replace(orgs[i], repl[i]);
		return str;
	}

	public static String[] parseCommand(String command) {
		if (command == null)
			return null;
		String cmd = command.trim(); // remove first and last spaces.

		// A trimmed command shorter than two characters yields null, not an empty array.
		if (cmd.length() < 2)
			return null;
		char[] cmds = cmd.toCharArray();
		int src_len = cmds.length;

		int offset = 0;
		boolean inQuotes = false;
		Vector<String> v = new Vector<String>();
		String cur = "";
		// A space ends the current word only when the previous character is not a space, so runs
		// of spaces collapse; offset - 1 stays in range because the trimmed command never starts
		// with a space.
		while (offset < src_len) {
			// Quoted two quotes within quoted string teases out to getting one.
			if (cmds[offset] == '"') {
				if (inQuotes) {
					if (offset + 1 < src_len && cmds[offset + 1] == '"') {
						cur += '"';
						offset += 2;
					} else {
						inQuotes = false;
						offset++;
					}
				} else {
					inQuotes = true;
					offset++;
				}
			}
			// In quoted string, all characters are kept as literal including spaces.
			else if (inQuotes) {
				cur += cmds[offset++];
			} else if (cmds[offset] == ' ') {
				// Skip one space or more spaces.
				if (cmds[offset - 1] != ' ') {
					// Put current word if be not empty.
					if (cur.isEmpty()) // Empty between spaces.
						v.add(" ");
					else {
						v.add(cur);
						cur = "";
					}
				}
				offset++; // Skip space.
			} else {
				cur += cmds[offset++];
			}
		}
		// A word that ended empty, such as a quoted "" pair, is stored as a single space, so copy
		// "my file" "" parses to [copy, my file, " "].
		v.add(cur.isEmpty() ? " " : cur);

		String log = "parseCommand: ";
		for (int i = 0; i < v.size(); i++) {
			log += "[" + i + "]" + v.get(i);
		}
		DVScheduler.log(log);
		return v.toArray(new String[] {});
	}

	public static String encode(String org, int type) {
		switch (type) {
			case TYPE_UNFORMATTED:
				return org;
			case TYPE_ASCII2:
				return Formatter.formatAscii2(org);
			case TYPE_ASCII23:
				return Formatter.formatAscii23(org);
			case TYPE_URL_UTF8:
				return Formatter.encodeURL_UTF8(org);
			default:
				return Formatter.formatAscii(org);
		}
	}

	public static String decoded(String org, int type) {
		switch (type) {
			case TYPE_UNFORMATTED:
			// URL_UTF8 names are returned unchanged, with no decoding, while the ASCII types are
			// applied again just as in encode.
			case TYPE_URL_UTF8:
				return org;
			case TYPE_ASCII2:
				return Formatter.formatAscii2(org);
			case TYPE_ASCII23:
				return Formatter.formatAscii23(org);
			default:
				return Formatter.formatAscii(org);
		}
	}

	/**
	 * Get code for string.
	 * 
	 * @param encodingStr ASCII ASCII2 ASCII23 URL_UTF8
	 * @return encodingType
	 */
	public static int getEncoding(String encodingStr, int defaultType) {
		// A null string throws NullPointerException here; matching ignores case and surrounding
		// spaces, and no word maps to TYPE_UNFORMATTED, which comes only from defaultType.
		encodingStr = encodingStr.trim();
		if (encodingStr.equalsIgnoreCase("URL_UTF8")) {
			return Formatter.TYPE_URL_UTF8;
		}
		if (encodingStr.equalsIgnoreCase("ASCII")) {
			return Formatter.TYPE_ASCII;
		}
		if (encodingStr.equalsIgnoreCase("ASCII2")) {
			return Formatter.TYPE_ASCII2;
		}
		if (encodingStr.equalsIgnoreCase("ASCII23")) {
			return Formatter.TYPE_ASCII23;
		}
		return defaultType;
	}
}
