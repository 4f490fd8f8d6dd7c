/*
 * Base for request handlers that compute a response of type ResponseType and then serialize it;
 * subclasses supply computeResponse, serializeResponse and needsSession. Helpers read request
 * parameters with defaults, and findLanguage turns an Accept-Language header into a
 * comma-separated list without quality values. generalResponses adds client update notes to a DOM
 * result: session callbacks, then updateRDF for each changed session, updateLabel for relabelled
 * nodes, and updateNodes for new nodes. Each of these is inserted as the first child of the
 * results element, so later steps appear earlier in the document.
 */
package org.obtefen.server.handlers;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.XSD;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.topbraid.core.comparator.RDFNodeComparator;
import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.TBLException;
import org.obtefen.server.TBLIOException;
import org.obtefen.server.dictionary.DictionaryList;
import org.obtefen.server.servlet.HttpErrorException;
import org.obtefen.server.servlet.IHttpRequestPart;
import org.obtefen.server.servlet.IHttpResponsePart;
import org.obtefen.server.servlet.IPrintWriterProxy;
import org.obtefen.server.servlet.RecoverableClientException;
import org.obtefen.server.servlet.response.WrapDocument;
import org.obtefen.server.session.ClientApplicationSession;
import org.obtefen.server.session.ClientMemoryManager;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractHandler<ResponseType> {
    public static final String ACTION_KEY = "action";

    /** Returns the parameter value, or an empty string if the parameter is absent */
    public static String getParameterNotNull(IParameterProvider pp, String key) {
    	String rslt = pp.getParameter(key);
		// Callers get an empty string for an absent parameter, so they can call string methods
		// without a null check.
		return rslt == null ? "" : rslt;
	}
    /** Returns the parameter value, or the given default if the parameter is absent */
    protected String getParameterOrDefault(IParameterProvider pp, String key, String defaultValue) {
    	String rslt = pp.getParameter(key);
		return rslt == null ? defaultValue : rslt;
	}
    protected boolean getBooleanParameter(IParameterProvider pp, String key) {
		// Only the exact lowercase value "true" counts; "TRUE", "1", "yes" or an absent parameter
		// all give false.
		return "true".equals(pp.getParameter(key));
	}
    protected int getIntParameter(IParameterProvider pp, String key, int defaultValue) {
		String val = pp.getParameter(key);
		if (val==null) {
			return defaultValue;
		}
		// The default applies only when the parameter is absent; an empty or non-numeric value
		// throws NumberFormatException.
		return Integer.parseInt(val);
	}
	public abstract ResponseType computeResponse(IHttpRequestPart request, IHttpResponsePart response)
            throws InterruptedException, TBLException ;
	public abstract boolean needsSession();

    public abstract void serializeResponse(IHttpRequestPart request, IHttpResponsePart response, ResponseType answer, IPrintWriterProxy pw) throws InterruptedException, RecoverableClientException, TBLIOException;

    private void writeResponseXML(IHttpResponsePart response, IPrintWriterProxy pw, Document doc) throws IOException {
    	response.addDoc(doc);
    }

    protected void serializeDOM(IHttpRequestPart request, IHttpResponsePart response, Document doc, IPrintWriterProxy pw) throws TBLIOException {
        try {
			writeResponseXML(response, pw, doc);
		} catch (IOException e) {
			// The IOException is rethrown as TBLIOException, keeping it as the cause.
			throw new TBLIOException(e.getMessage(), e);
		}
    }

    /** @return a list (separated by ,) of possible languages in order of preference; may be empty  */
	protected String findLanguage(IParameterProvider pp) {
		String languages="";
		// Only a WrapDocument exposes the full request headers, so any other provider, or a
		// request without the header, yields the empty string.
		if (pp instanceof WrapDocument) {
			WrapDocument wrap = (WrapDocument) pp;
			String langHdr = wrap.getFullRequest().getHeader("Accept-Language");
			if (langHdr!=null) {
				languages = stripQs(langHdr);
			}
		}
		return languages;
	}
	/** Removes the ";..." parameters (such as quality values) from each entry of the list */
	private String stripQs(String languages) {
		// For "da, en-gb;q=0.8, en;q=0.7" the first pass keeps "da, en-gb" and appends ",
		// en;q=0.7" from the next comma, and the second pass gives "da, en-gb, en". Each pass
		// removes one semicolon, so the loop ends; for a final entry, everything from its
		// semicolon to the end is dropped.
		while (languages.indexOf(";")>-1) {
			int semicolon = languages.indexOf(";");
			String step = languages.substring(0, semicolon);
			int indexOfComma = languages.indexOf(",", semicolon);
			if (indexOfComma>-1) {
				step += languages.substring(indexOfComma);
			}
			languages = step;
		}
		return languages;
	}
	/**
	 * Add in notes about updates that occurred to the graph session as
	 * a result of processing the current request
	 * @param session the current session that may have changed
	 * @param pp an IParameterProvider from the incoming request
	 * @param doc the DOM tree containing the XML results of the current request
	 * @throws HttpErrorException 
	 * @throws InterruptedException 
	 */
	protected void generalResponses(ITBLGraphSession session, IParameterProvider pp, Document doc) throws InterruptedException, HttpErrorException {
		// Order matters for layout: each later step inserts its elements before the current first
		// child of results, so its output comes before that of the earlier steps.
		session.makeCallbacks(doc, pp);
		tellTriples(session.getClientSession(), doc);
		labelUpdates(session, doc);
		handleNewNodes(session, doc);
	}

    private void labelUpdates(ITBLGraphSession session, Document doc) {
		DictionaryList dl = session.getDictionaries();
		Set<Node> s = dl.getDirtyNodes();
		if (s.isEmpty()) {
			return;
		}
		for (Node n: s) {
			String id = session.getNodeIdMap().getId(n);
			// A dirty node that the client has no id for is skipped, since the client holds
			// nothing to relabel.
			if (id==null) {
				continue;
			}
			Element element = XMLHandlerUtil.createFirstResultElement(doc, "updateLabel");
			element.setAttribute("id", id);
			element.setAttribute("label", session.getLabel(n));
		}
	}

	private void tellTriples(ClientApplicationSession cSession, Document doc) {
		// One updateRDF element is written for each changed session returned here.
		for (ITBLGraphSession session : cSession.getAndResetChangedSessions()) {
			tellTriples(session, doc);
		}
	}
	private void tellTriples(ITBLGraphSession session, Document doc) {
		ClientMemoryManager memory = session.getClientTriples();
		// The updateRDF element is written even when nothing was added or deleted; in that case it
		// carries only the clientSessionId attribute.
		Element updateRDF = XMLHandlerUtil.createFirstResultElement(doc, "updateRDF");
		updateRDF.setAttribute("clientSessionId", session.getSessionId());

		addTriples(updateRDF, "add", memory.getAndResetAdded());
		addTriples(updateRDF, "delete", memory.getAndResetDeleted());
	}
	private void addTriples(Element updateRDF, String tag, Iterator<Triple> triples) {
		// The add or delete child is created only if there is at least one triple, so an empty
		// change set leaves no empty tag.
		if (triples.hasNext()) {
			Element tagElement = updateRDF.getOwnerDocument().createElement(tag);
			updateRDF.appendChild(tagElement);

			while (triples.hasNext()) {
		        XMLHandlerUtil.createTripleElement(tagElement, triples.next());
			}
		}
	}

	private void handleNewNodes(ITBLGraphSession session, Document doc) {
		// Keyed by RDFNode, so a node reported twice yields a single element, with the later one
		// replacing the earlier.
		Map<RDFNode, Element> nodesMap = new HashMap<RDFNode, Element>();
		for (Node node: session.getClientSession().clearNewNodes()) {
			ensureNode(nodesMap, session, session.getModel().asRDFNode(node), doc);
		}
		appendUpdateNodes(doc, nodesMap);
	}
	private void ensureNode(Map<RDFNode, Element> nodesMap, ITBLGraphSession session, RDFNode node, Document doc) {
		if (node instanceof Resource) {
			Resource resource = (Resource) node;
			// <resource id="" label="" uri=""/>
			Element element = doc.createElement("resource");
			element.setAttribute("id", XMLHandlerUtil.getNodeId(resource.asNode()));
			element.setAttribute("label", session.getLabel(resource));
			if (resource.isURIResource()) {
				element.setAttribute("uri", resource.getURI());
			}
			nodesMap.put(node, element);
		}
		else {
			Literal literal = (Literal) node;
			// <literal id="" label="" datatype="" language=""/>
			Element element = doc.createElement("literal");
			element.setAttribute("id", XMLHandlerUtil.getNodeId(literal));
			element.setAttribute("label", literal.getLexicalForm());
			RDFDatatype datatype = literal.getDatatype();
			if (datatype!=null) {
				// Datatypes in the XSD namespace are abbreviated, so a URI made of that namespace
				// followed by int becomes "xsd:int"; other datatype URIs are written in full.
				if (datatype.getURI().startsWith(XSD.getURI())) {
					element.setAttribute("datatype", "xsd:" + datatype.getURI().substring(XSD.getURI().length()));
				}
				else {
					element.setAttribute("datatype", datatype.getURI());
				}
			}
			else {
				// A language tag is written only for literals with no datatype, and only when the
				// tag is non-empty.
				String language = literal.getLanguage();
				if (language!=null && language.length()>0) {
					element.setAttribute("language", language);
				}
			}
			nodesMap.put(node, element);
		}
	}
	private void appendUpdateNodes(Document doc, Map<RDFNode, Element> nodesMap) {
		if (!nodesMap.isEmpty()) {
			Element updateNodes = XMLHandlerUtil.createFirstResultElement(doc, "updateNodes");
			Element resources = doc.createElement("resources");
			Element literals = doc.createElement("literals");
			List<RDFNode> sortedNodes = new ArrayList<RDFNode>(nodesMap.keySet());
			// Sorting with RDFNodeComparator gives the client a fixed order, since HashMap key
			// order is unspecified.
			Collections.sort(sortedNodes, new RDFNodeComparator());

			for (RDFNode node : sortedNodes) {
				Element element = nodesMap.get(node);
				if (node.isResource()) {
					resources.appendChild(element);
				}
				else {
					literals.appendChild(element);
				}
			}
			// Empty resources or literals containers are left out; updateNodes itself is present
			// whenever the map had entries.
			if (resources.hasChildNodes()) {
				updateNodes.appendChild(resources);
			}
			if (literals.hasChildNodes()) {
				updateNodes.appendChild(literals);
			}
		}
	}
}
