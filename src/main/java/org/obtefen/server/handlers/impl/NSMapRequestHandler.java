package org.obtefen.server.handlers.impl;

import java.util.Iterator;
import java.util.Map;

import org.apache.xerces.util.DOMUtil;
import org.topbraid.core.rdf.RDFModel;
import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.TBLException;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Implements NS request command.
 * 
 */
public class NSMapRequestHandler extends AbstractXMLHandler {

	private final String ROOT_ELEMENT = "NSPrefixList";
	private final String ENTRY_ELEMENT = "NSPrefixEntry";
	private final String PREFIX_ELEMENT = "NSPrefix";
	private final String URL_ELEMENT = "NSURL";
	
	/**
	 * @param nsMap - Map of prefix->uri to be stored in the XML result
	 * @param result - Document containing result
	 */
	private void populateResultDocument(Map<String,String> nsMap, Document result){
		// Entries follow the key order of the map returned by the model.
		Iterator<String> prefixes = nsMap.keySet().iterator();

		Node root = result.createElement(ROOT_ELEMENT);
		// The list is appended under the document's root element. An empty map yields an empty
		// NSPrefixList.
		DOMUtil.getRoot(result).appendChild(root);
		
		/*
		 * (Cycle through all the prefixes in map setting them in a subtree)
		 * 
		 *  ===Example===
		 *  
		 *  Root ----- <NSPrefixList>  -----------------
		 *         					|			  		\
		 *  					   <NSPrefixEntry ...  <NSPrefixEntry ...  <NSPrefixEntry ...
		 *  					    NSURL=... 			NSURL=... 			NSURL=...
		 *  					    NSPrefix=...  		NSPrefix=... 		NSPrefix=...
		 *  					   />  					/> 					/>
		 *  
		 */
		while(prefixes.hasNext()){
			String nsPrefix = prefixes.next();
			String nsURL = nsMap.get(nsPrefix);

			Node nsEntryNode = result.createElement(ENTRY_ELEMENT);
			// Prefix and URL are stored as attributes of each entry, not as child elements. Their
			// values are set after they are attached.
			Node nsPrefixNode = result.createAttribute(PREFIX_ELEMENT);
			Node nsURLNode = result.createAttribute(URL_ELEMENT);
			
			root.appendChild(nsEntryNode);
			nsEntryNode.getAttributes().setNamedItem(nsPrefixNode);
			nsEntryNode.getAttributes().setNamedItem(nsURLNode);

			nsPrefixNode.setTextContent(nsPrefix);
			nsURLNode.setTextContent(nsURL);
		}
	}

	@Override
	protected void specificHandleWithSession(ITBLGraphSession session, IParameterProvider pp, Document doc) throws InterruptedException, DOMException, TBLException {
		RDFModel model = session.getModel();
		// With no model or document, nothing is written and no error is raised.
		if(model!=null && doc!=null){
			Map<String,String> nsMap = model.getNsPrefixMap();
			populateResultDocument(nsMap, doc);
		}
	}
}
