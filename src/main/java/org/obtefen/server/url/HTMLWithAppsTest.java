package org.obtefen.server.url;

/**
 * Uses the same encoding and content checks as HTMLTest. Only the set of skipped relative links
 * grows.
 */
public class HTMLWithAppsTest extends HTMLTest {

	public HTMLWithAppsTest(String urlBit, int code) {
		super(urlBit, code);
	}

	
	@Override
	protected boolean ignoreUncheckedRelativeURI(String relative) {
		// Skip application resources as well as
		// the pages the parent already skips
		return relative.startsWith("app/server.obtefen.org/dynamic/applications/") || 
			(relative.startsWith("app/") && relative.contains("/user-applications/")) || 
			super.ignoreUncheckedRelativeURI(relative);
	}
	
}
