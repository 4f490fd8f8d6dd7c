/*
 * Checks that an HTML page declares a UTF-8 encoding and parses as an HTML document.
 * checkConnectionDetails looks at two places, the Content-Encoding header and any charset
 * parameter in Content-Type, and passes if either one declares UTF-8. The base test class supplies
 * the URL and the expected status and content type.
 */
package org.obtefen.server.url;

import java.io.InputStream;
import java.net.HttpURLConnection;

import junit.framework.Assert;

public class HTMLTest extends BasicWebSiteTest {

	public HTMLTest(String urlBit, int code) {
		super(urlBit, code, "text/html");
	}

	/**
	 * Accepts any value that starts with "utf" in any case and ends in "8", such as "UTF-8" or
	 * "utf8"; anything else fails the test.
	 */
	private void checkIsUTF8(String encoding) {
		final String message = "Encoding: expected UTF-8, found " + encoding;
		Assert.assertTrue(message, encoding.toLowerCase().startsWith("utf"));
		Assert.assertTrue(message, encoding.endsWith("8"));
	}
	
	
	@Override
	protected void checkConnectionDetails(HttpURLConnection conn) {
		
		String encoding = conn.getContentEncoding();
		boolean foundDecl = false;
		if (encoding != null) {
			checkIsUTF8(encoding);
			foundDecl = true;
		}
		
		// For example, "text/html; charset=UTF-8" splits into "text/html" and " charset=UTF-8".
		// The loop starts at index 1 so the media type is skipped.
		String type = conn.getContentType();
		String[] ct = type.split(";");
		for(int i = 1; i < ct.length; i++) {
			String[] parts = ct[i].split("=");
			if ("charset".equals(parts[0].trim().toLowerCase())) {
				checkIsUTF8(parts[1].trim());
				foundDecl = true;
			}
		}
		
		// Fails only if neither header declared a charset; a wrong charset has already failed
		// inside checkIsUTF8.
		Assert.assertTrue("No UTF-8 encoding declared", foundDecl);
	}

	
	
	@Override
	protected void checkContent(InputStream in) throws Exception {
		checkHtmlDocument(in);
	}
	
	
	@Override
	protected boolean ignoreUncheckedRelativeURI(String relative) {
		// These two relative links are exempt from whatever check the base class runs on unchecked
		// relative URIs.
		return ("viewACL".equals(relative)) || ("TBECreateDict".equals(relative));
	}
	
}
