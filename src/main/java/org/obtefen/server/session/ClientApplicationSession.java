/*
 * Holds one client application's state for a user: graph sessions keyed by URI (data sessions by
 * base URI, an app session by its URI), buffered base models loaded through its IO helper, node
 * ids given to the client, dictionaries and pattern matchers. Client requests are serialized by
 * numeric id: waitForEarlierRequests blocks a request until the one before it calls
 * finishedRequest, and giveUpAndDie ends all sessions and fails queued and later requests. A data
 * session must exist before the app session, whose all-in-memory dictionary is keyed to the first
 * data session's base URI.
 */
package org.obtefen.server.session;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.vocabulary.OWL;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IProgressMonitor;
import org.topbraid.core.TB;
import org.topbraid.core.graph.BufferingGraph;
import org.topbraid.core.io.IO;
import org.topbraid.core.io.IOHelper;
import org.topbraid.core.rdf.RDFModel;
import org.topbraid.eclipsex.monitors.DebuggingProgressMonitor;
import org.topbraid.javax.diagnostics.Diagnostics;
import org.topbraid.javax.util.ConcurrentCreateMapEx;
import org.topbraid.jenax.pattern.GraphPatternMatcher;
import org.obtefen.server.TBL;
import org.obtefen.server.TBLException;
import org.obtefen.server.dictionary.AbstractModelDict;
import org.obtefen.server.dictionary.AllInMemoryDictionary;
import org.obtefen.server.dictionary.DictionaryList;
import org.obtefen.server.dictionary.LuceneDictionary;
import org.obtefen.server.handlers.impl.BaseURIHelper;
import org.obtefen.server.servlet.HttpErrorException;
import org.obtefen.server.session.internal.ApplicationMigrator;

public class ClientApplicationSession extends ConcurrentCreateMapEx<URI, ITBLGraphSession, TBLException> {

    /**
     * Result of waitForEarlierRequests: CURRENT lets the request run, LATER means the sequence has
     * already passed its id, and EARLIER means it timed out with a gap of unfinished requests
     * ahead of it.
     */
    public enum Wait {

        EARLIER, CURRENT, LATER;
        // per thread, as each constant is shared by all requests
        private final ThreadLocal<Long> requestId = new ThreadLocal<Long>() {
            @Override
            protected Long initialValue() {
                return 0L;
            }
        };

        /**
         * This class sets a value only on EARLIER, the currentRequestId seen when the wait gave
         * up; otherwise the thread's last value, or 0, is returned.
         */
        public long getRequestId() {
            return this.requestId.get();
        }

        public void setRequestId(long requestId) {
            this.requestId.set(requestId);
        }
    }
    private static final Diagnostics<Graph> graphDiagnostics = Diagnostics.create(
            "Graphs for TBE Sessions", Graph.class);
    private static final Diagnostics<ClientApplicationSession> diagnostics = Diagnostics.create(
            "TBE Sessions", ClientApplicationSession.class);

    public static boolean DebugIds = false;
    private DictionaryList dictionaries;
    private final AbstractUserInfo userInfo;
    /**
     * Seconds a queued request waits before the EARLIER check; it is multiplied by 1000 for
     * Object.wait, so the default 0 means no time limit.
     */
    public static int TIMEOUT;
    private final URI key;
    private volatile boolean givenUpAndDead;
    private ITBLGraphSession appSession;
    private ITBLGraphSession firstDataSession;

