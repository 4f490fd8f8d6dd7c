package org.obtefen.server.handlers.impl;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.handlers.AbstractXMLPostHandler;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.servlet.HttpErrorException;
import org.obtefen.server.servlet.response.WrapDocument;
import org.obtefen.server.session.AbstractTBLSession;
import org.obtefen.server.session.INodeIdMap;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Maps the temporary node ids sent by the client to the server's node ids and registers
 * the client ids as secondary ids. The mapping is returned first in the &lt;updateNodes&gt; element.
 */
public class ClientIdsHandler extends AbstractXMLPostHandler {

	/**
	 * Builds the RDF node described by one child element of the request, using the element's
	 * attributes.
	 */
	private abstract class NodeAccessor {
		abstract RDFNode getNode(Model model, NamedNodeMap attrs) throws HttpErrorException;
	}
	
	/**
	 * Keyed by element name: uri, blank, typedLiteral, plainLiteral and langLiteral. Any other
	 * name is rejected with 400 Bad Request.
	 */
	private final Map<String,NodeAccessor> accessors = new HashMap<String,NodeAccessor>();
	
	public ClientIdsHandler() {
		accessors.put("uri", new NodeAccessor() {
			@Override
			RDFNode getNode(Model model, NamedNodeMap attrs) throws HttpErrorException {
				return model.createResource(getAttribute(attrs, "uri"));
			}
		});
		accessors.put("blank", new NodeAccessor() {
			@Override
			RDFNode getNode(Model model, NamedNodeMap attrs) {
				// A blank node is always new, so each blank element maps to a distinct node.
				return model.createResource();
			}
		});		
		accessors.put("typedLiteral", new NodeAccessor() {
			@Override
			RDFNode getNode(Model model, NamedNodeMap attrs) throws HttpErrorException {
				return model.createTypedLiteral(getAttribute(attrs, "lexicalForm"), 
						                getAttribute(attrs, "datatype"));
			}
		});	
		accessors.put("plainLiteral", new NodeAccessor() {
			@Override
			RDFNode getNode(Model model, NamedNodeMap attrs) throws HttpErrorException {
				return model.createLiteral(getAttribute(attrs, "lexicalForm"));
			}
		});			
		accessors.put("langLiteral", new NodeAccessor() {
			@Override
			RDFNode getNode(Model model, NamedNodeMap attrs) throws HttpErrorException {
				return model.createLiteral(getAttribute(attrs, "lexicalForm"), 
			                  getAttribute(attrs, "language"));
			}
		});			
	}
	
	/**
	 * A missing attribute becomes a 400 Bad Request instead of a null reaching the model.
	 */
	private String getAttribute(NamedNodeMap attrs, String name) throws HttpErrorException {
		Node attribute = attrs.getNamedItem(name);
		if (attribute == null) {
			throw new HttpErrorException("Missing attribute in XML " + name, HttpServletResponse.SC_BAD_REQUEST);
		}
		return attribute.getNodeValue();
	}
	
	@Override
	protected void generalResponses(ITBLGraphSession session, IParameterProvider pp, Document doc) throws InterruptedException, HttpErrorException {
		// The secondary ids are registered here, before the superclass writes its responses.
		Element updateNodeIds = computeClientIdResponse(session, pp, doc);
		super.generalResponses(session, pp, doc);
		
		Element updateNodes = XMLHandlerUtil.getOrCreateFirstResultElement(doc, "updateNodes");
		// The mapping becomes the first child of updateNodes. If updateNodes is empty,
		// insertBefore with a null reference child just appends.
		updateNodes.insertBefore(updateNodeIds, updateNodes.getFirstChild());
	}

	/**
	 * Honor the client ids, i.e. ensure that the ids are properly issued by the server as secondary ids
	 * @param session the session whose model and node ids are used
	 * @param pp the input from the client
	 * @param doc the document to put this element in
	 * @return the corresponding &lt;updateNodeIds&gt; element (in the document above)
	 * @throws HttpErrorException if a required attribute is missing
	 */
	private Element computeClientIdResponse(ITBLGraphSession session, IParameterProvider pp, Document doc) throws HttpErrorException {
		Element clientXml = ((WrapDocument) pp).asXML();
		Model model = AbstractTBLSession.getModel(session);
		INodeIdMap nodeIdMap = session.getNodeIdMap();
		Element updateNodeIds = doc.createElement("updateNodeIds");
		// Only element children are processed; text and whitespace nodes are skipped.
		for (Node kid = clientXml.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
			if (kid.getNodeType() == Node.ELEMENT_NODE) {
				NamedNodeMap attrs = kid.getAttributes();
				// The id is read before the kind lookup, so a missing id is reported even for an
				// unknown kind.
				String tempId = getAttribute(attrs, "id");
				NodeAccessor accessor = accessors.get(kid.getNodeName());
				if (accessor == null) {
					throw new HttpErrorException("Unknown node kind in XML " + kid.getNodeName(), HttpServletResponse.SC_BAD_REQUEST);
				}
				RDFNode node = accessor.getNode(model, attrs);
				String existingId = session.getNodeId(node.asNode());
				Element n = doc.createElement("node");
				n.setAttribute("oldId", tempId);
				n.setAttribute("newId", existingId);
				updateNodeIds.appendChild(n);
				nodeIdMap.putSecondary(tempId, node.asNode());
			}
		}
		return updateNodeIds;
	}

	@Override
	protected void specificHandleWithSession(ITBLGraphSession session, Element request, Document doc) throws InterruptedException, HttpErrorException { }

}
