package org.obtefen.server.dictionary;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.net.URI;
import java.util.Iterator;

import org.topbraid.javax.iterator.Filter;
import org.topbraid.javax.iterator.FilterIterator;

/**
 * A dictionary that keeps its entries in memory, sorted by label.
 * On a tie of label priorities, it prefers the newer label.
 */
abstract class AbstractMemoryDict extends AbstractModelDict {

	protected AbstractMemoryDict(Model model, URI baseURI) {
		super(model, baseURI);
		labelPriorities = new MemoryLabelPriority(labelPriorities.labelPriorities());
	}

	/**
	 * @return all entries, sorted by label
	 */
	protected abstract Iterator<DictionaryEntry> getIterator();

	/**
	 * Nothing to build: the entries are kept up to date.
	 */
	@Override
	public boolean createIndex(boolean force) {
		return true;
	}

	@Override
	public Iterator<DictionaryEntry> listMatchingResources(String prefix, String fromAfter) {
		return listMatchingResources(prefix, fromAfter, null);
	}

	/**
	 * The entries whose label starts with the prefix (case-insensitive) and, unless the type is null
	 * or rdfs:Resource, whose resource has the type; fromAfter is ignored.
	 */
	@Override
	public Iterator<DictionaryEntry> listMatchingResources(String prefix, String fromAfter, final Resource type) {
		final String prefixLC = prefix == null ? "" : prefix.toLowerCase();
		return new FilterIterator<DictionaryEntry>(getIterator(), new Filter<DictionaryEntry>() {
			@Override
			public boolean admit(DictionaryEntry entry) {
				return entry.getLabel().toLowerCase().startsWith(prefixLC)
						&& (type == null || type.getURI().equals(RDFS.Resource.getURI()) || entry.containsType(type.getURI()));
			}
		});
	}
}
