package org.obtefen.server.registry;

import com.hp.hpl.jena.graph.Graph;

import java.net.URI;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.topbraid.core.TBPlugin;
import org.topbraid.core.graph.AbstractCachingGraph;
import org.topbraid.core.graph.CachingAllGraph;
import org.topbraid.core.registry.GraphSource;
import org.topbraid.core.registry.impl.AbstractGraphRegistry;
import org.topbraid.core.registry.impl.IGraphRegEntry;
import org.topbraid.javax.util.Pair;

/**
 * A graph registry, that keeps registered graphs from beeing swept by the
 * garbage collector.
 * 
 * 
 */
public class TBLGraphRegistry extends AbstractGraphRegistry {
	/**
	 * Keeps each registered graph strongly reachable for at least MINIMAL_STORE_TIME minutes, so
	 * the weak entries cannot be collected right after registration.
	 */
	private class StrongReferenceHolder {
		
		
		
		private final static int POLL_INTERVAL_MS = 500;
		private final Queue<Pair<Long, Graph>> queue;
		private final Thread daemonThread = new Thread(
				"TemporaryStrongReferenceHolder") {
			@Override
			public synchronized void run() {
				try {
					while (!Thread.currentThread().isInterrupted()) {
						// Entries are queued in registration order, so if the head has not
						// expired, no later entry has either.
						final Pair<Long, Graph> p = queue.peek();
						if (p == null) {
							// With an empty queue, new entries are noticed within 500 ms.
							wait(POLL_INTERVAL_MS);
						} else {
							// MINIMAL_STORE_TIME is read on every pass, so changing it affects
							// entries already queued. With 5 minutes, an entry stays 5 * 60 * 1000
							// = 300000 ms.
							final long waitUntil = p.x().longValue() + MINIMAL_STORE_TIME * 60 * 1000;
							final long now = System.currentTimeMillis();
							if (now > waitUntil) {
								// Dropping the head releases the queue's strong reference; the
								// graph may then be collected unless held elsewhere.
								queue.poll(); // remove head
							} else { // TBLGraph not yet expired - wait
								wait(waitUntil - now);
							}
						}
					}
				} catch (final InterruptedException e) {
					// ignore
				}
			}
		};

		public StrongReferenceHolder() {
			queue = new ConcurrentLinkedQueue<Pair<Long, Graph>>();
			TBPlugin.getDefault().registerAndStartDaemon(daemonThread);
		}

		public void add(final Graph g) {
			queue.add(new Pair<Long, Graph>(System.currentTimeMillis(), g));
		}
	}
		
	/**
	 * Public and mutable; the holder thread reads it live.
	 */
	public static int MINIMAL_STORE_TIME = 5; // In minutes
	private final StrongReferenceHolder strongRefHolder;
	/**
	 * CachingAllGraph instances stay strongly held here until unregister, not just for
	 * MINIMAL_STORE_TIME.
	 */
	private Map<URI, AbstractCachingGraph> strongRefsToCachingGraphs  = 
		new ConcurrentHashMap<URI, AbstractCachingGraph>();

	public TBLGraphRegistry() {
		super(false); // <- false = the registered Graphs are allowed to 
					  // be swept by the garbage collector in principle.
		this.strongRefHolder = new StrongReferenceHolder();
	}

	protected IGraphRegEntry createEntry(final Graph baseGraph, final URI uri,
			final GraphSource<?> source) {
		// Graph is added as strong ref into queue
		strongRefHolder.add(baseGraph);
		if (baseGraph instanceof CachingAllGraph) {
			strongRefsToCachingGraphs.put(uri, (AbstractCachingGraph)baseGraph);
		}
		return new WeakRefGraph(this, baseGraph, uri, source);
	}
	
	@Override
	public boolean unregister(URI baseURI) {
		// Drops the strong reference before the base entry is removed.
		strongRefsToCachingGraphs.remove(baseURI);
		return super.unregister(baseURI);
	}

	protected IGraphRegEntry createTempKey(final Graph baseGraph) {
		// Graph is only kept has weak reference but not added to
		// strongRefHolder
		return new WeakRefGraph(this, baseGraph, null, null);
	}

}
