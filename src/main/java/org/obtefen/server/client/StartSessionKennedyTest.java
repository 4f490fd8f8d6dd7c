/*
 * Runs the inherited Kennedy tests with useStartAppSession false.
 */
package org.obtefen.server.client;

public class StartSessionKennedyTest extends AbsKennedyTests {

	@Override
	protected boolean useStartAppSession() {
		return false;
	}
}
