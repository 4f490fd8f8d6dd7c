/*
 * Keeps a Graph weakly reachable while holding its URI, source and an optional config model as a
 * registry entry. cleanUp passes the URI, source and this entry back to the registry given at
 * construction.
 */
package org.obtefen.server.registry;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.rdf.model.Model;

import java.net.URI;

import org.topbraid.core.registry.GraphSource;
import org.topbraid.core.registry.impl.AbstractGraphRegistry;
import org.topbraid.core.registry.impl.IGraphRegEntry;
import org.topbraid.javax.util.WeakRef;

/**
 * Weak reference to be used in the GraphRegistries.
 * 
 * 
 */
class WeakRefGraph extends WeakRef<Graph> implements IGraphRegEntry {

	private URI uri;
	private Model configModel;
	private GraphSource<?> source;
	/**
	 * Fixed at construction; every cleanUp call goes to this registry.
	 */
	private final AbstractGraphRegistry graphRegistry;

	WeakRefGraph(AbstractGraphRegistry graphRegistry, Graph graph, URI uri,
			GraphSource<?> source) {
		super(graph);
		setUri(uri);
		setSource(source);
		this.graphRegistry = graphRegistry;
	}

	public void cleanUp() {
		graphRegistry.cleanUpx(getUri(), getSource(), this);
	}

	public Model getConfigModel() {
		return configModel;
	}

	public GraphSource<?> getSource() {
		return source;
	}

	public URI getUri() {
		return uri;
	}

	public void setConfigModel(Model configModel) {
		this.configModel = configModel;
	}

	public void setSource(GraphSource<?> source) {
		this.source = source;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}

}
