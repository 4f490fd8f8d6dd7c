/*
 * Runs the count test with useStartAppSession returning false.
 */
package org.obtefen.server.client.change;

public class StartSessionCountTest extends AbsCountTest {

    @Override
    protected boolean useStartAppSession() {
        return false;
    }

}
