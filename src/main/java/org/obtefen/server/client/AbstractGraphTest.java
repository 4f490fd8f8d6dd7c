/*
 * Base class for JUnit tests that drive the server through a ClientTestSession. A subclass decides
 * through useStartAppSession whether open() starts a plain session on the base URI or an app
 * session. The helpers queue actions on either the graph session or the client's app session, and
 * post() sends them. findByLabel and sparqlmotion open, queue and post in a single call. After
 * each test, the teardown requires that nothing is left unposted, ends the server-side sessions,
 * unregisters their base URIs from the graph registry and then asks AllTests to throw any logging
 * exceptions delayed since setup.
 */
package org.obtefen.server.client;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;

import java.io.IOException;
import java.net.URI;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.httpclient.HttpException;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.topbraid.core.TB;
import org.topbraid.test.AllTests;
import org.obtefen.server.TBL;
import org.obtefen.server.session.AbstractSessionManager;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Element;

/**
 * A convenience class for building tests that operate against TBL
 * 
 *
 */
public abstract class AbstractGraphTest {
	
	/**
	 * Paired with checkLoggingForError in clearUp: logging exceptions from the test are delayed
	 * here and thrown only after the sessions have been ended.
	 */
	@Before
	public void setupLoggingForClientServerTest() {
		AllTests.delayLoggingExceptions();
	}
	
	@After
	public void clearUp() {
		// post() sets the request document back to null, so a document still present means actions
		// were queued but never sent.
		Assert.assertNull("Unfinished stuff ... add a post() call to test", ctSession.doc);
		// graphSession and appSession may be the same object, because startSession makes the first
		// session the app session when none exists; either may be null if the test never opened.
		endSessions(graphSession, ctSession.appSession);
		checkLoggingForError();
	}
	
	private void checkLoggingForError() {
		AllTests.throwDelayedLoggingExceptions();
	}

	/**
	 * Looks up every server session first and ends them in a second pass. A null test session
	 * makes sessionId() throw the NullPointerException caught here, which leaves its slot null so
	 * the second loop skips it.
	 */
	private void endSessions(GraphTestSession ... gtSessions) {
		AbstractSessionManager manager = TBL.getSessionManager();
		ITBLGraphSession[] sessions = new ITBLGraphSession[gtSessions.length];
		for (int i=0; i < gtSessions.length; i++) {
			try {
				sessions[i] = manager.getSession(gtSessions[i].sessionId());
			}
			catch (NullPointerException expected) {}
		}
		for (int i=0; i < gtSessions.length; i++) {
			if (sessions[i] != null) {
				// Taken before the session ends; it is the key removed from the graph registry
				// below.
				URI baseURI = sessions[i].getSelectedBaseURI();
				manager.endSession(sessions[i], "test ended");
				manager.cleanViewsOfSession(sessions[i]);
				TB.getGraphRegistry().unregister(baseURI);
			}
		}
	}


	/**
	 * Base URI that every session opened by this test starts from; fixed per subclass through the
	 * constructor.
	 */
	protected final String base;
	/**
	 * One client session per test instance, created in the constructor; all helper methods share
	 * its queued request.
	 */
	protected ClientTestSession ctSession;
	/**
	 * Null until open() runs; open() does nothing while it is set, so clearing it forces a new
	 * session.
	 */
	protected GraphTestSession graphSession;

	/**
	 * true makes open() call startAppSession with appUri(); false makes it call startSession on
	 * base alone.
	 */
	protected abstract boolean useStartAppSession();

	protected AbstractGraphTest(String baseURI) {
		this.base = baseURI;
		this.ctSession = new ClientTestSession();
	}
	
	/**
	 * Default value returned by appUri() for startAppSession.
	 */
	private String newApp = "http://server.topbraid.org/dynamic/new";
	
	/**
	 * Opens with a checker that accepts any response element, so only the session start itself is
	 * checked.
	 */
	protected void open() throws HttpException, IOException {
		open(new XMLChecker() {
			@Override
			protected void received(Element el) throws XPathExpressionException {
				//noop;
			}
		});
	}

	/**
	 * Starts at most one graph session: a second call returns at once and its checker is never
	 * run. The start action is posted immediately, together with anything already queued.
	 */
	protected void open(XMLChecker checker) throws HttpException, IOException {
		if (graphSession != null)
			// already open
			return;
		if (useStartAppSession())
			graphSession = ctSession.startAppSession(appUri(), base, checker);				
		else 
			graphSession = ctSession.startSession(base, checker);
	}
	
	protected String appUri() { return newApp; }

	protected String encodeURI(String uri) {
		return ctSession.encodeURI(uri);
	}

