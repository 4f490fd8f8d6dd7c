/*
 * Tracks change operations run in the current server session and, on commit, writes every
 * buffering graph that holds pending triples, notifying commit listeners before and after and
 * refreshing the text dictionaries. execute records each successful operation in a synchronized
 * list, and both commitChanges and rollBackChanges clear that list. commitChanges gathers the
 * changed buffering graphs and turns their buffered additions and deletions into change records
 * for listeners. Then, per graph, it builds an in-memory delta dictionary and pushes it to the
 * importing indices once per base URI before committing the graph. After the listeners run, the
 * session's memory dictionary is flushed into the search index of the selected base URI.
 */
package org.obtefen.server.change;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;

import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.topbraid.core.TB;
import org.topbraid.core.change.AbstractChangeEngine;
import org.topbraid.core.change.AddedTripleChangeRecord;
import org.topbraid.core.change.ChangeOperation;
import org.topbraid.core.change.DeletedTripleChangeRecord;
import org.topbraid.core.change.TripleChangeRecord;
import org.topbraid.core.graph.BufferingGraph;
import org.topbraid.core.rdf.RDFModel;
import org.topbraid.core.util.ModelUtil;
import org.topbraid.eclipsex.bundles.GetExtensions;
import org.topbraid.eclipsex.log.Log;
import org.obtefen.server.TBL;
import org.obtefen.server.dictionary.AllInMemoryDictionary;
import org.obtefen.server.dictionary.DictionaryEntry;
import org.obtefen.server.dictionary.DictionaryException;
import org.obtefen.server.dictionary.DictionaryList;
import org.obtefen.server.dictionary.LuceneDictionary;
import org.obtefen.server.dictionary.LuceneDictionaryFactory;
import org.obtefen.server.dictionary.MemoryDictionary;
import org.obtefen.server.servlet.RecoverableClientException;
import org.obtefen.server.session.AbstractTBLSession;
import org.obtefen.server.session.ITBLGraphSession;

public class TBLChangeEngine extends AbstractChangeEngine implements ITBLChangeEngine {

    /**
     * Stays null until the first getCommitListeners call, which loads it from the registered
     * extensions.
     */
    private static List<ICommitListener> commitListeners = null;

    /**
     * Looks the extensions up only on the first call and returns the same list on every later
     * call.
     */
    public static Iterable<ICommitListener> getCommitListeners() {
        if (commitListeners == null) {
            commitListeners = GetExtensions.getAllClassExtensions("org.obtefen.server.commitListeners");
        }

        return commitListeners;
    }

    /**
     * The list of ChangeOperations since the last commit or rollback.
     */
    private final List<ChangeOperation> uncommittedChanges = Collections.synchronizedList(new LinkedList<ChangeOperation>());

    /**
     * Sets the inherited operationHistory to a DummyOperationHistory before any operation runs.
     */
    public TBLChangeEngine() {
        operationHistory = new DummyOperationHistory();

    }

    /**
     * Commits the pending changes (= additions and deletions to the graphs that have not been committed) to the server resources.
     * Update Lucene dictionary after commit.
     * 
     * @return The number of changed triples (added or removed).
     */
    @Override
    public int commitChanges(IProgressMonitor monitor) throws RecoverableClientException {
        int changes = 0;
        ITBLGraphSession session = TBL.getSession();
        RDFModel m = AbstractTBLSession.getModel(session);

        // Only graphs whose buffered triple count is above zero are gathered, so untouched graphs
        // are neither reported to listeners nor committed.
        List<BufferingGraph> bufferGraphs = getBufferingGraphsWithChanges(m);
        // Built before any graph is committed, while the buffers still hold the additions and
        // deletions; listeners get this same list in beforeCommit and afterCommit.
        List<TripleChangeRecord> changeRecord = convertIntoTripleChangeRecords(bufferGraphs);
        for (ICommitListener listener : getCommitListeners()) {
            listener.beforeCommit(session, changeRecord, monitor);
        }

        // Base URIs whose importing indices were already updated; passed on to
        // updateLuceneDictionary so the selected base URI is not updated a second time.
        Set<URI> updatedIndices = new HashSet<URI>();
        try {
            for (BufferingGraph g : bufferGraphs) {
                // Read before commitBufferingGraph runs, so it is the size of the buffer prior to
                // the commit; a buffered count of 5 adds 5 to the returned total.
                int currentChangeSize = g.getBufferedTriplesCount();
                // Built from this graph's buffered additions and deletions, before the graph is
                // committed.
                AllInMemoryDictionary d = getDeltaDictForBuffGraph(g);

                // update also importing indices
                URI baseURI = TB.getGraphRegistry().getBaseURI(g);

                // When two changed graphs share a base URI, the importing indices are updated only
                // once, with the delta of the first of them.
                if (!updatedIndices.contains(baseURI)) {
                    LuceneDictionaryFactory.updateImportingIndices(baseURI, d);
                    updatedIndices.add(baseURI);
                }

                commitBufferingGraph(g);

                changes += currentChangeSize;
            }

            // Reached only if every graph committed without throwing; on an exception the recorded
            // operations are kept, while afterCommit still runs.
            uncommittedChanges.clear();
        } finally {
            // Runs in the finally block, so listeners are told even when an index update or a
            // commit throws.
            for (ICommitListener listener : getCommitListeners()) {
                listener.afterCommit(session, changeRecord, monitor);
            }
        }

        // The dictionary update runs after the graphs are committed; if it fails, the exception
        // carries the committed change count before it is rethrown.
        try {
            updateLuceneDictionary(monitor, session, updatedIndices);
        } catch (DictionaryException ex) {
            ex.setRecoveredObject(changes);
            throw ex;
        }

        return changes;
    }


