/*
 * Registry that hands out string ids for open cursors and looks them up later. Each added cursor
 * is also registered with a diagnostics list that all managers share.
 */
package org.obtefen.server.cursors;

import java.util.HashMap;
import java.util.Map;

import org.topbraid.javax.diagnostics.Diagnostics;
import org.obtefen.server.TBL;

public class OpenCursorManager {

    private int nextId = 0;

    private final Map<String, IOpenCursor> map = new HashMap<>();

    private static final Diagnostics<IOpenCursor> diag = Diagnostics.create("Open Cursors", IOpenCursor.class);

    public String add(IOpenCursor openCursor) {
        // Ids are decimal strings of a counter that only grows, so the first cursor gets "0" and
        // the second "1", and one manager does not hand out the same id twice.
        String id = "" + (nextId++);
        map.put(id, openCursor);
        TBL.log("Opening " + id + "   now: " + map.size());
        diag.add(openCursor);
        return id;
    }

    public void expireAll() {
        // Expired cursors stay in the map until remove is called for their id.
        for (IOpenCursor cursor : map.values()) {
            cursor.expire();
        }
    }

    public IOpenCursor get(String openCursorId) {
        return map.get(openCursorId);
    }

    public void remove(String openCursorId) {
        // This only drops the map entry; the cursor is neither expired nor taken out of diag.
        map.remove(openCursorId);
    }

    public int size() {
        return map.size();
    }

}
