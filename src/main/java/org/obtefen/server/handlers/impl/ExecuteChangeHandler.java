/*
 * Applies a client's batch of triple deletions and additions to the session's model as one checked
 * change. Deletion patterns come from numbered "d" parameters and may use "*" wildcards. Addition
 * triples come from numbered "a" parameters and must be concrete. Statements that appear in both
 * sets cancel out, and a deleted and an added statement sharing subject and predicate become an
 * object replacement. The parts are combined so deletions run first, then replacements, then
 * additions. The combined change is checked against the session before it executes, and a refusal
 * becomes a PermissionDeniedException.
 */
package org.obtefen.server.handlers.impl;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.topbraid.changelive.ICheckedChange;
import org.topbraid.changelive.ManyStatementsChange;
import org.topbraid.changelive.MultipleCheckedChange;
import org.topbraid.changelive.SimpleReplaceObjectChange;
import org.topbraid.core.rdf.RDFModel;
import org.topbraid.core.util.IParameterProvider;
import org.topbraid.eclipsex.log.Log;
import org.topbraid.javax.util.CollectionsUtil;
import org.topbraid.javax.util.Pair1;
import org.topbraid.jenax.model.RDFProperties;
import org.obtefen.server.dictionary.GraphDictionary;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.session.AbstractTBLSession;
import org.obtefen.server.session.ClientMemoryManager;
import org.obtefen.server.session.ITBLGraphSession;
import org.obtefen.server.users.PermissionDeniedException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExecuteChangeHandler extends AbstractXMLHandler {
    
    private class Adds extends AddsOrDeletes {
        
        /**
         * Statements already chosen for deletion; an added statement that already exists in the
         * model is still kept when it is in this set, so that a delete-then-add of it can be
         * cancelled later.
         */
        private final Set<Statement> deleted;

        Adds(IParameterProvider pp, RDFModel ontModel, ClientMemoryManager memory, Set<Resource> renamedResources, Set<Statement> deleted) {
            super("a", pp, ontModel, memory, renamedResources);
            this.deleted = deleted;
        }

        @Override
        void addOrDeleteMem(Triple t) {
            memory.addClientTriple(t);
        }
        
        @Override
        void sentTriple(Resource subject, Property predicate, RDFNode object) {
            // list() turns "*" into null, so a wildcard in an add parameter ends up here and is
            // rejected.
            if (subject == null || predicate == null || object == null) {
                throw new IllegalArgumentException("Null pointer (spo)");
            }
            Statement s = ontModel.createStatement(subject, predicate, object);
            // For example, adding a statement the model already holds is dropped unless the same
            // statement was matched by a delete pattern.
            if (!ontModel.contains(s) || deleted.contains(s)) {
                triples.add(s);
            }
        }
    }
    
    /**
     * Shared parameter parsing for both sides; the prefix ("a" or "d") selects the parameter
     * names, and each subclass decides what a parsed pattern contributes to triples.
     */
    private abstract class AddsOrDeletes {
        
        final IParameterProvider pp;
        
        final RDFModel ontModel;
        
        /**
         * Accumulated statements for this side; being a set, a statement named twice is kept once.
         */
        final Set<Statement> triples = new HashSet<Statement>();
        
        final String prefix;
        
        final ClientMemoryManager memory;
        
        final Set<Resource> renamedResources;
        
        AddsOrDeletes(String prefix, IParameterProvider pp, RDFModel ontModel, ClientMemoryManager memory, Set<Resource> renamedResources) {
            this.pp = pp;
            this.ontModel = ontModel;
            this.prefix = prefix;
            this.memory = memory;
            this.renamedResources = renamedResources;
        }
        
        /**
         * Literal objects count as a label change only when the dictionary for the selected base
         * URI treats the predicate as a label property; for resource objects only rdf:type counts.
         */
        private boolean isLabelChange(Statement s, ITBLGraphSession session) {
            Triple triple = s.asTriple();
            if(triple.getObject().isLiteral()) {
                GraphDictionary gd = session.getDictionaries().get(session.getSelectedBaseURI(), false);
                if(gd == null) {
                    Log.logInfo("org.obtefen.server", "failed to create dictionaries. Changes won't be visible in TBE");
                    return false;
                } else {
                    return gd.isLabelProperty(triple.getPredicate().getURI());
                }
            } else {
                return RDF.type.equals(s.getPredicate());
            }
        }
        
        abstract void addOrDeleteMem(Triple t);
        
        /**
         * Runs over whatever is left in triples, so it must follow the intersection removal or
         * cancelled statements would still reach client memory and renamedResources.
         */
        final void checkLabelsAndMemory(ITBLGraphSession session) {
            for(Statement s : triples) {
                this.addOrDeleteMem(s.asTriple());
                if(isLabelChange(s, session)) {
                    this.renamedResources.add(s.getSubject());
                }
            }
        }
        
        /**
         * Reads triples as prefix+"s0", prefix+"p0", prefix+"o0", then index 1 and so on, stopping
         * at the first index where all three are absent; a missing index 1 hides index 2 even if
         * it is sent.
         */
        Set<Statement> list() {            
            int i = 0;
            while(true) {
                String sParam = pp.getParameter(prefix + "s" + i);
                String pParam = pp.getParameter(prefix + "p" + i);
                String oParam = pp.getParameter(prefix + "o" + i);
                if(sParam == null && pParam == null && oParam == null) {
                    break;
                }
                // "*" becomes null so the subclass can treat that position as unrestricted.
                Resource subject = WILDCARD.equals(sParam) ? null : getResource(pp, prefix + "s" + i);
                Resource predicateResource = WILDCARD.equals(pParam) ? null : getResource(pp, prefix + "p" + i);
                Property predicate = (predicateResource == null) ? null : RDFProperties.asProperty(predicateResource);
                RDFNode object = WILDCARD.equals(oParam)  ? null : getRDFNode(pp, prefix + "o" + i);
                sentTriple(subject, predicate, object);
                i++;
            } 
            return triples;
        }
        
        abstract void sentTriple(Resource subject, Property predicate, RDFNode object);
    }
    
    private class Deletes extends AddsOrDeletes {
        
        public Deletes(IParameterProvider pp,  RDFModel ontModel, ClientMemoryManager memory, Set<Resource> renamedResources) {
            super("d", pp, ontModel,memory, renamedResources);            
        }

        /**
         * Deletions leave the client memory untouched; only Adds records triples there.
         */
        @Override
        void addOrDeleteMem(Triple t) {
        }

        @Override
        void sentTriple(Resource subject, Property predicate, RDFNode object) {
            // Null arguments act as wildcards, so "*" for all three positions selects every
            // statement in the model.
            StmtIterator it = ontModel.listStatements(subject, predicate, object);
            while(it.hasNext()) {
                triples.add(it.nextStatement());
            }
        }
        
    }
    
    private static final String WILDCARD = "*";

    @Override
    protected void specificHandleWithSession(ITBLGraphSession session, IParameterProvider pp, Document doc) throws InterruptedException, PermissionDeniedException {
        RDFModel rdfModel = AbstractTBLSession.getModel(session);
        ClientMemoryManager memory = session.getClientTriples();
        Set<Resource> renamedResources = new HashSet<Resource>();
        
        Deletes deletes = new Deletes(pp, rdfModel, memory, renamedResources);
        // Deletions must be resolved first because Adds consults the deleted set when filtering.
        Set<Statement> deleted = deletes.list();
        
        Adds adds = new Adds(pp, rdfModel, memory, renamedResources, deleted);        
        Set<Statement> added = adds.list();
        
        // Counts are taken before cancellation, so a statement both deleted and re-added is still
        // reported once in each count.
        int addedCnt = added.size();
        int deletedCnt = deleted.size();


        //Remove the intersection from both the added and the deleted triples
        Set<Statement> intersection = CollectionsUtil.intersection(added, deleted);                        
        added.removeAll(intersection);
        deleted.removeAll(intersection);
        
        // Both sides register their remaining statements and collect subjects whose labels or
        // types change into the shared renamedResources set.
        deletes.checkLabelsAndMemory(session);
        adds.checkLabelsAndMemory(session);
        
        String label = getParameterOrDefault(pp, "label", "Client change request");        
        
        List<ICheckedChange> changes = new ArrayList<ICheckedChange>();
        // Slot 0 is reserved so the deletion change runs before any replacement that
        // findObjectReplaces appends.
        changes.add(null);
        
        if(!deleted.isEmpty() && !added.isEmpty()) {
            findObjectReplaces(added, deleted, changes);
        }
        // Filled only now because findObjectReplaces removes the deletions it turns into
        // replacements.
        changes.set(0, new ManyStatementsChange(null, deleted));
        
        if(!added.isEmpty()) {
            changes.add(new ManyStatementsChange(added));
        }
        
        final ICheckedChange change = new MultipleCheckedChange(label, changes);
        

        // A null result means the change passed its checks; any other value is the refusal
        // message.
        final String error = change.check(session);
        if (error == null) {

            session.getTBLChangeEngine().execute(change);
            
            final Element result = XMLHandlerUtil.createResultElement(doc, "changeExecuted");
            result.setAttribute("added", addedCnt + "");
            result.setAttribute("deleted", deletedCnt + "");            
        } else {
            throw new PermissionDeniedException(error);
        }
    }
        
    /**
     * Pairs deletions and additions on the same subject and predicate, e.g. deleting (x, p, "A")
     * and adding (x, p, "B") becomes one replacement of the object with "B" and leaves both sets
     * without those statements.
     */
    private void findObjectReplaces(Set<Statement> added, Set<Statement> deleted, Collection<ICheckedChange> changes) {
        Map<Pair1<Resource>, Statement> deletedBySubjectPredicate = new HashMap<Pair1<Resource>, Statement>();
        for(Statement s : deleted) {            
            // When several deletions share a subject and predicate, only the last one iterated is
            // kept as a pairing candidate.
            deletedBySubjectPredicate.put(new Pair1<Resource>(s.getSubject(), s.getPredicate()), s);
        }
        
        for(Iterator<Statement> it = added.iterator(); it.hasNext();) {
            Statement s = it.next();
            Pair1<Resource> key = new Pair1<Resource>(s.getSubject(), s.getPredicate());
            if(deletedBySubjectPredicate.containsKey(key)) {
                // Removing the key ensures each deletion pairs with at most one addition; later
                // additions with that key stay plain additions.
                Statement d = deletedBySubjectPredicate.remove(key);
                it.remove();
                deleted.remove(d);
                changes.add(new SimpleReplaceObjectChange(d, s.getObject()));                
            }
        }
    }
}
