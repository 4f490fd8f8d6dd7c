/*
 * Runs the inherited multilingual label tests with useStartAppSession returning true.
 */
package org.obtefen.server.client.uilabel;

public class StartAppSessionMultiLingualLabelTests extends AbsMultiLingualLabelTests {

    @Override
	protected boolean useStartAppSession() {
        return true;
    }
}
