/*
 * Runs the executeChange tests with useStartAppSession returning false.
 */
package org.obtefen.server.client.change;

public class StartSessionExecuteChangeTest extends AbsExecuteChangeTest {

    @Override
    protected boolean useStartAppSession() {
        return false;
    }

}
