/*
 * Static helper that returns the cursor manager obtained from the given graph session.
 */
package org.obtefen.server.cursors;

import org.obtefen.server.session.ITBLGraphSession;

public class OpenCursors {

    public static OpenCursorManager getManager(ITBLGraphSession graphSession) {
        return graphSession.getCursorManager();
    }

}
