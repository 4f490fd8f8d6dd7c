package org.obtefen.server;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.rdf.model.Model;

import java.net.URI;

import org.topbraid.core.graph.BufferingGraph;
import org.topbraid.core.io.IO;
import org.topbraid.jenax.model.JenaUtil;
import org.obtefen.server.servlet.TBLThreadPoolServletDriver;

/**
 * A change to a server graph, done at once by the constructor: the graph is loaded,
 * {@link #execute(Model)} changes it through a buffering graph, and the change is committed
 * (which saves the graph to its file).
 */
public abstract class GraphModification2 {

	/**
	 * Changes the graph {@code baseURI} by {@link #execute(Model)}, and commits it.
	 * @param baseURI the base URI of the graph to change
	 */
	public GraphModification2(URI baseURI) {
		try {
			Graph graph = IO.load(baseURI);
			BufferingGraph buffer = BufferingGraph.createBufferingGraph(graph);
			execute(JenaUtil.createDefaultModel(buffer));
			TBLThreadPoolServletDriver.getInstance().simpleGraphCommit(buffer);
		} catch (Exception e) {
			throw new RuntimeException("Could not change the graph " + baseURI, e);
		}
	}

	/**
	 * Makes the change.
	 * @param model the graph to change, buffered until the commit
	 */
	protected abstract void execute(Model model);
}
