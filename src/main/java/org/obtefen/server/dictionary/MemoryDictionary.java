/*
 * Keeps an in-memory dictionary of label entries for one model. createIndex seeds the pending-add
 * set from the rdfs:label triples of the added model, and add and delete then record label and
 * rdf:type changes one triple at a time. node2DictMatch links each subject node to its latest
 * entry, so a type triple can extend that entry and a delete can cancel a matching pending add
 * instead of recording a deletion. The label branch of add and both delete paths synchronize on
 * the adds set, and each subject they touch is marked in the inherited dirty set.
 */
package org.obtefen.server.dictionary;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.topbraid.javax.iterator.Filter;
import org.topbraid.javax.iterator.FilterIterator;
import org.obtefen.server.TBL;

public class MemoryDictionary extends AbstractListenerMemoryDict {
    private static final Node rdfsLabel = RDFS.label.asNode();
    
    /**
     * Entries pending addition, kept in DictionaryEntry's natural order; not final because
     * createIndex swaps in a new set.
     */
    protected NavigableSet<DictionaryEntry> adds = new ConcurrentSkipListSet<DictionaryEntry>();
    
    /**
     * Entries recorded as deleted, which listMatchingDeletes filters by label prefix.
     */
    protected final NavigableSet<DictionaryEntry> deletes = new ConcurrentSkipListSet<DictionaryEntry>();
    
    /**
     * Maps each subject node to the DictionaryEntry last created for it, so that entries
     * can be found and removed when they are updated.
     */
    protected final Map<Node, DictionaryEntry> node2DictMatch = new ConcurrentHashMap<Node, DictionaryEntry>(); 
    
    /**
     * Model whose rdfs:label triples seed the adds set in createIndex, held apart from the model
     * given to the superclass.
     */
    private final Model addedModel;
    
    static DictionaryList getDictionaryList(){
        return TBL.getSession().getDictionaries();
    }
    
    static Resource inModel(Resource subject, Model model){
        return subject.inModel(model);
    }
    
    public MemoryDictionary(Model model, Model addedModel, URI baseURI) {
        super(model, baseURI);
        this.addedModel = addedModel;
    }

    @Override
    public boolean createIndex(boolean force) {
    	// Rebuilds only when nothing is pending or when forced; with three pending entries and
    	// force false the call does nothing and still returns true. A fresh set replaces the old
    	// one, so deletes and node2DictMatch are left as they were.
    	if (adds.size() == 0 || force) {
    	    adds = new ConcurrentSkipListSet<DictionaryEntry>();
	        // Only rdfs:label triples are scanned here, while add also accepts other label
	        // properties and rdf:type triples.
	        Iterator<Triple> it = addedModel.getGraph().find(null, rdfsLabel, null);
	        while(it.hasNext()){
	        	add(it.next());
	        }
    	}
        return true;
    }
    
    /**
     * Entries live only in memory, so no persisted index is reported and getIndexPath returns
     * null.
     */
    public boolean exists(){
        return false;
    }
    
    public String getIndexPath(){
        return null;
    }

    public void reset() {
    	synchronized(adds) {
	        adds.clear();
	        deletes.clear();
            node2DictMatch.clear(); 
		}
    }
    
    public int size(){
    	// Counts pending adds and deletes together, so one add and one delete give 2.
    	return adds.size() + deletes.size();
    }
    
    @Deprecated
	public void update(Triple t) {
        Node subjectNode = t.getSubject();
		if (subjectNode.isURI() &&
			t.getPredicate().isURI() &&
			isLabelProperty(t.getPredicate().getURI())) {
			DictionaryEntry newMatch = createEntry(t);
			synchronized(adds) {
			    // Replaces the subject's previous entry, so this path keeps at most one entry per
			    // URI subject.
			    DictionaryEntry oldMatch = node2DictMatch.get(subjectNode); 
				if(oldMatch != null) {
					adds.remove(oldMatch);
				}
				adds.add(newMatch);
				node2DictMatch.put(subjectNode, newMatch);
			}
		}
		
	}


    @Override
    protected Iterator<DictionaryEntry> getIterator() {
        return adds.iterator();
    }


    @Override
    DictionaryEntry findLabelFor(Resource r, String lang) {
        final String uri;
        // Blank nodes are matched by their id label string and URI resources by their URI, both
        // against each entry's getURI.
        if(r.isAnon()) {
            uri = r.getId().getLabelString();
        } else {
            uri = r.getURI();
        }
        Iterator<DictionaryEntry> iter = new FilterIterator<DictionaryEntry>(adds.iterator(), new Filter<DictionaryEntry>(){
            @Override
            public boolean admit(DictionaryEntry entry) {
                return entry.getURI().equals(uri);
            }
           
        });
        DictionaryEntry label = null;
        while(iter.hasNext()){
            DictionaryEntry entry = iter.next();
            // Folds over every matching entry, letting labelPriorities keep the preferred one for
            // lang.
            label = labelPriorities.getPreferred(label, entry, lang);
        }
        // Types are filled in at lookup time only for an entry that has none yet.
        if(label != null && label.typeSize() < 1) {
            label.addTypes(getTypes(r));
        }
        return label;
    }

    
    @Override
    public DictionaryEntry getPreferred(DictionaryEntry currentLabel,
            DictionaryEntry newLabel, String lang) {
        if(newLabel == null) return currentLabel;
        // A null newLabel keeps the current label; otherwise the two are passed to labelPriorities
        // in the reverse of findLabelFor's order.
        return labelPriorities.getPreferred(newLabel, currentLabel, lang);
    }
    
