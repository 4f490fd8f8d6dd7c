/*
 * Runs the inherited label-conflict tests with useStartAppSession returning true.
 */
package org.obtefen.server.client.dictionaries;

public class StartAppDictLabelConflictTest extends AbstractDictLabelConflict {
        @Override
        protected boolean useStartAppSession() {
            return true;
        }
}
