/*
 * Cursor over rs that, when expired, copies rows into a buffer, releases rs and serves later reads
 * from that buffer. With lookAheadCount fixed at 0 nothing is copied, so an expired cursor reports
 * no more rows. Reads and expiry are synchronised on the cursor. ensureResultSetExists runs first
 * in each of them as a hook for subclasses that create rs lazily.
 */
package org.obtefen.server.cursors;

import java.util.ArrayList;
import java.util.Iterator;

public class LookAheadCursor<E> extends AbstractCursor  {

    private Iterator<E> lookAheadIterator = null;
    private final int lookAheadCount = 0;  // do nothing for now
    protected Iterator<E> rs;
    
    public LookAheadCursor() {
        super();
    }

    public LookAheadCursor(Iterator<E> iter) {
        super();
        rs = iter;
    }

    @Override
	public synchronized void expire() {
        if (!expired) {
            ArrayList<E> lookAhead = new ArrayList<E>(lookAheadCount);
            ensureResultSetExists();
            // The loop runs while lookAheadCount is nonzero and rows remain, so it copies every
            // remaining row; at 0 it does not run and the buffer stays empty.
            while  (lookAheadCount != 0 && rs.hasNext()) {
                lookAhead.add(rs.next());
            }
            rs = null;
            expired = true;
            // This is set in the same step as expired, so the expired branches of hasNext and next
            // can read it once this method has run.
            lookAheadIterator = lookAhead.iterator();
        }
    }

    @Override
	public synchronized boolean hasNext() {
    	if (!expired) {
    		ensureResultSetExists();
    		return rs.hasNext();
    	}
    	else {
            return lookAheadIterator.hasNext();        		
    	}
    }

    @Override
	public synchronized E next() {
        if (!expired) {
            ensureResultSetExists();
            if (rs.hasNext()) {
                lastUsed = System.currentTimeMillis();
                return rs.next();
            }
            else return null;
        }
        else {
            if (lookAheadIterator.hasNext()) {
                lastUsed = System.currentTimeMillis();
                return lookAheadIterator.next();            	
            }
            else return null;
        }
    }
    
    protected void ensureResultSetExists() {}

}
