/*
 * Builds and sends graph actions for one client session, and keeps a local Jena graph of the
 * triples the test expects the server to hold. add and delete gather numbered name/value
 * parameters and the pending triples, and executeChange sends them in one executeChange action.
 * executeChange also registers a callback with the client session that applies the same change to
 * the local graph. contains posts a findSPO query and compares the expected answer with the local
 * graph. init reads the session id and base URI from a server response element.
 */
package org.obtefen.server.client;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.httpclient.HttpException;
import org.junit.Assert;
import org.w3c.dom.Element;

public class GraphTestSession {

		/**
		 * Stays null until init runs, and createAction leaves out the clientSessionId attribute
		 * while it is null.
		 */
		private String sessionId;

		private final ClientTestSession ctSession;

		private String baseURI;

		/**
		 * Changed only by the callbacks that executeChange registers, and handed to the client
		 * session with every action as the graph the checkers work with.
		 */
		public final Graph graph = ModelFactory.createDefaultModel().getGraph();

		static XPathExpression clientSessionId;

		public final static XPath xpath;

		/**
		 * A flat list of alternating attribute names and values for the change being built; null
		 * between changes, and getParams creates it again.
		 */
		private List<String> params;

		/**
		 * Numeric suffix for the next added triple in the current change, so the triples get
		 * distinct names such as as0, as1 and so on; deletes does the same for removed triples.
		 */
		private int adds;

		private int deletes;

		/**
		 * The constructor registers this graph session with the client session through
		 * ctSession.add.
		 */
		public GraphTestSession(ClientTestSession clientTestSession,
				String base) {
			baseURI = base;
			ctSession = clientTestSession;
			ctSession.add(this);
		}

		public String baseURI() {
			return baseURI;
		}

		public String sessionId() {
			return sessionId;
		}

		public void addAction(XMLChecker checker, String actionName,
				String... params) {
			ctSession
					.addAction(createAction(actionName, params), checker, graph);
		}

		/**
		 * Odd-position params are attribute names and the following entries are their values. For
		 * example, ("executeChange", "as0", "x", "ap0", "y") gives action="executeChange" as0="x"
		 * ap0="y". A name that is already set fails an assertion, and that includes "action" and,
		 * once a session id exists, "clientSessionId".
		 */
		public Element createAction(String action, String... params) {
			Element rslt = ctSession.createRequest();
			rslt.setAttribute("action", action);
			if (sessionId != null)
				rslt.setAttribute("clientSessionId", sessionId);
			if (params.length % 2 == 1) {
				throw new IllegalArgumentException(
						"createAction must have an even number of param/value");
			}
			for (int i = 0; i < params.length; i += 2) {
				Assert.assertFalse(params[i] + " declared twice", rslt
						.hasAttribute(params[i]));
				rslt.setAttribute(params[i], params[i + 1]);
			}
			return rslt;
		}

