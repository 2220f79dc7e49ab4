/**
 * Pieces of HTTP responses shared by the request handlers.
 */
class HTTPResponse {
	/**
	 * The value after "inline; " or "attachment; ": an ASCII filename for old clients and a UTF-8
	 * filename* (RFC 5987) so a non-ASCII name survives.
	 */
	public static String getContentDispositionFilename(String name) {
		// "café.ts" gives filename="caf-.ts"; filename*=UTF-8''caf%C3%A9.ts.
		return "filename=\"" + Formatter.formatAscii(name) + "\"; filename*=UTF-8''" + Formatter.encodeURL_UTF8(name);
	}
}
