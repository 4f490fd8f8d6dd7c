/*
 * Runs the count test with useStartAppSession returning true.
 */
package org.obtefen.server.client.change;

public class StartAppSessionCountTest extends AbsCountTest {

    @Override
    protected boolean useStartAppSession() {
        return true;
    }

}
