/*
 * Empty base for browser tests: setup, teardown and launch do nothing.
 */
package org.obtefen.server;

import org.junit.After;
import org.junit.Before;

public abstract class AbstractWebBrowserTest {

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	protected void launch(final String url) {
	}
}
