/*
 * Combines several model dictionaries behind one dictionary interface for auto-completion and
 * labels. Sub-dictionaries live in one shared list. add, addAll and remove change that list, and
 * createIndex removes Lucene dictionaries whose index could not be built. Match listings ask each
 * sub-dictionary and merge the returned iterators in weakCompare order; resource matches are first
 * filtered by the current session's selected base URI. Label lookup walks the list up to twice,
 * passing the running result through each dictionary's getPreferred, then falls back to a memory
 * dictionary or to an entry built from the URI.
 */
package org.obtefen.server.dictionary;

import com.hp.hpl.jena.rdf.model.Resource;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.topbraid.eclipsex.log.Log;
import org.topbraid.javax.iterator.SortingIterator;
import org.obtefen.server.TBL;
import org.obtefen.server.session.AbstractTBLSession;
import org.obtefen.server.session.ITBLGraphSession;

/**
 * Merges the results of several sub-dictionaries
 * (used to create auto-completion, labels, etc.)
 */

class MergingDict extends AbstractDict {
    
    /**
     * Order matters: listings and label search visit dictionaries in insertion order, and label
     * search feeds the running result to each one's getPreferred in turn.
     */
    protected List<AbstractModelDict> subDictionaries = new ArrayList<AbstractModelDict>();

    protected MergingDict() {
        super();
    }

    /**
     * Simple wrapper around a single dictionary (Standard usage is to chain
     * multiple dictionaries)
     * 
     * @param dict
     */
    protected MergingDict(final AbstractModelDict dict) {
        this();
        add(dict);
    }

    public void add(final AbstractModelDict dict) {
        subDictionaries.add(dict);
    }
    
    public void addAll(List<AbstractModelDict> dicts) {
        subDictionaries.addAll(dicts);
    }

    // Lucene dictionaries whose index could not be created and does not exist are dropped
    @Override
    public boolean createIndex(final boolean force) {
    	// Dropped dictionaries are collected first and removed after the loop, since removing from
    	// subDictionaries while iterating it would throw ConcurrentModificationException.
    	List<AbstractModelDict> failed=new ArrayList<AbstractModelDict>();
        for (final AbstractModelDict d : subDictionaries) {
             boolean created=false;
        	try{
                // A DictionaryException is swallowed and leaves created false, so a dictionary
                // that throws is handled like one that built nothing.
                created=d.createIndex(force);
        	}catch(DictionaryException e){}
            
            // A non-Lucene dictionary is kept even when it reports false; a Lucene one is kept
            // only while existsAndCreated still reports true.
            if (!created && d instanceof LuceneDictionary) {
            	if (!((LuceneDictionary)d).existsAndCreated()) {
            		failed.add(d);
            	}
            }
            
        }
        subDictionaries.removeAll(failed);
        // Returns true whatever was removed; callers see dropped dictionaries only through
        // getSubDictionaries.
        return true;
    }

    public Iterator<AbstractModelDict> getSubDictionaries() {
        return subDictionaries.iterator();
    }

    @Override
    public synchronized Iterator<DictionaryEntry> listMatchingDeletes(final String prefix, final String fromAfter, final Resource type) {
        // Unlike listMatchingResources, every sub-dictionary is asked regardless of base URI; null
        // results are skipped.
        final ArrayList<Iterator<DictionaryEntry>> subIterators = new ArrayList<Iterator<DictionaryEntry>>(subDictionaries.size());
        for (final AbstractModelDict d : subDictionaries) {
            final Iterator<DictionaryEntry> subIterator = d.listMatchingDeletes(prefix, fromAfter, type);
            if (subIterator != null) {
                subIterators.add(subIterator);
            }
        }
        return new SortingIterator<DictionaryEntry>(subIterators, DictionaryEntry.weakCompare);
    }

    @Override
    public synchronized Iterator<DictionaryEntry> listMatchingResources(final String prefix, final String fromAfter, final Resource type) {
        final ArrayList<Iterator<DictionaryEntry>> subIterators = new ArrayList<Iterator<DictionaryEntry>>(subDictionaries.size());
        // Read once before the loop so every dictionary is checked against the same selection.
        final URI selectedBaseURI = TBL.getSession().getSelectedBaseURI();
        
        for (final AbstractModelDict d : subDictionaries) {
        	if (includeDictionaryInMerge(selectedBaseURI,d)) {
        		final Iterator<DictionaryEntry> subIterator = d.listMatchingResources(prefix, fromAfter, type);
                if (subIterator != null) {
                    subIterators.add(subIterator);
                }
        	}
        }
        return new SortingIterator<DictionaryEntry>(subIterators, DictionaryEntry.weakCompare);
    }
    
