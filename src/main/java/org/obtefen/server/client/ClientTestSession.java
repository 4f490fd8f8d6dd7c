/*
 * Client side of the server's batched XML action protocol for tests. Callers queue action elements
 * with addAction, and each is paired with an XMLChecker and a graph in lists kept in the same
 * order. post() writes the part count on the root, sends the whole document to /tbl/actions,
 * parses the reply and hands the n-th response element to the n-th checker. startSession and
 * startAppSession queue a start action and post at once, initialising GraphTestSession objects
 * from the reply. Headers, request and response are copied into a debug buffer, which is printed
 * to standard error whenever a post or an assert helper fails.
 */
package org.obtefen.server.client;

import com.hp.hpl.jena.graph.Graph;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.xerces.jaxp.DocumentBuilderFactoryImpl;
import org.junit.Assert;
import org.topbraid.javax.util.LoggingInputStream;
import org.topbraid.javax.util.StaticUtils;
import org.topbraid.javax.util.XMLOutput;
import org.obtefen.server.url.PostTest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ClientTestSession extends AbsClientTestSession {
    private static final boolean DEBUG = false;
    /**
     * One factory shared by all instances; post() sets its external-entity features before each
     * parse.
     */
    private static DocumentBuilderFactory dbf = new DocumentBuilderFactoryImpl();
	/**
	 * Number of actions queued since the last post, sent as the parts attribute.
	 */
	private int totalParts = 0;
	/**
	 * Collects every request and response of this object and is never reset, so a failure dump
	 * shows the whole exchange so far.
	 */
	private ByteArrayOutputStream debugCopy = new ByteArrayOutputStream();
	private PrintWriter debugInfo;
	/**
	 * Headers sent on every post; entries persist, so setLanguage affects all later requests.
	 */
	private Map<String, String> headers = new HashMap<String,String>();
	
	public ClientTestSession() {
		try {
			debugInfo = new PrintWriter(new OutputStreamWriter(debugCopy, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			StaticUtils.throwUnchecked(e);
		}
	}

	/**
	 * The first session started on this client also becomes its app session. The new session is
	 * initialised inside the checker, so it has no session data until post() below has parsed the
	 * reply.
	 */
	public GraphTestSession startSession(String base, final XMLChecker checker, 
			String ... actionParams) throws HttpException, IOException {
		final GraphTestSession rslt = new GraphTestSession(this, base);
		if (appSession == null)
			appSession = rslt;
		// Caller parameters come first, then baseURI and base: {"x","1"} becomes
		// {"x","1","baseURI",base}.
		String [] newParams = new String[actionParams.length + 2];
		int i;
		for (i = 0; i < actionParams.length; i++)
			newParams[i] = actionParams[i];
		newParams[i++] = "baseURI";
		newParams[i++] = base;
		addAction(rslt.createAction("startSession", newParams), new XMLChecker() {
			@Override
			protected void received(Element el) throws XPathExpressionException {
				// tell the session handler about the new session
				rslt.init("sessionStarted", el);
				// Runs after init, so the caller's checker sees the initialised session.
				checker.received(el);
			}
		}, rslt.graph);
		post();
		return rslt;
	}

	/**
	 * Appends to the root element of the request document. Checkers and graphs grow in step, so
	 * each action's position matches the position of its response element.
	 */
	public void addAction(Node action, XMLChecker checker, Graph g) {
		totalParts++;
		getDoc().getFirstChild().appendChild(action);
		checkers.add(checker);
		graphs.add(g);
	}
	
	public void findByLabel(GraphTestSession graphSession, XMLChecker checker, String ... actionParams) {
		addAction(graphSession.createAction("findByLabel", actionParams), checker, graphSession.graph);
	}
	
	public void post() throws IOException {
		boolean succeeded = false;
		// Callbacks run before the part count and new ids are written, so any actions they queue
		// go out in this request. The list is then replaced, so each callback runs only once.
		for (Runnable r: onPostCallbacks)
			r.run();
		onPostCallbacks = new ArrayList<Runnable>();
		addNewIds();
		// know how many items to expect in rsponse
		((Element)getDoc().getFirstChild()).setAttribute("parts", ""+totalParts);
		// The request headers and XML go to the debug buffer before the request is sent.
		debugInfo.println("<!-- REQUEST:");
		debugInfo.println("Headers:");
		PostMethod post = new PostMethod(PostTest.getURL("/tbl/actions"));
		for (String hdr: headers.keySet()) {
			String value = headers.get(hdr);
			post.setRequestHeader(hdr, value);
			debugInfo.println("  " + hdr + ": " + value);
		}
		debugInfo.println("-->");
		XMLOutput.printNode(getDoc(), debugInfo);
		debugInfo.flush();
		post.setRequestEntity(new ByteArrayRequestEntity(
				XMLOutput.toByteArray(getDoc()), "application/xml"));			
		HttpClient client = new HttpClient();
		try {
			int status = client.executeMethod(post);
			Assert.assertEquals("status code from action", HttpStatus.SC_OK, status);
			// the response must not pull in external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream response = post.getResponseBodyAsStream();
			debugInfo.println("<!-- RESPONSE -->");
			// Flushing before the stream is wrapped puts the request text in the buffer ahead of
			// the response, since the response stream is given the same buffer.
			debugInfo.flush();
			response = new LoggingInputStream(response, debugCopy);
			Document rslt = db.parse(response);
			Iterator<XMLChecker> it = checkers.iterator();
			Iterator<Graph> graphIt = graphs.iterator();
			// Non-element children such as whitespace text are skipped, and each element takes the
			// next graph and checker in queue order. More elements than queued actions make next()
			// throw NoSuchElementException.
			for (Node partialRslt = rslt.getFirstChild().getFirstChild(); partialRslt != null; partialRslt = partialRslt.getNextSibling()) {
				if (partialRslt.getNodeType() == Element.ELEMENT_NODE) {
					final Element child = (Element) partialRslt;
					updateNodes(child, graphIt.next());
					it.next().received(child);
				}
			}
			// Fewer elements than actions leave checkers unused and fail here.
			Assert.assertFalse("Did not get enough results from server", it.hasNext());
			succeeded = true;
		} catch (ParserConfigurationException e) {
			StaticUtils.throwDeepCauseChecked(e, IOException.class);
		} catch (SAXException e) {
			StaticUtils.throwDeepCauseChecked(e, IOException.class);
		} catch (XPathExpressionException e) {
			StaticUtils.throwDeepCauseChecked(e, IOException.class);
		} finally {
			// succeeded stays false after any exception or assertion error, including one from a
			// checker, and that triggers the debug dump.
			if (!succeeded)
				System.err.println(debugCopy.toString("utf-8"));
			post.releaseConnection();
			// Clearing doc and the checkers prepares for the next batch; AbstractGraphTest's
			// teardown checks that doc is null.
			doc = null;
			checkers.clear();
			totalParts = 0;
		}
	}
	

	public Element createRequest() {
		return getDoc().createElement("request");
	}

	/**
	 * Stored as Accept-Language and sent with every later post.
	 */
	public void setLanguage(String lang) {
		headers.put("Accept-Language", lang);
	}
	
	/**
	 * rslt is the base session. The app session is replaced by a new object on the same base, and
	 * both are initialised from the single reply element before the caller's checker runs. The
	 * reply is matched against the app session's graph.
	 */
	public GraphTestSession startAppSession(String appUri, String base, final XMLChecker checker) throws IOException {
		final GraphTestSession rslt = new GraphTestSession(this, base);
		appSession = new GraphTestSession(this, base);
		addAction(rslt.createAction("startAppSession", "baseURI", base, "appURI", appUri),
				  new XMLChecker() {
            @Override
            protected void received(Element el) throws XPathExpressionException {
            	// tell the session handler about the new session
            	rslt.init("baseSessionStarted", el);
            	appSession.init("appSessionStarted", el);
        		checker.received(el);
            }
        },
				  appSession.graph);
		post();
		return rslt;
	}

	public void assertEquals(final String message, final String expected, final String actual) {
		callAssert(new Runnable() {
			@Override
			public void run() {
				Assert.assertEquals(message, expected, actual);
			}
		});
	}

	public void assertFalse(final String message, final boolean falsehood) {
		callAssert(new Runnable() {
			@Override
			public void run() {
				Assert.assertFalse(message, falsehood);
			}
		});
	}

	/**
	 * Assertion failures are Errors, not Exceptions, so they skip the catch but still reach
	 * finally, which prints the debug buffer before the failure propagates. Other exceptions are
	 * passed to StaticUtils.throwUnchecked.
	 */
	private void callAssert(Runnable runnable) {
		boolean succeeded = false;
		try {			
			runnable.run();
			succeeded = true;
		} catch (Exception e) {
			StaticUtils.throwUnchecked(e);
		} finally {
			if (!succeeded)
				try {
					System.err.println(debugCopy.toString("utf-8"));
				} catch (UnsupportedEncodingException e) {
					throw new Error(e);
				}
		}
	}

	/**
	 * Fails when expected equals actual by String.equals.
	 */
	public void assertNotEquals(final String message, final String expected, final String actual) {
		callAssert(new Runnable() {
			@Override
			public void run() {
				Assert.assertFalse(message, expected.equals(actual));
			}
		});
	}

	public void assertTrue(final String message, final boolean truth) {
		callAssert(new Runnable() {
			@Override
			public void run() {
				Assert.assertTrue(message, truth);
			}
		});
	}

	public void fail(final String message) {
		callAssert(new Runnable() {
			@Override
			public void run() {
				Assert.fail(message);
			}		
		});
	}

	/**
	 * Replaced by a new empty list in each post() after its callbacks run.
	 */
	private List<Runnable> onPostCallbacks = new ArrayList<Runnable>();
	/**
	 * Registers a callback that is run at the start of the next post().
	 * 
	 * @param callback
	 */
	public void onPost(Runnable callback) {
		onPostCallbacks.add(callback);
	}

}
