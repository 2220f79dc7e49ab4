/*
 * Checks Formatter's static helpers with one input at a time: splitting command lines, cleaning
 * file and directory names, URL encoding, and choosing an encoding by name.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FormatterTest {
	@Test
	void parseCommandSplitsOnSpacesOutsideQuotes() {
		// Runs of spaces separate words, and quotes group words with their spaces but aren't kept.
		// A doubled quote inside quotes stands for one quote, and the empty quoted pair yields a
		// single space.
		assertArrayEquals(new String[] { "rec", "a  b", " ", "say \"hi\"", "end" },
				Formatter.parseCommand("  rec   \"a  b\" \"\"  \"say \"\"hi\"\"\" end "));
		// An unclosed quote runs to the end of the text.
		assertArrayEquals(new String[] { "-o", "x y" }, Formatter.parseCommand("-o \"x y"));
		// A single word gives null, as null input does, rather than a one-element array.
		assertNull(Formatter.parseCommand(" a "));
		assertNull(Formatter.parseCommand(null));
	}

	@Test
	void filenameFormatters() {
		// Characters a file name can't hold are replaced: '/', ':', '<' and '>' by '-', '*' and
		// '?' by '#', '"' by an apostrophe and '|' by '!', with the ends trimmed. The directory
		// form keeps '/', and the drive form also keeps the leading "C:".
		assertEquals("a-b-c##'--!", Formatter.formatFilename(" a/b:c*?\"<>| "));
		assertEquals("a/b-c##'--!", Formatter.formatDirectory("a/b:c*?\"<>|"));
		assertEquals("C:/b##'--!", Formatter.formatDriveDirectory("C:/b*?\"<>|"));
		// formatBasic keeps letters, spaces, ',', '.', '_' and '-', and turns '+' and é into '-'.
		assertEquals("a-b, c.d_e-", Formatter.formatBasic("a+b, c.d_e\u00e9"));
		assertTrue(Formatter.isBasic("a-b, c.d_e"));
		assertFalse(Formatter.isBasic("a+b"));
		// The emoji is two Java chars and becomes two dashes, while é becomes one.
		assertEquals("caf---", Formatter.formatAscii("caf\u00e9\ud83d\ude00"));
		// formatAscii23 also turns the apostrophe, the comma and braces into '-'.
		assertEquals("a-b--c-", Formatter.formatAscii23("a'b,{c}"));
	}

	@Test
	void urlEncodingKeepsPlusAndSpaceApart() throws Exception {
		// A space is written as %20 and '+' as %2B, and decoding leaves a literal '+' alone, so
		// the two never get mixed up.
		assertEquals("a%2Bb%20c%C3%A9", Formatter.encodeURL_UTF8("a+b c\u00e9"));
		assertEquals("a+b c\u00e9", Formatter.decodeURL_UTF8E("a+b%20c%C3%A9"));
	}

	@Test
	void encodingsByName() {
		// Names match regardless of case and surrounding spaces, and an unknown name gives the
		// default passed in.
		assertEquals(Formatter.TYPE_URL_UTF8, Formatter.getEncoding(" url_utf8 ", Formatter.TYPE_ASCII));
		assertEquals(Formatter.TYPE_ASCII23, Formatter.getEncoding("ASCII23", Formatter.TYPE_ASCII));
		assertEquals(Formatter.TYPE_UNFORMATTED, Formatter.getEncoding("other", Formatter.TYPE_UNFORMATTED));

		assertEquals("a%20b", Formatter.encode("a b", Formatter.TYPE_URL_UTF8));
		// decoded leaves URL_UTF8 text still encoded, and an unknown type number such as 99 falls
		// back to ASCII formatting.
		assertEquals("a%20b", Formatter.decoded("a%20b", Formatter.TYPE_URL_UTF8));
		assertEquals("caf-", Formatter.encode("caf\u00e9", Formatter.TYPE_ASCII));
		assertEquals("caf-", Formatter.decoded("caf\u00e9", 99));
		assertEquals("caf\u00e9", Formatter.encode("caf\u00e9", Formatter.TYPE_UNFORMATTED));
	}
}
