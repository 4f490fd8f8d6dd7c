/*
 * Stand-in for the maker's org.topbraid.core.registry.impl.AbstractGraphRegistry (the maker's library
 * is not available): the shared graphs by base URI. Subclasses make the entries, which may hold their
 * graph weakly; the maker's IO registers the graphs it loads.
 */
package org.topbraid.core.registry.impl;

import com.hp.hpl.jena.graph.Graph;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.topbraid.core.graph.BufferingGraph;
import org.topbraid.core.registry.GraphSource;

public abstract class AbstractGraphRegistry {

	private final Map<URI, IGraphRegEntry> entries = new ConcurrentHashMap<URI, IGraphRegEntry>();

	/**
	 * @param keepStrongRefs the project passes false only: the registry holds each graph through
	 *        its entry alone (which the subclass may make weak)
	 */
	protected AbstractGraphRegistry(boolean keepStrongRefs) {
	}

	protected abstract IGraphRegEntry createEntry(Graph baseGraph, URI uri, GraphSource<?> source);

	protected abstract IGraphRegEntry createTempKey(Graph baseGraph);

	/**
	 * Registers the graph under its base URI, replacing any other.
	 */
	public void register(URI baseURI, Graph graph) {
		entries.put(baseURI, createEntry(graph, baseURI, null));
	}

	/**
	 * Forgets the graph, so that the next load reads it again.
	 * @return whether a graph was registered
	 */
	public boolean unregister(URI baseURI) {
		return entries.remove(baseURI) != null;
	}

	/**
	 * Drops the entry of a graph that has been collected.
	 */
	public void cleanUpx(URI uri, GraphSource<?> source, IGraphRegEntry entry) {
		if (uri != null) {
			entries.remove(uri, entry);
		}
	}

	/**
	 * @return the registered graph, or null (nothing is loaded)
	 */
	public Graph getBaseGraph(URI baseURI) {
		IGraphRegEntry entry = entries.get(baseURI);
		if (entry == null) {
			return null;
		}
		Graph graph = entry.get();
		if (graph == null) {
			entries.remove(baseURI, entry);
		}
		return graph;
	}

	/**
	 * @param graph a registered graph, or a BufferingGraph over one
	 * @return its base URI, or null
	 */
	public URI getBaseURI(Graph graph) {
		if (graph instanceof BufferingGraph) {
			graph = ((BufferingGraph) graph).getDelegate();
		}
		for (Map.Entry<URI, IGraphRegEntry> e : entries.entrySet()) {
			if (e.getValue().get() == graph) {
				return e.getKey();
			}
		}
		return null;
	}

	/**
	 * @return the base URI registered for an owl:imports URI: the URI itself
	 */
	public URI getImportBaseURI(URI importURI) {
		return importURI;
	}
}
