package org.obtefen.server.dictionary;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;

import java.net.URI;
import java.util.Iterator;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * Keeps every label of its model in memory: it indexes the model when it is created,
 * and then follows its changes. Used for Web imports, application models and the
 * triples added by a commit.
 */
public class AllInMemoryDictionary extends AbstractListenerMemoryDict {

	/**
	 * Sorted and safe for concurrent use; add and delete use ceiling() on it to find the stored
	 * entry equal to a new one.
	 */
	private final NavigableSet<DictionaryEntry> entries = new ConcurrentSkipListSet<DictionaryEntry>();

	public AllInMemoryDictionary(Model model, URI baseURI) {
		super(model, baseURI);
		// Indexes every triple already in the model, since later changes only reach add() and
		// delete() one triple at a time.
		Iterator<Triple> it = model.getGraph().find(null, null, null);
		while (it.hasNext()) {
			add(it.next());
		}
	}

	@Override
	protected Iterator<DictionaryEntry> getIterator() {
		return entries.iterator();
	}

	/**
	 * A label gets an entry; an rdf:type of a URI resource gets a local name entry, or adds
	 * its types to it.
	 */
	@Override
	public void add(Triple t) {
		DictionaryEntry entry = getEntry(t);
		if (entry == null) {
			return;
		}
		// ceiling() gives the smallest stored entry not below this one. If it is equal, that
		// stored entry is kept, so types pile up on the entry that is in the set and not on a
		// throwaway copy.
		DictionaryEntry old = entries.ceiling(entry);
		if (!entry.equals(old)) {
			entries.add(entry);
			old = entry;
		}
		// A local name entry gets the rdf:type object and its inferred parent types.
		if (entry.getProperty().equals("localname")) {
			Set<String> types = inferParentTypes((Resource) model.getRDFNode(t.getObject()));
			types.add(t.getObject().getURI());
			old.addTypes(types);
		}
		dirty.add(t.getSubject());
	}

	/**
	 * @return the entry of the triple that was taken out, or null if there was none or the
	 * resource still has a type
	 */
	@Override
	public DictionaryEntry delete(Triple t) {
		DictionaryEntry entry = getEntry(t);
		if (entry == null) {
			return null;
		}
		if (entry.getProperty().equals("localname") && model.getGraph().contains(t.getSubject(), t.getPredicate(), Node.ANY)) {
			return null; // the resource keeps its local name entry while it has a type
		}
		DictionaryEntry old = entries.ceiling(entry);
		// Removes only an equal stored entry, and marks the subject dirty only when something was
		// removed.
		if (entry.equals(old) && entries.remove(old)) {
			dirty.add(t.getSubject());
			return old;
		}
		return null;
	}

	/**
	 * @return the entry of a label triple, or the local name entry (without types) of the
	 * subject of an rdf:type triple; null for other triples
	 */
	private DictionaryEntry getEntry(Triple t) {
		if (!t.getPredicate().isURI()) {
			return null;
		}
		String predicate = t.getPredicate().getURI();
		if (isLabelProperty(predicate)) {
			return createEntry(t);
		} else if (t.getSubject().isURI() && predicate.equals(RDF.type.getURI()) && t.getObject().isURI()) {
			return IndexCreator.createLocalnameEntry(t, null);
		}
		return null;
	}
}
