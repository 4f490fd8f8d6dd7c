package org.obtefen.server.session;

import com.hp.hpl.jena.graph.Node;

/**
 * Issue long ids (sort-of) and be done with it.
 *
 */
public class LongIdNodeIdGenerator implements INodeIdGenerator {

	private long index = 0;
	
	public String getId(Node node) {
		// Pre-increment, so the first id is "1"; the node is ignored.
		return String.valueOf(++index);
	}

}
