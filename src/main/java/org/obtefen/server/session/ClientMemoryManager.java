package org.obtefen.server.session;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Triple;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.topbraid.eclipsex.log.Log;
import org.topbraid.jenax.graph.AbstractGraphListener;
import org.topbraid.jenax.graph.WeakGraphListener;
import org.topbraid.jenax.model.JenaUtil;
import org.topbraid.jenax.pattern.PatternGraph;
import org.obtefen.server.TBL;

/**
 * Listens to the graphs of a session and keeps track of the triples known to the client,
 * collecting the triples that were added or deleted since the client last fetched them.
 */
public class ClientMemoryManager extends AbstractGraphListener {
    /*
     * if the client has more outstanding changes than this, its session is ended
     */
    public static final int MAX_OUTSTANDING_CHANGES = 10000;
    private static final boolean DEBUG = false;

    /**
     * clientCache mirrors what the client holds. added and deleted are the changes it has not
     * fetched yet.
     */
    private Graph clientCache;
    private Graph added;
    private Graph deleted;
    private final ITBLGraphSession session;

    /**
     * Counts pending changes. A cancelled opposite change subtracts one. Both getAndReset methods
     * set it back to zero.
     */
    private int outstandingChanges = 0;

    /**
     * Constructor.
     *
     * @param session the session
     */
    ClientMemoryManager(AbstractTBLSession session) {
        this.session = session;
        // Listens to both the session model and the selected base model. end removes both
        // listeners.
        WeakGraphListener.addListener(session.getModel().getGraph(), this);
        WeakGraphListener.addListener(session.getSelectedBaseModel().getGraph(), this);
        this.clientCache = JenaUtil.createDefaultGraph();
        this.added = JenaUtil.createDefaultGraph();
        this.deleted = JenaUtil.createDefaultGraph();
    }

    public void end() {
        WeakGraphListener.removeListener(this.session.getModel().getGraph(), this);
        WeakGraphListener.removeListener(this.session.getSelectedBaseModel().getGraph(), this);
    }

    protected synchronized void notifyRemoveAll(Graph source, Triple t) {
        // drop matching pending additions and mark the cached matches as deleted
        this.added.getBulkUpdateHandler().remove(t.getSubject(), t.getPredicate(), t.getObject());
        final Iterator<Triple> it = this.clientCache.find(t);
        while (it.hasNext()) {
            deletedTriple(it.next());
        }
    }

    private void deletedTriple(Triple t) {
        // if it's is contained in added, then just delete it / decrement
        addOrDelete(t, this.deleted, this.added);
    }

    /**
     * Records a change, cancelling out an opposite pending change.
     *
     * @param t
     * @param plus  the graph to add the triple to
     * @param minus the graph to remove the triple from
     */
    private void addOrDelete(Triple t, Graph plus, Graph minus) {
        // An opposite pending change is cancelled first. A delete then re-add before a fetch
        // leaves the count unchanged: minus one, then plus one.
        if (minus.contains(t)) {
            minus.delete(t);
            this.outstandingChanges--;
        }
        plus.add(t);
        this.outstandingChanges++;
        // Above 10000 pending changes the session is ended. The change is still recorded and the
        // dirty flag still set.
        if (this.outstandingChanges > ClientMemoryManager.MAX_OUTSTANDING_CHANGES) {
            TBL.getSessionManager().endSession(this.session, "Other people made lots of changes to the data, you need to refresh.");
        }
        setDirty(true);
    }
    private AtomicBoolean isDirty = new AtomicBoolean();
    private final PatternGraph patterns = new PatternGraph();

    static {
        // Registered once, at class initialisation. A session manager must exist by then.
        TBL.getSessionManager().addListener(new ISessionManagerListener() {
            public void sessionEnding(ITBLGraphSession s, String reason) {
                s.getClientTriples().end();
            }
        });
    }

