package org.obtefen.server.handlers.impl;

import com.hp.hpl.jena.rdf.model.impl.Util;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.xerces.util.XMLChar;
import org.topbraid.core.model.URIFactory;
import org.topbraid.core.rdf.RDFModel;
import org.topbraid.core.util.IParameterProvider;
import org.topbraid.eclipsex.log.Log;
import org.topbraid.strings.Labels;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.session.AbstractTBLSession;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates a URI that is unique in the session's model, from a URI or label typed in by the user.
 * Result:  returns an &lt;uniqueURI uri=&quot;http://....&quot; /&gt; element.
 */
public class CreateUniqueURIHandler  extends AbstractXMLHandler {
	
	/**
	 * Convert a user input string to a NCName. This uses only imperfect transformation rules.
	 * @param label the label entered by the user
	 * @return an NCName
	 */
	private String stringToNCName(String label) {
	    // First loop: characters that cannot appear in an NCName are dropped until a usable one is
	    // found. A character valid only after the start gets a '_' prefix. Example: "9 lives"
	    // gives "_9_lives".
	    StringBuffer localName = new StringBuffer();
		int i =0;
		
		for(;i<label.length();i++) {
			char c = label.charAt(i);
			if (Labels.isNCNameStart(c)) {
				localName.append(c);
				break;
			} else if(Labels.isNCQNameCharacter(c)) {
				localName.append('_');
				localName.append(c);
				break;
			}
		}
		
		// Starts after the character taken by the first loop. If that loop found none, i equals
		// the length and this loop does not run.
		for(i=i+1;i<label.length();i++) {
			char c = label.charAt(i);
			if (!Labels.isNCQNameCharacter(c)) {
				c='_';
			}
			localName.append(c);
		}

		// An empty label, or one with no usable characters, becomes "_".
		if(localName.length()==0) {
			localName.append('_');
		}
		
		return localName.toString();
	}
	
	@Override
	protected void specificHandleWithSession(ITBLGraphSession session,
			IParameterProvider pp, Document doc) {
		String userURI = getParameterNotNull(pp, "typedInURI");
		String label = getParameterNotNull(pp, "label");
		String namespaceURI;
		// check if the user typed-in an absolute URI
		URI userAttempt;
		try {
			userAttempt = new URI(userURI);
		} catch (URISyntaxException e) {
			userAttempt = null; // not a URI: a name in the session's namespace
		}
		// For an absolute URI, the text before the split point is the namespace. The local part
		// replaces the label only when it is non-empty.
		if(userAttempt!=null && userAttempt.isAbsolute()) {
			int split = getSplitPoint(userURI);
			if(split>0) {
				namespaceURI = userURI.substring(0,split);
				if(split<userURI.length()) {
					label = userURI.substring(split);
				}
				
			}
			else {
				// no split point: the full URI becomes the namespace
				namespaceURI = userURI+ "#";
			}
		}
		else {
			// For relative or unparsable input, the label parameter is used in the session's base
			// URI namespace.
			namespaceURI = session.getSelectedBaseURI().toString() + "#";
		}
		
		RDFModel rdfModel = AbstractTBLSession.getModel(session);			
		
		// Uniqueness within the session's model is handled by URIFactory.
		String uri = URIFactory.get().getUniqueURI(rdfModel, namespaceURI, stringToNCName(label));
		Element result = XMLHandlerUtil.createResultElement(doc, "uniqueURI");
		Log.logDebug("org.obtefen.server", "Create Unique URI:" + uri);
		result.setAttribute("uri", uri);		
				
	}

	private int getSplitPoint(String userURI) {		
		int split = Util.splitNamespace(userURI);
		if(XMLChar.isNCName(userURI.charAt(userURI.length()-1))) {
			// the URI ends with an NCName character: split after the last hash, if there is one
			int hash = userURI.lastIndexOf("#");
			if(hash>0) {
				return hash+1;
			}
			return -1;			
		}
		return split;
	}

}
