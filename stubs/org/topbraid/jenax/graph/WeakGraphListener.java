/* Stand-in for the maker's org.topbraid.jenax.graph.WeakGraphListener (library not available): registers
 * a listener on a graph through a proxy that holds it weakly; the proxy unregisters itself at the first
 * event after the listener has been collected. */
package org.topbraid.jenax.graph;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.GraphListener;
import com.hp.hpl.jena.graph.Triple;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class WeakGraphListener {

	public static void addListener(Graph g, GraphListener l) {
		g.getEventManager().register(new Proxy(g, l));
	}

	/** Removes the proxy of l (proxies are equal when they hold the same listener). */
	public static void removeListener(Graph g, GraphListener l) {
		g.getEventManager().unregister(new Proxy(g, l));
	}

	private static class Proxy implements GraphListener {

		private final Graph graph;

		private final WeakReference<GraphListener> ref;

		Proxy(Graph graph, GraphListener l) {
			this.graph = graph;
			this.ref = new WeakReference<GraphListener>(l);
		}

		private GraphListener listener() {
			GraphListener l = ref.get();
			if (l == null) {
				graph.getEventManager().unregister(this);
			}
			return l;
		}

		@Override
		public boolean equals(Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof Proxy)) {
				return false;
			}
			GraphListener l = ref.get();
			return l != null && l == ((Proxy) o).ref.get();
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(ref.get());
		}

		public void notifyAddTriple(Graph g, Triple t) {
			GraphListener l = listener();
			if (l != null) {
				l.notifyAddTriple(g, t);
			}
		}

		public void notifyAddArray(Graph g, Triple[] triples) {
			GraphListener l = listener();
			if (l != null) {
				l.notifyAddArray(g, triples);
			}
		}

		public void notifyAddList(Graph g, List<Triple> triples) {
			GraphListener l = listener();
			if (l != null) {
				l.notifyAddList(g, triples);
			}
		}

		public void notifyAddIterator(Graph g, Iterator<Triple> it) {
			GraphListener l = listener();
			if (l != null) {
				l.notifyAddIterator(g, it);
			}
		}

		public void notifyAddGraph(Graph g, Graph added) {
			GraphListener l = listener();
			if (l != null) {
				l.notifyAddGraph(g, added);
			}
		}

		public void notifyDeleteTriple(Graph g, Triple t) {
			GraphListener l = listener();
			if (l != null) {
				l.notifyDeleteTriple(g, t);
			}
		}

		public void notifyDeleteList(Graph g, List<Triple> triples) {
			GraphListener l = listener();
			if (l != null) {
				l.notifyDeleteList(g, triples);
			}
		}

		public void notifyDeleteArray(Graph g, Triple[] triples) {
			GraphListener l = listener();
			if (l != null) {
				l.notifyDeleteArray(g, triples);
			}
		}

		public void notifyDeleteIterator(Graph g, Iterator<Triple> it) {
			GraphListener l = listener();
			if (l != null) {
				l.notifyDeleteIterator(g, it);
			}
		}

		public void notifyDeleteGraph(Graph g, Graph removed) {
			GraphListener l = listener();
			if (l != null) {
				l.notifyDeleteGraph(g, removed);
			}
		}

		public void notifyEvent(Graph source, Object value) {
			GraphListener l = listener();
			if (l != null) {
				l.notifyEvent(source, value);
			}
		}
	}
}
