/*
 * JUnit tests that run the named findByLabel cases against two test ontologies, with AssertXML set
 * to the attributes label, uri and matched.
 */
package org.obtefen.server.handlers.impl;

import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.AbstractTBLTestCase;
import org.obtefen.server.AssertXML;

public class TestFindByLabel2 extends AbstractTBLTestCase {
    
  @BeforeClass
  public static void beforeTests() throws Exception {
    // Both ontologies must be available before any test in the class runs, since @BeforeClass
    // executes once, before them all.
    TestDataUtils.needsTestOntology("http://tests.topbraid.org/examples/kennedys.owl");
    TestDataUtils.needsTestOntology("http://tests.server.obtefen.org/testdata/");
    
    AssertXML.setRelevantAttribs(new String[] {"label","uri","matched"});
  }
  
  @Override
  public String getBaseURI() {
    return "http://tests.topbraid.org/examples/kennedys";
  }
  
  @Test
  public void twoUppercase() throws Throwable {
    run("findByLabel-UpperCase");
  }

  @Test
    public void twoWordSearch() throws Throwable {
      run("findByLabel-TwoWordSearch");
    }

}
