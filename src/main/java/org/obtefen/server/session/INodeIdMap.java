package org.obtefen.server.session;

import com.hp.hpl.jena.graph.Node;

/**
 * Knows how to map ids (JS names for resources) to the internal identity of nodes.
 * It has a default mapping, whose elements are referred to by id, and maintains
 * a secondary mapping of id to node.
 *
 */
public interface INodeIdMap {

	/**
	 * Get the default id for the node, or null if the node is not mapped.
	 * @param node
	 * @return the bare id or null
	 */
	String getId(Node node);

	/**
	 * Get the node represented by the supplied ID, looking in the default
	 * mapping first and then in the secondary mapping.
	 * @param id
	 * @return
	 */
	Node getNode(String id);
	
	/**
	 * Adds an id and its node to the default mapping, in both directions.
	 * @param id
	 * @param node
	 */
	void put(String id, Node node);
	
	/**
	 * Puts a node only into the secondary map.
	 * @param id
	 * @param node
	 */
	void putSecondary(String id, Node node);
	
	/**
	 * Get the size of the mapping.
	 * @return
	 */
	int size();
	
	/**
	 * Format the supplied id for use in the mapping - remove tabs, newlines,
	 * and so on.
	 * @param id
	 * @return
	 */
	String format(String id);

}
