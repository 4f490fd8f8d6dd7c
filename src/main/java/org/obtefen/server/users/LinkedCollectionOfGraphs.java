package org.obtefen.server.users;

import com.hp.hpl.jena.graph.Graph;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.topbraid.core.graph.BufferingGraph;
import org.topbraid.core.io.IO;
import org.topbraid.eclipsex.log.Log;
import org.obtefen.server.TBLServerPlugin;
import org.obtefen.server.servlet.TBLThreadPoolServletDriver;

/** A collection of linked graphs, some of them taken from the GraphRegistry.
 * 
 * Create the views, then call init() on this.
 */
public class LinkedCollectionOfGraphs {
	
	
	/** Loads the graph at {@code base} from the GraphRegistry and returns a
	 * BufferingGraph over it that tracks the changes made to {@code copy}.
	 * 
	 * @return the BufferingGraph that tracks copy.
	 */
	public static BufferingGraph linkToGraphRegistry(Object sync, URI base, Graph copy) {
		Graph inGraphRegistry;
		try {
			inGraphRegistry = IO.load(base);
			// A mismatch is only logged; tracking still proceeds with the graph just loaded, not
			// with copy.
			if(!inGraphRegistry.isIsomorphicWith(copy)) {
				Log.logError("org.obtefen.server", "internal invariant failed in permissions code", null);
			}
			return TrackingGraph.createTrackingGraph(sync, inGraphRegistry, copy);
		} catch (Exception e1) {
			// Checked load failures are rethrown unchecked, so callers need no throws clause.
			throw new RuntimeException(e1);
		}
	}

	/**
	 * Keyed by graph URI; init() rejects any URI that is also listed in useGraphRegistry.
	 */
	Map<URI, ViewOfLinkedCollectionOfGraphs> owners = new HashMap<URI, ViewOfLinkedCollectionOfGraphs>();
	private final Set<URI> useGraphRegistry = new HashSet<URI>();
	
	public LinkedCollectionOfGraphs() {
	}
	
	public ViewOfLinkedCollectionOfGraphs create(URI u) {
		return new ViewOfLinkedCollectionOfGraphs(u, this);
	}

	public void fromGraphRegistry(URI u) {
		useGraphRegistry.add(u);
	}
	
	/**
	 * Views are initialised before the overlap check, so on an overlap they are already
	 * initialised but inited stays false.
	 */
	public void init() throws IllegalStateException {
		for(ViewOfLinkedCollectionOfGraphs v : owners.values()) {
			v.init();
		}
		for(URI u : useGraphRegistry) {
			if(owners.containsKey(u)) {
				throw new IllegalStateException("URI twice in collection: " + u);
			}
		}
		inited = true;
	}
	boolean inited=false;
	
	

	/** Starts the thread that commits the queued graphs, unless one is already running.
	 * The thread ends when the queue is empty.
	 */
	private synchronized Thread startCommittingThread() {
		if(committingThread == null) {
			committingThread = new Thread("System Graph Commitment") {
				@Override
				public void run() {
					boolean TRUE = TBLServerPlugin.getDefault().synchronizedTrue();
					while(TRUE) {
						BufferingGraph bg = toCommit.poll();
						if(bg == null) {
							synchronized(LinkedCollectionOfGraphs.this) {
								// The queue is checked again under the lock that
								// startCommittingThread holds. A graph queued after the poll is
								// then either seen here, or finds committingThread cleared and
								// starts a new thread.
								if(toCommit.isEmpty()) {
									committingThread = null;
									return;
								}
							}
							continue;
						}
						try {
							TBLThreadPoolServletDriver.getInstance().simpleGraphCommit(bg);
						} catch(RuntimeException e) {
							// Clearing the field lets the next commit start a fresh thread; graphs
							// still queued wait until then.
							synchronized(LinkedCollectionOfGraphs.this) {
								committingThread = null;
							}
							throw e;
						}
					}
				}
			};
			committingThread.start();
		}
		return committingThread;
	}

	private Thread committingThread = null;
	private final Queue<BufferingGraph> toCommit = new ConcurrentLinkedQueue<BufferingGraph>();
	/** Queues bg to be committed to the GraphRegistry and, if milli is positive,
	 * waits up to milli milliseconds for the committing thread.
	 * 
	 * @return true if bg is no longer waiting to be committed.
	 */
	boolean commitToGraphRegistry(BufferingGraph bg, long milli) {
		// A graph already waiting is not queued a second time.
		if( ! toCommit.contains(bg)) {
			toCommit.add(bg);
		}
		Thread nonNullCopyOfCommittingThread = startCommittingThread();
		if(milli > 0) {
			try {
				// join returns early once the thread ends, either because the queue drained or
				// because a commit failed.
				nonNullCopyOfCommittingThread.join(milli);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return ! toCommit.contains(bg);
	}

	/**
	 * Registry graphs are loaded fresh on each call; others come from the owning view's buffer
	 * delegate. A URI in neither set ends as a RuntimeException.
	 */
	Graph getBaseGraph(URI u) {
		try {
			return useGraphRegistry.contains(u)
				? IO.load(u)
	 			: ((BufferingGraph) owners.get(u).readWrite()).getDelegate();
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	

}