    private void setDirty(boolean dirty) {
        // setChanged fires only on a clean-to-dirty transition, so a burst of changes notifies
        // once until reset.
        if (this.isDirty.compareAndSet(!dirty, dirty)) {
            if (dirty) {
                this.session.setChanged();
            }
        } else {
            this.isDirty.set(dirty);
        }
    }

    public synchronized void notifyAddTriple(Graph g, Triple t) {
        // Additions are reported only for triples matching a listened pattern.
        if (this.patterns.contains(t)) {
            sendAddedTripleToClient(t);
        }
    }

    public boolean sendAddedTripleToClient(Triple t) {
        // Already cached and not pending deletion: nothing to send, so false is returned.
        if (!this.deleted.contains(t) && this.clientCache.contains(t)) {
            return false;
        }
        addOrDelete(t, this.added, this.deleted);
        return true;
    }

    public synchronized void notifyDeleteTriple(Graph g, Triple t) {
        /*
         * If we know about the triple already, or if it matches a pattern node, also update the cache
         */
        if (this.clientCache.contains(t) || this.added.contains(t) || this.patterns.contains(t)) {
            deletedTriple(t);
        }
    }

    public void stopListening(Triple t) {
        this.patterns.deletePattern(t);
    }

    public void startListening(Triple t) {
        this.patterns.addPattern(t);
    }

    /**
     * Adds a triple to the cache of values sent to the client.
     *
     * @param t The triple.
     */
    public void addClientTriple(Triple t) {
        this.clientCache.add(t);
    }

    /**
     * Remove all cached triples that match a pattern.
     *
     * @param t the pattern t
     */
    public void removeMatching(Triple t) {
        this.clientCache.getBulkUpdateHandler().remove(t.getSubject(), t.getPredicate(), t.getObject());
    }

    /**
     * Gets all of the added triples from the last time since the added/deleted triples were reset and resets them.
     *
     * @return the added triples since last time.
     */
    public synchronized Iterator<Triple> getAndResetAdded() {
        final Graph rslt = this.added;
        /*
         * Fold the added graph into the cache.
         */
        this.clientCache.getBulkUpdateHandler().add(this.added);
        // Folding into the cache happens before the reset, so later sends of these triples are
        // treated as known.
        this.outstandingChanges = 0;
        setDirty(false);
        this.added = JenaUtil.createDefaultModel().getGraph();
        // Iterates the detached graph. New additions now go to the replacement graph.
        return rslt.find(Triple.ANY);
    }

    /**
     * Gets all of the deleted triples from the last time since the added/deleted triples were reset and resets them.
     *
     * @return The deleted triples.
     */
    public synchronized Iterator<Triple> getAndResetDeleted() {
        final Graph rslt = this.deleted;
        /*
         * Fold the deleted graph into the cache.
         */
        this.clientCache.getBulkUpdateHandler().delete(this.deleted);
        this.outstandingChanges = 0;
        setDirty(false);
        this.deleted = JenaUtil.createDefaultGraph();
        return rslt.find(Triple.ANY);
    }

    @Override
    public String toString() {
        return "ClientMemoryManager-" + this.session.getSessionId();
    }

    /**
     * Logs a warning if the server side copy of the client cache doesn't have the expected size.
     *
     * @param expectedSize
     */
    public void checkSize(int expectedSize) {
        // Compares the server-side copy with the client's own triple count.
        if (this.clientCache.size() != expectedSize) {
            Log.logWarning("org.obtefen.server", "Incorrect size in server side copy of client side cache: " + "Server=" + this.clientCache.size() + " client=" + expectedSize, null);
        }
    }

    /**
     * Keeps only the cached triples that match one of the given patterns.
     *
     * @param toKeep
     */
    public void keepMatching(List<Triple> toKeep) {

        // A triple matching several patterns is stored once, as graphs hold sets of triples.
        final Graph newCache = JenaUtil.createDefaultGraph();
        for (Triple m : toKeep) {
            Iterator<Triple> it = this.clientCache.find(m);
            while (it.hasNext()) {
                newCache.add(it.next());
            }
        }
        this.clientCache = newCache;
    }
}
