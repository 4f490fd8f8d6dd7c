package org.obtefen.server.cursors;

import java.util.Iterator;

public abstract class ConcurrentSafeCursor<E, K extends RuntimeException> extends AbstractCursor  {

	protected Iterator<E> rs;

    public ConcurrentSafeCursor() {
    	super();
    }

    public ConcurrentSafeCursor(Iterator<E> iter) {
        super();
        rs = iter;
    }

    @Override
	public synchronized void expire() {
        if (!expired) {
            rs = null;
            expired = true;
        }
    }

    @SuppressWarnings("dep-ann")
	@Override
	public synchronized boolean hasNext() throws K {
        if (!expired) {
            ensureResultSetExists();
            return rs.hasNext();
        }
        return false;
    }

    @Override
	@SuppressWarnings("dep-ann")
	public synchronized E next() throws K {
        if (!expired) {
            ensureResultSetExists();
            if (rs.hasNext()) {
                lastUsed = System.currentTimeMillis();
                return rs.next();
            }
            else return null;
        }
        else return null;
    }
    
    protected void ensureResultSetExists() {}

}