    /**
     * Adds a label entry for label properties, or adds the types of an rdf:type triple
     * to the subject's entry (creating a localname entry if there is none yet).
     * 
     * @param t
     */
    @Override
	public void add(Triple t) {
		// Triples whose predicate is not a URI are skipped, since both branches need the predicate
		// URI.
		if (!t.getPredicate().isURI()) {
			return;
		}
		Node subjectNode = t.getSubject();
		String predicate = t.getPredicate().getURI();
		if (isLabelProperty(predicate)) {
			DictionaryEntry newMatch = createEntry(t);
			synchronized (adds) {
				adds.add(newMatch);
				node2DictMatch.put(subjectNode, newMatch);
			}
			dirty.add(subjectNode);
		} else if (subjectNode.isURI() && predicate.equals(RDF.type.getURI())) {
			// Extends the subject's existing entry, or adds a localname entry when there is none
			// yet, so typed but unlabelled subjects are still listed.
			DictionaryEntry entry = node2DictMatch.get(subjectNode);
			Node object = t.getObject();
			// Parent types are inferred from the object first, then the direct type URI is added
			// when the object is a URI.
			Set<String> types = inferParentTypes((Resource) model.getRDFNode(object));
			if (object.isURI()) {
			    types.add(object.getURI());
			}
			if (entry != null) {
				entry.addTypes(types);
			} else {
			    DictionaryEntry localnameEntry = IndexCreator.createLocalnameEntry(t, types);
                adds.add(localnameEntry);
                node2DictMatch.put(subjectNode, localnameEntry);
			}
			dirty.add(subjectNode);
		}
	}
	
    @Override
	public DictionaryEntry delete(Triple t) {
		String predicate = t.getPredicate().getURI();
		if (t.getPredicate().isURI()) {
			if (isLabelProperty(predicate)) {
				// Label triples and rdf:type triples on URI subjects go to the private delete; any
				// other triple returns null.
				return delete(t, true);
			} else if (t.getSubject().isURI() && predicate.equals(RDF.type.getURI())) {
				return delete(t, false);
			}
		}
		return null;
	}

    private DictionaryEntry delete(Triple t, boolean isLabel) {
        Node subjectNode = t.getSubject();
        synchronized(adds) {
            dirty.add(subjectNode);
            // Builds the entry the triple would have produced, flagged as a label or a type
            // deletion, and compares it with the subject's latest entry.
            DictionaryEntry newMatch = createDeletingEntry(t, isLabel);
            DictionaryEntry oldMatch = node2DictMatch.get(subjectNode);
            if(newMatch.equals(oldMatch)) {
                // the triple's entry was only added in memory; drop it without recording a delete
                node2DictMatch.remove(subjectNode);
                adds.remove(oldMatch);
                return oldMatch;
            } else {
                // no pending add of the triple's entry, so record the deletion
            	deletes.add(newMatch);
                return newMatch;
            }
        }
    }
	
    @Override
	public Iterator<DictionaryEntry> listMatchingDeletes(String prefix, String fromAfter, final Resource type) {
	    Iterator<DictionaryEntry> baseIterator = listMatchingDeletes(prefix, fromAfter);
        // With a null type no type filter is applied.
        if (type == null)
            return baseIterator;
        return new FilterIterator<DictionaryEntry>(baseIterator, new Filter<DictionaryEntry>() {
            @Override
            public boolean admit(DictionaryEntry entry) {
                // rdfs:Resource as the type admits every entry; any other type must be listed on
                // the entry.
                return type.getURI().equals(RDFS.Resource.getURI()) || entry.containsType(type.getURI());
            }
        });
	}
	
	private Iterator<DictionaryEntry> listMatchingDeletes(String prefix, String fromAfter) {
        // A null prefix becomes empty and so admits every deletion; fromAfter plays no part in the
        // filter.
        if (prefix == null) {
            prefix = "";
        }
        final String prefixLC = prefix.toLowerCase();
        return new FilterIterator<DictionaryEntry>(deletes.iterator(),
                new Filter<DictionaryEntry>() {
                    @Override
                    public boolean admit(DictionaryEntry entry) {
                        // Case-insensitive prefix match: the prefix "Per" admits a deletion
                        // labelled "person".
                        return entry.getLabel().toLowerCase().startsWith(prefixLC);
                    }
                });
	}

	
	
}
