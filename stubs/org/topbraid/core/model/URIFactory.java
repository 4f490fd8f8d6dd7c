/* Stand-in for the maker's org.topbraid.core.model.URIFactory (the maker's library is not available): makes URIs not used in a model. */
package org.topbraid.core.model;

import com.hp.hpl.jena.rdf.model.Model;

public class URIFactory {

	private static final URIFactory factory = new URIFactory();

	public static URIFactory get() {
		return factory;
	}

	/**
	 * @return namespace + localName, with a number appended (1, 2, ...) if the model already uses that URI
	 */
	public String getUniqueURI(Model model, String namespace, String localName) {
		String uri = namespace + localName;
		for (int i = 1; model.containsResource(model.getResource(uri)); i++) {
			uri = namespace + localName + i;
		}
		return uri;
	}
}
