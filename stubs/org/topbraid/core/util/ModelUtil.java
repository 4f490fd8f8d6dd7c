/* Stand-in for the maker's org.topbraid.core.util.ModelUtil (the maker's library is not available): model helpers. */
package org.topbraid.core.util;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.util.ArrayList;
import java.util.List;

import org.topbraid.core.rdf.RDFModel;

public class ModelUtil {

	public static Model createDefaultModel() {
		return ModelFactory.createDefaultModel();
	}

	/**
	 * @return the base model and the models of the imports, without inference and system model
	 */
	public static Iterable<Model> getRegularModels(RDFModel rdfModel) {
		List<Model> models = new ArrayList<Model>();
		models.add(rdfModel.getBaseModel());
		models.addAll(rdfModel.getImportModels());
		return models;
	}
}
