/*
 * Runs the same SPARQLMotion test with useStartAppSession returning false.
 */
package org.obtefen.server.client.sparqlmotion;

public class StartSessionSPARQLMotionTest extends AbsSPARQLMotionTest {

    @Override
	protected boolean useStartAppSession() {
        return false;
    }
}
