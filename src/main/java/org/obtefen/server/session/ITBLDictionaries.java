package org.obtefen.server.session;

import com.hp.hpl.jena.rdf.model.RDFNode;

public interface ITBLDictionaries<X extends ITBLDictionaries<X>> {

	/**
	 * @param node The node whose label is sought.
	 * @return The preferred human readable label for the supplied node or null,
	 * if no label could be determined.
	 */
	Object findLabelFor(RDFNode node);
	
	/**
	 * @param node The node whose label is sought.
	 * @param lang The language tag for the language to seek.
	 * @return The preferred label in the requested language, or null if not found.
	 */
	Object findLabelFor(RDFNode node, String lang);

	/**
	 * @param session The session which holds the application's labeling
	 *  information: dictionaries and label attributes.
	 * @throws Exception 
	 */
	void registerLabelGraph(ITBLGraphSession session) throws Exception;
	
}
