/* Stand-in for the maker's org.topbraid.core.util.ResourceVisibility (the maker's library is not available): hides the resources of the built-in vocabularies. */
package org.topbraid.core.util;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.hp.hpl.jena.vocabulary.XSD;

import java.util.Arrays;
import java.util.List;

public class ResourceVisibility {

	private static final List<String> SYSTEM_NAMESPACES = Arrays.asList(RDF.getURI(), RDFS.getURI(), OWL.getURI(), XSD.getURI());

	/**
	 * @return false for URI resources of RDF, RDFS, OWL and XSD
	 */
	public static boolean isVisible(Resource resource) {
		return !(resource.isURIResource() && SYSTEM_NAMESPACES.contains(resource.getNameSpace()));
	}
}
