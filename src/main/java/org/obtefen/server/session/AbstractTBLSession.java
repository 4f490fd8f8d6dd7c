package org.obtefen.server.session;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.GraphListener;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.util.iterator.Filter;
import com.hp.hpl.jena.util.iterator.FilterKeepIterator;
import com.hp.hpl.jena.util.iterator.IteratorIterator;
import com.hp.hpl.jena.util.iterator.Map1;
import com.hp.hpl.jena.util.iterator.NullIterator;
import com.hp.hpl.jena.util.iterator.SingletonIterator;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.topbraid.core.TB;
import org.topbraid.core.change.ChangeOperation;
import org.topbraid.core.change.GraphTracker;
import org.topbraid.core.change.IChangeEngine;
import org.topbraid.core.change.TripleChangeRecord;
import org.topbraid.core.graph.IAddDeleteTriple;
import org.topbraid.core.io.IO;
import org.topbraid.core.io.IOHelper;
import org.topbraid.core.rdf.RDFModel;
import org.topbraid.core.registry.RDFModelFactory;
import org.topbraid.core.session.AbstractSession;
import org.topbraid.core.session.ISession;
import org.topbraid.core.session.ISessionCallback;
import org.topbraid.core.util.IParameterProvider;
import org.topbraid.core.util.ResourceVisibility;
import org.topbraid.eclipsex.monitors.DebuggingProgressMonitor;
import org.topbraid.javax.diagnostics.Diagnostics;
import org.topbraid.javax.util.ConcurrentCreateMap;
import org.topbraid.javax.util.ConcurrentHashSet;
import org.topbraid.jenax.graph.AbstractGraphListener;
import org.topbraid.jenax.graph.TripleField;
import org.topbraid.jenax.graph.WeakGraphListener;
import org.topbraid.jenax.pattern.GraphPatternMatcher;
import org.obtefen.server.TBL;
import org.obtefen.server.TBLException;
import org.obtefen.server.change.ITBLChangeEngine;
import org.obtefen.server.change.TBLChangeEngine;
import org.obtefen.server.cursors.OpenCursorManager;
import org.obtefen.server.dictionary.DictionaryList;
import org.obtefen.server.servlet.HttpErrorException;
import org.w3c.dom.Document;

