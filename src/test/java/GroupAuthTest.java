/*
 * Checks GroupAuth.checkPermission against request targets parsed by HTTPurl. When m_bAllowed is
 * true the m_servlets table acts as an allow list, and when it is false as a deny list. Its keys
 * are decoded file paths, servlet class names, or "-" for the root, each mapped to a set of
 * actions. The m_bAllFiles and m_bAllServlets flags are set directly on fresh objects.
 */
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class GroupAuthTest {
	/**
	 * Builds a GroupAuth whose table holds just the one key with the given actions.
	 */
	private static GroupAuth listing(boolean bAllowed, String key, String... actions) {
		GroupAuth auth = new GroupAuth();
		auth.m_bAllowed = bAllowed;
		auth.m_servlets.put(key, new HashSet<String>(Arrays.asList(actions)));
		return auth;
	}

	private static boolean check(GroupAuth auth, String target) throws Exception {
		return auth.checkPermission(new HTTPurl(target));
	}

	@Test
	void filePathsFollowTheAllowOrDenyList() throws Exception {
		// The key is compared with the decoded path: %2B decodes to '+', and the /download/ prefix
		// and the query are dropped, while %20 decodes to a space and so misses the key.
		GroupAuth deny = listing(false, "/rec/a+b.ts");
		assertFalse(check(deny, "/rec/a+b.ts"));
		assertFalse(check(deny, "/download/rec/a%2Bb.ts?x=1"));
		assertTrue(check(deny, "/rec/a%20b.ts"));

		GroupAuth allow = listing(true, "/rec/news at 9.ts");
		// The /live/ prefix is dropped before the lookup as well.
		assertTrue(check(allow, "/live/rec/news%20at%209.ts"));
		assertFalse(check(allow, "/rec/other.ts"));
		// A path listed with actions is not a listed file.
		assertFalse(check(listing(true, "/rec/a.ts", "*"), "/rec/a.ts"));
	}

	@Test
	void allFilesFollowsTheMeaningOfTheLists() throws Exception {
		GroupAuth auth = new GroupAuth();
		// m_bAllFiles covers every file path: denied while m_bAllowed is false and allowed once it
		// is true, but it doesn't reach servlets.
		auth.m_bAllFiles = true;
		assertFalse(check(auth, "/rec/a.ts"));
		auth.m_bAllowed = true;
		assertTrue(check(auth, "/download/rec/a.ts"));
		assertFalse(check(auth, "/servlet/Epg"));
	}

	@Test
	void servletClassesAndActions() throws Exception {
		// A "*" action lets any action through for that class, while other classes stay unlisted.
		GroupAuth all = listing(true, "Epg", "*");
		assertTrue(check(all, "/servlet/Epg?action=delete"));
		assertFalse(check(all, "/servlet/Other"));

		// A "-" action stands for a request without an action parameter.
		GroupAuth listed = listing(true, "Epg", "show", "-");
		assertTrue(check(listed, "/servlet/Epg?action=show"));
		assertFalse(check(listed, "/servlet/Epg?action=delete"));
		assertTrue(check(listed, "/servlet/Epg"));
		assertFalse(check(listing(true, "Epg", "show"), "/servlet/Epg"));

		// In a deny list only the listed actions are refused, and a class listed with no actions
		// refuses none.
		GroupAuth denied = listing(false, "Epg", "delete");
		assertFalse(check(denied, "/servlet/Epg?action=delete"));
		assertTrue(check(denied, "/servlet/Epg?action=show"));
		assertTrue(check(listing(false, "Epg"), "/servlet/Epg?action=delete"));

		GroupAuth allServlets = new GroupAuth();
		// With the default deny meaning, m_bAllServlets refuses every servlet.
		allServlets.m_bAllServlets = true;
		assertFalse(check(allServlets, "/servlet/Epg"));
	}

	@Test
	void rootIsLookedUpUnderDash() throws Exception {
		// The root page is looked up as key "-" with action "-", and a fresh GroupAuth, whose list
		// is an empty deny list, allows it.
		assertTrue(check(listing(true, "-", "-"), "/"));
		assertFalse(check(listing(true, "-"), "/"));
		assertFalse(check(listing(false, "-", "-"), "/"));
		assertTrue(check(new GroupAuth(), "/"));
	}
}
