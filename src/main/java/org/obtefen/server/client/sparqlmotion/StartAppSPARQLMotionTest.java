/*
 * Runs the inherited SPARQLMotion autocomplete test with useStartAppSession returning true.
 */
package org.obtefen.server.client.sparqlmotion;

public class StartAppSPARQLMotionTest extends AbsSPARQLMotionTest {

    @Override
	protected boolean useStartAppSession() {
        return true;
    }
}
