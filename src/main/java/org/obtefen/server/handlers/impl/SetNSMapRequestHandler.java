package org.obtefen.server.handlers.impl;

import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.hp.hpl.jena.vocabulary.XSD;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.topbraid.core.rdf.RDFModel;
import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.TBLException;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * Makes the model's prefixes match NSPrefix0/NSURL0, NSPrefix1/NSURL1, …, reading until the first
 * index missing either parameter. Prefixes not sent are removed unless they map to the RDFS, RDF,
 * OWL or XSD namespace.
 */
public class SetNSMapRequestHandler extends AbstractXMLHandler {
	
	private final Collection<String> PREDEFINED_NS = Arrays.asList(RDFS.getURI(), RDF.getURI(), OWL.getURI(), XSD.getURI());

	/**
	 * Kept by namespace URI, not by prefix, so any prefix bound to one of the predefined
	 * namespaces survives.
	 */
	private void removeUnusedNSPrefixes(Map<String, String> nsMap, RDFModel model) {
		// after adding the specified prefixes, there may be prefixes left over that
		// should be removed from the session's namespace map
		// note - also assuming that util prefixes will never be removed
		if (nsMap.size() > 0) {
			Iterator<String> it = nsMap.keySet().iterator();
			while (it.hasNext()) {
				String prefix = it.next();
				String url = nsMap.get(prefix);
				boolean isUtil = PREDEFINED_NS.contains(url);
				if (! isUtil) {
					System.out.println("Removing " + prefix + "= " + url);
					model.removeNsPrefix(prefix);
				}
			}
			
		}
	}

	@Override
	protected void specificHandleWithSession(ITBLGraphSession session, IParameterProvider pp, Document doc) throws InterruptedException, DOMException, TBLException {
		RDFModel model = session.getModel();
		if (model == null)
			return;   // no model, nothing to update
		Map<String, String> nsMap = model.getNsPrefixMap();
		
		int i = 0;
		// apply the client's prefixes; whatever remains in nsMap afterwards is removed
		while (! Thread.currentThread().isInterrupted()) {
			String paramPrefix = pp.getParameter("NSPrefix" + i);
			String paramURL = pp.getParameter("NSURL" + i);
			if (paramPrefix == null || paramURL == null)
				break;
			model.setNsPrefix(paramPrefix, paramURL);
			// A sent prefix leaves nsMap, so the removal pass spares it.
			nsMap.remove(paramPrefix);
			i++;
		} 
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException(); // nsMap still holds prefixes the client sent
		}
		removeUnusedNSPrefixes(nsMap, model);
	}

}
