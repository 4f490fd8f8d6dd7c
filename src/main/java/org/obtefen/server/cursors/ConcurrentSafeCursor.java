/*
 * Cursor over an iterator whose hasNext and next may throw the runtime exception type K,
 * synchronised on the cursor so that expire cannot interleave with a read. After expire the
 * iterator is dropped, and reads return false or null. Subclasses may supply the iterator lazily
 * through ensureResultSetExists, which runs before each read.
 */
package org.obtefen.server.cursors;

import java.util.Iterator;

public abstract class ConcurrentSafeCursor<E, K extends RuntimeException> extends AbstractCursor  {

	protected Iterator<E> iterator;

    public ConcurrentSafeCursor() {
    	super();
    }

    public ConcurrentSafeCursor(Iterator<E> iter) {
        super();
        iterator = iter;
    }

    @Override
	public synchronized void expire() {
        if (!expired) {
            iterator = null;
            expired = true;
        }
    }

    @SuppressWarnings("dep-ann")
	@Override
	public synchronized boolean hasNext() throws K {
        if (!expired) {
            ensureResultSetExists();
            return iterator.hasNext();
        }
        return false;
    }

    @Override
	@SuppressWarnings("dep-ann")
	public synchronized E next() throws K {
        // Both exhaustion and expiry give null rather than NoSuchElementException, and lastUsed
        // only moves when an element is actually returned.
        if (!expired) {
            ensureResultSetExists();
            if (iterator.hasNext()) {
                lastUsed = System.currentTimeMillis();
                return iterator.next();
            }
            else return null;
        }
        else return null;
    }
    
    /**
     * This is a no-op here, so a cursor built with the no-argument constructor needs a subclass to
     * set iterator before the first read.
     */
    protected void ensureResultSetExists() {}

}