	/**
	 * Base URIs starting with TBL.TEMP_SM_SESSION use the SM player rule; all others need an exact
	 * base URI match.
	 */
	private boolean includeDictionaryInMerge(URI selectedBaseURI,
			AbstractModelDict d) {
		
		// temporary SM player sessions use their own inclusion rule
		if (selectedBaseURI.toString().startsWith(TBL.TEMP_SM_SESSION)) {
			return smPlayerAutocompleteInclusionRule(d);
		} else {
			return normalAutocompleteInclusionRule(selectedBaseURI,d);
		}
	}

	private boolean smPlayerAutocompleteInclusionRule(AbstractModelDict d) {
		ITBLGraphSession appSession = TBL.getSession().getApplicationSession();
		// Without an application session nothing is excluded; otherwise only the dictionary for
		// the application's own base URI is left out.
		if (appSession==null) return true;
		return !appSession.getSelectedBaseURI().equals(d.baseURI);
	}

	private boolean normalAutocompleteInclusionRule(URI selectedBaseURI,
			AbstractModelDict d) {
		// Compares string forms, so only an exactly equal spelling includes the dictionary.
		return selectedBaseURI.toString().equals(d.baseURI.toString());
	}



	public void remove(final AbstractModelDict dict) {
        subDictionaries.remove(dict);
    }
	
	/**
	 * Tells whether the given base URI is selected by an application session.
	 */
	private boolean isApplicationBaseURI(String uri) {
		// True if any open session both selects this URI and is an AbstractTBLSession flagged as
		// an application session; other session types never count.
		for (ITBLGraphSession session:TBL.getSessionManager().getSessions()) {
			if (session.getSelectedBaseURI().toString().equals(uri)&&session instanceof AbstractTBLSession&&((AbstractTBLSession)session).isApplicationSession()) {
				return true;
			}
		}
		return false;
	}

    @Override
    DictionaryEntry findLabelFor(final Resource r, final String lang) {
    	long start=System.currentTimeMillis();
    	
        DictionaryEntry label = null;
        MemoryDictionary memDict=null;
        for (final AbstractModelDict dict : subDictionaries) {
            //Finde nur Dateien die sich von der Application unterscheiden und stelle sicher, dass die gewählte Session keine Application ist
        	//oder, die gewählte Session ist ein Applicationtemplate. (also session zum editieren von Applicationtemplates).
            String sessionBaseUri=TBL.getSession().getSelectedBaseURI().toString();
            if (!isApplicationBaseURI(sessionBaseUri)||dict.baseURI.toString().equals(sessionBaseUri)||sessionBaseUri.startsWith(TBL.TEMP_SM_SESSION)) {
            	label = dict.getPreferred(label, dict.findLabelFor(r, lang), lang);
            	// A memory dictionary that leaves the running label null is asked through
            	// fallbackFindLabelFor, and later dictionaries receive that fallback as the
            	// running label.
            	if (dict instanceof MemoryDictionary&&label==null) label=dict.fallbackFindLabelFor(r,lang);
            }
       }
        
        // A second pass runs when nothing was found or the label's property starts with localname.
        // In it, only dictionaries whose base URI is not an application's may contribute, and only
        // while the session itself selects an application.
        if (label==null||label.getProperty()!=null&&label.getProperty().startsWith("localname")) {
        	
        for (final AbstractModelDict dict : subDictionaries) {
        	//Wenn aktuelle Application, dann finde nur Labels die aus Dateien kommen mit denen die Application nichts zu tun hat.
            if (isApplicationBaseURI(TBL.getSession().getSelectedBaseURI().toString())&&
            		!isApplicationBaseURI(dict.baseURI.toString())) {
                label = dict.getPreferred(label, dict.findLabelFor(r, lang), lang);
            }
            // Remembers the last memory dictionary reached while the label is still null, for the
            // final fallback.
            if (label==null&&dict instanceof MemoryDictionary) memDict=(MemoryDictionary) dict;
        }
        }
        
        // Final fallback: retry the remembered memory dictionary, else use an empty entry. Without
        // a memory dictionary, blank nodes get an empty entry and named resources a
        // URIDictionaryEntry.
        if (label==null) {
	        if (memDict!=null) {
	        	label=memDict.findLabelFor(r, lang);
	        	if (label==null) label=new EmptyDictionaryEntry(r.getURI());
	        } else
	        	label=r.isAnon()?new EmptyDictionaryEntry(r.getURI()):new URIDictionaryEntry(r.getURI());
        }
        
    	long end=System.currentTimeMillis();
    	// Only lookups over one second are logged; for example, 1500 ms logs the resource and its
    	// duration.
    	if (end-start>1000)   Log.logSpecific("org.obtefen.server", "Lucene","findLabelFor "+r.toString()+" finished in "+(end-start));
        return label;
    }
    
}
