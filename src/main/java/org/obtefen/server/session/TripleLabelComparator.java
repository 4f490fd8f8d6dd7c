package org.obtefen.server.session;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;

import java.util.Comparator;

/**
 * Compares triples by comparing the session labels of subject, predicate and object in turn.
 *
 */
public class TripleLabelComparator implements Comparator<Triple> {

  private final ITBLGraphSession		session;
  
  
  public TripleLabelComparator(ITBLGraphSession session) {
    super();
    this.session = session;
  }

  public int compare(Triple t1, Triple t2) {
    return comp(t1.getSubject(), t2.getSubject(), t1.getPredicate(), t2.getPredicate(), t1.getObject(), t2.getObject());
  }

  /**
   * Compare node pairs in order until one pair differs.
   * @param nodes A sequence of node pairs, so an even number of nodes.
   * @return
   */
  private int comp(Node ... nodes) {
    int rslt = 0;
    for (int i = 0; i < nodes.length && rslt == 0; i += 2) {
      Node n1 = nodes[i];
      Node n2 = nodes[i+1];
      if (!n1.equals(n2))
        rslt = getLabel(n1).compareTo(getLabel(n2));
    }
    return rslt;
  }
  
  private String getLabel(Node n) {
    return session.getLabel(session.getModel().getRDFNode(n));
  }

}
