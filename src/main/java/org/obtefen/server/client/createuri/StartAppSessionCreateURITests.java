/*
 * Runs the inherited createUniqueURI tests with useStartAppSession returning true.
 */
package org.obtefen.server.client.createuri;

public class StartAppSessionCreateURITests extends AbsTestCreateURI {
    @Override
    protected boolean useStartAppSession() {
        return true;
    }

}
