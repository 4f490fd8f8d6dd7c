/*
 * Runs the inherited migrated tests with useStartAppSession false.
 */
package org.obtefen.server.client;

public class StartSessionMigratedTests extends AbsMigratedTests {

	@Override
	protected boolean useStartAppSession() {
		return false;
	}
}
