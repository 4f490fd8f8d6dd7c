/*
 * Sends the server's test and testwait actions against the Kennedys ontology and checks the
 * response type attributes. AllTests.FailOnError is cleared for the class and console logging is
 * muted for each test, so expected error responses do not abort the run; both are restored
 * afterwards. The wait test swaps in a client session whose document can carry a chosen request
 * id.
 */
package org.obtefen.server.client;

import java.io.IOException;

import org.apache.commons.httpclient.HttpException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.eclipsex.log.Log;
import org.topbraid.test.AllTests;
import org.topbraid.test.TestDataUtils;
import org.w3c.dom.Document;

public class TestHandlerTest extends AbstractGraphTest {

	private static final String BASE_URI_KENNEDIES = "http://tests.topbraid.org/examples/kennedys";

	public TestHandlerTest() {
		super(BASE_URI_KENNEDIES);
	}

	/**
	 * Holds what setConsoleLogOutput returned, so enableErrors can put the earlier setting back.
	 */
	private int oldLoggingValue;

	@Before
	public void suppressErrors() {
		// temporarily turn off console logging before we test error conditions
		oldLoggingValue = Log.setConsoleLogOutput(false, true, false);
	}

	@After
	public void enableErrors() {
		// cleanup after test
		Log.setConsoleLogOutput(oldLoggingValue);
	}

	/**
	 * Saved in before and written back in after, so other test classes keep their own setting.
	 */
	private static boolean previousFailOnError;

	/**
	 * @throws java.lang.Exception
	 */
	@BeforeClass
	public static void before() throws Exception {
		previousFailOnError = AllTests.FailOnError;
		AllTests.FailOnError = false;
		TestDataUtils.needsTestOntology(BASE_URI_KENNEDIES + ".owl");
	}

	/**
	 * @throws java.lang.Exception
	 */
	@AfterClass
	public static void after() throws Exception {
		AllTests.FailOnError = previousFailOnError;
	}

	@Test
	public void errorTestHandler() throws Exception {
		testErrorRequest("error", "@type='error'");
	}

	@Test
	public void recoverableTestHandler() throws Exception {
		testErrorRequest("recoverable", "@type='recoverableError'");
	}

	/**
	 * Sends a testwait request, then sends a second one reusing the id of the
	 * previous request.
	 */
	@Test
	public void waitTestHandler() throws Exception {
		// Replaced before the first open, so both requests are built by the subclass.
		ctSession = new ClientTestSessionWithWait();
		testWaitRequest("@wait='true'");
		// After the first request, nextRequestId minus one is the id just used. For example, with
		// nextRequestId 5 the second request is sent again with id 4, because increment is false.
		int requestId = ((ClientTestSessionWithWait) ctSession).nextRequestId;
		((ClientTestSessionWithWait) ctSession).increment = false;
		((ClientTestSessionWithWait) ctSession).requestId = requestId - 1;

		testWaitRequest("@wait='true'");

	}

	private void testWaitRequest(String... xpath) throws HttpException,
			IOException {
		open();
		addAction(new XPathChecker(xpath), "testwait");
		post();
	}

	@Test
	public void permissionTestHandler() throws Exception {
		testErrorRequest("permission", "@type='permissionDenied'");
	}

	/**
	 * type is sent as typeOfTest, and each xpath is checked against the response.
	 */
	private void testErrorRequest(String type, String... xpath) throws HttpException, IOException {
		open();
		addAction(new XPathChecker(xpath), "test", "typeOfTest", type);
		post();
	}

	@Override
	protected boolean useStartAppSession() {
		return true;
	}
	
	/**
	 * Client session whose getDoc can build the request document with a fixed id instead of the
	 * next one.
	 */
	class ClientTestSessionWithWait extends ClientTestSession {
		public int requestId;

		public boolean increment = true;

		@Override
		protected Document getDoc() {
			// While increment is true, an existing doc is reused and a new one is made only when
			// none exists. Otherwise getDocWithId builds a document with requestId.
			if (increment) {
				if (doc != null) {
					return doc;
				} else {
					return super.getDoc();
				}
			} else {
				return getDocWithId(requestId);
			}
		}
	}
}
