/*
 * Opens the app session and times eight getServices calls against the Sandbox graph, four
 * selecting the base URI and four the Start resource, writing one line each to the shared
 * performance stream.
 */
package org.obtefen.server.performance;

import java.io.IOException;

import org.apache.commons.httpclient.HttpException;
import org.junit.Test;

public class SPARQLMotionTesting extends AbstractPerformanceTest {
  private static final String BASE_URI = "http://evm.models.topquadrant.com/Sandbox";
  
  public SPARQLMotionTesting() {
    super(BASE_URI);
  }

	@Test
	public void testGetServices() throws HttpException, IOException {
		open();
		int i = 1;
		getServices("getServices", i++, BASE_URI);
		getServices("getServices", i++, BASE_URI);
		getServices("getServices", i++, BASE_URI);
		getServices("getServices", i++, BASE_URI);

		String startResource = "http://evm.models.topquadrant.com/Sandbox#Start";
		getServices("getServices", i++, startResource);
		getServices("getServices", i++, startResource);
		getServices("getServices", i++, startResource);
		getServices("getServices", i++, startResource);
	}
}
