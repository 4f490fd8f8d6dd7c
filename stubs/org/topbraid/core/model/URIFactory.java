/* Stand-in for the maker's org.topbraid.core.model.URIFactory (the maker's library is not available): makes URIs not used in a model and not handed out before. */
package org.topbraid.core.model;

import java.util.HashSet;
import java.util.Set;

import com.hp.hpl.jena.rdf.model.Model;

public class URIFactory {

	private static final URIFactory factory = new URIFactory();

	/** URIs handed out so far: a client may not have used one yet */
	private final Set<String> issued = new HashSet<String>();

	public static URIFactory get() {
		return factory;
	}

	/**
	 * @return namespace + localName, with a number appended (1, 2, ...) if the model already uses
	 * that URI or it was handed out before
	 */
	public synchronized String getUniqueURI(Model model, String namespace, String localName) {
		String uri = namespace + localName;
		for (int i = 1; model.containsResource(model.getResource(uri)) || issued.contains(uri); i++) {
			uri = namespace + localName + i;
		}
		issued.add(uri);
		return uri;
	}
}
