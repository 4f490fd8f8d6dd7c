/*
 * Runs the findGridSPO tests on a session opened with the app-session start.
 */
package org.obtefen.server.client.findGridSPO;

public class StartAppSessionFindGridTest extends AbstractFindGridSPOTest {

	@Override
	protected boolean useStartAppSession() {
		return true;
	}

}