public abstract class AbstractTBLSession
  extends AbstractSession
  implements ITBLGraphSession {

  /** Get the RDF model associated with the given TBL session.
   * @param session a session, never null.
   * @return the associated model
   */
  public static RDFModel getModel(ITBLGraphSession session) {
    return session.getModel();
  }

  /**
   * Running count of session ids handed out.
   */
  public static int clientSessionIdIndex =
    (int) (System.currentTimeMillis() % 1000000000);

  /**
   * Source of the random session ids.
   */
  private static final SecureRandom sessionIdRandom = new SecureRandom();

  /**
   * The session identity, a random token.
   */
  private String clientSessionId;

  /** Holds the inferences computed for this session.
   */
  protected final Model infModel;

  /** Most recent time we knew referenced by this session. */
  private Date recentTime = new Date();

  protected final Model systemModel;

  /** Session start time.
   *
   */
  protected final Date startTime;

  protected final TBLChangeEngine changeEngine;

  protected final ClientApplicationSession clientApplicationSession;

  private boolean applicationSession;

  private static final Diagnostics<AbstractTBLSession> diagnostics = Diagnostics.create("TBL Graph Sessions", AbstractTBLSession.class);

  private final Set<ISessionCallback> callbacks = new ConcurrentHashSet<ISessionCallback>();

  /** Implements a mapping: Node-> (Map: Triple-> Collection(IAddDeleteTriple)).
   */
  private final ConcurrentCreateMap<Node, ConcurrentCreateMap<Triple, Collection<IAddDeleteTriple>>> selectiveListeners =
    new ConcurrentCreateMap<Node, ConcurrentCreateMap<Triple, Collection<IAddDeleteTriple>>>() {

      // Maps are filled on demand: the first pattern keyed by a node creates that node's map, the
      // first listener for a pattern creates its set.
      @Override
      public ConcurrentCreateMap<Triple, Collection<IAddDeleteTriple>> create(final Node k) {
        return new ConcurrentCreateMap<Triple, Collection<IAddDeleteTriple>>() {

          @Override
          public Collection<IAddDeleteTriple> create(final Triple k) {
            return new ConcurrentHashSet<IAddDeleteTriple>();
          }
        };
      }
    };

  /** For those Triple listeners who listen to everything.
   *
   */
  private final Collection<IAddDeleteTriple> listenToAllListeners =
    new ConcurrentHashSet<IAddDeleteTriple>();

  /**
   * The raw NullIterator needs the unchecked cast; this one empty iterator serves every lookup
   * whose node has no listeners.
   */
  @SuppressWarnings("unchecked")
  private static final ExtendedIterator<Iterator<IAddDeleteTriple>> None =
    new NullIterator();

  /**
   * Null until the first addListener; initListening creates it once.
   */
  private GraphListener graphListener;

  /**
   * Cursor manager, created on demand.
   */
  private OpenCursorManager cursorManager = null;

  /**
   * Null until the last step of init; clearCaches replaces it.
   */
  private ClientMemoryManager clientTriples;

  private GraphPatternMatcher graphPatternMatcher;

  /**
   * Static: one counter for all sessions, not one per session.
   */
  static int patternMatchCounter;

  /**
   * @return our parallel ClientMemoryManager
   */
  @Override
  public ClientMemoryManager getClientTriples() {
    return clientTriples;
  }

  /**
   * @param baseURI -- uniquely identifies a Graph's content -- never null.
   * @param inf -- holds the inferences for this model
   * @param system -- TBL internal data for this model
   * @param changeEngine -- the read/write capable Change Engine for the above client.
   * @param clientSession -- the client with whom we communicate.
   */
  private AbstractTBLSession(final URI baseURI,
                             final Model inf,
                             final Model system,
                             final TBLChangeEngine changeEngine,
                             final ClientApplicationSession clientSession) {
    super(baseURI);

    // The id exists before loading starts, and toString returns it.
    number();

    this.changeEngine = changeEngine;

    startTime = new Date();
    this.infModel = inf;
    this.systemModel = system;

    clientApplicationSession = clientSession;

    // Every session enters the diagnostics at construction, before its models are loaded.
    diagnostics.add(this);
  }

  /**
   * Creates the session and loads its base model, imports and inferences.
   * @param theModelIfKnown -- norm is null.
   * @param baseURI -- uniquely identifies a Graph's content -- never null.
   * @param infModel -- holds the inferences
   * @param systemModel -- TBL internal data for this model
   * @param changeEngine -- the read/write capable Change Engine for the above client.
   * @param clientSession -- the client with whom we communicate.
   * @throws TBLException
   */
  protected AbstractTBLSession(final RDFModel theModelIfKnown,
                               final URI baseURI,
                               final Model infModel,
                               final Model systemModel,
                               final TBLChangeEngine changeEngine,
                               final ClientApplicationSession clientSession)
    throws TBLException {

    this(baseURI, infModel, systemModel, changeEngine, clientSession);

    // Make this session current for the thread while initializing.
    final Thread2Sessions thread2Sessions = TBL.getThread2Sessions();
    // Makes this session the thread's current one while init runs; the finally ends that even when
    // loading throws, so the thread is not left holding a session whose constructor failed.
    thread2Sessions.begin(this);
    try {

      init(baseURI, theModelIfKnown);
    }

    finally {
      thread2Sessions.end();
    }
  }

  protected AbstractTBLSession(final URI baseURI,
                               final Model infModel,
                               final Model systemModel,
                               final ClientApplicationSession clientSession)
    throws TBLException {

    // No known model is passed, so init loads and registers a new one, with a fresh change engine.
    this(null, baseURI, infModel, systemModel, new TBLChangeEngine(), clientSession);
  }

  @Override
  public void addCallback(final ISessionCallback callback) {
    callbacks.add(callback);
  }

  @Override
  public boolean addListener(final Triple tripleMatch, final IAddDeleteTriple listener) {

    // Installs the shared graph listener on first use. The || below stops at the first concrete
    // field in the order object, subject, predicate, so a pattern is stored under one key only:
    // (ANY, p, o) under o, (s, p, ANY) under s.
    initListening();

    // Register under the first concrete field (object, subject, predicate); fully wildcard patterns listen to everything.

    if (!(addListener(TripleField.OBJECT, tripleMatch, listener) || addListener(TripleField.SUBJECT, tripleMatch, listener) ||
          addListener(TripleField.PREDICATE, tripleMatch, listener))) {

      // Only a pattern with all three fields Node.ANY gets here, and false means the listener
      // already listened to everything; the selective branch returns true even for a repeated
      // registration.
      if (!listenToAllListeners.add(listener)) {
        return false;
      }
    }

    return true;
  }

  public ISession asISession() {
    return this;
  }

  /** Method to discard caches.
   */
  @Override
  public void clearCaches() {
    // The old manager is ended before it is replaced; the cursor manager is dropped and rebuilt on
    // next use by getCursorManager.
    clientTriples.end();
    clientTriples = new ClientMemoryManager(this);

    cursorManager = null;
    clientApplicationSession.clearCaches();
  }

  /** Load the graph for the given base URI, without progress reporting.
   */
  public Model ensureBaseModelExists(final URI baseURI)
    throws TBLException {
    // Loads and returns the model without keeping it; baseModel is not changed.
    return this.loadGraph(baseURI, new NullProgressMonitor());
  }

  @Override
  public ITBLGraphSession getApplicationSession() {
    return clientApplicationSession.getAppSession();
  }

  public IChangeEngine getChangeEngine() {
    return changeEngine;
  }

  @Override
  public ClientApplicationSession getClientSession() {
    return clientApplicationSession;
  }

  @Override
  public OpenCursorManager getCursorManager() {
    if (null == cursorManager) {
      cursorManager = new OpenCursorManager();
    }
    return cursorManager;
  }

  /** Return a reference to the parent session's Dictionary.
   *
   * @return reference to the Dictionary list associated with this session.
   */
  @Override
  public DictionaryList getDictionaries() {
    return getClientSession().getDictionaries();
  }

  @Override
  public RDFNode getRDFNode(final String id) {
    return getModel().asRDFNode(getNode(id));
  }

  @Override
  public Node getNode(final String id) {
    final Node rslt = this.getNodeIdMap().getNode(id);
    if (null == rslt) {
      // An unknown id throws rather than returning null.
      throw new IllegalArgumentException("we can't reconize node id '" + id + "'");
    }
    return rslt;
  }

  /**
   * Get the node id the client session uses for this node.
   * @param node
   * @return the node id.
   */
  @Override
  public String getNodeId(final Node node) {
    return clientApplicationSession.getNodeId(node);
  }

  /**
   * Get the node id the client session uses for this node.
   * @param node
   * @return the node id.
   */
  @Override
  public String getNodeId(final RDFNode node) {
    return getNodeId(node.asNode());
  }

  @Override
  public INodeIdMap getNodeIdMap() {
    return clientApplicationSession.nodeIdMap;
  }

  @Override
  public Date getRecentTime() {
    return recentTime;
  }

  @Override
  public Resource getResource(final String id) {
    // An id naming a literal fails this cast with ClassCastException.
    return (Resource) getRDFNode(id);
  }

  @Override
  public String getSessionId() {
    return clientSessionId;
  }

  @Override
  public Date getStartTime() {
    return startTime;
  }

  @Override
  public ITBLChangeEngine getTBLChangeEngine() {
    return changeEngine;
  }

  @Override
  public ChangeOperation[] getUncommittedChanges() {
    return changeEngine.getUncommittedChanges();
  }

  @Override
  public String getUserName() {
    return clientApplicationSession.getUserInfo().getUserName();
  }

  public boolean isApplicationSession() {
    return applicationSession;
  }

  public boolean isDeletable(final Statement s) {
    return true;
  }

  public boolean isEditable(final URI baseURI) {
    return true;
  }

  public synchronized boolean isFastModelSelected() {
    return false;
  }

  /** Decide if an incoming client triple edit should be processed.
   * @param t -- the change record; its message is set when the edit is refused.
   */
  public boolean isPermitted(final TripleChangeRecord t) {
    boolean editable = false;

    final URI uri = TB.getGraphRegistry().getBaseURI(t.getGraph());
    final boolean canWriteGraph =
      clientApplicationSession.getUserInfo().getPermissions().canWriteGraph(uri);

    // Permission is checked first; without it isEditable is not consulted and the record gets the
    // permission message, not the read-only one.
    if (!canWriteGraph) {
      t.setMessage("You don't have sufficient permission.");
    }
    else {

      final URI baseURI = TB.getGraphRegistry().getBaseURI(t.getGraph());

      editable = isEditable(baseURI);
      if (!editable) {
        t.setMessage("File is read only.");
      }
    }

    return canWriteGraph && editable;
  }

  public boolean isVisible(final Resource resource) {
    return ResourceVisibility.isVisible(resource);
  }

  /** Reset the most recent time this session was referenced.
   */
  @Override
  public void keepAlive() {
    // Updates the time getSessionsOrderedByDate sorts by.
    recentTime = new Date();
  }

  @Override
  public void makeCallbacks(final Document doc, final IParameterProvider pp) throws InterruptedException {
    // A callback returning true is removed through the iterator and not called again; one
    // returning false stays for the next call.
    Iterator<ISessionCallback> it = callbacks.iterator();
    while (it.hasNext()) {
      final ISessionCallback next = it.next();
      if (next.callback(doc, pp)) {
        it.remove();
      }
    }
  }

  @Override
  public boolean removeListener(final Triple tripleMatch, final IAddDeleteTriple listener) {

    // Mirrors addListener's field order, so a pattern is looked for under the same key it was
    // stored under.
    if (!(removeListener(TripleField.OBJECT, tripleMatch, listener) || removeListener(TripleField.SUBJECT, tripleMatch, listener) ||
          removeListener(TripleField.PREDICATE, tripleMatch, listener))) {

      if (!listenToAllListeners.remove(listener)) {
        return false;
      }
    }

    return true;
  }

  /** Clear the caches and give this session a new id.
   */
  @Override
  public void reuse() {
    clearCaches();
    // The manager tombstones the old id and stores this session under a new one.
    TBL.getSessionManager().renumber(this);
  }

  @Override
  public String toString() {
    return clientSessionId;
  }

  /** Register the listener under the given field of the pattern.
   * @return false if that field is Node.ANY, else true.
   */
  private boolean addListener(final TripleField f,
                              final Triple tripleMatch,
                              final IAddDeleteTriple listener) {

    // Estabish that 'f' is not a wildcard:
    final Node key = f.getField(tripleMatch);
    if (key == Node.ANY)
      return false;

    final ConcurrentCreateMap<Triple, Collection<IAddDeleteTriple>> listenersInterestedInNode =
      selectiveListeners.getOrCreate(key);

    final Collection<IAddDeleteTriple> statementListeners =
      listenersInterestedInNode.getOrCreate(tripleMatch);

    statementListeners.add(listener);

    return true;
  }

  private Iterator<IAddDeleteTriple> getListeners(final Triple t) {
    // Notification order is the listen-to-all listeners, then patterns keyed by the triple's
    // subject, predicate and object; a listener added under two matching patterns is called once
    // for each.
    return new IteratorIterator<IAddDeleteTriple>(
        new SingletonIterator<Iterator<IAddDeleteTriple>>(listenToAllListeners.
          iterator())
          .andThen(getListeners(t, TripleField.SUBJECT).
          andThen(getListeners(t, TripleField.PREDICATE).
          andThen(getListeners(t, TripleField.OBJECT)))));
  }

  private ExtendedIterator<Iterator<IAddDeleteTriple>> getListeners(final Triple t,
                                                                    final TripleField field) {

    // A plain get, so looking up listeners for a triple never creates map entries for its nodes.
    final ConcurrentCreateMap<Triple, Collection<IAddDeleteTriple>> listenersInterestedInNode =
      selectiveListeners.get(field.getField(t));

    if (null == listenersInterestedInNode) {
      return None;
    }

    // Keep the patterns matching the triple, then map each to its listeners.
    return new FilterKeepIterator<Map.Entry<Triple, Collection<IAddDeleteTriple>>>(

      new Filter<Map.Entry<Triple, Collection<IAddDeleteTriple>>>() {

        @Override
        public boolean accept(final Map.Entry<Triple, Collection<IAddDeleteTriple>> x) {
          // The key node only narrows the candidates; Triple.matches treats Node.ANY as matching
          // anything, so under o the pattern (ANY, p, o) accepts (s, p, o) but not (s, q, o).
          return (x.getKey().matches(t));
        }
      },
      listenersInterestedInNode.entrySet().iterator()).
      
      mapWith(new Map1<Map.Entry<Triple, Collection<IAddDeleteTriple>>, Iterator<IAddDeleteTriple>>() {

        @Override
        public Iterator<IAddDeleteTriple> map1(final Map.Entry<Triple, Collection<IAddDeleteTriple>> x) {
          return (x.getValue().iterator());
        }
      });
  }

  /** Once only, register a graph listener on the sub-graphs and the selected base graph that forwards
   * added and deleted triples to the matching listeners.
   */
  private void initListening() {

    if (graphListener != null) {
      return;
    }

    graphListener = new AbstractGraphListener() {

      // Remove-all events are not forwarded to the triple listeners.
      protected void notifyRemoveAll(final Graph source, final Triple pattern) {
        // ignored.
      }

      public void notifyDeleteTriple(final Graph g, final Triple t) {

        for (final Iterator<IAddDeleteTriple> it = getListeners(t); it.hasNext();) {
          it.next().delete(t);
        }
      }

      public void notifyAddTriple(final Graph g, final Triple t) {
        for (final Iterator<IAddDeleteTriple> it = getListeners(t); it.hasNext();) {
          it.next().add(t);
        }
      }
    };

    // The sub-graphs of the session model and the selected base graph are watched, all with the
    // same listener.
    for (final Graph g : getModel(this).getSubGraphs()) {
      listenTo(g);
    }

    listenTo(getSelectedBaseModel().getGraph());
  }

  private void listenTo(final Graph g) {
    WeakGraphListener.addListener(g, graphListener);
  }

  private void loadBaseModelAndImports(final URI baseURI,
                                       final IProgressMonitor monitor)
    throws TBLException {

    // Load main ontology, retrieve import statements
    baseModel = loadGraph(baseURI, monitor);

    // Only import failures are caught here; loadGraph above throws its own TBLException outside
    // this try.
    try {

      // Load imported ontologies.
      IO.loadImports(baseModel, baseURI, new HashSet<>(), loadHelper(),
                     monitor);
    }

    catch (Exception e) {
      throw new TBLException("a problem occurred while loading the imported" +
                             " models from the main ontology: " + baseURI +
                             ". Please check for any missing imported BaseURI's in this ontology", e);
    }
  }

  /**
   * Load the model with the given base URI.
   * @param baseURI -- a URI naming a Graph in our domain space.
   * @param monitor -- reports the loading progress.
   * @return the loaded model.
   * @throws TBLException
   */
  private Model loadGraph(final URI baseURI, final IProgressMonitor monitor)
    throws TBLException {

    monitor.setTaskName("Loading " + baseURI);

    try {

      return IO.load(baseURI, monitor, loadHelper());
    }

    catch (final UnknownHostException e) {

      // An unknown host becomes an HTTP 404 error; this catch must stay before the general
      // Exception catch, which Java would otherwise reject as unreachable.
      throw new HttpErrorException("Unknown host: " + e.getMessage() + " ( baseURI = " + baseURI + ")", HttpURLConnection.HTTP_NOT_FOUND, e);
    }

    catch (final Exception e) {
      throw new TBLException("a problem ocurred while loading model with base uri " + baseURI, e);
    }
  }

  /** Create the session's RDF model from the base, system and inference models via RDFModelFactory.
   *
   * @param baseURI -- top-level graph URI.
   * @return the new RDF model.
   */
  private RDFModel loadInitialOntModel(final URI baseURI) {

    // Reads the baseModel field, so loadBaseModelAndImports must have run first.
    return RDFModelFactory.get().createRDFModel(baseModel,
                                                systemModel,
                                                infModel,
                                                this,
                                                getSelectedBaseURI());
  }

  private boolean removeListener(final TripleField f,
                                 final Triple tripleMatch,
                                 final IAddDeleteTriple listener) {

    // Estabish that 'f' is not a wildcard:
    final Node key = f.getField(tripleMatch);
    if (key == Node.ANY)
      return false;

    final ConcurrentCreateMap<Triple, Collection<IAddDeleteTriple>> listenersInterestedInNode =
      selectiveListeners.getOrCreate(key);

    final Collection<IAddDeleteTriple> statementListeners =
      listenersInterestedInNode.getOrCreate(tripleMatch);

    statementListeners.remove(listener);

    // True whenever the pattern has a concrete field, whether or not the listener was registered
    // under it.
    return true;
  }

  /**
   * Adds to infModel without clearing it, so statements inferred earlier stay.
   */
  private void runInference(final URI baseURI, final OntModel ontModel) {

    // Run TBL-inference.
    final Model baseInfModel = TBLInferences.getInfModel(baseURI, ontModel);

    // Add TBL-inference results to working copy of infModel
    infModel.add(baseInfModel.listStatements());
  }

  /**
   * This function finds the label associated with an RDF Node in the current user's dictionaries.
   * @param rdfNode - the node for which the label is to be found
   * @return the label found by the dictionaries
   */
  @Override
  public String getLabel(final RDFNode rdfNode) {
    return getDictionaries().findLabelFor(rdfNode);
  }

  /**
   * This function finds the label associated with a Node in the current user's dictionaries.
   * @param node - the node for which the label is to be found
   * @return the label found by the dictionaries
   */
  @Override
  public String getLabel(final Node node) {
    return getDictionaries().findLabelFor(getModel().asRDFResource(node));
  }

  /**
   * @param baseURI -- uniquely identifies a Graph's content -- never null.
   * @param theModelIfKnown -- an existing RDF model, or null if not known.
   * @throws TBLException
   */
  protected void init(final URI baseURI, final RDFModel theModelIfKnown)
    throws TBLException {
    final IProgressMonitor monitor = DebuggingProgressMonitor.create();

    // Sets baseModel, which loadInitialOntModel reads, so this must run first.
    loadBaseModelAndImports(baseURI, monitor);

    rdfModel =
      (theModelIfKnown != null) ? theModelIfKnown :
        loadInitialOntModel(baseURI);

    // Inference needs rdfModel, whether supplied or built above.
    runInference(baseURI, rdfModel);

    // A supplied model is not registered again here; only a model built above enters the
    // registries.
    if (theModelIfKnown == null) {
      // Register in TB registries
      GraphTracker.get().register(infModel.getGraph());
      TB.getRDFModelRegistry().registerRDFModel(rdfModel, baseModel,
                                                       infModel, systemModel);
    }

    clientTriples = new ClientMemoryManager(this);
  }

  protected IOHelper<Model> loadHelper() {
    return clientApplicationSession.helper();
  }

  void number() {
    // Only a running count; the id below does not depend on it.
    clientSessionIdIndex++;
    // 130 random bits written in base 32, five bits per digit, give at most 26 digits; leading
    // zero digits are dropped, so an id can be shorter.
    clientSessionId = new BigInteger(130, sessionIdRandom).toString(32);
  }

  void setApplicationSession(final boolean applicationSession) {
    this.applicationSession = applicationSession;
  }

  @Override
  public final void setChanged() {
    clientApplicationSession.addChanged(this);
  }

  /** Abort the given pattern matcher in the client session.
   *
   * @param patternMatcherID -- the id of the matcher to abort.
   */
  @Override
  public void abortPatternMatcher(final String patternMatcherID) {
    clientApplicationSession.abortPatternMatcher(patternMatcherID);
  }

  @Override
  public GraphPatternMatcher getCurrentGraphPatternMatcher() {
    // Null until getGraphPatternMatcher has been called.
    return this.graphPatternMatcher;
  }

  /**
   *
   * @param patternMatcherID
   * @return the pattern matcher for this id, which also becomes the current one.
   */
  @Override
  public GraphPatternMatcher getGraphPatternMatcher(final String patternMatcherID) {
    final GraphPatternMatcher rslt =
      clientApplicationSession.getGraphPatternMatcher(patternMatcherID, getModel().getGraph());
    this.graphPatternMatcher = rslt;
    return rslt;
  }

  /** Create a new pattern matcher ID.
   * @return fresh ID for a new matcher.
   */
  @Override
  public String newPatternMatcherID() {
    // Post-increment: the first call returns "0", the next "1".
    return "" + (patternMatchCounter++);
  }
}
