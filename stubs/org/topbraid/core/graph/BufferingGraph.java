/* Stand-in for the maker's org.topbraid.core.graph.BufferingGraph (library not available):
 * a graph that buffers adds and deletes over a delegate graph until commit() or rollBack(). */
package org.topbraid.core.graph;

import java.util.HashSet;
import java.util.Set;

import com.hp.hpl.jena.graph.Factory;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.TripleMatch;
import com.hp.hpl.jena.graph.impl.GraphBase;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.util.iterator.Filter;
import com.hp.hpl.jena.util.iterator.NiceIterator;

/**
 * Reads see the delegate (live) minus the buffered deletions plus the buffered additions.
 * Adds and deletes change only the buffers and are fired as this graph's own events;
 * the delegate is changed by commit() only.
 */
public class BufferingGraph extends GraphBase {

	private final Graph delegate;

	private Graph added = Factory.createDefaultGraph();

	private Set<Triple> deleted = new HashSet<Triple>();

	protected BufferingGraph(Graph delegate) {
		this.delegate = delegate;
	}

	public static BufferingGraph createBufferingGraph(Graph delegate) {
		return new BufferingGraph(delegate);
	}

	public Graph getDelegate() {
		return delegate;
	}

	/**
	 * @return the buffered additions
	 */
	public Graph getAddingGraph() {
		return added;
	}

	/**
	 * @return the buffered deletions
	 */
	public Set<Triple> getDeletedTriples() {
		return deleted;
	}

	public int getBufferedTriplesCount() {
		return added.size() + deleted.size();
	}

	@Override
	public void performAdd(Triple t) {
		deleted.remove(t);
		if (!delegate.contains(t)) {
			added.add(t);
		}
	}

	@Override
	public void performDelete(Triple t) {
		added.delete(t);
		if (delegate.contains(t)) {
			deleted.add(t);
		}
	}

	/**
	 * The delegate's matches that are not deleted, then the added matches that the delegate
	 * lacks. Removing through the iterator buffers the deletion.
	 */
	@Override
	protected ExtendedIterator<Triple> graphBaseFind(TripleMatch m) {
		final ExtendedIterator<Triple> kept = delegate.find(m).filterDrop(new Filter<Triple>() {
			@Override
			public boolean accept(Triple t) {
				return deleted.contains(t);
			}
		});
		final ExtendedIterator<Triple> fresh = added.find(m).filterDrop(new Filter<Triple>() {
			@Override
			public boolean accept(Triple t) {
				return delegate.contains(t);
			}
		});
		return new NiceIterator<Triple>() {

			private ExtendedIterator<Triple> from = kept;

			private Triple last;

			@Override
			public boolean hasNext() {
				return kept.hasNext() || fresh.hasNext();
			}

			@Override
			public Triple next() {
				from = kept.hasNext() ? kept : fresh;
				return last = from.next();
			}

			@Override
			public void remove() {
				if (from == kept) {
					deleted.add(last);
				}
				else {
					fresh.remove();
				}
			}

			@Override
			public void close() {
				kept.close();
				fresh.close();
			}
		};
	}

	/**
	 * The prefixes are those of the delegate.
	 */
	@Override
	public PrefixMapping getPrefixMapping() {
		return delegate.getPrefixMapping();
	}

	/**
	 * Writes the buffered deletions, then the buffered additions, through the delegate's
	 * delete and add (so the delegate's listeners hear them), then empties the buffers.
	 */
	public void commit() {
		for (Triple t : deleted) {
			delegate.delete(t);
		}
		for (Triple t : added.find(Triple.ANY).toList()) {
			delegate.add(t);
		}
		deleted = new HashSet<Triple>();
		added = Factory.createDefaultGraph();
	}

	/**
	 * Drops the buffers and fires the inverse events of the buffered changes.
	 */
	public void rollBack() {
		Set<Triple> wasDeleted = deleted;
		Graph wasAdded = added;
		deleted = new HashSet<Triple>();
		added = Factory.createDefaultGraph();
		for (Triple t : wasAdded.find(Triple.ANY).toList()) {
			notifyDelete(t);
		}
		for (Triple t : wasDeleted) {
			notifyAdd(t);
		}
	}
}
