/*
 * Stand-in for DllWrapper, which wraps a native Windows library that can't be had here. It does
 * the same check on Linux through /proc: whether any process holds a file open for writing.
 */
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class DllWrapper {
	private static final int O_ACCMODE = 3; // O_WRONLY is 1 and O_RDWR is 2.

	/**
	 * True while any process holds the file open for writing. Read-only handles, such as the
	 * uploader's own while it streams a live file, don't count.
	 */
	public boolean isFileOpen(String path) {
		try {
			Path file = Paths.get(path).toRealPath();
			try (DirectoryStream<Path> procs = Files.newDirectoryStream(Paths.get("/proc"), "[0-9]*")) {
				for (Path proc : procs) {
					try (DirectoryStream<Path> fds = Files.newDirectoryStream(proc.resolve("fd"))) {
						for (Path fd : fds) {
							if (isWriting(file, fd, proc.resolve("fdinfo").resolve(fd.getFileName())))
								return true;
						}
					} catch (Exception ignore) {
						// The process has ended, or its handles can't be listed.
					}
				}
			}
		} catch (Exception ignore) {
			// The file doesn't exist.
		}
		return false;
	}

	/**
	 * A handle closed since its folder was listed is skipped alone, not with its whole process.
	 */
	private static boolean isWriting(Path file, Path fd, Path fdinfo) {
		try {
			if (file.equals(Files.readSymbolicLink(fd))) {
				for (String line : Files.readAllLines(fdinfo)) {
					if (line.startsWith("flags:"))
						return (Integer.parseInt(line.substring(6).trim(), 8) & O_ACCMODE) != 0;
				}
			}
		} catch (Exception ignore) {
			// The handle was closed meanwhile.
		}
		return false;
	}
}
