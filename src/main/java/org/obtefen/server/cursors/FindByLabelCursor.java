/*
 * Wraps a dictionary-entry iterator for label searches and turns Lucene's AlreadyClosedException
 * into expiry: once it is thrown, hasNext returns false and next returns null. The cursor also
 * carries per-search state (seen ids, found preferred labels, an id-to-label map, results and the
 * prefix), and the getters hand out the live collections for callers to read and change.
 */
package org.obtefen.server.cursors;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.store.AlreadyClosedException;
import org.obtefen.server.dictionary.DictionaryEntry;
import org.obtefen.server.handlers.impl.FindByLabelHandler;

public class FindByLabelCursor extends ConcurrentSafeCursor<DictionaryEntry, AlreadyClosedException>{
	
    private Set<String> ids = new HashSet<>();  // avoid duplicates
    private Set<String> prefFound = new HashSet<>();
    private Map<String, String> idsToPrefLabels = new HashMap<>();
    private HashSet<FindByLabelHandler.IdLabel> actualResults = new HashSet<>();
    private String prefix;

    public FindByLabelCursor(Iterator<DictionaryEntry> iter, String prefix){
        super(iter);
        this.prefix = prefix;
    }
    
	@Override
	public synchronized boolean hasNext() {
        try {
            return super.hasNext();
        }
        catch (AlreadyClosedException e) {
            // Expiry replaces the exception, so a false result can mean either that the iteration
            // is exhausted or that the cursor was closed.
            expire();
            return false;
        }	
	}

    @Override
	public synchronized DictionaryEntry next() {
        try {
            return super.next();
        }
        catch (AlreadyClosedException e) {
            expire();
            // Callers get null rather than an exception, so a null entry signals an expired
            // cursor.
            return null;
        }
    }
    
    public Set<String> getIds() {
		return ids;
	}

	public Set<String> getPrefFound() {
		return prefFound;
	}

	public Map<String, String> getIdsToPrefLabels() {
		return idsToPrefLabels;
	}

	public String getPrefix() {
		return prefix;
	}

	public HashSet<FindByLabelHandler.IdLabel> getActualResults() {
		return actualResults;
	}

}
