/*
 * Iterates triples through the parent cursor. When the underlying iterator throws
 * ConcurrentModificationException, the cursor expires instead of failing: hasNext returns false
 * and next returns null, and both methods are synchronized on the cursor.
 */
package org.obtefen.server.cursors;

import com.hp.hpl.jena.graph.Triple;

import java.util.ConcurrentModificationException;
import java.util.Iterator;

public class FindSPOCursor extends ConcurrentSafeCursor<Triple, ConcurrentModificationException>{
	
	public FindSPOCursor(Iterator<Triple> iter) {
		super(iter);
	}
	
	@Override
	public synchronized boolean hasNext() {
		try {
			return super.hasNext();
		} catch (ConcurrentModificationException e) {
			expire();
			return false;
		}

	}
	
	@Override
	public synchronized Triple next() {
        try {
            return super.next();
        }
        catch (ConcurrentModificationException e) {
            expire();
            return null;
        }
    }

}
