/*
 * Caches one inference model per base URI in a static map. The first call for a URI fills a new
 * default model by running DefaultSuperClassInference over ontModel. Later calls return the cached
 * model and ignore ontModel.
 */
package org.obtefen.server.session;

import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.rdf.model.Model;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.topbraid.core.inference.DefaultSuperClassInference;
import org.topbraid.core.util.ModelUtil;

public class TBLInferences {
	
	private static Map<URI, Model> infModels = new HashMap<URI, Model>();
	
	public static Model getInfModel(URI baseURI, OntModel ontModel) {
		Model infModel = infModels.get(baseURI);
		if (infModel == null) {
			infModel = ModelUtil.createDefaultModel();
			DefaultSuperClassInference inference = new DefaultSuperClassInference();
			inference.init(ontModel, infModel, null);
			infModels.put(baseURI, infModel);
		} 
		return infModel;
	}

}
