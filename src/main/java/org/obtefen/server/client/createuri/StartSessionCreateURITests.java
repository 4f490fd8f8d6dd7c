/*
 * Runs the inherited createUniqueURI tests with useStartAppSession returning false.
 */
package org.obtefen.server.client.createuri;

public class StartSessionCreateURITests extends AbsTestCreateURI {
    @Override
    protected boolean useStartAppSession() {
        return false;
    }

}
