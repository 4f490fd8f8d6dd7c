/*
 * Runs the executeChange tests with useStartAppSession returning true.
 */
package org.obtefen.server.client.change;

public class StartAppSessionExecuteChangeTest extends AbsExecuteChangeTest {

    @Override
    protected boolean useStartAppSession() {
        return true;
    }

}
