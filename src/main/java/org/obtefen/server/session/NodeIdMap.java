/*
 * Keeps a two-way map between ids and nodes, plus a one-way secondary id-to-node map, all held in
 * ConcurrentHashMaps. A lookup by id first strips tabs and newlines, then checks the primary map,
 * then the secondary one, and finally maps "*" to Node.ANY.
 */
package org.obtefen.server.session;

import com.hp.hpl.jena.graph.Node;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NodeIdMap implements INodeIdMap {

  private Map<String, Node>	id2Node = new ConcurrentHashMap<String, Node>();
  private Map<Node, String>	node2Id = new ConcurrentHashMap<Node, String>();
  private final Map<String, Node> secondaryId2Node = new ConcurrentHashMap<String, Node>();
  
  public NodeIdMap() {
  }
  
  public String getId(Node node) {
    return node2Id.get(node);
  }

  public Node getNode(String id) {
    id = format(id);
    Node node = id2Node.get(id);
    if (node == null) {
      node = getSecondaryId2Node().get(id);
      // The "*" wildcard applies only when neither map holds that id, so a node put under "*"
      // takes precedence.
      if ((node == null) && id.equals("*")) {
        node = Node.ANY;
      }
    }
    return node;
  }

  public String format(String id) {
    return id.
      replaceAll("\\t","").
      replaceAll("\\n","");
  }
  
  public void put(String id, Node node) {
    id2Node.put(format(id), node);
    node2Id.put(node, id);
  }
  
  public void putSecondary(String id, Node node) {
    getSecondaryId2Node().put(format(id), node);
  }

	public int size() {
		return id2Node.size();
	}

  Map<String, Node> getSecondaryId2Node() {
    return secondaryId2Node;
  }

}
