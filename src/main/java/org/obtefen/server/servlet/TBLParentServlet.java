package org.obtefen.server.servlet;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xerces.dom.DocumentImpl;
import org.topbraid.javax.util.XMLOutput;
import org.obtefen.server.AbstractTBLException;
import org.obtefen.server.Cleaner;
import org.obtefen.server.TBL;
import org.obtefen.server.TBLException;
import org.obtefen.server.dictionary.LuceneDictionaryFactory;
import org.obtefen.server.functions.GetParameterFunction;
import org.obtefen.server.handlers.AbstractHandler;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.servlet.response.ResponseAsResponsePart;
import org.obtefen.server.servlet.response.WrapDocument;
import org.obtefen.server.session.ClientApplicationSession;
import org.obtefen.server.session.ITBLGraphSession;
import org.obtefen.server.session.TBLSessionManager;
import org.obtefen.server.session.UserInfo;
import org.obtefen.server.users.ComputePermissions;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The servlet mounted at /tbl.
 * <p>
 * A GET or form POST with <code>action=...</code> is one request part. An XML POST
 * (<code>&lt;requests id="N" parts="K"&gt;</code> with one element per part, its attributes
 * being the parameters) is answered by one root element with one child per part, in order.
 * Each part runs its action's handler on the {@link TBLThreadPoolServletDriver}.
 */
public class TBLParentServlet extends HttpServlet {

	/**
	 * How a request part ended; {@link #getErrorType()} is the type the client reads.
	 */
	public enum SERVLET_RESPONSE {
		/**
		 * The strings are the error types the client reads.
		 */
		ERROR("error"), RECOVERABLE("recoverableError"), PERMISSION("permissionDenied"), WAIT("wait");

		private final String errorType;

		private SERVLET_RESPONSE(String errorType) {
			this.errorType = errorType;
		}

		public String getErrorType() {
			return errorType;
		}
	}

	/**
	 * An action that gets a wait answer without running anything.
	 */
	private static final String FORCE_WAIT = "forceWait";

	/**
	 * Starts what nothing else starts: the session manager, the server project with its
	 * configuration, the permissions and the request pool.
	 */
	@Override
	public void init() throws ServletException {
		TBLSessionManager.register();
		TBL.getTheProject(); // unzips the server project, ConfigurationParameters.initialize()
		LuceneDictionaryFactory.initImportingList();
		UserInfo.SECURITY_ON = ComputePermissions.init();
		// Called only so that the request pool exists before the first request.
		TBLThreadPoolServletDriver.getInstance();
	}

	@Override
	protected void service(final HttpServletRequest req, final HttpServletResponse resp)
			throws ServletException, IOException {
		// Paired with endReceivedRequest in the finally block, so every request is ended even when
		// it throws.
		TBL.receivedRequest(req);
		try {
			Cleaner.getInstance().processNewRequest();
			final String contentType = req.getContentType();
			// Only an XML POST carries several parts. Anything else is one part, answered straight
			// on the response.
			if ("POST".equals(req.getMethod()) && contentType != null && contentType.contains("xml")) {
				serviceXML(req, resp);
			} else {
				final ResponseAsResponsePart responsePart = new ResponseAsResponsePart(resp);
				runPart(new RequestAsRequestPart(req), responsePart, null);
			}
		} finally {
			TBL.endReceivedRequest(req);
		}
	}

	private void serviceXML(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		final Document in;
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// requests never declare a DOCTYPE: refusing it keeps out external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			in = factory.newDocumentBuilder().parse(req.getInputStream());
		} catch (final SAXException e) {
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
			return;
		} catch (final ParserConfigurationException e) {
			throw new IOException(e.getMessage(), e);
		}
		final Element requests = in.getDocumentElement();
		final String id = requests.getAttribute("id");
		// A missing or empty id gives null: the parts are then not ordered against earlier
		// requests and no session is told the request finished. A non-empty id must parse as a
		// long.
		final Long requestId = id.length() == 0 ? null : Long.valueOf(id);

