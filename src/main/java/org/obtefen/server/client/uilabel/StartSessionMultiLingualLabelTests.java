/*
 * Runs the inherited multilingual label tests with useStartAppSession returning false.
 */
package org.obtefen.server.client.uilabel;

public class StartSessionMultiLingualLabelTests extends AbsMultiLingualLabelTests {

    @Override
	protected boolean useStartAppSession() {
        return false;
    }
}
