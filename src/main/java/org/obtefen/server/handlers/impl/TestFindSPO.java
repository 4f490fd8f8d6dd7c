/*
 * Runs the findSPO request scenarios against the geotravel base URI and compares their XML results
 * on the label and uri attributes only. Two of the tests chain two scenarios, so the second
 * scenario runs on whatever session state the first one left.
 */
package org.obtefen.server.handlers.impl;

import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.AbstractTBLTestCase;
import org.obtefen.server.AssertXML;

public class TestFindSPO extends AbstractTBLTestCase {
  @BeforeClass
  public static void beforeClass() throws Exception {
    TestDataUtils.needsTestOntology("http://tests.server.obtefen.org/testdata/");
    AssertXML.setRelevantAttribs(new String[] {"label","uri"});
  }

  @Override
  public String getBaseURI() {
    return "http://tests.topbraid.org/libraries/Examples/geotravel.owl";
  }
  
  @Test
  public void test_incomplete() throws Throwable {
    run("findSPO-incomplete");
  }
  
  @Test
  public void test_incomplete2() throws Throwable {
    run("findSPO-incomplete");
    // This runs after findSPO-incomplete so that it sees the session state that scenario leaves
    // behind.
    run("findSPO-incomplete2");
  }
  
  @Test
  public void test_multiple() throws Throwable {
    run("findSPO-multiple");
  }
  
  @Test
  public void test_rdfsLabel() throws Throwable {
    run("findSPO-rdfsLabel");
  }
  
  @Test
  public void test_rdfsLabelThenrdfType() throws Throwable {
    run("findSPO-rdfsLabel");
    run("findSPO-rdfType");
  }
  
}
