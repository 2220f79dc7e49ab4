/**
 * The program's main class: serves a folder's recorded files over HTTP, each request checked
 * against a group's permissions.
 */
public class DVScheduler {
	public static void log(String message) {
		System.out.println(message);
	}
}
