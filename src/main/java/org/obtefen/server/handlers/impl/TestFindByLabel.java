/*
 * Runs the findByLabel request scenarios against the geotravel base URI and checks the default
 * session's open cursors between runs. The incomplete and type tests each run a first request that
 * must leave cursor "0" open, then a follow-up that must leave it gone, so the two runs have to
 * happen in that order on the same session.
 */
package org.obtefen.server.handlers.impl;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.AbstractTBLTestCase;
import org.obtefen.server.AssertXML;
import org.obtefen.server.cursors.OpenCursors;
import org.obtefen.server.session.ITBLGraphSession;

public class TestFindByLabel extends AbstractTBLTestCase {
  
  @BeforeClass
  public static void beforeTests() throws Exception {
    TestDataUtils.needsTestOntology("http://tests.topbraid.org/libraries/Examples/geotravel.owl");
    TestDataUtils.needsTestOntology("http://tests.server.obtefen.org/testdata/");
    
    // XML results are compared only on the label, uri and matched attributes, set once before any
    // test in this class runs.
    AssertXML.setRelevantAttribs(new String[] {"label","uri","matched"});
  }
  
  @Test
  public void complete() throws Throwable {
    run("findByLabel-complete");
  }

  @Override
  public String getBaseURI() {
    return "http://tests.topbraid.org/libraries/Examples/geotravel.owl";
  }

  
  @Test
  public void incomplete() throws Throwable {
    ITBLGraphSession session = getDefaultSession();
    run("findByLabel-incomplete");

    // The partial first result has to leave cursor "0" registered so that the follow-up request
    // can continue it.
    Assert.assertNotNull("Could not find cursor 0",OpenCursors.getManager(session).get("0"));
    
    run("findByLabel-incompleteRest");

    Assert.assertNull(OpenCursors.getManager(session).get("0"));
  }
  
  @Test
  public void type() throws Throwable {
    ITBLGraphSession session = getDefaultSession();
    run("findByLabel-type1");
    
    Assert.assertNotNull(OpenCursors.getManager(session).get("0"));
    
    run("findByLabel-type2");
    
    Assert.assertNull(OpenCursors.getManager(session).get("0"));
  }

}
