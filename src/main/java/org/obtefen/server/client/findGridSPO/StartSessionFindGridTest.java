/*
 * Runs the findGridSPO tests on a session opened with the plain session start.
 */
package org.obtefen.server.client.findGridSPO;

public class StartSessionFindGridTest extends AbstractFindGridSPOTest {
	@Override
	protected boolean useStartAppSession() {
		return false;
	}

}
