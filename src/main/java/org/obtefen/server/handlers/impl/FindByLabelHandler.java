/*
 * Answers prefix searches over the labels of the selected graph's dictionary and pages through
 * results with a cursor kept between requests. A request either starts a new cursor from a search
 * string and optional type, or resumes an existing one by its id. Each round reads up to the
 * remaining number of entries and drops entries the dictionary lists as deleted. It then resolves
 * each new resource's preferred label and keeps one match per resource, favouring its preferred
 * label. Matches are sorted by label into the response, and the cursor stays registered only while
 * more results remain.
 */
package org.obtefen.server.handlers.impl;

import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.topbraid.core.rdf.RDFModel;
import org.topbraid.core.util.IParameterProvider;
import org.topbraid.eclipsex.log.Log;
import org.obtefen.server.cursors.FindByLabelCursor;
import org.obtefen.server.cursors.OpenCursorManager;
import org.obtefen.server.cursors.OpenCursors;
import org.obtefen.server.dictionary.DictionaryEntry;
import org.obtefen.server.dictionary.DictionaryList;
import org.obtefen.server.dictionary.GraphDictionary;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.session.AbstractTBLSession;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FindByLabelHandler extends AbstractXMLHandler {

    /**
     * One search hit; ordering is by label, and equality uses id and label only.
     */
    public class IdLabel implements Comparable<IdLabel> {

        String id;

        String label;

        String qName;
        
        /**
         * Switched on by compareTo when another hit has the same label, so getLabel then shows the
         * qualified name to tell them apart.
         */
        boolean useQname = false;

        public IdLabel(String id, String label, String qName) {
            this.id = id;
            this.label = label;
            this.qName = qName;
        }

        public String getId() {
            return this.id;
        }

        public String getLabel() {
            return useQname ? qName : label;
        }
        
        @Override
        public String toString() {
            return id + " - " + label;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Unlike equals, the hash also includes the enclosing handler instance.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            result = prime * result + ((label == null) ? 0 : label.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null) return false;
            if (getClass() != obj.getClass()) return false;
            IdLabel other = (IdLabel) obj;
            if (id == null) {
                if (other.id != null) return false;
            } else if (!id.equals(other.id)) return false;
            if (label == null) {
                if (other.label != null) return false;
            } else if (!label.equals(other.label)) return false;
            return true;
        }

        private FindByLabelHandler getOuterType() {
            return FindByLabelHandler.this;
        }

        /**
         * Ties on label mark both hits to display their qualified names, then order by qName, with
         * a missing qName before a present one, and finally by id; a result of 0 makes a TreeSet
         * treat the two as one hit.
         */
        public int compareTo(IdLabel other) {
            int labelCompare = this.label.compareTo(other.label);
            if (labelCompare == 0 && other != this) {
                this.useQname = true;
                other.useQname = true;
                if(this.qName != null) {
                    if(other.qName != null) {
                        return qName.compareTo(other.qName);
                    } else {
                        return 1;
                    }
                } else {
                    if(other.qName != null) {
                        return -1;
                    }  else {
                        return id.compareTo(other.id);
                    }                   
                }
            } else {
                return labelCompare;
            }
        }

    }
    
    /**
     * Records each id seen for the first time in the cursor's id set and caches its preferred
     * label, so later pages do not resolve it again.
     */
    private Map<String, String> analyzeResults(Set<String> ids, Map<DictionaryEntry, String> dictEntriesFound, Map<String, String> idsToPrefLabels, ITBLGraphSession session) {
        for(DictionaryEntry entry : dictEntriesFound.keySet()) {
            String id = dictEntriesFound.get(entry);
            if(!ids.contains(id)) {
                ids.add(id);
                idsToPrefLabels.put(id, session.getLabel((RDFNode) getRDFNode(id)));
            }
        }        
        return idsToPrefLabels;
    }

    /**
     * For each id not yet settled, if its preferred label matches the prefix, the hit is kept only
     * when this entry carries that preferred label and the cursor has not returned it before; the
     * id is then settled. Otherwise the entry's own label is used.
     */
    private void collectMatches(ITBLGraphSession session, Document doc, Element matchesElement, Map<DictionaryEntry, String> dictEntriesFound, Map<String, String> idsToPrefLabels, Set<IdLabel> idsLabelsResult, Set<String> prefFound, String prefix, Set<IdLabel> cursorActualResults) {
        for(DictionaryEntry entry : dictEntriesFound.keySet()) {
            String id = dictEntriesFound.get(entry);
            if(!prefFound.contains(id)) {
                String prefLabel = idsToPrefLabels.get(id);
                // Matching ignores case, e.g. prefix "ab" matches preferred label "Abc".
                if(prefLabel.toLowerCase().startsWith(prefix.toLowerCase())) {
                    IdLabel idLabel = new IdLabel(id, prefLabel, getQName(session, entry));
                    if(entry.getLabel().equals(prefLabel)) {
                        prefFound.add(id);
                        if(!cursorActualResults.contains(idLabel)) {
                            idsLabelsResult.add(idLabel);
                        }
                    }
                } else {
                    // The preferred label does not match, so the hit is shown under the matching
                    // label and the id is not marked settled.
                    idsLabelsResult.add(new IdLabel(id, entry.getLabel(), getQName(session, entry)));
                }
            }
        }     
    }
    
    /**
     * Falls back to the full URI when the prefix mapping has no prefixed form, so this never
     * returns null.
     */
    private String getQName(ITBLGraphSession session, DictionaryEntry entry) {
        RDFModel model = AbstractTBLSession.getModel(session);
        String qnameFor = model.getGraph().getPrefixMapping().qnameFor(entry.getURI());
        return qnameFor == null ? entry.getURI() : qnameFor;
    }

    /**
     * Reads one page into dictEntriesFound and then drops any entry the dictionary reports as a
     * matching deletion; the return value tells whether the page stopped at its limit.
     */
    private boolean getResults(ITBLGraphSession session, Document doc, String openCursorId, String prefix, int max, Resource type, Element matchesElement, FindByLabelCursor cursor, OpenCursorManager ocm, GraphDictionary gd, Map<DictionaryEntry, String> dictEntriesFound) throws InterruptedException {        
        boolean hasMore = walkResultSet(session, doc, max, matchesElement, cursor, ocm, dictEntriesFound);
        Iterator<DictionaryEntry>iterator = gd.listMatchingDeletes(prefix, type);
        List<DictionaryEntry> removeList = new ArrayList<DictionaryEntry>();
        outer:
        while(iterator.hasNext()) {
            DictionaryEntry dictionaryEntry = iterator.next();
            for (DictionaryEntry entry : dictEntriesFound.keySet()) {
                if(dictionaryEntry.equals(entry)) {
                    removeList.add(entry);
                    continue outer;
                }
            }
        }
        // Removal is deferred until after the scan so the key set is not modified while it is
        // being iterated.
        for (DictionaryEntry key : removeList) {
            dictEntriesFound.remove(key);
        }
        return hasMore;
    }
           
    /**
     * Returns true when max entries were read and false when the cursor ran out; a negative max is
     * never reached, so it reads until the cursor is exhausted.
     */
    private boolean walkResultSet(ITBLGraphSession session, Document doc, int max, Element matchesElement, FindByLabelCursor cursor, OpenCursorManager ocm, Map<DictionaryEntry, String> dictEntriesFound) throws InterruptedException {
        int i = 0;
        while(!Thread.currentThread().isInterrupted()) {
            if (i == max) {
                return true;
            } else {
                DictionaryEntry next = cursor.next();
                if (next == null) {
                    return false;
                } else {
                  Resource entryRes = AbstractTBLSession.getModel(session).getResource(next.getURI());
                  String id = XMLHandlerUtil.getNodeId(entryRes);
                  i++;                    
                  dictEntriesFound.put(next, id);
                }
            }
        }
        // Reached only when the thread's interrupt flag is set.
        throw new InterruptedException("it was stopped by the administrator");
    }
    
    @Override
    protected void specificHandleWithSession(ITBLGraphSession session, IParameterProvider pp, Document doc) throws InterruptedException {        
        final DictionaryList dictionaries = session.getDictionaries();
        
        boolean forceBuildIndex = Boolean.parseBoolean(pp.getParameter("rebuildIndex"));
        
        final URI selectedBaseURI = session.getSelectedBaseURI();
        
        String openCursorId = null;
        String prefix = pp.getParameter("string");
        // Without a search string the request resumes a cursor; the prefix is then taken from that
        // cursor.
        if(prefix == null) {
            openCursorId = pp.getParameter("openCursorId");
        } else {
            if(enableWaitHack() && prefix.equals("WAIT!")) {
                Thread.sleep(200000);
            }    
        }
        
        // -1 means no limit on the number of hits returned.
        int max = -1;
        final String maxString = pp.getParameter("max");
        if (maxString != null) {
            max = Integer.parseInt(maxString);
        }
        final Resource type = getResource(pp, "type");
        final Element matchesElement = XMLHandlerUtil.createResultElement(doc, "findByLabelMatches");
        
        matchesElement.setAttribute("searched", prefix);
                   
        final OpenCursorManager ocm = OpenCursors.getManager(session);
        final GraphDictionary gd = dictionaries.get(selectedBaseURI, forceBuildIndex);
        
        FindByLabelCursor cursor;
        // A new cursor starts its search from the prefix and type; a resumed cursor keeps its
        // earlier prefix, pref-found ids and cached labels.
        if(openCursorId == null) {
            cursor = new FindByLabelCursor(gd.listMatchingResources(prefix, type), prefix);
        } else {
            cursor = (FindByLabelCursor) ocm.get(openCursorId);
            prefix = cursor.getPrefix();
            matchesElement.setAttribute("searched", prefix);
        }
        
        Log.logDebug("org.obtefen.server", "Find Label: '" + prefix + "' type: " + type + " max: " + max+ " on " + session.getSelectedBaseURI());
        
        // Sorted by IdLabel.compareTo, which also sets the qualified-name display for equal
        // labels.
        final Set<IdLabel> actualResults = new TreeSet<IdLabel>();  
        
        final Set<String> prefFound = cursor.getPrefFound();            
        final Map<String, String> idsToPrefLabels = cursor.getIdsToPrefLabels();
        
        boolean hasMore = false;        
        //Remove repeated values that may have been already given for previous queries with cursor
        //Also double check if the resource label is the currently wanted through the 
        //pref label stored in the cache. Otherwise add but out of sorting for future
        //filters
        while((max == -1 || actualResults.size() < max) && cursor.hasNext()) {
            Map<DictionaryEntry, String> dictEntriesFound = new LinkedHashMap<DictionaryEntry, String>();
            // The page limit shrinks as hits accumulate, e.g. max 10 with 7 hits kept asks for 3
            // more; with max -1 it goes negative and means unlimited.
            hasMore = getResults(session, doc, openCursorId, prefix, max - actualResults.size(), type, matchesElement, cursor, ocm, gd, dictEntriesFound);
            analyzeResults(cursor.getIds(), dictEntriesFound, idsToPrefLabels, session);
            collectMatches(session, doc, matchesElement, dictEntriesFound, idsToPrefLabels, actualResults, prefFound, prefix, cursor.getActualResults());       
        }
        
        expiredCursor(matchesElement, cursor);
       
        // Written in sorted label order; each hit shows its label or, on a label tie, its
        // qualified name.
        for (final IdLabel idLabel : actualResults) {            
            final Element r = doc.createElement("resource");
            matchesElement.appendChild(r);
            r.setAttribute("id", idLabel.getId());
            r.setAttribute("matched", idLabel.getLabel());
        }
        
        if (hasMore) {
            if (openCursorId == null) {
                // A new cursor gets its id only when results remain, so single-page searches
                // register nothing.
                openCursorId = ocm.add(cursor);
            }
            matchesElement.setAttribute("openCursorId", openCursorId);
            // Hits already returned are remembered so collectMatches skips them on later pages.
            cursor.getActualResults().addAll(actualResults);
        } else if (openCursorId != null) {
            // An exhausted resumed cursor is unregistered, so its id is no longer valid.
            ocm.remove(openCursorId);
        }
    }
    
    private boolean enableWaitHack() {
        return false;
    }
}