    /**
     * Creates the session for the given key and user.
     *
     * @param key
     * @param user
     */
    protected ClientApplicationSession(URI key, AbstractUserInfo user) {

        // One cleanup listener is shared by all sessions, registered by the first construction
        // that finds a session manager; it drops an ending graph session from its CAS, and the end
        // of the app or first data session kills the whole CAS.
        if (ClientApplicationSession.cleanUp == null && TBL.getSessionManager() != null) {
            ClientApplicationSession.cleanUp = new ISessionManagerListener() {
                public void sessionEnding(ITBLGraphSession graphSession, String reason) {
                    final ClientApplicationSession cas = graphSession.getClientSession();
                    cas.remove(graphSession.getSelectedBaseURI(), graphSession);
                    if (cas.appSession == graphSession || cas.firstDataSession == graphSession) {
                        cas.giveUpAndDie(reason);
                    }

                }
            };
            TBL.getSessionManager().addListener(ClientApplicationSession.cleanUp);
        }
        this.dictionaries = new DictionaryList();
        this.givenUpAndDead = false;
        this.nodeIdMap = new NodeIdMap();
        this.locks = new HashMap<Long, Object>();
        // -1 means no request has run yet, so the first caller of waitForEarlierRequests starts
        // the sequence at its own id.
        this.currentRequestId = -1;
        this.currentlyRunninRequestId = -1L;
        this.uris2models = new ConcurrentHashMap<URI, Model>();
        this.graphs2models = new ConcurrentHashMap<Graph, Model>();
        this.ioHelper = new IOHelper<Model>() {

            @Override
            public Model afterload(Graph g, URI u, IProgressMonitor monitor) {
                final Graph baseGraph = TB.getGraphRegistry().getBaseGraph(u);
                final Graph bufferedGraph = createBufferingGraph(baseGraph);
                final Model baseModel = ModelFactory.createModelForGraph(bufferedGraph);
                // putIfAbsent keeps one model per URI when loads race; the losing buffered graph
                // is discarded and is not added to diagnostics or graphs2models.
                final Model oldValue = ClientApplicationSession.this.uris2models.putIfAbsent(u, baseModel);
                if (oldValue != null) { // someone else beat us to it
                    return oldValue;
                }
                ClientApplicationSession.graphDiagnostics.add(bufferedGraph);
                ClientApplicationSession.this.graphs2models.put(bufferedGraph, baseModel);
                return baseModel;
            }

            @Override
            public Model get(URI uri) {
                return ClientApplicationSession.this.uris2models.get(uri);
            }

            @Override
            public Graph getGraph(Model model) {
                return model.getGraph();
            }
        };
        // Chosen once here, so changing DebugIds affects only sessions built afterwards.
        this.nodeIdGenerator = createNodeIdGenerator();
        this.newNodes = new ArrayList<Node>();
        this.changedSessions = new ArrayList<AbstractTBLSession>();
        this.patternMatchers = new ConcurrentHashMap<String, GraphPatternMatcher>();
        this.userInfo = user;
        this.key = key;
        ClientApplicationSession.diagnostics.add(this);
    }

    @Override
    public ITBLGraphSession create(URI k) throws TBLException {
        return TBL.getSessionManager().createSession(this, k);
    }

