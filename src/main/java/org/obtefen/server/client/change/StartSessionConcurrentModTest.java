/*
 * Runs the concurrent modification tests with useStartAppSession returning false.
 */
package org.obtefen.server.client.change;

public class StartSessionConcurrentModTest extends AbsConcurrentModificationTest {

    @Override
    protected boolean useStartAppSession() {
        return false;
    }

}