		static {
			xpath = XPathFactory.newInstance().newXPath();
			// A static initializer cannot throw a checked exception, so a compile failure is
			// rethrown unchecked.
			try {
				clientSessionId = xpath
						.compile("sessionStarted/@clientSessionId");
			} catch (XPathExpressionException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * elementName is the response child to read, for example sessionStarted. Under the XPath
		 * STRING conversion a missing attribute gives an empty string, not null.
		 */
		public void init(String elementName, Element el)
				throws XPathExpressionException {
			sessionId = (String) xpath.compile(elementName
					+ "/@clientSessionId").evaluate(el, XPathConstants.STRING);

			baseURI = (String) xpath.evaluate(elementName + "/@baseURI", el,
					XPathConstants.STRING);
		}

		private List<Triple> pluses = new ArrayList<Triple>();

		private List<Triple> minuses = new ArrayList<Triple>();

		/**
		 * The current pluses and minuses lists are kept in final locals so that the callback
		 * applies this batch even after the fields are replaced below. Removals run before
		 * additions, and a removal whose nodes are Node.ANY removes every triple that matches the
		 * pattern.
		 */
		public void executeChange(String... xpaths) {
			addAction(new XPathChecker(xpaths), "executeChange", params
					.toArray(new String[0]));
			final List<Triple> added = pluses;
			final List<Triple> removed = minuses;
			ctSession.onPost(new Runnable() {
				@Override
				public void run() {
					for (Triple t : removed) {
						graph.getBulkUpdateHandler().remove(t.getSubject(),
								t.getPredicate(), t.getObject());
					}
					graph.getBulkUpdateHandler().add(added);
				}
			});
			// Resetting params makes the next add or delete start a new change, with both suffix
			// counters back at 0.
			params = null;
			pluses = new ArrayList<Triple>();
			minuses = new ArrayList<Triple>();
			
		}

		/**
		 * The first add after a change was sent produces as0/ap0/ao0 and the second produces
		 * as1/ap1/ao1. A null URI becomes Node.ANY in the local pending triple.
		 */
		public void add(String sURI, String pURI, String oURI) {
			List<String> args = getParams();
			String suffix = "" + adds++;
			args.add("as" + suffix);
			args.add(encodeURI(sURI));
			args.add("ap" + suffix);
			args.add(encodeURI(pURI));
			args.add("ao" + suffix);
			args.add(encodeURI(oURI));
			pluses.add(Triple.create(node(sURI), node(pURI), node(oURI)));
		}

		/**
		 * Subject and object go through encode, so they need not be URIs, but the predicate is
		 * encoded from its URI.
		 */
		public void add(Triple triple) {
			List<String> args = getParams();
			String suffix = "" + adds++;
			args.add("as" + suffix);
			args.add(encode(triple.getSubject()));
			args.add("ap" + suffix);
			args.add(encodeURI(triple.getPredicate().getURI()));
			args.add("ao" + suffix);
			args.add(encode(triple.getObject()));
			pluses.add(triple);
		}
		
		private Node node(String uri) {
			return uri == null ? Node.ANY : Node.createURI(uri);
		}
		
		/**
		 * A null position is sent as "*" and kept locally as Node.ANY, so one delete can match
		 * many triples. For example, delete(x, null, null) removes every triple that has subject
		 * x.
		 */
		public void delete(String s, String p, String o) {
			List<String> args = getParams();
			String suffix = "" + deletes++;
			args.add("ds" + suffix);
			args.add(encodeURIOrStar(s));
			args.add("dp" + suffix);
			args.add(encodeURIOrStar(p));
			args.add("do" + suffix);
			args.add(encodeURIOrStar(o));
			minuses.add(Triple.create(node(s), node(p), node(o)));
		}

		private String encodeURIOrStar(String uri) {
			return uri == null ? "*" : encodeURI(uri);
		}

		protected String encodeURI(String uri) {
			return ctSession.encodeURI(uri);
		}

		protected String encode(Node node) {
			return ctSession.encode(node);
		}

		/**
		 * Creates the parameter list on first use in a change and resets both counters at the same
		 * moment, so the suffixes restart with each batch.
		 */
		private List<String> getParams() {
			if (params == null) {
				params = new ArrayList<String>();
				adds = 0;
				deletes = 0;
			}
			return params;
		}

		/**
		 * Posts right away rather than queueing, then checks the local graph for the exact URI
		 * triple. The test fails whenever the local graph disagrees with expected, in either
		 * direction.
		 */
		public void contains(boolean expected, String s, String p, String o) throws HttpException, IOException {
			addAction(new XPathChecker(), "findSPO", "subject0", encodeURI(s),
					"predicate0", encodeURI(p), "object0", encodeURI(o));
			ctSession.post();
			boolean success = expected == graph.contains(Triple.create(
					Node.createURI(s), Node.createURI(p), Node.createURI(o)));
			if (!success)
				ctSession.fail("The graph did " + (expected ? "not " : "")
						+ "contain " + s + ", " + p + ", " + o);
		}

	}
