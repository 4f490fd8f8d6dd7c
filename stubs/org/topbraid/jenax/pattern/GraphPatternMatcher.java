/* Stand-in for the maker's org.topbraid.jenax.pattern.GraphPatternMatcher (library not available).
 *
 * Matches a conjunction of triple patterns against a graph. Pattern nodes are concrete nodes, Node.ANY
 * (matches anything) or variables from getVariable("?x") (the same value wherever the variable occurs).
 * The patterns are matched in the order they were added; for each binding of the earlier patterns a
 * pattern takes at most max matching triples that lead to a complete solution, and the binding fails
 * if there are fewer than min (min = 0: optional, the pattern then adds nothing). The triples of every
 * complete solution are returned, except those of patterns marked omit. If a pattern listens, triples
 * added to the graph later that match it and complete a solution are reported to the listeners, with
 * the other non-omitted triples of that solution; abort() stops this. */
package org.topbraid.jenax.pattern;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.compose.Polyadic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.topbraid.jenax.graph.AbstractGraphListener;
import org.topbraid.jenax.graph.WeakGraphListener;

public class GraphPatternMatcher implements IAddPatternMatch {

	private static class Pattern {
		final Triple triple;
		final boolean listen;
		final boolean omit;
		final int min;
		final int max;

		Pattern(Triple triple, boolean listen, boolean omit, int min, int max) {
			this.triple = triple;
			this.listen = listen;
			this.omit = omit;
			this.min = min;
			this.max = max;
		}
	}

	private final Graph graph;

	private final List<Pattern> patterns = new CopyOnWriteArrayList<Pattern>();

	private final List<IGraphAddListener> listeners = new CopyOnWriteArrayList<IGraphAddListener>();

	/** The graphs the graph listener is registered on (weakly: a matcher nobody holds goes away). */
	private final List<Graph> listenedTo = new ArrayList<Graph>();

	private final AbstractGraphListener graphListener = new AbstractGraphListener() {

		@Override
		public void notifyAddTriple(Graph g, Triple t) {
			added(t);
		}

		@Override
		public void notifyDeleteTriple(Graph g, Triple t) {
		}

		@Override
		protected void notifyRemoveAll(Graph source, Triple pattern) {
		}
	};

	public GraphPatternMatcher(Graph graph) {
		this.graph = graph;
	}

	public void addPatternMatch(Triple pattern, boolean listen, boolean omit, int min, int max) {
		patterns.add(new Pattern(pattern, listen, omit, min, max));
	}

	public Node getVariable(String id) {
		return Node.createVariable(id.substring(1));
	}

	public boolean hasListeningMatch() {
		for (Pattern p : patterns) {
			if (p.listen) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the match.
	 * @param unused  not used by this stand-in
	 * @return the non-omitted triples of all solutions
	 */
	public synchronized Set<Triple> match(boolean unused) {
		Set<Triple> rslt = new LinkedHashSet<Triple>();
		solve(0, new HashMap<Node, Node>(), new ArrayList<Triple>(), -1, null, rslt);
		return rslt;
	}

	public synchronized void addListener(IGraphAddListener listener) {
		if (listenedTo.isEmpty()) {
			listenTo(graph);
		}
		listeners.add(listener);
	}

	/** Stops listening: the graph listener is unregistered and the listeners dropped. */
	public synchronized void abort() {
		for (Graph g : listenedTo) {
			WeakGraphListener.removeListener(g, graphListener);
		}
		listenedTo.clear();
		listeners.clear();
	}

	/** Additions through a union arrive at its base graph, so listen to the parts of a union. */
	private void listenTo(Graph g) {
		if (g instanceof Polyadic) {
			Polyadic union = (Polyadic) g;
			if (union.getBaseGraph() != null) {
				listenTo(union.getBaseGraph());
			}
			for (Graph sub : union.getSubGraphs()) {
				if (sub != union.getBaseGraph()) {
					listenTo(sub);
				}
			}
		} else if (!listenedTo.contains(g)) {
			WeakGraphListener.addListener(g, graphListener);
			listenedTo.add(g);
		}
	}

	private synchronized void added(Triple t) {
		if (listeners.isEmpty()) {
			return;
		}
		Set<Triple> found = new LinkedHashSet<Triple>();
		for (int i = 0; i < patterns.size(); i++) {
			if (patterns.get(i).listen && bind(patterns.get(i).triple, t, new HashMap<Node, Node>()) != null) {
				solve(0, new HashMap<Node, Node>(), new ArrayList<Triple>(), i, t, found);
			}
		}
		for (Triple f : found) {
			for (IGraphAddListener l : listeners) {
				l.notifyAddTriple(graph, f);
			}
		}
	}

	/**
	 * Extends the binding by the patterns from index i on; each complete solution adds its non-omitted
	 * triples to rslt. A triple counts towards min and max of its pattern only if it is part of a
	 * solution. The pattern at index fixed matches only the triple fixedTriple, which must be part of a
	 * solution.
	 * @return whether a solution was found
	 */
	private boolean solve(int i, Map<Node, Node> binding, List<Triple> chosen, int fixed, Triple fixedTriple, Set<Triple> rslt) {
		if (i == patterns.size()) {
			rslt.addAll(chosen);
			return true;
		}
		Pattern p = patterns.get(i);
		Iterator<Triple> it;
		if (i == fixed) {
			it = Collections.singletonList(fixedTriple).iterator();
		} else {
			it = graph.find(substitute(p.triple.getSubject(), binding), substitute(p.triple.getPredicate(), binding),
					substitute(p.triple.getObject(), binding));
		}
		Set<Triple> local = new LinkedHashSet<Triple>();
		int count = 0;
		while (it.hasNext() && count < p.max) {
			Triple t = it.next();
			Map<Node, Node> b = bind(p.triple, t, new HashMap<Node, Node>(binding));
			if (b != null) {
				if (!p.omit) {
					chosen.add(t);
				}
				if (solve(i + 1, b, chosen, fixed, fixedTriple, local)) {
					count++;
				}
				if (!p.omit) {
					chosen.remove(chosen.size() - 1);
				}
			}
		}
		if (count == 0) {
			// optional pattern: the solution goes on without it
			return i != fixed && p.min <= 0 && solve(i + 1, binding, chosen, fixed, fixedTriple, rslt);
		}
		if (count < p.min && i != fixed) {
			return false;
		}
		rslt.addAll(local);
		return true;
	}

	private static Node substitute(Node n, Map<Node, Node> binding) {
		if (n.isVariable()) {
			Node value = binding.get(n);
			return value == null ? Node.ANY : value;
		}
		return n;
	}

	/** The binding extended so that the pattern matches t, or null if it cannot. */
	private static Map<Node, Node> bind(Triple pattern, Triple t, Map<Node, Node> binding) {
		if (bind(pattern.getSubject(), t.getSubject(), binding) && bind(pattern.getPredicate(), t.getPredicate(), binding)
				&& bind(pattern.getObject(), t.getObject(), binding)) {
			return binding;
		}
		return null;
	}

	private static boolean bind(Node pattern, Node value, Map<Node, Node> binding) {
		if (pattern.isVariable()) {
			Node old = binding.put(pattern, value);
			return old == null || old.equals(value);
		}
		return pattern.matches(value);
	}
}
