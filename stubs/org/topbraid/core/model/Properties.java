/* Stand-in for the maker's org.topbraid.core.model.Properties (the maker's library is not available): property helpers over rdfs:subPropertyOf. */
package org.topbraid.core.model;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Properties {

	/**
	 * @return the sub-properties of the property, transitively, without the property itself
	 */
	public static Set<Property> getAllSubPropertiesAsProperty(Resource property) {
		Set<Property> result = new LinkedHashSet<Property>();
		List<Resource> todo = new ArrayList<Resource>();
		todo.add(property);
		for (int i = 0; i < todo.size(); i++) {
			for (Resource sub : property.getModel().listSubjectsWithProperty(RDFS.subPropertyOf, todo.get(i)).toList()) {
				if (!sub.equals(property) && sub.isURIResource() && result.add(sub.as(Property.class))) {
					todo.add(sub);
				}
			}
		}
		return result;
	}
}
