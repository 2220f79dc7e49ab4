/*
 * Checks how CaptureFile builds a recording's paths, keywords and command line from its directory,
 * name, encoding and templates. recording() gives a file in "rec//" named "Café: news", and each
 * test sets or changes the encoding before reading back the derived strings.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaptureFileTest {
	/**
	 * The doubled slash and the colon show the formatting at work: the directory becomes "rec/"
	 * and ':' becomes '-' under every encoding used here.
	 */
	private static CaptureFile recording(int encoding) {
		CaptureFile file = new CaptureFile();
		file.setEncoding(encoding);
		file.setDirectory("rec//");
		file.setName("Caf\u00e9: news");
		return file;
	}

	@Test
	void nameAndDirectoryUnderAnEncoding() {
		CaptureFile file = recording(Formatter.TYPE_URL_UTF8);
		assertEquals("rec/Caf\u00e9- news", file.getDirectoryAndName());
		// Under TYPE_URL_UTF8 the plain form keeps é, while the encoded form writes é as %C3%A9
		// and the space as %20.
		assertEquals("rec/Caf%C3%A9-%20news", file.getEncodedDirectoryAndName());

		file.setEncoding(Formatter.TYPE_ASCII);
		// Under TYPE_ASCII é becomes '-', giving "Caf--", while the unformatted form keeps é and
		// changes only the colon.
		assertEquals("rec/Caf-- news", file.getDirectoryAndName());
		assertEquals("rec/Caf\u00e9- news", file.getUnformattedDirectoryAndName());
	}

	@Test
	void fullPathTemplates() {
		CaptureFile file = recording(Formatter.TYPE_UNFORMATTED);
		// With no templates, the full path is just the directory plus the name.
		assertEquals("rec/Caf\u00e9- news", file.getFullPath());
		file.addFullPathTemplate("$name.ts");
		file.addFullPathTemplate("$name.txt");
		assertEquals(2, file.getFilenameCount());
		// getFullPath() uses the first template and getFullPath(1) the second; $name is replaced
		// by the formatted name, and getFilename drops the directory.
		assertEquals("rec/Caf\u00e9- news.ts", file.getFullPath());
		assertEquals("rec/Caf\u00e9- news.txt", file.getFullPath(1));
		assertEquals("Caf\u00e9- news.ts", file.getFilename());
	}

	@Test
	void commandLineUsesTheEngineSubstitutions(@TempDir File dir) throws Exception {
		File settings = new File(dir, "engine.txt");
		// As Java source this writes a line mapping '/' to two backslash characters.
		Files.writeString(settings.toPath(), "Filename Character Substitution->/<-To->\\\\\n");
		CaptureEngine engine = new CaptureEngine();
		engine.SetEngine("dvb", settings.getPath());

		CaptureFile file = recording(Formatter.TYPE_ASCII);
		file.setCommandTemplate("rec -o \"$name.ts\"");
		// $name expands to the directory and name under ASCII formatting, and the engine's
		// substitution then turns the '/' into two backslashes.
		assertEquals("rec -o \"rec\\\\Caf-- news.ts\"", file.getCommandLine(engine));
	}

	@Test
	void replaceKeywords() {
		CaptureFile file = recording(Formatter.TYPE_UNFORMATTED);
		file.addFullPathTemplate("$name.ts");
		// Without setStreamPort the port reads as 8006. $filenameonly gives the first template's
		// file name, $filename its full path, and $capturepath the directory without its slash.
		assertEquals("8006 Caf\u00e9- news.ts rec/Caf\u00e9- news.ts rec", file.replaceKeywords("$streamport $filenameonly $filename $capturepath"));
		file.setStreamPort(9000);
		assertEquals("9000", file.replaceKeywords("$streamport"));
	}
}
