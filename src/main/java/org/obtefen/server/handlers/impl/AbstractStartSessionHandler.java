package org.obtefen.server.handlers.impl;

import com.hp.hpl.jena.ontology.OntModel;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.topbraid.core.rdf.RDFModel;
import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.TBLException;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.servlet.BadRequestException;
import org.obtefen.server.session.AbstractTBLSession;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates a new TBL session. See the subclasses for how to (re-) use existing models.
 * @see StartApplicationSessionHandler
 */
public abstract class AbstractStartSessionHandler extends AbstractXMLHandler {

	/**
	 * The incoming session is not used: a new session is created from baseURI and passed to the
	 * superclass, so the response describes the new session.
	 */
	@Override
	public void handleWithSession(ITBLGraphSession session, IParameterProvider pp, 
			Document doc) throws TBLException, InterruptedException {
		
		// get baseURI; if null, report error
		String baseURI = pp.getParameter("baseURI");
		if(baseURI==null) {
			throw new BadRequestException("parameter baseURI was not specified");
		}

		// Only URI syntax is checked here, so a relative baseURI is accepted too.
		URI uri;
		try {
			uri = new URI(baseURI);
		} catch (URISyntaxException e) {
			throw new BadRequestException("parameter baseURI is not a URI", e);
		}
		
		// create a session
		ITBLGraphSession sessionStarted = createSession(pp,uri);
		
		// let the superclass handle the rest
		super.handleWithSession(sessionStarted, pp, doc);
	}

	protected abstract ITBLGraphSession createSession(IParameterProvider pp, URI uri) throws TBLException;
	
	@Override
	protected void specificHandleWithSession(ITBLGraphSession session, IParameterProvider pp,
			Document doc) {		
		RDFModel rdfModel = AbstractTBLSession.getModel(session);
		
		Element sessionStarted = XMLHandlerUtil.createResultElement(doc, "sessionStarted");
		sessionStarted.setAttribute("uncommittedChanges", String.valueOf(session.getTBLChangeEngine().getUncommittedChanges().length));
		sessionStarted.setAttribute("clientSessionId", session.getSessionId());
		sessionStarted.setAttribute("maxCacheSize", String.valueOf(StartApplicationSessionHandler.MAX_CACHE_SIZE));
		sessionStarted.appendChild(getPrefixMap(doc,rdfModel));
	}
	
	/**
	 * Creates and fills the &lt;mapPrefixes&gt; element
	 * @param doc the document where the mapPrefixes element will be attached
	 * @param ontModel the OntModel with the namespace prefixes that should be inserted in the map
	 * @return the filled mapPrefixes element
	 */
	private Element getPrefixMap(Document doc, OntModel ontModel) {
		Element mapPrefixes = doc.createElement("mapPrefixes");
		if(ontModel.getNsPrefixMap()!=null) {
			List<String> prefixes = new ArrayList<String>(ontModel.getNsPrefixMap().keySet());
			// Sorted so the client always gets the prefixes in alphabetical order, whatever order
			// the prefix map iterates in.
			Collections.sort(prefixes);
			for (String prefix : prefixes) {
				String ns = ontModel.getNsPrefixURI(prefix);
				// A prefix whose namespace lookup returns null is skipped, so every map element
				// has an ns attribute.
				if(ns!=null) {
					Element map = doc.createElement("map");
					mapPrefixes.appendChild(map);
					map.setAttribute("prefix", prefix);
					map.setAttribute("ns", ns);
				}			
			}		
		}
		return mapPrefixes;

	}




	/**
	 * No existing session is required, because this handler creates one.
	 */
	@Override
	public boolean needsSession() {
		return false;
	}
	
}