    /**
     * Returns an object containing all additions and deletions of the specified
     * BufferingGraph.
     * 
     * @param g -
     *            the BufferingGraph
     * @return the AllInMemoryDictionary containing the additions and deletions
     * @throws DictionaryException
     */
    private AllInMemoryDictionary getDeltaDictForBuffGraph(BufferingGraph g) throws DictionaryException {
        Graph additions = g.getAddingGraph();
        URI baseURI = TB.getGraphRegistry().getBaseURI(g);
        // The dictionary indexes a model over the additions only; deletions are fed in afterwards
        // through delete, and the subclass keeps its own set of delete entries.
        AllInMemoryDictionary d = new AllInMemoryDictionary(ModelFactory.createModelForGraph(additions), baseURI) {
            private Set<DictionaryEntry> deletes = new HashSet<DictionaryEntry>();

            @Override
            public Iterator<DictionaryEntry> listMatchingDeletes(String match, String namespace, Resource classFilter) {
                // Ignores all three filter arguments and returns every collected delete entry.
                return deletes.iterator();
            }

            @Override
            public DictionaryEntry delete(Triple t) {
                DictionaryEntry deleted = super.delete(t);

                // When the base delete returns null, only label-property triples and rdf:type
                // triples with a URI subject are recorded, with the boolean argument telling the
                // two kinds apart.
                if (deleted == null) {
                    String predicate = t.getPredicate().getURI();
                    if (isLabelProperty(predicate)) {
                        deletes.add(createDeletingEntry(t, true));
                    } else if (t.getSubject().isURI() && predicate.equals(RDF.type.getURI())) {
                        deletes.add(createDeletingEntry(t, false));
                    }
                }
                return deleted;
            }

        };

        // Deleted triples
        Set<Triple> deletedTriples = g.getDeletedTriples();
        // Each deleted triple goes through the overridden delete above, which fills the delete
        // set.
        for (Triple t : deletedTriples) {
            d.delete(t);
        }
        return d;
    }

    /**
     * Parameterless execution method.
     * 
     * @param op
     *            the ChangeOperation to execute
     * @param monitor
     *            the IProgressMonitor
     * @param andThen
     *            a Runnable to be executed after execution is completed
     */
    public void execute(final ChangeOperation op, final IProgressMonitor monitor, final Runnable andThen) {
        // Operations that report they cannot execute are only logged; they are neither run nor
        // added to uncommittedChanges.
        if (op.canExecute()) {
            try {
                IStatus[] result = new IStatus[1];
                // currentOperation is set before running and is cleared only when execution throws
                // InvocationTargetException.
                currentOperation = op;
                op.addContext(this);
                // execute the operation
                execute(op, monitor, andThen, result);

                // Added only after the four-argument execute returns normally, so a failed
                // operation is never listed as uncommitted and andThen is not run for it.
                uncommittedChanges.add(op);

                if (andThen != null) {
                    andThen.run();
                }
            } catch (InvocationTargetException ex) {
                currentOperation = null;

                Log.logWarning("org.obtefen.server", "ChangeOperation execution failed: " + op, ex);
            }
        } else {
            Log.logWarning("org.obtefen.server", "ChangeOperation reports that it can not be executed: " + op, null);
        }
    }

    @Override
    public ChangeOperation[] getUncommittedChanges() {
        // Returns a snapshot array; later changes to the list do not show up in it.
        return uncommittedChanges.toArray(new ChangeOperation[0]);
    }

