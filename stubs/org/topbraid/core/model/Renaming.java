/* Stand-in for the maker's org.topbraid.core.model.Renaming (the maker's library is not available): renames a resource in its model. */
package org.topbraid.core.model;

import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.util.ResourceUtils;

public class Renaming {

	/**
	 * Replaces the resource by the one with the new URI in all triples of its model.
	 * @return the renamed resource
	 */
	public static Resource renameResource(Resource resource, String newURI) {
		return ResourceUtils.renameResource(resource, newURI);
	}
}