    /**
     * Advances the sequence to requestId + 1 and wakes only the waiters on that id's lock; for
     * example, finishing 4 makes 5 current and wakes 5, while 6 keeps waiting until 5 finishes or
     * its timeout passes.
     */
    public void finishedRequest(long requestId) {
        synchronized (this.locks) {
            this.currentRequestId = requestId + 1;
            final Object lock = this.locks.get(this.currentRequestId);
            if (lock == null) {
                return;
            }
            this.locks.remove(this.currentRequestId);
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    public ITBLGraphSession getAppSession() {
        return this.appSession;
    }

    public Model getBaseModel(Graph graph) {

        return this.graphs2models.get(graph);
    }

    public Model getBaseModel(URI baseURI) {
        return this.uris2models.get(baseURI);
    }

    public DictionaryList getDictionaries() {
        return this.dictionaries;
    }

    public ITBLGraphSession getFirstDataSession() {
        return this.firstDataSession;
    }

    /**
     * Rejects variables and wildcards; a node seen for the first time gets a generated, formatted
     * id and is queued in newNodes, and the same id is returned until clearCaches replaces the
     * map.
     */
    public String getNodeId(Node node) {
        if (!node.isConcrete()) {
            throw new IllegalArgumentException("Bad node: " + node.toString());
        }
        String id = this.nodeIdMap.getId(node);
        if (id == null) {
            id = this.nodeIdGenerator.getId(node);
            id = this.nodeIdMap.format(id);
            this.newNodes.add(node);
            this.nodeIdMap.put(id, node);
        }
        return id;
    }

    public String getNodeId(RDFNode node) {
        return getNodeId(node.asNode());
    }

    /**
     * Gets the app session with the given URI.  If it doesn't exist, creates it.
     *
     * @param uri         the appsession URI, usually a magic URI.
     * @param staticAppURI the initial application URI.
     * @param dataSession the data session to use for the rest of the information
     * @return The appSession.
     * @throws TBLException on any error.
     */
    public ITBLGraphSession getOrCreateAppSession(URI uri, String staticAppURI, ITBLGraphSession dataSession) throws TBLException {
        ITBLGraphSession rslt = findAppSessionIfPossible(uri);

        if (rslt == null) {
            // Checked again under this CAS's monitor so two requests for the same app URI build
            // the user application file only once.
            synchronized (this) {
                rslt = findAppSessionIfPossible(uri);

                if (rslt == null) {
                    // The TBC file registry stays disabled while the user file is built and the
                    // session loads; the finally re-enables it even on failure.
                    TB.getPersonality().disableTBCFileRegistry(true);
                    try {
                        initializeUserAppFile(staticAppURI, dataSession, uri.toString());
                        rslt = getOrCreate(uri);
                        ((AbstractTBLSession) rslt).setApplicationSession(true);
                        AbstractTBLSession.getModel(rslt).loadImports();
                    } finally {
                        TB.getPersonality().disableTBCFileRegistry(false);
                    }
                }

            }
        }
        ((AbstractTBLSession) rslt).setApplicationSession(true);
        final AbstractModelDict allInDict = getDictionaries().getDictionaryByClass(uri, AllInMemoryDictionary.class);
        if (allInDict == null) {
            // Needs getOrCreateDataSession to have run first, since the dictionary is keyed to the
            // first data session's base URI.
            getDictionaries().createAllInMemoryDict(rslt, getFirstDataSession().getSelectedBaseURI());
        }
        this.appSession = rslt;
        return rslt;

    }

    /**
     * Ensures the session for baseURI has a Lucene dictionary; the first session obtained becomes
     * firstDataSession, recorded by the finally even if dictionary creation throws, while a failed
     * getOrCreate leaves it unset.
     */
    public ITBLGraphSession getOrCreateDataSession(URI baseURI) throws TBLException {
        ITBLGraphSession rslt = null;
        try {
            rslt = this.getOrCreate(baseURI);
            AbstractModelDict lucene = getDictionaries().getDictionaryByClass(baseURI, LuceneDictionary.class);
            if (lucene == null) {
                getDictionaries().createLuceneDict(rslt);
            }
        } finally {
            if (this.firstDataSession == null) {
                this.firstDataSession = rslt;
            }
        }
        return rslt;
    }

    /**
     * Gets the user info.
     *
     * @return The user info, never null.
     */
    public AbstractUserInfo getUserInfo() {
        return this.userInfo;
    }

    /**
     * The volatile flag is checked before and again under locks so the teardown runs once: it
     * unregisters this CAS from its user if still mapped to it, ends every graph session, and
     * wakes all queued requests, which then fail with 409 Conflict in ifDeadExplode.
     */
    public void giveUpAndDie(String reason) {
        if (this.givenUpAndDead) {
            return;
        }
        synchronized (this.locks) {
            if (this.givenUpAndDead) {
                return;
            }
            this.givenUpAndDead = true;
            this.userInfo.remove(this.key, this);
            for (ITBLGraphSession gs : values()) {
                TBL.getSessionManager().endSession(gs, reason);
            }
            for (Object lock : this.locks.values()) {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
            this.locks.clear();
        }
    }

    public IOHelper<Model> helper() {
        return this.ioHelper;
    }

    public void setDictionaries(DictionaryList list) {
        this.dictionaries = list;
    }

    public void setLanguage(String language) {

        this.dictionaries.setLanguage(language);
    }

    /**
     * Example with current 5 and request 7: a lock for 7 is stored and the thread waits; if
     * TIMEOUT passes while 5 is still running, 5 + 1 != 7, so EARLIER is returned carrying 5, but
     * if 6 was already running it waits on without a limit.
     */
    public Wait waitForEarlierRequests(long requestId) throws InterruptedException, HttpErrorException {
        Object lock;
        synchronized (this.locks) {
            ifDeadExplode();
            if (this.currentRequestId == -1) {
                this.currentRequestId = requestId;
                this.currentlyRunninRequestId = requestId;
                return Wait.CURRENT;
            }
            if (this.currentRequestId == requestId) {
                this.currentlyRunninRequestId = requestId;
                return Wait.CURRENT;
            }
            if (this.currentRequestId > requestId) {
                return Wait.LATER;
            }
            lock = this.locks.get(requestId);
            if (lock == null) {
                lock = new Object();
                this.locks.put(requestId, lock);
            }
        }
        synchronized (lock) {
            // this can happen if it came in after all before the lock could be acquired
            if (this.currentRequestId == requestId) {
                this.currentlyRunninRequestId = requestId;
                return Wait.CURRENT;
            }
            if (!this.givenUpAndDead) {
                // Woken by finishedRequest for requestId - 1, by giveUpAndDie, or by the timeout.
                lock.wait(ClientApplicationSession.TIMEOUT * 1000);

                if (!this.givenUpAndDead && this.currentRequestId != requestId) {
                    // if the earlier request finished, but not the one directly in front of us,
                    // come back later
                    if (this.currentlyRunninRequestId + 1 != requestId) {
                        final Wait earlier = Wait.EARLIER;
                        earlier.setRequestId(this.currentRequestId);
                        return earlier;
                    }
                    lock.wait();
                }
            }
            ifDeadExplode();
            this.currentlyRunninRequestId = requestId;
        }
        return Wait.CURRENT;
    }

    /**
     * Wraps the base graph into a buffering graph.
     */
    private Graph createBufferingGraph(Graph baseGraph) {
        return BufferingGraph.createBufferingGraph(baseGraph);
    }

    /**
     * for the given URI, get an app session (if it's possible to do this already)
     *
     * @param uri
     * @return the app session, or null
     */
    private ITBLGraphSession findAppSessionIfPossible(URI uri) throws TBLException {
        ITBLGraphSession rslt = get(uri);
        if (rslt != null) {
            return rslt;
        }
        // An app URI that already has a preferred file in the registry is opened directly; null
        // tells the caller the user application file must be built.
        if (TB.getFileRegistry().getPreferredFile(uri) != null) {
            return getOrCreate(uri);
        }
        return null;
    }

    private void ifDeadExplode() throws HttpErrorException {
        if (this.givenUpAndDead) {
            throw new HttpErrorException("an earlier error aborted this session " + getTombStone(), HttpServletResponse.SC_CONFLICT);
        }
    }

    private String getTombStone() {
        ITBLGraphSession s = getAppSession();
        if (s == null) {
            s = this.firstDataSession;
        }
        if (s == null) {
            return "";
        }
        return " (" + TBL.getSessionManager().getObituary(s.getSessionId()) + ")";

    }

    /**
     * Builds the user application graph at userSessionURI from the static application's prefixes
     * and statements, rebased and importing a config copy of the data session's configuration,
     * with modelSession bound to the thread throughout.
     */
    private void initializeUserAppFile(String staticAppURI, ITBLGraphSession modelSession, String userSessionURI) throws TBLException {

        TBL.getThread2Sessions().begin(modelSession);

        TBL.makeEmptyGraphFile("user-sessions", userSessionURI);
        try {
            // The buffered graph gathers all changes and writes them in the one commit at the end;
            // any failure in this block becomes a TBLException.
            final BufferingGraph userAppGraph = BufferingGraph.createBufferingGraph(IO.load(TBL.createURI(userSessionURI)));
            final Model userModel = ModelFactory.createModelForGraph(userAppGraph);
            // add to userModel
            final RDFModel configRDFModel = modelSession.createConfigRDFModel();
            final String configCopyURI = modelSession.getSelectedBaseURI().toString() + "?type=configCopy";
            // The config copy is written once per data base URI, keyed by that URI plus
            // "?type=configCopy", and reused by later user apps.
            if (TB.getFileRegistry().getPreferredFile(TBL.createURI(configCopyURI)) == null) {
                TBL.makeNewGraphFile("config-copies", configCopyURI, configRDFModel);
            }
            final URI baseURI = TBL.createURI(staticAppURI);
            final IProgressMonitor monitor = DebuggingProgressMonitor.create();
            if (monitor != null) {

                monitor.setTaskName("Loading " + staticAppURI);
            }
            final Graph staticApplicationGraph = IO.load(baseURI, null, monitor);
            final Model baseModel = ModelFactory.createModelForGraph(staticApplicationGraph);
            // Transform applications from before 3.3 if necessary
            ApplicationMigrator.migratePre33(baseModel, staticAppURI);

            // copy the prefixes of the static application
            userModel.getGraph().getPrefixMapping().setNsPrefixes(baseModel.getGraph().getPrefixMapping());
            userModel.add(baseModel.listStatements());
            new BaseURIHelper().changeBaseURI(userModel, userSessionURI).addProperty(OWL.imports, userModel.getResource(configCopyURI));
            userAppGraph.commit();
        } catch (Exception e) {
            throw new TBLException("we couldn't create the user application file", e);
        } finally {
            TBL.getThread2Sessions().end();
        }

    }

    protected INodeIdGenerator createNodeIdGenerator() {
        if (ClientApplicationSession.DebugIds) {
            return new HumanReadableNodeIdGenerator();
        } else {
            return new LongIdNodeIdGenerator();
        }
    }

    /**
     * Runs each time the user fetches this CAS, so a reconnecting client starts fresh: each graph
     * session is reused and the temporary dictionaries for the first data session's base URI are
     * dropped.
     */
    void disconnectFromOldClient() {
        // forget the current client base
        for (ITBLGraphSession session : this.values()) {
            session.reuse();
        }

        // reset the dictionaries!
        if (this.firstDataSession != null) {
            this.dictionaries.removeTempDicts(this.firstDataSession.getSelectedBaseURI());
        }

    }
    INodeIdMap nodeIdMap;
    /**
     * Maps a request id to the object its queued threads wait on; also the monitor that guards the
     * request sequence.
     */
    private final Map<Long, Object> locks;
    private long currentRequestId;
    /**
     * Last id allowed to run; compared with requestId - 1 to tell a direct predecessor from a gap.
     */
    private Long currentlyRunninRequestId;
    private final ConcurrentMap<URI, Model> uris2models;
    private final Map<Graph, Model> graphs2models;
    private final IOHelper<Model> ioHelper;
    static ISessionManagerListener cleanUp;

    private final INodeIdGenerator nodeIdGenerator;

    private List<Node> newNodes;

    private ArrayList<AbstractTBLSession> changedSessions;

    public Collection<Node> clearNewNodes() {
        final Collection<Node> rslt = this.newNodes;
        this.newNodes = new ArrayList<Node>();
        return rslt;
    }

    /**
     * Keeps each session once, in order of first change, until getAndResetChangedSessions swaps
     * the list out.
     */
    public void addChanged(AbstractTBLSession session) {
        if (!this.changedSessions.contains(session)) {
            this.changedSessions.add(session);
        }
    }

    public Collection<AbstractTBLSession> getAndResetChangedSessions() {
        final Collection<AbstractTBLSession> rslt = this.changedSessions;
        this.changedSessions = new ArrayList<AbstractTBLSession>();
        return rslt;
    }

    /**
     * Forgets every issued node id, pending new node and changed session, so getNodeId issues ids
     * anew.
     */
    public void clearCaches() {
        this.nodeIdMap = new NodeIdMap();
        this.changedSessions = new ArrayList<AbstractTBLSession>();
        this.newNodes = new ArrayList<Node>();
    }
    /**
     * pattern matchers by their id
     */
    private final Map<String, GraphPatternMatcher> patternMatchers;

    /**
     * Unknown ids are ignored; a found matcher is removed before it is aborted, so a later lookup
     * with that id builds a new one.
     */
    public void abortPatternMatcher(String patternMatcherID) {
        final GraphPatternMatcher matcher = this.patternMatchers.remove(patternMatcherID);
        if (matcher != null) {
            matcher.abort();
        }

    }

    /**
     * g is used only when no matcher is stored under the id; an existing matcher is returned
     * unchanged.
     */
    public GraphPatternMatcher getGraphPatternMatcher(String patternMatcherID, Graph g) {
        GraphPatternMatcher rslt = this.patternMatchers.get(patternMatcherID);
        if (rslt == null) {
            rslt = new GraphPatternMatcher(g);
            this.patternMatchers.put(patternMatcherID, rslt);
        }
        return rslt;
    }
}
