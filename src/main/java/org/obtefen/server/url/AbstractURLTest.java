package org.obtefen.server.url;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import junit.framework.Assert;

import org.w3c.dom.Document;
import org.w3c.tidy.Tidy;

/**
 * Test only: base of the tests that read pages of the running server.
 */
public abstract class AbstractURLTest {

	/** The server's root, without <code>/tbl</code> */
	public static String SERVER_URL = "http://localhost:" + System.getProperty("org.osgi.service.http.port", "8080");

	/** Copy of the last page read, for {@link #dumpHtmlCopy()}; may be null */
	protected ByteArrayOutputStream debugCopy;

	/** The page read last */
	protected URL url;

	/** The page read last, as parsed by {@link #checkHtmlDocument(InputStream)} */
	protected Document html;

	protected void setURL(URL url) {
		this.url = url;
	}

	/**
	 * Reads the page, keeping a copy, and checks that it parses as HTML without errors.
	 */
	protected void checkHtmlDocument(InputStream in) throws Exception {
		// The whole page is kept in memory so that dumpHtmlCopy() can print it after the stream is
		// used up.
		debugCopy = new ByteArrayOutputStream();
		in.transferTo(debugCopy);
		final StringWriter errors = new StringWriter();
		final Tidy tidy = new Tidy();
		tidy.setQuiet(true);
		// Only parse errors fail the check; warnings are neither printed nor counted.
		tidy.setShowWarnings(false);
		tidy.setErrout(new PrintWriter(errors));
		// Parses the copy, because the input stream has already been read to the end.
		html = tidy.parseDOM(new ByteArrayInputStream(debugCopy.toByteArray()), null);
		// Tidy's error text goes into the message, so a failing test shows what is wrong.
		Assert.assertEquals("HTML errors in " + url + ": " + errors, 0, tidy.getParseErrors());
	}

	/**
	 * Prints the copy of the last page read.
	 */
	protected void dumpHtmlCopy() {
		// Null until a page has been read.
		if (debugCopy != null) {
			System.err.println(url + ":\n" + debugCopy.toString(StandardCharsets.UTF_8));
		}
	}

}
