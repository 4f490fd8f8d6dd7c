/*
 * Runs the concurrent modification tests with useStartAppSession returning true.
 */
package org.obtefen.server.client.change;

public class StartAppSessionConcurrentModTest extends AbsConcurrentModificationTest {

    @Override
    protected boolean useStartAppSession() {
        return true;
    }

}
