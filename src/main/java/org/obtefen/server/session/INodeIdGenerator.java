package org.obtefen.server.session;

import com.hp.hpl.jena.graph.Node;

public interface INodeIdGenerator {

	/**
	 * Get the id of the node that will be unique based on the underlying algorithm.
	 * @param node
	 * @return
	 */
	String getId(Node node);
	
}
