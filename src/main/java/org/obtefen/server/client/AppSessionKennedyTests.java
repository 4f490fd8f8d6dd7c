package org.obtefen.server.client;

/**
 * Tests Kennedy project using the startAppSession action
 *
 */
public class AppSessionKennedyTests extends AbsKennedyTests {

	/**
	 * Runs the inherited Kennedy tests with sessions opened through startAppSession instead of
	 * startSession.
	 */
	@Override
	protected boolean useStartAppSession() {
		return true;
	}

}