		// One reply document collects the answers of all parts, in the order of the request
		// elements.
		final Document out = new DocumentImpl();
		final Element root = out.createElement("responses");
		out.appendChild(root);
		if (requestId != null) {
			root.setAttribute("id", id);
		}
		// Each client session is finished once, in the order it was first seen, even when several
		// parts share it.
		final Set<ClientApplicationSession> toFinish = new LinkedHashSet<ClientApplicationSession>();
		boolean wait = false;
		for (Node n = requests.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			final WrapDocument part = new WrapDocument(req, (Element) n, requestId, root);
			if (wait) {
				// the client sends the whole request again
				answerWait(part);
				continue;
			}
			// After the first wait every later part also answers wait, so the client resends the
			// whole request.
			wait = runPart(part, part, toFinish) == SERVLET_RESPONSE.WAIT;
			if (part.getSession() != null) {
				toFinish.add(part.getSession().getClientSession());
			}
		}
		// A request that got a wait is sent again with the same id, so it is not finished yet.
		if (!wait && requestId != null) {
			for (final ClientApplicationSession cas : toFinish) {
				cas.finishedRequest(requestId);
			}
		}
		resp.setContentType("text/xml; charset=UTF-8");
		XMLOutput.printNode(out, resp.getWriter());
	}

	/**
	 * Runs one request part and writes its answer or its error.
	 * @param toFinish receives the client session whose request order this part joined; null for single requests
	 * @return how the part failed, or null
	 */
	private SERVLET_RESPONSE runPart(final IHttpRequestPart part, final IHttpResponsePart responsePart,
			final Set<ClientApplicationSession> toFinish) throws IOException {
		final String action = part.getParameter(AbstractHandler.ACTION_KEY);
		// Null for parts without a session, such as startSession.
		final ITBLGraphSession session = TBL.getSessionManager().getSession(part);
		try {
			if (session != null) {
				session.keepAlive();
			}
			if (FORCE_WAIT.equals(action)) {
				answerWait(responsePart);
				return SERVLET_RESPONSE.WAIT;
			}
			// LATER means a later request of this client already ran, so this one fails with 409.
			// EARLIER means earlier ones are still missing, so the part waits.
			final ClientApplicationSession.Wait order = part.waitForEarlierRequests(session);
			if (order == ClientApplicationSession.Wait.LATER) {
				throw new HttpErrorException("request came after a later request of this client: " + action,
						HttpServletResponse.SC_CONFLICT);
			}
			if (order == ClientApplicationSession.Wait.EARLIER) {
				answerWait(responsePart);
				return SERVLET_RESPONSE.WAIT;
			}
			// The session joins the finish list only after passing the order check.
			if (toFinish != null && session != null) {
				toFinish.add(session.getClientSession());
			}
			if (session != null) {
				// read by the SPARQL function getParameter
				session.getModel().setRuntimeObject(GetParameterFunction.RUNTIME_OBJECT_KEY, part.getFullRequest());
			}
			TBLThreadPoolServletDriver.getInstance().run(new RequestWorker(part, responsePart, session, action,
					part.getParameter("clientSessionId")));
			return null;
		} catch (final Exception e) {
			// The pool wraps handler failures in ExecutionException; the cause decides the error
			// type.
			final Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
			final AbstractTBLException te = cause instanceof AbstractTBLException ? (AbstractTBLException) cause
					: TBLException.createTBLException(cause);
			// Writes the error into this part's answer and returns its kind.
			final SERVLET_RESPONSE r = te.sendError(responsePart);
			if (r == SERVLET_RESPONSE.ERROR && session != null) {
				// the client must start again
				session.getClientSession().giveUpAndDie(te.getMessage());
			}
			return r;
		}
	}

	/**
	 * Answers <code>&lt;results wait="true"/&gt;</code>: the client sends the request again.
	 */
	private static void answerWait(final IHttpResponsePart responsePart) throws IOException {
		final Document doc = new DocumentImpl();
		XMLHandlerUtil.getResultElement(doc).setAttribute("wait", "true");
		responsePart.addDoc(doc);
	}

}
