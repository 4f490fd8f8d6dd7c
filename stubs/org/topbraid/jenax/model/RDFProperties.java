/* Stand-in for the maker's org.topbraid.jenax.model.RDFProperties (library not available). */
package org.topbraid.jenax.model;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;

public class RDFProperties {

	/** The node (a URI resource) viewed as a Property of its model. */
	public static Property asProperty(RDFNode node) {
		return node.as(Property.class);
	}
}
