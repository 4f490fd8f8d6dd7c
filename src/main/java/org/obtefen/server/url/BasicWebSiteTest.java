/*
 * Reads one page of the running server, checks its status code and content-type prefix, then hands
 * the connection and body to subclass hooks. If the content hook parsed the body as HTML through
 * checkHtmlDocument, each relative link of the page is then requested and must answer below 400.
 */
package org.obtefen.server.url;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import junit.framework.Assert;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Test only: reads the page <code>SERVER_URL + urlBit</code>, checks its status, content type
 * and content, and that the relative links of an HTML page can be read.
 */
public abstract class BasicWebSiteTest extends AbstractURLTest {

	private final String urlBit;
	private final int expectedCode;
	private final String contentType;

	public BasicWebSiteTest(String urlBit, int expectedCode, String contentType) {
		this.urlBit = urlBit;
		this.expectedCode = expectedCode;
		this.contentType = contentType;
	}

	protected abstract void checkConnectionDetails(HttpURLConnection conn);

	protected abstract void checkContent(InputStream in) throws Exception;

	/**
	 * @return true if the relative link need not be checked
	 */
	protected boolean ignoreUncheckedRelativeURI(String relative) {
		return false;
	}

	@Test
	public void testPage() throws Exception {
		setURL(new URL(SERVER_URL + urlBit));
		// Cleared so that only a page parsed during this run gets its links checked, never one
		// left from an earlier read.
		html = null;
		final HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		Assert.assertEquals("HTTP status: " + url, expectedCode, conn.getResponseCode());
		// String.valueOf turns a missing content type into "null", so the assertion fails instead
		// of throwing.
		Assert.assertTrue("Content type of " + url + ": " + conn.getContentType(),
				String.valueOf(conn.getContentType()).startsWith(contentType));
		checkConnectionDetails(conn);
		// Statuses from 400 up make getInputStream throw, so their body is read from the error
		// stream.
		checkContent(expectedCode < 400 ? conn.getInputStream() : conn.getErrorStream());
		conn.disconnect();
		if (html != null) {
			final NodeList links = html.getElementsByTagName("a");
			for (int i = 0; i < links.getLength(); i++) {
				final String href = ((Element) links.item(i)).getAttribute("href");
				// Links already checked elsewhere or not relative are skipped, e.g. "page.html" on
				// /x/a.html is fetched as /x/page.html.
				if (href.length() > 0 && !href.startsWith("/") && !href.startsWith("#")
						&& !URI.create(href).isAbsolute() && !ignoreUncheckedRelativeURI(href)) {
					final HttpURLConnection link = (HttpURLConnection) new URL(url, href).openConnection();
					Assert.assertTrue("Link " + href + " of " + url, link.getResponseCode() < 400);
					link.disconnect();
				}
			}
		}
	}

}
