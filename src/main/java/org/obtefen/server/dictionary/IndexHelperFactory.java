/*
 * Keeps one open Lucene IndexReader per index path and one IndexSearcher per reader, creating each
 * lazily on first request. When a path is invalidated, it closes and drops both. The single
 * instance lives in a nested holder class, and its access methods are synchronized on it, so
 * concurrent callers share the same reader and searcher.
 */
package org.obtefen.server.dictionary;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Searcher;
import org.topbraid.eclipsex.log.Log;

public class IndexHelperFactory {

	private static class SingletonHolder {
		
		private static final IndexHelperFactory singleton = new IndexHelperFactory();
	}
	
	/**
	 * Iterates over a copy of the key set because invalidate removes entries from readers during
	 * the loop. Any reader or searcher still cached afterwards is logged as not closed.
	 */
	public static synchronized void closeAll() {
    	IndexHelperFactory indexHelper = getInstance();
		Set<String> keys = new HashSet<String>(indexHelper.readers.keySet());
		for (String k : keys) {
			indexHelper.invalidate(k);
		}
		if (indexHelper.readers.size()!=0) {
			Log.logInfo("org.obtefen.server", 
					"LuceneDictionary - failed to close "+indexHelper.readers.size()+" readers.");
		} else if (indexHelper.searchers.size()!=0) {
			Log.logInfo("org.obtefen.server", 
					"LuceneDictionary - failed to close "+indexHelper.searchers.size()+" searchers.");
		}
	}
	
	static IndexHelperFactory getInstance() {
		return SingletonHolder.singleton;
	}
	
	private final Map<String, IndexReader> readers = new Hashtable<String, IndexReader>();
	private final Map<IndexReader, Searcher> searchers = new Hashtable<IndexReader, Searcher>();
	
	private IndexHelperFactory() {
	}
	
	public synchronized IndexReader getIndexReader(String indexFilename) throws IOException {
		IndexReader reader = readers.get(indexFilename);
		
		if(reader == null) {
			reader = IndexReader.open(indexFilename);
			readers.put(indexFilename, reader);
		}
		return reader;
	}
	
	public synchronized Searcher getIndexSearcher(IndexReader reader) throws IOException {
		Searcher searcher = searchers.get(reader);
		
		if(searcher == null) {
			searcher = new IndexSearcher(reader);
			searchers.put(reader, searcher);
		}
		return searcher;
	}
	
	/**
	 * A path with no cached reader is ignored. The searcher is removed first because it is keyed
	 * by the reader, and an IOException from either close is dropped.
	 */
	public synchronized void invalidate(String indexFilename) {
		IndexReader indexReader = readers.get(indexFilename);
		
		if(indexReader != null) {
			try {
				Searcher searcher = searchers.remove(indexReader);
				if (searcher != null) searcher.close();
				readers.remove(indexFilename).close();
				} 
			catch (IOException e) {}
		}
	}
}