    @Override
    public int rollBackChanges() {
        // Sums the buffered counts of each buffering graph that has changes, rolling each one
        // back; graphs with an empty buffer are left alone.
        int removedCount = 0;

        RDFModel m = AbstractTBLSession.getModel(TBL.getSession());
        for (Model model : ModelUtil.getRegularModels(m)) {
            Graph g = model.getGraph();
            if (g instanceof BufferingGraph) {
                BufferingGraph bg = (BufferingGraph) g;
                int bufferChangeSize = bg.getBufferedTriplesCount();
                // only roll back changed models
                if (bufferChangeSize > 0) {
                    bg.rollBack();
                    removedCount += bufferChangeSize;
                }
            }
        }

        // The operation list is cleared even when no graph had buffered changes.
        uncommittedChanges.clear();
        return removedCount;
    }

    /**
     * For each graph, emits one added record per triple in the adding graph and then one deleted
     * record per deleted triple, all tied to the graph's delegate rather than to the buffer.
     */
    private List<TripleChangeRecord> convertIntoTripleChangeRecords(List<BufferingGraph> bufferGraphs) {
        List<TripleChangeRecord> result = new LinkedList<TripleChangeRecord>();
        for (BufferingGraph bg : bufferGraphs) {
            Iterator<Triple> addedTriples = bg.getAddingGraph().find(null, null, null);
            while (addedTriples.hasNext()) {
                Triple addedTriple = addedTriples.next();
                result.add(new AddedTripleChangeRecord(bg.getDelegate(), addedTriple));
            }

            Set<Triple> deletedTriples = bg.getDeletedTriples();
            for (Triple t : deletedTriples) {
                result.add(new DeletedTripleChangeRecord(bg.getDelegate(), t));
            }
        }

        return result;
    }

    /**
     * Retrieves all BufferingGraphs from the given RDFModel that contain changes
     * (i.e, added or deleted triples).
     * 
     * @param m -
     *            the RDFModel
     * @return a List&lt;BufferingGraph&gt; with the changed BufferingGraphs
     */
    private List<BufferingGraph> getBufferingGraphsWithChanges(RDFModel m) {
        List<BufferingGraph> bufferGraphs = new LinkedList<BufferingGraph>();
        for (Model model : ModelUtil.getRegularModels(m)) {
            // Null entries from getRegularModels are skipped.
            if (model != null) {
                Graph g = model.getGraph();
                if (g instanceof BufferingGraph) {
                    BufferingGraph bg = (BufferingGraph) g;
                    if (bg.getBufferedTriplesCount() > 0) {
                        bufferGraphs.add(bg);
                    }
                }
            }
        }
        return bufferGraphs;
    }

    private void updateLuceneDictionary(IProgressMonitor monitor, ITBLGraphSession session, Set<URI> updatedIndices) throws DictionaryException {
        DictionaryList dicts = session.getDictionaries();
        // The base URI selected in the client's first data session takes precedence; this
        // session's own selection is used only when there is no such session.
        ITBLGraphSession firstDataSession = session.getClientSession().getFirstDataSession();
        URI selectedBaseURI;
        if (firstDataSession != null) {
            selectedBaseURI = firstDataSession.getSelectedBaseURI();
        } else {
            selectedBaseURI = session.getSelectedBaseURI();
        }

        MemoryDictionary memDict = dicts.getDictionaryByClass(selectedBaseURI, MemoryDictionary.class);
        LuceneDictionary dict = LuceneDictionaryFactory.get(selectedBaseURI, monitor);

        // With no MemoryDictionary for that base URI nothing is written; otherwise all accumulated
        // adds and deletes are passed unfiltered to the search index, but only if that index
        // exists or is being created.
        if (memDict != null) {
            Iterator<DictionaryEntry> adds = memDict.listMatchingResources("", ""); // no filter, as we want all
            Iterator<DictionaryEntry> deletes = memDict.listMatchingDeletes("", "", null); // no filter, as we want all
            if (dict.existsOrIsBeingCreated()) {
                dict.update(adds, deletes);
            }

            // Importing indices are updated here only if commitChanges did not already update them
            // for this base URI.
            if (!updatedIndices.contains(selectedBaseURI)) {
                LuceneDictionaryFactory.updateImportingIndices(selectedBaseURI, memDict);
            }

            // The reset happens whether or not the search index took the update, so the buffered
            // entries are dropped either way.
            memDict.reset();
        }
    }

    /**
     * Runs the inference engine in order to update the inferences.
     * 
     * @param changeOperation
     *            the ChangeOperation object on which the inferences are based
     *            upon
     * @param monitor
     *            the IProgressMonitor to show progress to the user
     */
    protected void postProcessOperation(final ChangeOperation changeOperation, final IProgressMonitor monitor) {
        // Delegates to the inherited updateInferences for the given operation.
        updateInferences(changeOperation, monitor);
    }


}
