package org.obtefen.server.dictionary;

import com.hp.hpl.jena.rdf.model.Resource;

import java.util.Iterator;

/**
 * The dictionary of a session's graph: merges the Lucene index of the graph, the in-memory
 * dictionary of its uncommitted changes and those of its Web imports and related graphs.
 */
public class GraphDictionary extends MergingDict {

	/**
	 * @see #listMatchingResources(String, String, Resource)
	 */
	public Iterator<DictionaryEntry> listMatchingResources(String prefix, Resource type) {
		return listMatchingResources(prefix, null, type);
	}

	/**
	 * @see #listMatchingDeletes(String, String, Resource)
	 */
	public Iterator<DictionaryEntry> listMatchingDeletes(String prefix, Resource type) {
		return listMatchingDeletes(prefix, null, type);
	}

	/**
	 * @return whether one of the sub-dictionaries takes the property for a label property
	 */
	public boolean isLabelProperty(String uri) {
		for (AbstractModelDict d : subDictionaries) {
			if (d.isLabelProperty(uri)) {
				return true;
			}
		}
		return false;
	}
}
