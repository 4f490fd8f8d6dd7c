/*
 * Presents the parameters of an IParameterProvider through the servlet request interface, so code
 * that reads a request can run without a servlet container. The three parameter methods ask the
 * provider on each call and keep nothing, so they show the provider's state at that moment. Each
 * name carries at most one value. Every other method ignores its arguments and returns null,
 * false, 0 or -1, or does nothing.
 */
package org.obtefen.server;

import java.io.BufferedReader;
import java.security.Principal;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUpgradeHandler;
import javax.servlet.http.Part;

import org.topbraid.core.util.IParameterProvider;

/**
 * Test only: an {@link HttpServletRequest} whose parameters are those of an
 * {@link IParameterProvider}; everything else has plain default values.
 */
public class DummyHttpServletRequest implements HttpServletRequest {

	/**
	 * Read on every parameter call and never copied, so changes to the provider show up in later
	 * calls.
	 */
	private final IParameterProvider pp;

	/**
	 * The provider is stored as given; a null one is not rejected here and only fails, with a
	 * NullPointerException, on the first parameter call.
	 */
	public DummyHttpServletRequest(final IParameterProvider pp) {
		this.pp = pp;
	}

	public String getParameter(final String name) {
		return pp.getParameter(name);
	}

	public String[] getParameterValues(final String name) {
		// Reuses the single-value lookup: a name with value "a" gives the array {"a"}, and an
		// absent name (null) gives null rather than an empty array, as the servlet contract asks
		// for missing parameters.
		final String value = pp.getParameter(name);
		return value == null ? null : new String[] { value };
	}

	public Enumeration<String> getParameterNames() {
		// The enumeration wraps this one iterator, so it can be walked only once; each call to
		// getParameterNames asks the provider afresh.
		final Iterator<String> it = pp.listParameterNames();
		return new Enumeration<String>() {
			public boolean hasMoreElements() {
				return it.hasNext();
			}

			public String nextElement() {
				return it.next();
			}
		};
	}

	// Plain defaults

	public Object getAttribute(String name) { return null; }
	public Enumeration<String> getAttributeNames() { return null; }
	public String getCharacterEncoding() { return null; }
	public void setCharacterEncoding(String env) { }
	/**
	 * -1 is the servlet API's value for an unknown content length; the long variant follows the
	 * same rule.
	 */
	public int getContentLength() { return -1; }
	public long getContentLengthLong() { return -1; }
	public String getContentType() { return null; }
	public ServletInputStream getInputStream() { return null; }
	public Map<String, String[]> getParameterMap() { return null; }
	public String getProtocol() { return null; }
	public String getScheme() { return null; }
	public String getServerName() { return null; }
	/**
	 * Ports are 0 and no address is known, as there is no connection behind this request.
	 */
	public int getServerPort() { return 0; }
	public BufferedReader getReader() { return null; }
	public String getRemoteAddr() { return null; }
	public String getRemoteHost() { return null; }
	public void setAttribute(String name, Object o) { }
	public void removeAttribute(String name) { }
	public Locale getLocale() { return null; }
	public Enumeration<Locale> getLocales() { return null; }
	/**
	 * Every boolean query answers false, so callers see a plain, unauthenticated, synchronous
	 * request.
	 */
	public boolean isSecure() { return false; }
	public RequestDispatcher getRequestDispatcher(String path) { return null; }
	public String getRealPath(String path) { return null; }
	public int getRemotePort() { return 0; }
	public String getLocalName() { return null; }
	public String getLocalAddr() { return null; }
	public int getLocalPort() { return 0; }
	public ServletContext getServletContext() { return null; }
	public AsyncContext startAsync() { return null; }
	public AsyncContext startAsync(ServletRequest req, ServletResponse resp) { return null; }
	public boolean isAsyncStarted() { return false; }
	public boolean isAsyncSupported() { return false; }
	public AsyncContext getAsyncContext() { return null; }
	public DispatcherType getDispatcherType() { return null; }
	public String getAuthType() { return null; }
	public Cookie[] getCookies() { return null; }
	/**
	 * -1 is how the servlet API reports an absent header for the date and int header lookups, so
	 * callers take every header as missing.
	 */
	public long getDateHeader(String name) { return -1; }
	public String getHeader(String name) { return null; }
	public Enumeration<String> getHeaders(String name) { return null; }
	public Enumeration<String> getHeaderNames() { return null; }
	public int getIntHeader(String name) { return -1; }
	public String getMethod() { return null; }
	public String getPathInfo() { return null; }
	public String getPathTranslated() { return null; }
	public String getContextPath() { return null; }
	public String getQueryString() { return null; }
	public String getRemoteUser() { return null; }
	public boolean isUserInRole(String role) { return false; }
	public Principal getUserPrincipal() { return null; }
	public String getRequestedSessionId() { return null; }
	public String getRequestURI() { return null; }
	public StringBuffer getRequestURL() { return null; }
	public String getServletPath() { return null; }
	public HttpSession getSession(boolean create) { return null; }
	public HttpSession getSession() { return null; }
	public String changeSessionId() { return null; }
	public boolean isRequestedSessionIdValid() { return false; }
	public boolean isRequestedSessionIdFromCookie() { return false; }
	public boolean isRequestedSessionIdFromURL() { return false; }
	public boolean isRequestedSessionIdFromUrl() { return false; }
	public boolean authenticate(HttpServletResponse response) { return false; }
	public void login(String username, String password) { }
	public void logout() { }
	public Collection<Part> getParts() { return null; }
	public Part getPart(String name) { return null; }
	public <T extends HttpUpgradeHandler> T upgrade(Class<T> handlerClass) { return null; }

}
