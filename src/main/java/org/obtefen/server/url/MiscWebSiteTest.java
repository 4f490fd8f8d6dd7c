/*
 * Checks only a page's URL, response code and content type, with no header or body checks.
 */
package org.obtefen.server.url;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class MiscWebSiteTest extends BasicWebSiteTest {

	public MiscWebSiteTest(String urlBit, int responseCode, String contentType) {
		super(urlBit, responseCode, contentType);
	}

	@Override
	protected void checkConnectionDetails(HttpURLConnection conn) {
		// Do nothing
	}

	@Override
	protected void checkContent(InputStream in) throws Exception {
		// Do nothing
	}
	
}