	protected String encode(Node n) {
		return ctSession.encode(n);
	}

	protected void addAction(XMLChecker checker, String actionName, String ... params) {
		addAction(graphSession, checker, actionName, params);
	}

	protected void addAppAction(XMLChecker checker, String actionName, String ... params) {
		addAction(ctSession.appSession, checker, actionName, params);
	}
	
	/**
	 * The target session builds the action, and its graph is stored with the checker so post()
	 * matches the response element against that graph.
	 */
	private void addAction(GraphTestSession session, XMLChecker checker, String actionName, String ... params) {
		ctSession.addAction(session.createAction(actionName, params), checker, session.graph);
	}

	protected void post() throws HttpException, IOException {
		ctSession.post();
	}

	protected void contains(boolean expected, String s, String p, String o) throws HttpException, IOException {
		graphSession.contains(expected, s, p, o);
	}
	
	protected void executeChange(String ... xpath) {
		graphSession.executeChange(xpath);
	}

	protected void executeChangeToAppGraph(String ... xpath) {
		ctSession.appSession.executeChange(xpath);
	}
	
	protected void add(String sURI, String pURI, String oURI) {
		graphSession.add(sURI, pURI, oURI);
	}
	

	protected void add(Triple triple) {
		graphSession.add(triple);
	}
	
	protected void addToAppGraph(Triple triple) {
		ctSession.appSession.add(triple);
	}
	
	protected void delete(String s, String p, String o) {
		graphSession.delete(s, p, o);
	}

	/**
	 * A one-element array carries the result out of the anonymous checker, which can only capture
	 * final locals. The cursor id is read before the XPath checks run; XPath string conversion
	 * gives an empty string when the element has no openCursorId, and null is returned only if the
	 * checker never runs.
	 */
	protected String findByLabelWithReturn(String typeUri, String max, String param, String paramValue, String ... xpathWhichMustBeTrue) throws HttpException, IOException {
		final String[] rslt = new String[1];
		XPathChecker xPathChecker = new XPathChecker(xpathWhichMustBeTrue) {
			@Override
			protected void received(Element el) throws XPathExpressionException {
				rslt[0] = (String)GraphTestSession.xpath.evaluate("//@openCursorId", el, XPathConstants.STRING);
				super.received(el);
			}
		};
		findByLabel(typeUri, max, param, paramValue, xPathChecker);
		return rslt[0];
	}


	protected void findByLabel(String typeUri, String max, String param, String paramValue, String ... xpathWhichMustBeTrue) throws HttpException, IOException {		
		findByLabel(typeUri, max, param, paramValue, new XPathChecker(xpathWhichMustBeTrue));
	}

	protected void findByLabelOnAppGraph(String typeUri, String max, String param, String paramValue, String ... xpathWhichMustBeTrue) throws HttpException, IOException {		
		findByLabelOnAppGraph(typeUri, max, param, paramValue, new XPathChecker(xpathWhichMustBeTrue));
	}

	/**
	 * Parameters go as name/value pairs: max, the caller's param with its value, and type with the
	 * encoded type URI. Opening first lets this run on a fresh test without an explicit open().
	 */
	protected void findByLabel(String typeUri, String max, String param, String paramValue, XPathChecker xPathChecker) throws HttpException, IOException {		
		open();
		addAction(xPathChecker, "findByLabel", "max", max, param, paramValue, "type", encodeURI(typeUri));
		post();
	}
	
	/**
	 * Posts a sparqlmotion action for script id, with interactive and xmlResult set to true.
	 * Returns the baseURI attribute of the response element, or an empty string if it has none.
	 */
	protected String sparqlmotion(String id, String selectedResource, String tbeUrl) throws HttpException, IOException {
		open();
		final String[] rslt = new String[1];
		XPathChecker xPathChecker = new XPathChecker() {
			@Override
			protected void received(Element el) throws XPathExpressionException {
				rslt[0] = (String)GraphTestSession.xpath.evaluate("//@baseURI", el, XPathConstants.STRING);
				super.received(el);
			}
		};
		addAction(xPathChecker, "sparqlmotion", "id", id, "interactive", "true", "selectedResource", selectedResource, "xmlResult", "true");
		post();
		return rslt[0];
	}

	/**
	 * Same as findByLabel, but the action runs on the client's app session and its graph.
	 */
	protected void findByLabelOnAppGraph(String typeUri, String max, String param, String paramValue, XPathChecker xPathChecker) throws HttpException, IOException {		
		open();
		addAppAction(xPathChecker, "findByLabel", "max", max, param, paramValue, "type", encodeURI(typeUri));
		post();
	}

}
