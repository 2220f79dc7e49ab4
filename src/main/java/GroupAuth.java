/*
 * Decides whether a group may make a request. m_bAllowed selects whether listed entries are
 * allowed or denied, and checkPermission picks a lookup key from the request type and compares "is
 * listed" with m_bAllowed.
 */
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GroupAuth {
	public boolean m_bAllowed = false; // Allow or deny.
	public boolean m_bAllFiles = false; // permit all file requests.
	public boolean m_bAllServlets = false; // permit all servlet requests.
	/**
	 * Keys are servlet class names, decoded request paths, or "-" for request type 1.
	 */
	public Map<String, Set<String>> m_servlets = new HashMap<String, Set<String>>(); // Servlet classes and their permitted
																						// actions.

	// check if has permission ///////////////////////////////////////////////////
	public boolean checkPermission(HTTPurl purl) throws Exception {
		String servletClass = null;
		String action;
		boolean bFound;
		Set<String> actions;

		switch (purl.getRequestType()) {
			case 1: // Looked up under the "-" key.
				servletClass = "-";
				break;
			case 2:
			case 4:
			case 5:
				if (m_bAllFiles)
					return m_bAllowed;
				String requestPath = URLDecoder.decode(purl.getRequestString().replace("+", "%2B"), "UTF-8");
				actions = m_servlets.get(requestPath);
				bFound = ((actions != null) && actions.isEmpty());
				// A path counts as listed only when its entry holds an empty set; the result is
				// true when listed equals m_bAllowed.
				return !(bFound ^ m_bAllowed);
			case 3:
				if (m_bAllServlets)
					return m_bAllowed;
				servletClass = purl.getServletClass();
				break;
			default:
				return false;
		}

		actions = m_servlets.get(servletClass);
		if (actions == null || actions.isEmpty()) {
			return !m_bAllowed;
		} else if (actions.contains("*")) {
			return m_bAllowed;
		} else {
			action = purl.getParameter("action");
			if (action == null)
				return !(actions.contains("-") ^ m_bAllowed);
			else
				return !(actions.contains(action) ^ m_bAllowed);
		}
	}
}
