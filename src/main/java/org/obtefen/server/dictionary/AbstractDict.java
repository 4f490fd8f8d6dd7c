package org.obtefen.server.dictionary;

import com.hp.hpl.jena.rdf.model.Resource;

import java.util.Iterator;

/**
 * A dictionary: finds resources by a prefix of their labels, and the label of a resource.
 */
abstract class AbstractDict {

	/**
	 * Builds the index of this dictionary if it does not exist yet.
	 * 
	 * @param force rebuild it even if it exists
	 * @return whether the dictionary is usable
	 */
	public abstract boolean createIndex(boolean force) throws DictionaryException;

	/**
	 * @param prefix prefix of the labels (case-insensitive)
	 * @param fromAfter
	 * @param type the type of the resources, or null for all
	 * @return the matching entries, sorted by label
	 */
	public abstract Iterator<DictionaryEntry> listMatchingResources(String prefix, String fromAfter, Resource type);

	/**
	 * @return the matching entries that were deleted but are still in the index, sorted by label
	 */
	public abstract Iterator<DictionaryEntry> listMatchingDeletes(String prefix, String fromAfter, Resource type);

	abstract DictionaryEntry findLabelFor(Resource r, String lang);
}
