/*
 * Performance tests for the valueSet graph. They time opening the app session followed by a
 * findSPO action with max0 of 200, building the graph's Lucene index, and eight getServices calls
 * split between the base URI and one concept resource.
 */
package org.obtefen.server.performance;

import java.io.IOException;

import org.apache.commons.httpclient.HttpException;
import org.junit.Assert;
import org.junit.Test;
import org.obtefen.server.TBL;
import org.obtefen.server.TBLException;
import org.obtefen.server.client.XPathChecker;
import org.obtefen.server.dictionary.DictionaryException;
import org.obtefen.server.dictionary.LuceneDictionary;
import org.obtefen.server.dictionary.LuceneDictionaryFactory;

public class MedicalEVMSTesting extends AbstractPerformanceTest {
  private static final String BASE_URI = "http://www.topquadrant.com/EVMS/medical/valueSet";
  

	public MedicalEVMSTesting() {
		super(BASE_URI);
	}

  @Test
  public void testStartApp() throws HttpException, IOException {
    long start = System.currentTimeMillis();
    open();
    long end = System.currentTimeMillis();
    performancePrint("testStartApp", start, end);

    
    addAction(new XPathChecker(), "findSPO", "max0", "200");
    
    post();
    
    long end2 = System.currentTimeMillis();
    // Timing starts at the end of open, so testFindSPO covers only adding and posting the findSPO
    // action.
    performancePrint("testFindSPO", end, end2);
  }
  
  @Test
  public void createDict() throws TBLException {
    long start = System.currentTimeMillis();
    try {
      LuceneDictionary dict = LuceneDictionaryFactory.get(TBL.createURI(BASE_URI), null);
      dict.createIndex(true);
      long end = System.currentTimeMillis();
      performancePrint("createDict", start, end);
    } catch (DictionaryException e) {
      // A DictionaryException is written to the shared stream and fails the test, so a failed
      // build prints no timing line.
      stream.println("Created Dictionary for "+BASE_URI+" resulted in error: "+e.getMessage());
      Assert.fail(e.getMessage());
    }
  }

  @Test
  public void testGetServices() throws HttpException, IOException {


    open();
    // The counter goes into each timing key, for example "getServices1 - " plus the base URI for
    // the first call, so the eight lines keep distinct keys.
    int i = 1;
    getServices("getServices", i++, BASE_URI);
    getServices("getServices", i++, BASE_URI);
    getServices("getServices", i++, BASE_URI);
    getServices("getServices", i++, BASE_URI);

    String snomedConcept = "http://www.OntoReason.com/Ontologies/SNOMED_Classes.owl#SNOMED_CT_Concept__SNOMED_RT_CTV3_";
    getServices("getServices", i++, snomedConcept);
    getServices("getServices", i++, snomedConcept);
    getServices("getServices", i++, snomedConcept);
    getServices("getServices", i++, snomedConcept);
  }
}
