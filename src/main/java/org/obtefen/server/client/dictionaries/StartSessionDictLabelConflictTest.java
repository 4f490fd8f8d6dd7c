/*
 * Runs the inherited label-conflict tests with useStartAppSession returning false.
 */
package org.obtefen.server.client.dictionaries;

public class StartSessionDictLabelConflictTest extends AbstractDictLabelConflict {

    @Override
    protected boolean useStartAppSession() {
        return false;
    }

}
