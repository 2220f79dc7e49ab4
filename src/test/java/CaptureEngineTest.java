/*
 * Checks CaptureEngine's loading of a settings file made of "Name->value" lines, and its matching
 * of the engine's output messages. Each test writes its settings text into a JUnit temporary
 * folder and loads it through SetEngine. It then reads the settings back through getters or feeds
 * sample output lines to the message checks. The load helper asserts that the load succeeded, so a
 * test body starts from an engine named "dvb".
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CaptureEngineTest {
	/**
	 * JUnit fills this with a fresh folder for each test, so files written by write() never carry
	 * over between tests.
	 */
	@TempDir
	File m_dir;

	/**
	 * Writes the text to a file in the temporary folder and returns its path, overwriting any file
	 * of the same name; refusesBadFiles relies on this to reuse bad.txt.
	 */
	private String write(String name, String text) throws Exception {
		File file = new File(m_dir, name);
		Files.writeString(file.toPath(), text);
		return file.getPath();
	}

	/**
	 * Always uses engine.txt, so a later load in the same test replaces the earlier settings file.
	 */
	private CaptureEngine load(String text) throws Exception {
		CaptureEngine engine = new CaptureEngine();
		assertTrue(engine.SetEngine("dvb", write("engine.txt", text)));
		return engine;
	}

	@Test
	void loadsSettingsWithKeywords() throws Exception {
		// The leading spaces before "Initial Command" are expected to be trimmed, and the Keyword
		// line makes $dev stand for /dev/dvb0 in the later values; " 1 " still reads as true.
		String path = write("engine.txt", "  Initial Command->rec -d $dev\n"
				+ "Keyword->$dev<-To->/dev/dvb0\n"
				+ "Stop Recording Command->stop $dev\n"
				+ "Stop Recording Command->quit\n"
				+ "Can Record Multiple-> 1 \n"
				+ "Stdin->true\n"
				+ "Device Index Base->3\n"
				+ "Recording Started Message->started $rid\n");
		CaptureEngine engine = new CaptureEngine();
		assertTrue(engine.SetEngine("dvb", path));
		assertTrue(engine.SetEngine("dvb", path)); // A reload doesn't repeat the += commands.

		assertEquals("dvb", engine.getName());
		assertEquals("rec -d /dev/dvb0", engine.getInitialCommand());
		// Each Stop Recording Command line is kept with its own newline, and $dev is replaced in
		// both.
		assertEquals("stop /dev/dvb0\nquit\n", engine.getStopRecordingCommand());
		assertTrue(engine.isCanRecordMultiple());
		// The file's Stdin->true line doesn't make isStdin true; the assertions pin isStdin false
		// and isStdout true.
		assertFalse(engine.isStdin());
		assertTrue(engine.isStdout());
		assertEquals(3, engine.getdeviceIndexBase());
		// $captureenginename expands to the name passed to SetEngine, next to the file's own
		// keywords.
		assertEquals("dvb on /dev/dvb0", engine.replaceKeywords("$captureenginename on $dev"));
	}

	@Test
	void refusesBadFiles() throws Exception {
		// Starts from a good load so the failed loads below can be seen to leave its settings and
		// name in place.
		CaptureEngine engine = load("Initial Command->rec\n");
		assertFalse(engine.SetEngine("missing", new File(m_dir, "missing.txt").getPath()));
		// A value of 8200 characters makes the file too long to load, and getInitialCommand still
		// returns "rec" afterwards.
		assertFalse(engine.SetEngine("big", write("big.txt", "Initial Command->" + "x".repeat(8200))));
		assertEquals("rec", engine.getInitialCommand());
		// A keyword with an empty replacement is refused, as is a substitution with three parts.
		assertFalse(engine.SetEngine("bad", write("bad.txt", "Keyword->$dev<-To->\n")));
		assertFalse(engine.SetEngine("bad", write("bad.txt", "Filename Character Substitution->a<-To->b<-To->c\n")));
		// Every refused load keeps the name from the last good load, not the name passed in.
		assertEquals("dvb", engine.getName());
	}

	@Test
	void matchesMessagesWithRid() throws Exception {
		// $rid in a message stands for the recording id, and the text around it must match
		// exactly.
		CaptureEngine engine = load("Recording Started Message->started $rid ok\n"
				+ "Recording Error Message->error $rid\n"
				+ "Recording Stopped Message->stopped\n"
				+ "Capture Engine Ready Message->ready\n");
		// With an id given, the text in the $rid place must be that number: 42 matches, while 7
		// and x don't. Without an id, any non-empty text matches there, so "x" passes but the
		// empty gap in "started  ok" doesn't.
		assertTrue(engine.isRecordingStarted("started 42 ok", 42));
		assertFalse(engine.isRecordingStarted("started 42 ok", 7));
		assertFalse(engine.isRecordingStarted("started x ok", 42));
		assertTrue(engine.isRecordingStarted("started x ok"));
		assertFalse(engine.isRecordingStarted("started  ok"));
		// getRecordingError returns the number found in the $rid place, or null when that text
		// isn't a number.
		assertEquals(Long.valueOf(42), engine.getRecordingError("error 42"));
		assertNull(engine.getRecordingError("error x"));
		// A message without $rid matches for any id, and an empty line doesn't match it.
		assertTrue(engine.isRecordingStopped("stopped", 42));
		assertFalse(engine.isRecordingStopped(""));
		assertTrue(engine.isCaptureEngineReady("ready"));
	}
}
