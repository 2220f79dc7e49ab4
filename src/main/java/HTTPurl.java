import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The target of an HTTP request line, e.g. "/download/rec/news%20at%209.ts?x=1". Request types: 1
 * the root page, 2 a file shown inline, 3 "/servlet/<Class>", 4 "/download/<path>" sent as an
 * attachment, 5 "/live/<path>" streamed while it may still be recording.
 */
public class HTTPurl {
	private int m_requestType;
	private String m_requestString; // Path without the query, still URL-encoded.
	private String m_servletClass = null;
	private Map<String, String> m_parameters = new HashMap<String, String>(); // URL-decoded.

	public HTTPurl(String target) throws Exception {
		// Only the first '?' splits; later ones belong to the query.
		int queryStart = target.indexOf('?');
		String path = (queryStart < 0) ? target : target.substring(0, queryStart);

		if (queryStart >= 0) {
			for (String pair : target.substring(queryStart + 1).split("&")) {
				// The limit of 2 lets a value hold '='. A pair without '=' gets the value "", and
				// a repeated name keeps its last value.
				String[] nameValue = pair.split("=", 2);
				// URLDecoder turns '+' into a space and throws IllegalArgumentException on a bad
				// '%' escape, failing the whole request.
				m_parameters.put(URLDecoder.decode(nameValue[0], "UTF-8"),
						(nameValue.length > 1) ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
		}

		m_requestString = path;
		// The query is already gone, so "/?x=1" is also the root.
		if (path.equals("/")) {
			m_requestType = 1;
		} else if (path.startsWith("/servlet/")) {
			m_requestType = 3;
			// Drops the 9 characters of "/servlet/": "/servlet/Epg" gives "Epg".
			m_servletClass = path.substring(9);
		} else if (path.startsWith("/download/")) {
			// Keeps the '/' after the prefix, so "/download/a.ts" gives "/a.ts".
			m_requestType = 4;
			m_requestString = path.substring(9);
		} else if (path.startsWith("/live/")) {
			m_requestType = 5;
			// Drops the 5 characters of "/live", keeping the '/': "/live/a.ts" gives "/a.ts".
			m_requestString = path.substring(5);
		} else {
			// Anything else is type 2, including "/download" without its trailing '/'.
			m_requestType = 2;
		}
	}

	public int getRequestType() {
		return m_requestType;
	}

	public String getRequestString() {
		return m_requestString;
	}

	public String getServletClass() {
		return m_servletClass;
	}

	/**
	 * Returns null when the query has no such parameter.
	 */
	public String getParameter(String name) {
		return m_parameters.get(name);
	}
}
