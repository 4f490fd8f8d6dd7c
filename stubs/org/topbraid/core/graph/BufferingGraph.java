/* Stand-in for the maker's org.topbraid.core.graph.BufferingGraph (library not available):
 * a graph that buffers adds and deletes over a delegate graph until commit() (which also saves a
 * registered delegate into its workspace file) or rollBack(). */
package org.topbraid.core.graph;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import com.hp.hpl.jena.graph.Factory;
import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.GraphListener;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.graph.TripleMatch;
import com.hp.hpl.jena.graph.impl.GraphBase;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.sparql.util.graph.GraphListenerBase;
import com.hp.hpl.jena.util.iterator.ExtendedIterator;
import com.hp.hpl.jena.util.iterator.Filter;
import com.hp.hpl.jena.util.iterator.NiceIterator;

import org.eclipse.core.resources.IFile;
import org.topbraid.core.TB;
import org.topbraid.core.io.IO;
import org.topbraid.core.registry.impl.AbstractGraphRegistry;
import org.topbraid.jenax.graph.WeakGraphListener;

/**
 * Reads see the delegate (live) minus the buffered deletions plus the buffered additions.
 * Adds and deletes change only the buffers and are fired as this graph's own events;
 * the delegate is changed by commit() only. The delegate's visible changes are fired too.
 */
public class BufferingGraph extends GraphBase {

	private final Graph delegate;

	private Graph added = Factory.createDefaultGraph();

	private Set<Triple> deleted = new HashSet<Triple>();

	/**
	 * Repeats the delegate's changes that this graph shows (not hidden by the buffers) as this
	 * graph's own events, so that its listeners hear other sessions' commits.
	 */
	private final GraphListener forward = new GraphListenerBase() {

		@Override
		protected void addEvent(Triple t) {
			if (!added.contains(t) && !deleted.contains(t)) {
				notifyAdd(t);
			}
		}

		@Override
		protected void deleteEvent(Triple t) {
			if (!added.contains(t) && !deleted.contains(t)) {
				notifyDelete(t);
			}
		}
	};

	protected BufferingGraph(Graph delegate) {
		this.delegate = delegate;
		WeakGraphListener.addListener(delegate, forward);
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
	 * delete and add (so the delegate's listeners hear them), then empties the buffers and
	 * saves a changed delegate into its workspace file, if it is a registered graph with one.
	 */
	public void commit() {
		boolean changed = getBufferedTriplesCount() > 0;
		for (Triple t : deleted) {
			delegate.delete(t);
		}
		for (Triple t : added.find(Triple.ANY).toList()) {
			delegate.add(t);
		}
		deleted = new HashSet<Triple>();
		added = Factory.createDefaultGraph();
		AbstractGraphRegistry registry = TB.getGraphRegistry();
		URI baseURI = changed && registry != null ? registry.getBaseURI(delegate) : null;
		IFile file = baseURI == null ? null : TB.getFileRegistry().getPreferredFile(baseURI);
		if (file != null) {
			try {
				IO.write(file, ModelFactory.createModelForGraph(delegate), "TURTLE", baseURI.toString());
			}
			catch (Exception ex) {
				throw new RuntimeException("Could not save " + baseURI + " to " + file, ex);
			}
		}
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
