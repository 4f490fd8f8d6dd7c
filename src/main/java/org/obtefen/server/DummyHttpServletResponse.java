/*
 * Captures the text written through getWriter in memory so the caller can read the whole output
 * afterwards as one string. Headers, status, cookies, errors and redirects are accepted and
 * dropped, and the matching getters return null, 0 or false.
 */
package org.obtefen.server;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Test only: an {@link HttpServletResponse} that keeps what is written to its writer,
 * see {@link #getResult()}; everything else has plain default values.
 */
public class DummyHttpServletResponse implements HttpServletResponse {

	private final StringWriter result = new StringWriter();
	/**
	 * Wraps result, so all text printed here lands in that one StringWriter; nothing ever clears
	 * it.
	 */
	private final PrintWriter writer = new PrintWriter(result);

	/**
	 * @return everything written to {@link #getWriter()}
	 */
	public String getResult() {
		// Flushing first moves any text the PrintWriter holds into result, so the returned string
		// includes the last writes.
		writer.flush();
		return result.toString();
	}

	public PrintWriter getWriter() {
		// Hands out the same writer on every call, so output from several callers adds up in order
		// in one result.
		return writer;
	}

	// Plain defaults

	public String getCharacterEncoding() { return null; }
	public String getContentType() { return null; }
	public ServletOutputStream getOutputStream() { return null; }
	public void setCharacterEncoding(String charset) { }
	public void setContentLength(int len) { }
	public void setContentLengthLong(long len) { }
	public void setContentType(String type) { }
	public void setBufferSize(int size) { }
	public int getBufferSize() { return 0; }
	public void flushBuffer() { }
	public void resetBuffer() { }
	public boolean isCommitted() { return false; }
	public void reset() { }
	public void setLocale(Locale loc) { }
	public Locale getLocale() { return null; }
	public void addCookie(Cookie cookie) { }
	public boolean containsHeader(String name) { return false; }
	/**
	 * Returns the URL unchanged, as no session id is ever added; for example "/a?b=1" stays
	 * "/a?b=1".
	 */
	public String encodeURL(String url) { return url; }
	public String encodeRedirectURL(String url) { return url; }
	public String encodeUrl(String url) { return url; }
	public String encodeRedirectUrl(String url) { return url; }
	public void sendError(int sc, String msg) { }
	public void sendError(int sc) { }
	public void sendRedirect(String location) { }
	public void setDateHeader(String name, long date) { }
	public void addDateHeader(String name, long date) { }
	public void setHeader(String name, String value) { }
	public void addHeader(String name, String value) { }
	public void setIntHeader(String name, int value) { }
	public void addIntHeader(String name, int value) { }
	public void setStatus(int sc) { }
	public void setStatus(int sc, String sm) { }
	/**
	 * 0 because setStatus keeps nothing, so no status code can be read back.
	 */
	public int getStatus() { return 0; }
	public String getHeader(String name) { return null; }
	public Collection<String> getHeaders(String name) { return null; }
	public Collection<String> getHeaderNames() { return null; }

}
