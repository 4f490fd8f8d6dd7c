/*
 * Trims the session's client triple memory to the triples that match the pattern triples supplied
 * in the request. It calls checkSize with the "before" parameter ahead of the trim and the "after"
 * parameter once it is done, each defaulting to -1.
 */
package org.obtefen.server.handlers.impl;

import com.hp.hpl.jena.graph.Triple;

import java.util.ArrayList;
import java.util.List;

import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.session.ClientMemoryManager;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Document;

public class UncacheHandler extends AbstractXMLHandler {

  @Override
  protected void specificHandleWithSession(
    ITBLGraphSession session,
    IParameterProvider pp,
    Document doc) throws InterruptedException {
    ClientMemoryManager memory = session.getClientTriples();
    
    memory.checkSize(getIntParameter(pp, "before", -1));
    
    // This one-element array serves as an out-parameter, and getTriple sets it false when index i
    // is absent, which ends the loop. For example, patterns at indices 0 and 1 give two entries,
    // and none at all gives an empty list.
    boolean[] paramExists = new boolean[]{true};
    List<Triple> patterns = new ArrayList<Triple>();
    int i = 0;
    while(paramExists[0])
    {
      Triple t = getTriple(pp, i, paramExists);
      if(!paramExists[0])
      {
        break;
      }
      patterns.add(t);
      i++;
    }
    
    memory.keepMatching(patterns);
    
    memory.checkSize(getIntParameter(pp, "after", -1));
  }

}
